/*
 * Keeps one session's data in a directory under the app's files dir, named after the session key,
 * and feeds it to the uploader. Messages are serialized to JSON and handed to a MessageWriter that
 * writes files prefixed "messages" into that directory; putMessage then decides whether to flush,
 * and flushPackets queues each such file, oldest first, on the PacketUploader this instance owns.
 * The uploader calls back into the same instance to read the session_info file, find screenshots
 * and delete packets once sent. The static list methods sort session directories by their message
 * files or crash marker, and cleanupFinished and moveTo retire a drained directory.
 */
package com.quatadex.android.session;

import android.content.Context;
import android.text.TextUtils;

import com.quatadex.android.common.SessionInfo;
import com.quatadex.android.log.LibLog;
import com.quatadex.android.messages.BaseMessage;
import com.quatadex.android.messages.IssueMessage;
import com.quatadex.android.session.packet.PacketUploader;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Handles storing data to disk before sending it to the server.
 */
public class Storage {

	private static final String TAG = Storage.class.getSimpleName();

	private static final String SESSIONS_DIR = "QuataDex_sessions";
	public static final String UPLOAD_DIR = "upload_sessions";

	private static final String CRASH_FILE = "has_crash";
	private static final String SESSION_INFO_FILE = "session_info";

	private static final String MESSAGES_PREFIX = "messages";

	private File storageDirectory = null;

	/**
	 * Replaced on every createStorageDirectory call, so it writes into the storageDirectory
	 * current at that call.
	 */
	MessageWriter messageWriter;

	/**
	 * Creates an instance of storage from current session
	 */
	private Storage(Context context) {
		// The uploader keeps a reference back to this Storage and uses it for session info,
		// attachments and packet deletion.
		packetUploader = new PacketUploader(context, this);
	}

	/**
	 * Creates an instance of storage from session stored on disk
	 */
	public static Storage fromDisk(Context context, File existingSessionDir) {
		Storage storage = new Storage(context);

		LibLog.v(TAG, "Creating storage object for stored session "
				+ existingSessionDir);

		// The directory keeps the name it was found with; session info is read from its
		// session_info file, not written.
		storage.createStorageDirectory(existingSessionDir);
		return storage;
	}

	/**
	 * Creates an instance of storage from session calling explicit API method /
	 * setup.
	 */
	public static Storage fromApi(Context context, SessionInfo newSessionInfo) {

		LibLog.v(TAG, "Creating storage object for new session "
				+ newSessionInfo.getSessionKey());

		Storage storage = new Storage(context);

		// The directory is named after the session key, so the rename in changeSessionKey that
		// follows targets the same name.
		File storageDirectory = new File(getSessionsDir(context),
				newSessionInfo.getSessionKey());

		storage.createStorageDirectory(storageDirectory);
		// Writes the session_info file that the uploader reads again before sending each packet.
		storage.updateSessionInfo(newSessionInfo);

		return storage;
	}

	public void updateSessionInfo(SessionInfo sessionInfo) {
		// This also creates the necessary storage dir
		changeSessionKey(sessionInfo.getSessionKey());
		// Saved after the rename so the file lands in the directory that now carries the key; an
		// empty key skips the rename, but the info is still written into the current directory.
		saveSessionInfoToDisk(sessionInfo);
	}

	public static File getSessionsDir(Context context) {
		return new File(context.getFilesDir(), SESSIONS_DIR);
	}

	/**
	 * The argument is used only while storageDirectory is still null; after that, the current
	 * directory is created if missing. A failed mkdirs is only logged, and the MessageWriter is
	 * still replaced.
	 */
	private void createStorageDirectory(File dir) {
		if ((storageDirectory == null)) {
			storageDirectory = dir;
		}

		if (!storageDirectory.exists()) {
			if (!storageDirectory.mkdirs()) {
				LibLog.e(TAG,
						"Failed to create storage directory "
								+ storageDirectory.getAbsolutePath());
			} else {
				LibLog.v(TAG, "Created storage directory "
						+ storageDirectory.getAbsolutePath());
			}
		}
		messageWriter = new MessageWriter(storageDirectory);
	}

	public SessionInfo readSessionInfoFromDisk() {
		return SessionInfo.readFromFile(new File(storageDirectory,
				SESSION_INFO_FILE));
	}

	private void saveSessionInfoToDisk(SessionInfo sessionInfo) {
		sessionInfo.writeToFile(new File(storageDirectory, SESSION_INFO_FILE));
	}

