/*
 * Sends stored packet files to the server on one background thread and deletes them from the
 * session Storage afterwards. Storage.flushPackets calls put once per packet file; for an
 * IssueMessage each queued task first uploads that message's screenshots and posts its feedback
 * separately, then every task sends the whole packet as a messages request built from the file's
 * JSON text and the session info read from disk. A packet is deleted when its request cannot be
 * built or when the server's answer is processed, and kept for a later flush after a connection
 * error or a failed attachment upload.
 */
package com.quatadex.android.session.packet;

import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.quatadex.android.MyApplication;
import com.quatadex.android.auth.AuthStorage;
import com.quatadex.android.common.SessionInfo;
import com.quatadex.android.log.LibLog;
import com.quatadex.android.messages.BaseMessage;
import com.quatadex.android.messages.IssueMessage;
import com.quatadex.android.protocol.ApiAdapter;
import com.quatadex.android.protocol.ApiInterface;
import com.quatadex.android.protocol.JsonUtils;
import com.quatadex.android.protocol.model.Version;
import com.quatadex.android.session.Attachment;
import com.quatadex.android.session.Storage;
import com.quatadex.android.session.TestCycle;
import com.quatadex.android.util.Files;
import com.quatadex.android.util.Network;
import com.quatadex.android.util.Protocol;
import com.quatadex.android.util.SystemMy;
import com.quatadex.android.util.TUtils;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PacketUploader {
	private final static String TAG = PacketUploader.class.getSimpleName();

	/**
	 * One thread runs the tasks one at a time in the order put submitted them, so the sessionInfo
	 * field is only used from that thread.
	 */
	private ExecutorService executorService = Executors
			.newSingleThreadExecutor();

	public PacketUploader(Context context, Storage storage) {
		this.mContext = context;
		this.storage = storage;
	}

	Storage storage;

	public void put(File f, BaseMessage message) {
		// The stored username and password fill the task's sessionKey and userName parameters in
		// that order and reach sendPacketRequest under those names. They are read when the task is
		// queued, not when it runs.
		executorService.execute(new SendPacketTask(mContext, AuthStorage
				.getInstance(mContext).getUsername(), AuthStorage.getInstance(
				mContext).getPassword(), f, message));
	}

	private Context mContext;

	private boolean __sendPacket(Context context, File packetFile,
			String sessionKey, String userName) {

		if (packetFile == null) {
			return false;
		}

		// Read again for every packet and kept in the field because formatRequestJson, reached
		// through buildPacketRequest, takes the session key and test cycle from it.
		sessionInfo = storage.readSessionInfoFromDisk();

		/*
		 * Cannot send packets for local sessions.
		 */
		if (sessionInfo.isLocal()) {
			// The packet stays on disk, so each later flush queues and skips it again.
			LibLog.e(TAG, "Skipping packet " + packetFile
					+ " because session is local");
			return false;
		}

		String request = buildPacketRequest(packetFile);
		if (request == null) {
			LibLog.e(TAG, "Unable to build packet request for " + packetFile);
			// A packet that cannot be built, such as an empty or unreadable file, is deleted for
			// good rather than retried.
			storage.discardPackets(packetFile);
			return false;
		}

		JSONObject data = sendPacketRequest(context, request, sessionKey,
				userName);

		if (data == null) {
			/*
			 * Connection error. We keep this packet in storage in order to send
			 * it later.
			 */
			LibLog.e(TAG, "Error while sending packet " + packetFile
					+ "; will try again later");
			return false;
		}

		boolean packetProcessed = processPacketResponse(data, packetFile);

		if (packetProcessed) {
			// Only this packet file is deleted; other packets of the session are handled by their
			// own tasks.
			storage.discardPackets(packetFile);
		}

		return packetProcessed;
	}

	private SessionInfo sessionInfo = null;

	/**
	 * Runs before the four-argument path for the same file. It uploads the message's screenshots,
	 * deleting each one that succeeds, so that formatMessagesArray afterwards leaves the report
	 * out of the packet request; it returns true even when every upload fails.
	 */
	private boolean __sendPacket(Context context, File f, BaseMessage message) {
		// SendPacketTask hands only an IssueMessage here; the packet's other messages then take the
		// four-argument path.
		if ((f == null) || !(message instanceof IssueMessage)) {
			return false;
		}
		IssueMessage im = (IssueMessage) message;
		List<Attachment> atts = storage
				.getAttachments(im.getLocalIssueId());
		int count = atts.size();
		String packetId = f.getName();
		LibLog.d(TAG, "Uploading " + count + " attachments(s)");
		// With screenshots on disk they are uploaded; with none found, feedback is sent directly
		// only for a message that counts no attachments, so a report whose screenshots were
		// already uploaded and deleted is not sent again.
		if (!atts.isEmpty()) {
			// process sufix rearrange
			for (Attachment att : atts) {
				// A first pass over every attachment before any upload; the second call below is
				// the one whose result is passed to addMessageKeys.
				att.mergeOverlay();
			}

			// send files
			for (Attachment att : atts) {
				boolean flag = att.mergeOverlay();
				File uploadFile = att.getScreenshot();
				try {
					// Any exception, including a null or malformed response, is only logged and
					// the loop goes on to the next attachment; a failed screenshot stays on disk
					// where getAttachments finds it again.
					JSONObject data = new Network().doUploadFile(uploadFile);
					LibLog.d(TAG, "response = " + data.toString());

					// check if sending file success
					if (0 == data.getInt("code")) {
						// constuct/file url to message
						String url = data.getJSONObject("data")
								.getJSONObject("fileinfo").getString("fileUrl");
						im.addMessageKeys(url, flag);

						// delete upload files
						att.delete();

						// check all files send and send message
						if (im.isFinishSend(count)) {
							sendFeedBack(im, packetId);
						}

					} else {
						LibLog.d(TAG, "send files failed");
					}

				} catch (Exception e) {
					LibLog.d(TAG, "Error while uploading attachments", e);
				}
			}
		} else if (im.getAttachmentCount() == 0
				&& String.valueOf(Files.readFile(f, 0L)).contains(im.toJson().toString())) {
			// A message without screenshots is sent once, from the packet that holds it (a packet
			// already sent and deleted reads as null).
			sendFeedBack(im, packetId);
		}

		return true;
	}

	/**
	 * Posts one feedback object for a single message to /cpi/pre on a new thread outside the
	 * executor, so the packet queue does not wait for it; a failure is only logged and nothing
	 * retries it.
	 */
	private void sendFeedBack(IssueMessage message, String packetId) {
		final JSONObject feedback = new JSONObject();
		if (null == message) {
			return;
		}

		Version verAppVersion = SystemMy.getApplicationVersion(mContext);

		JsonUtils.safePut(feedback, "sv", "2.1.0");
		JsonUtils.safePut(feedback, "version_code", verAppVersion.getNumber()
				+ "");
		JsonUtils.safePut(feedback, "app_version", verAppVersion.getName());
		JsonUtils.safePut(feedback, "appkey", MyApplication.mConfiguration.apiKey);
		// The packet file's name, the same value formatRequestJson sends as packet_id.
		JsonUtils.safePut(feedback, "packetid", packetId);

		JSONArray messages = new JSONArray();
		JsonUtils.safePut(messages, message.toJson());
		JsonUtils.safePut(feedback, "messages", messages);
		JsonUtils.safePut(feedback, "user_data",
				MyApplication.mConfiguration.getUserData());
		JsonUtils.safePut(feedback, "logs", TUtils.getSysLogInfo());
		JSONArray operateTraces = MyApplication.mConfiguration.getStepTrace();
		if (null != operateTraces) {
			JsonUtils.safePut(feedback, "operatetrace", operateTraces);
		}
		putDeviceInfo(feedback);

		new Thread() {
			@Override
			public void run() {
				LibLog.d(TAG, "send feedback data: " + feedback.toString());
				try {

					JSONObject data = new Network().sendRequest("/cpi/pre",
							feedback.toString(), null, null);

					if (0 == data.optInt("code")) {
						LibLog.d(TAG, "send feedback data successfully");
					} else {
						LibLog.d(TAG, "send feedback data failed");
					}
				} catch (Exception e) {
					LibLog.d(TAG, "send feedback data with Exception: "
							+ e.toString());
				}
			}
		}.start();

	}

	/**
	 * Adds a device object to feedback; memory, disk, sd, network and location values are put only
	 * when available.
	 */
	private void putDeviceInfo(JSONObject feedback) {
		if (feedback == null) {
			return;
		}

		JSONObject device = new JSONObject();
		JsonUtils.safePut(device, "und",
				MyApplication.mConfiguration.deviceID);
		JsonUtils.safePut(device, "model", Build.MODEL);
		JsonUtils.safePut(device, "sysver", Build.VERSION.RELEASE);
		JsonUtils.safePut(device, "sysname", 2);

		JSONObject ram = new JSONObject();
		// ramTotal
		String ramTotal = TUtils.getTotalMemory();
		if (!TextUtils.isEmpty(ramTotal)) {
			JsonUtils.safePut(ram, "total", Float.parseFloat(ramTotal));
		}
		JsonUtils.safePut(ram, "free", TUtils.getAvailMemory(mContext));
		JsonUtils.safePut(device, "ram", ram);

		JSONObject rom = new JSONObject();
		// romTotal
		try {
			String romTotal = TUtils.getDiskTotalSpace();
			if (!TextUtils.isEmpty(romTotal)) {
				JsonUtils.safePut(rom, "total", Float.parseFloat(romTotal));
			}
		} catch (Exception e) {
		}

		try {
			String romFree = TUtils.getDiskFreeSpace();
			if (!TextUtils.isEmpty(romFree)) {
				JsonUtils.safePut(rom, "free", Float.parseFloat(romFree));
			}
		} catch (Exception e) {
		}
		JsonUtils.safePut(device, "rom", rom);

		// This local object shadows the storage field and holds the sd card figures.
		JSONObject storage = new JSONObject();
		String sdcardTotal = "";
		// sdcardTotal
		try {
			sdcardTotal = TUtils.getSdCardTotalSpace();
			if (!TextUtils.isEmpty(sdcardTotal)) {
				JsonUtils.safePut(storage, "total",
						Float.parseFloat(sdcardTotal));
			}
		} catch (Exception e) {
		}

		try {
			String sdcardFree = TUtils.getSdCardFreeSpace();
			if (!TextUtils.isEmpty(sdcardFree)) {
				JsonUtils.safePut(storage, "free",
						Float.parseFloat(sdcardFree));
			}
		} catch (Exception e) {
		}
		JsonUtils.safePut(device, "sd", storage);

		JSONObject network = new JSONObject();
		// get current network main type; 0 is left out
		int currNetMainType = TUtils.getNetworkMainType(mContext);
		if (currNetMainType != 0) {
			JsonUtils.safePut(network, "type", currNetMainType);
		}

		JSONObject carrier = new JSONObject();
		JsonUtils.safePut(carrier, "isp", TUtils.getNetWorkOperatorCode(mContext));
		JsonUtils.safePut(carrier, "type", TUtils.getNetWorkType(mContext));
		JsonUtils.safePut(network, "carrier", carrier);
		JsonUtils.safePut(device, "network", network);

		// put battery
		JsonUtils.safePut(device, "battery", (float) TUtils.getLastBattery(mContext));
		// put power status
		JsonUtils.safePut(device, "power", TUtils.isCharging(mContext));
		// put root status
		JsonUtils.safePut(device, "root", TUtils.isRooted());
		// put rotation
		JsonUtils.safePut(device, "rotate", TUtils.getShakeOrientation(mContext));
		// put location info to device
		JSONObject loc = new JSONObject();
		// get location information
		Location myLoc = TUtils.getLocation(mContext);
		// Without a location the location key is left out of device entirely.
		if (myLoc != null) {
			JsonUtils.safePut(loc, "lot", myLoc.getLongitude());
			JsonUtils.safePut(loc, "lat", myLoc.getLatitude());
			JsonUtils.safePut(device, "location", loc);
		}

		JsonUtils.safePut(feedback, "device", device);

		return;
	}

	/**
	 * Holds one packet file and the message it was flushed with; the context it keeps is the
	 * uploader's own.
	 */
	class SendPacketTask implements Runnable {

		File file;
		String sessionKey;
		String userName;
		BaseMessage message;

		SendPacketTask(Context context, String sessionKey, String userName,
				File file, BaseMessage message) {
			this.sessionKey = sessionKey;
			this.userName = userName;
			this.file = file;
			this.message = message;
			this.context = context;
		}

		private Context context;

		@Override
		public void run() {

			// The attachment path must run first: it deletes uploaded screenshots, and only once
			// none remain does formatMessagesArray leave the report out of the packet request. The
			// packet path runs for every message, including null.
			if (message instanceof IssueMessage) {
				__sendPacket(context, file, message);
			}
			__sendPacket(context, file, sessionKey, userName);

		}

	}

	private String buildPacketRequest(File packetFile) {

		// Empty or missing text gives null, which makes __sendPacket delete the packet.
		String packetText = Files.readFile(packetFile, 0L);

		if (TextUtils.isEmpty(packetText)) {
			return null;
		}

		JSONArray messagesArray = formatMessagesArray(packetText, packetFile);

		if (messagesArray == null) {
			return null;
		}

		return formatRequestJson(messagesArray, packetFile);
	}

	/**
	 * An ApiException becomes null, which __sendPacket treats as a connection error and keeps the
	 * packet.
	 */
	JSONObject sendPacketRequest(Context context, String request,
			String sessionKey, String userName) {
		try {
			return ApiAdapter.getInstance().messages(context,
					request, sessionKey, userName);

		} catch (ApiInterface.ApiException e) {

			return null;

		}
	}

	/**
	 * Wraps the comma-separated serialized messages of a packet, problem
	 * reports and feedback already sent left out, into a JSON array. A
	 * trailing comma is dropped; unparsable text gives an empty array.
	 */
	JSONArray formatMessagesArray(String packetText, File packetFile) {
		if (packetText.length() < 2) {
			return new JSONArray();
		}
		String trimmedPacketText = packetText.trim();
		// Example: a packet text "{A},{B}," loses its trailing comma and becomes the array text
		// "[{A},{B}]".
		if (trimmedPacketText.charAt(trimmedPacketText.length() - 1) == ',') {
			trimmedPacketText = trimmedPacketText.substring(0,
					trimmedPacketText.length() - 1);
		}
		String arrayText = "[" + trimmedPacketText + "]";
		try {
			JSONArray messages = new JSONArray(arrayText);
			// Problem reports and feedback were sent on their own route when their packet was
			// flushed, so they are left out; one whose screenshots are still on disk was not, and
			// goes here, the server's upload_urls then taking its screenshots.
			JSONArray others = new JSONArray();
			for (int i = 0; i < messages.length(); i++) {
				JSONObject data = messages.getJSONObject(i).getJSONObject(Protocol.MC.DATA);
				String type = data.optString(Protocol.MC.TYPE);
				// && binds tighter than ||, so a message is kept when its type is neither PROBLEM
				// nor FEEDBACK, or when it has an issueid whose screenshots are still on disk.
				if (!Protocol.MC.MessageType.PROBLEM.name().equals(type)
						&& !Protocol.MC.MessageType.FEEDBACK.name().equals(type)
						|| data.has("issueid") && !storage.getAttachments(data.getString("issueid")).isEmpty()) {
					others.put(messages.get(i));
				}
			}
			return others;
		} catch (JSONException exception) {
			// One message without a data object throws and empties the whole array, yet the
			// request is still built and sent with no messages.
			return new JSONArray();
		}
	}

	String formatRequestJson(JSONArray messagesArray, File packetFile) {
		try {

			JSONObject request = new JSONObject();
			// The file name, so a retried packet is sent with the same id.
			JsonUtils.safePut(request, "packet_id", packetFile.getName());

			JsonUtils.safePut(request, "session_key",
					sessionInfo.getSessionKey());

			TestCycle testCycle = sessionInfo.getTestCycle();
			// The cycle id is sent only for a cycle that does not equal the default one.
			if (testCycle != null && !TestCycle.getDefault().equals(testCycle)) {
				JsonUtils.safePut(request, "ut_test_cycle_id",
						testCycle.getId());
			}

			JsonUtils.safePut(request, "messages", messagesArray);

			String rt = request.toString();
			// The full request text goes to the system log for every packet.
			Log.i(TAG, "packet ok");
			Log.i(TAG, rt);
			return rt;
		} catch (Exception exception) {
			Log.w(TAG, "packet failed", exception);
			// null makes __sendPacket delete the packet.
			return null;
		}
	}

	private boolean processPacketResponse(JSONObject data, File packetFile) {
		if (data == null) {
			LibLog.w(TAG,
					"Invalid response from the server while sending packet "
							+ packetFile.getName());
			return false;
		}

		// data is never null when called from __sendPacket, so the result rests on the upload_urls
		// handling alone.
		return processSuccessfulPacketResponse(data);
	}

	Protocol.SC.StatusType retrievePacketResponseStatus(JSONObject data) {
		// A response without a status reads as INTERNAL_ERROR.
		return Protocol.SC.StatusType.fromString(data.optString("status",
				Protocol.SC.StatusType.INTERNAL_ERROR.name()));
	}

	boolean processSuccessfulPacketResponse(JSONObject data) {
		JSONObject uploadUrls = data.optJSONObject("upload_urls");
		// Missing or empty upload_urls counts as processed, so the packet is deleted at once.
		if (uploadUrls != null && uploadUrls.length() > 0) {
			boolean uploadSuccessful = sendAttachments(uploadUrls);

			if (!uploadSuccessful) {
				// false keeps the packet on disk, and the next flush sends it again.
				return false;
			}
		}
		return true;

	}

	protected JSONArray convertUploadUrls(JSONObject uploadUrls, String key)
			throws JSONException {
		// An array value is used unchanged; a string value "/a" becomes the one-element array
		// ["/fs.action/a"].
		if (uploadUrls.get(key) instanceof JSONArray) {
			return uploadUrls.getJSONArray(key);
		} else {
			JSONArray urls = new JSONArray();
			urls.put("/fs.action" + uploadUrls.getString(key));
			return urls;
		}
	}

	protected boolean sendMessageAttachments(JSONObject uploadUrls, String key)
			throws JSONException {

		JSONArray assets = convertUploadUrls(uploadUrls, key);
		// The upload_urls key is used as the message key, matched against screenshot file names.
		List<Attachment> atts = storage.getAttachments(key);
		LibLog.d(TAG, "Uploading " + atts.size() + " attachments(s)");
		if (!atts.isEmpty()) {
			for (final Attachment att : atts) {
				att.mergeOverlay();
			}

			Network network = new Network();
			// Attachments stay on disk after a failure, so a retry can upload them again.
			if (!network.uploadFiles(assets, atts)) {
				LibLog.e(TAG, "Error while uploading attachments");
				return false;
			}
		}

		// Also reached when no screenshot was found; the list is then empty and nothing is
		// deleted.
		storage.deleteMessageAttachments(atts);
		return true;
	}

	protected boolean sendAttachments(JSONObject uploadUrls) {
		try {
			for (Iterator messageKeys = uploadUrls.keys(); messageKeys.hasNext();) {
				String key = messageKeys.next().toString();

				// Stops at the first failing key: attachments of keys already handled are deleted,
				// and later keys are not tried.
				boolean uploadRes = sendMessageAttachments(uploadUrls, key);
				if (!uploadRes) {
					return false;
				}

				LibLog.d(TAG, "Uploaded attachments for message " + key);
			}
		} catch (JSONException exception) {
			LibLog.e(TAG,
					"Error while parsing upload_urls section of server response");
			return false;
		}

		return true;
	}

}
