/*
 * All public entry points take the lock, so rotation, opening and writing of packets happen one
 * caller at a time. write checks for rotation before appending, which means the message that
 * pushes a packet past the limit still lands in it and the next write moves on. Rotated or closed
 * packet files are returned to the caller.
 */
package com.quatadex.android.session;

import com.quatadex.android.log.LibLog;
import com.quatadex.android.util.StringUtil;
import com.testin.agent.data.cache.CacheFileSize;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;

/**
 * Appends comma-terminated messages to packet files in storageDirectory. A new packet starts once
 * the counted size reaches CacheFileSize.cacheFileSize.
 */
public class MessageWriter {

    private static final String TAG = MessageWriter.class.getSimpleName();

    private File currentPacketFile = null;
    private OutputStreamWriter currentPacketWriter = null;
    private long currentPacketSize = 0;

    private File storageDirectory;

    private final Object lock = new Object();

    public MessageWriter(File directory) {
        this.storageDirectory = directory;
        LibLog.v(TAG, "Set directory to " + storageDirectory);
    }

    /**
     * canWrite also goes false if the packet file was deleted, which makes the next write open a
     * fresh packet.
     */
    private boolean isOpen() {
        return storageDirectory != null && currentPacketFile != null && currentPacketFile.canWrite();
    }

    /**
     * Closes any current packet first, then creates a new randomly named file; a name collision or
     * IO failure returns null and leaves no packet open.
     */
    private File openNew() {
        if (currentPacketFile != null) {
            closeCurrent();
        }

        if (storageDirectory == null) {
            return null;
        }
        File newPacket = new File(storageDirectory, "messages_" + StringUtil.randomString());
        try {
            if (!newPacket.createNewFile()) {
                LibLog.w(TAG, "Failed to 'touch' the new packet file " + newPacket);
                return null;
            }
            currentPacketFile = newPacket;
            currentPacketWriter = new FileWriter(currentPacketFile, false);
            currentPacketSize = 0;
            return newPacket;
        } catch (IOException e) {
            LibLog.e(TAG, "Could not open messages file for writing.");
        }
        return null;
    }

    /**
     * Returns the file just closed so the caller can process it, or null when nothing was open;
     * the lock is reentrant, so write can reach this through rotateFile.
     */
    public File closeCurrent() {
        synchronized (lock) {
            if (currentPacketFile == null) {
                return null;
            }
            try {
                if (currentPacketWriter != null) {
                    currentPacketWriter.flush();
                    currentPacketWriter.close();
                }
            } catch (IOException e) {
                LibLog.w(TAG, "Could not correctly close FileWriter for packet " + currentPacketFile);
            }
            final File result = currentPacketFile;
            currentPacketFile = null;
            currentPacketWriter = null;
            currentPacketSize = 0;
            LibLog.v(TAG, "Closed packet " + result.getName());
            return result;
        }
    }

    /**
     * Rotation only happens on an open packet at or over the limit; e.g. with a limit of 10 and a
     * size of 13 the old file is returned and a new one is opened before the next message.
     */
    private File rotateFile() {
        if (!isOpen()) {
            return null;
        }
        File oldPacket = null;
        if (currentPacketSize >= CacheFileSize.cacheFileSize) {
            LibLog.v(TAG, "Rotating packet " + currentPacketFile);
            File closed = closeCurrent();
            openNew();
            if (closed != null) {
                oldPacket = closed;
            }
        }
        return oldPacket;
    }

    /**
     * Returns the packet closed by rotation, or null when none was rotated; the size returned by
     * writeMessage is not passed on.
     */
    public File write(String message) {
        File rotated = null;
        synchronized (lock) {
            rotated = rotateFile();
            writeMessage(message);
        }
        return rotated;
    }

    private long writeMessage(String message) {
        if (!isOpen()) {
            File newFile = openNew();
            if (newFile == null) {
                LibLog.e(TAG, "Couldn't open new file to write message to");
                return -1;
            }
        }
        try {
            currentPacketWriter.write(message);
            currentPacketWriter.write(",");
            currentPacketWriter.flush();
            // The count is UTF-16 chars plus one for the comma, not encoded bytes: writing "abc"
            // adds 4.
            long writtenByteCount = message.length() + 1;
            currentPacketSize += writtenByteCount;
            LibLog.v(TAG, "Written " + writtenByteCount + " byte(s) to " + currentPacketFile);
            return currentPacketSize;
        } catch (IOException e) {
            LibLog.e(TAG, "Could not write message to packet " + currentPacketFile);
        }
        return -1;
    }
}