	/**
	 * Renames the storage directory after the new session key.
	 */
	private void changeSessionKey(String key) {
		// Returns before touching the directory, leaving its old name and the current
		// MessageWriter in place.
		if (TextUtils.isEmpty(key)) {
			LibLog.e(TAG, "Cannot change session key to empty one");
			return;
		}

		LibLog.v(TAG, "Changing session key to " + key);
		// Get the old storageDirectory for reference
		if (storageDirectory != null) {
			File newDir = new File(storageDirectory.getParentFile(), key);
			// On failure storageDirectory keeps its old name, and the MessageWriter below is still
			// rebuilt on it.
			if (!storageDirectory.renameTo(newDir)) {
				LibLog.e(TAG,
						"Could not rename storage directory for session with (new) key="
								+ key);
			} else {
				storageDirectory = newDir;
			}
		}

		// storageDirectory is non-null after both factories, so the argument is not used and this
		// only ensures the directory exists and makes a fresh MessageWriter.
		createStorageDirectory(storageDirectory);

		LibLog.v(TAG, "QaSession key changed to " + key);
	}

	/**
	 * Marks the session directory as crashed by creating the crash file in it.
	 * Sessions containing this file are listed by listCrashedSessions.
	 */
	public File createCrashFile() {
		if (storageDirectory == null) {
			return null;
		}

		File crashFile = new File(storageDirectory, CRASH_FILE);

		try {
			// createNewFile returns false when the file already exists, so a session already
			// marked gives null here rather than the existing file.
			if (crashFile.createNewFile()) {
				return crashFile;
			}
		} catch (IOException e) {
			LibLog.w(TAG, "Failed to create the crash file " + crashFile);
			return null;
		}

		LibLog.w(TAG, "Failed to create the crash file " + crashFile);
		return null;
	}

	public void moveMessageAttachments(String localMessageKey,
			List<Attachment> atts) {
		int index = 0;

		for (Attachment att : atts) {
			// Each attachment gets its position as index, with the message key: three attachments
			// get 0, 1 and 2.
			att.moveToDirectory(storageDirectory, index++, localMessageKey);
		}

	}

