/*
 * Holds the screenshot and optional overlay image files saved for one message, and moves, merges
 * or deletes them as a pair. Files are renamed to "prefix_messageId_timestamp" plus an extension;
 * createFromScreenshotFile reverses that scheme to find a screenshot's matching overlay in the
 * same directory. mergeOverlay draws the overlay onto the screenshot and overwrites the screenshot
 * file with the PNG result, so the overlay file is left in place.
 */
package com.quatadex.android.session;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.quatadex.android.log.LibLog;
import com.quatadex.android.util.Files;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class Attachment {

    private static final String TAG = Attachment.class.getSimpleName();

    private File screenshot;
    private File overlay;

    /**
     * Used only by createFromScreenshotFile to return an attachment with both files null when the
     * given file is rejected.
     */
    private Attachment() {
    }

    public Attachment(File screenshot, File overlay) {
        this.screenshot = screenshot;
        this.overlay = overlay;
    }

    public File getScreenshot() {
        return screenshot;
    }

    public File getOverlay() {
        return overlay;
    }

    /**
     * A null file counts as deleted, so an attachment without an overlay returns only the
     * screenshot's result, and an empty attachment returns true.
     */
    public boolean delete() {
        boolean screenshotDeleted = true;
        boolean overlayDeleted = true;
        if (screenshot != null) {
            screenshotDeleted = screenshot.delete();
        }
        if (overlay != null) {
            overlayDeleted = overlay.delete();
        }
        return screenshotDeleted && overlayDeleted;
    }

    public boolean hasOverlay() {
        return overlay != null;
    }

    @Override
    public String toString() {
        return "Attachment{" +
                "screenshot=" + screenshot +
                ", overlay=" + overlay +
                '}';
    }

    /**
     * The result joins prefix, message id and timestamp with underscores and appends the string
     * from Files.getExtension directly, with no separator added here.
     */
    public static String createNameForFile(File origin, String prefix, int messageId, String timestamp) {
        final String extension = Files.getExtension(origin.getName());
        return prefix + "_" + messageId + "_" + timestamp + extension;
    }

    /**
     * renameTo does not change File objects, so the screenshot and overlay fields still hold the
     * paths from before the move.
     */
    public void moveToDirectory(File parent, int messageId, String timestamp) {
        moveFile(screenshot, parent, "screenshot", messageId, timestamp);
        moveFile(overlay, parent, "overlay", messageId, timestamp);
    }

    /**
     * Skips the move and only logs when the source is missing or the target name is taken, so an
     * existing file is never overwritten; a null file is a silent no-op.
     */
    private void moveFile(File fileToMove, File towardsParent, String prefix, int messageId, String timestamp) {
        if (fileToMove == null) {
            return;
        }
        final String newScreenshotName = createNameForFile(fileToMove, prefix, messageId, timestamp);
        File targetFile = new File(towardsParent, newScreenshotName);

        if (!fileToMove.exists()) {
            LibLog.e(TAG, "File " + fileToMove + " does not exist");
            return;
        }
        if (targetFile.exists()) {
            LibLog.e(TAG, "File " + targetFile + " already exists");
            return;
        }
        boolean result = fileToMove.renameTo(targetFile);
        if (!result) {
            LibLog.e(TAG, "Failed to move attachment file from " + fileToMove + " to " + targetFile.getAbsolutePath());
        }
    }

    public static Attachment createFromScreenshotFile(File screenshotFile) {
        Attachment attachment = new Attachment();
        // Each rejection below returns the empty attachment rather than null, so hasScreenshot on
        // the result tells callers whether the file was accepted.
        if (screenshotFile.isDirectory()) {
            LibLog.d(TAG, "File " + screenshotFile + " is a directory");
            return attachment;
        }
        // The name must split into exactly three underscore parts, so any underscore inside the
        // timestamp or message id gets the file rejected.
        final String[] parts = screenshotFile.getName().split("_");
        if (parts.length != 3) {
            LibLog.d(TAG, "Not valid file name " + screenshotFile.getName());
            return attachment;
        }
        if (!parts[0].equals("screenshot")) {
            LibLog.d(TAG, "File " + screenshotFile + " is not a screenshot");
            return attachment;
        }

        final String rest = parts[1];
        final String extensionWithDot = parts[2];
        // Mirrors the screenshot name with the "overlay" prefix: "screenshot_7_20.png" looks for
        // "overlay_7_20.png" in the same directory.
        File overlayFile = new File(screenshotFile.getParentFile(), "overlay" + "_" + rest + "_" + extensionWithDot);
        if (!overlayFile.exists() || !overlayFile.isFile()) {
            overlayFile = null;
        }
        attachment = new Attachment(screenshotFile, overlayFile);
        LibLog.d(TAG, "From " + screenshotFile + " got " + attachment);
        return attachment;
    }

    /**
     * Returns false without touching any file when there is no overlay; otherwise the screenshot
     * file is overwritten in place.
     */
    public boolean mergeOverlay() {
        if (!hasOverlay()) {
            return false;
        }
        return writeBitmap(mergeBitmaps(), getScreenshot());
    }

    private Bitmap mergeBitmaps() {
        Bitmap screenshot = BitmapFactory.decodeFile(this.screenshot.getAbsolutePath());
        // A mutable ARGB_8888 copy is needed because Canvas can only draw into a mutable bitmap;
        // the decoded screenshot is recycled once the copy exists.
        Bitmap bmOverlay = screenshot.copy(Bitmap.Config.ARGB_8888, true);
        Bitmap overlay = BitmapFactory.decodeFile(this.overlay.getAbsolutePath());
        Canvas canvas = new Canvas(bmOverlay);
        // The overlay is drawn at the top-left corner with a default Paint, so its alpha channel
        // decides what of the screenshot stays visible.
        canvas.drawBitmap(overlay, 0.0f, 0.0f, new Paint());
        screenshot.recycle();
        overlay.recycle();
        return bmOverlay;
    }

    private boolean writeBitmap(Bitmap bitmap, File destination) {
        boolean success = false;
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(destination);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            // success is set once compress returns without throwing; the stream is closed in
            // finally either way.
            success = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return success;
    }

    public boolean hasScreenshot() {
        return screenshot != null;
    }
}