	public File[] getMessageFiles() {
		// Runs on every call, including those from flushPackets, discardPacket and
		// cleanupFinished, so the writer is told to close its current file before files are
		// listed, sent or deleted.
		messageWriter.closeCurrent();

		if (storageDirectory == null) {
			return new File[0];
		}

		File[] files = storageDirectory.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				return filename.startsWith(MESSAGES_PREFIX);
			}
		});

		if (files == null) {
			return new File[0];
		}

		// Sorted by last-modified time ascending, so the oldest packet comes first and
		// flushPackets queues packets in the order they were written.
		Arrays.sort(files, new Comparator() {
			@Override
			public int compare(Object left, Object right) {
				File leftFile = (File) left;
				File rightFile = (File) right;

				Long leftModified = leftFile.lastModified();
				Long rightModified = rightFile.lastModified();

				return leftModified.compareTo(rightModified);
			}
		});

		return files;
	}

	public List<Attachment> getAttachments(final String messageKey) {
		final List<Attachment> atts = new ArrayList<Attachment>();

		if (storageDirectory != null) {
			File[] attFiles = storageDirectory.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String filename) {
					return filename.contains(messageKey)
							&& filename
									.startsWith("screenshot");
				}
			});

			for (File attFile : attFiles) {

				Attachment att = Attachment
						.createFromScreenshotFile(attFile);

				// Files for which Attachment reports no screenshot are left out of the result but
				// stay on disk.
				if (att.hasScreenshot()) {
					atts.add(att);
				}
			}
		}

		return atts;
	}

	public static File[] listCurrentSessions(Context context) {
		File[] files = getSessionsDir(context).listFiles(
				new HasMessagesFilter());
		return files != null ? files : new File[0];
	}

	public static File[] listCrashedSessions(Context context) {
		File[] files = getSessionsDir(context).listFiles(new HasCrashFilter());
		return files != null ? files : new File[0];
	}

	public static String[] listCompletedSessions(Context context) {
		// Returns names rather than File objects; an entry that is not a directory also passes
		// EmptySessionFilter, because listing it yields null.
		String[] files = getSessionsDir(context).list(new EmptySessionFilter());
		return files != null ? files : new String[0];
	}

	public void discardPackets() {
		discardPacket(null);
	}

	public void discardPackets(File packetFile) {
		discardPacket(packetFile);
	}

	private void discardPacket(File packetFile) {
		LibLog.d(TAG, "Discarding packets from " + storageDirectory
				+ " (packet " + packetFile + ")");
		for (File f : getMessageFiles()) {
			// With a null packetFile every message file is deleted, otherwise only the one equal
			// to it. A failed delete is only logged, so that file is listed again on the next
			// flush.
			if ((packetFile == null || f.equals(packetFile)) && !f.delete()) {
				LibLog.w(TAG, "Failed to delete packet " + f.getName());
			}
		}
	}

	public boolean exists() {
		return (storageDirectory != null && storageDirectory.exists() && storageDirectory
				.isDirectory());
	}

	public void putMessage(BaseMessage message) {
		String jsonMessage = null;
		if (message instanceof IssueMessage) {
			IssueMessage im = (IssueMessage) message;

			jsonMessage = im.toJson().toString();

			moveMessageAttachments(im.getLocalIssueId(), im.getAttachments());
		} else {
			jsonMessage = message.toJson().toString();
		}

		File messageFile = messageWriter.write(jsonMessage);
		long curTime = System.currentTimeMillis();
		// Example: with lastPostTime at 10,000 ms, a message at 69,999 ms with no file returned
		// and no send-now flag is only written; one at 70,000 ms flushes and moves lastPostTime to
		// 70,000.
		boolean sendNow = (curTime - lastPostTime) >= 60000;
		// A non-null file from the writer always triggers a flush, whatever time has passed.
		if ((messageFile != null) || sendNow || message.requireSendNow()) {
			LibLog.v(TAG, "Issue or more than "
					+ Long.toString(60) + " secs since last upload");
			lastPostTime = curTime;
			flushPackets(message);
		}

	}

	/**
	 * Starts at construction time, so the first timed flush comes no sooner than 60 seconds after
	 * the Storage is created.
	 */
	long lastPostTime = (System.currentTimeMillis());

	PacketUploader packetUploader;

	public void flushPackets(BaseMessage message) {
		File[] packets = getMessageFiles();

		LibLog.d(TAG, "Flushing " + packets.length + " packet(s) from "
				+ storageDirectory);

		for (File f : packets) {
			// Each packet is queued with the same message, which may be null; put only submits a
			// task, so this returns without waiting for any upload.
			packetUploader.put(f, message);
		}

	}

	public void flushPackets() {
		flushPackets(null);
	}

	public void deleteMessageAttachments(List<Attachment> atts) {
		if (atts == null) {
			return;
		}

		for (Attachment att : atts) {
			if (!att.delete()) {
				LibLog.w(TAG, "Failed to delete attachment " + att);
			}
		}
	}

	public boolean cleanupFinished() {
		if (!exists()) {
			LibLog.w(TAG, "Cleaning up nonexistent directory "
					+ storageDirectory);
			return false;
		}

		// Any message file still present blocks the cleanup, so unsent packets are not deleted.
		if (getMessageFiles().length > 0) {
			LibLog.w(TAG, "Attempted to clean up non-empty session directory "
					+ storageDirectory);
			return false;
		}

		// Only entries directly inside are deleted; a subdirectory with content fails to delete,
		// and then the directory delete below fails too.
		for (File f : storageDirectory.listFiles()) {
			boolean success = f.delete();
			LibLog.d(TAG, "Deleting file " + f + " resulted with: " + success);
		}

		boolean success = storageDirectory.delete();

		if (success) {
			LibLog.w(TAG, "Cleaned up session in " + storageDirectory);
			// With the field null, exists() is false from now on, so later cleanupFinished and
			// moveTo calls return false.
			storageDirectory = null;
			return true;
		} else {
			LibLog.w(TAG, "Error while deleting session in " + storageDirectory);
			return false;
		}
	}

	public boolean moveTo(File destDir) {
		if (!exists()) {
			LibLog.w(TAG, "Moving nonexistent directory " + storageDirectory);
			return false;
		}

		// The directory keeps its name under destDir: a directory named K becomes destDir/K.
		File movedStorageDirectory = new File(destDir, storageDirectory
				.getName());
		boolean success = storageDirectory.renameTo(movedStorageDirectory);

		if (success) {
			storageDirectory = movedStorageDirectory;
		}
		return success;
	}

}
