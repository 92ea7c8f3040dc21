/*
 * Issue report in the ISSUE group. It holds screenshot attachments, a rating and the keys of
 * original and modified images, and writes them all into its data JSON. It always asks to be sent
 * immediately.
 */
package com.quatadex.android.messages;

import com.quatadex.android.protocol.JsonUtils;
import com.quatadex.android.session.Attachment;
import com.quatadex.android.util.Protocol;
import com.quatadex.android.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class IssueMessage extends Message {

	@Override
	public Protocol.MC.MessageGroup getGroup() {
		return Protocol.MC.MessageGroup.ISSUE;
	}

	public void addAttachment(File screenshot, File modification) {
		attachments.add(new Attachment(screenshot, modification));
	}

	public int getAttachmentCount() {
		return attachments.size();
	}

	public List getAttachments() {
		return Collections.unmodifiableList(attachments);
	}

	public IssueMessage(Protocol.MC.MessageType type) {
		super(type);
		attachments = new ArrayList<Attachment>();
	}

	private List attachments;
	private int rating = 0;
	/**
	 * A random id made for each message; it is written as "issueid" only when at least one
	 * attachment exists.
	 */
	private String localIssueId = StringUtil.randomString();
	private JSONArray originalHash = new JSONArray();
	private JSONArray overlayHash = new JSONArray();

	public int getRating() {
		return rating;
	}

	public void setRating(int rating) {
		this.rating = rating;
	}

	/**
	 * True once the original and modified key counts add up to the expected total; for example, 2
	 * original keys and 1 modified key match an originalHashCount of 3.
	 */
	public boolean isFinishSend(int originalHashCount) {
		return (originalHash.length() + overlayHash.length()) == originalHashCount;
	}

	public void addMessageKeys(String key, boolean isModify) {
		// true records the key as modified, false as original; the two lists go out under
		// keys.modified and keys.original.
		if (isModify) {
			JsonUtils.safePut(overlayHash, key);
		} else {
			JsonUtils.safePut(originalHash, key);
		}
	}

	@Override
	public JSONObject toDataJson() {
		// Starts from Message's type, title, message, contact and debug info, then adds the issue
		// fields.
		JSONObject result = super.toDataJson();
		if (getAttachmentCount() > 0) {
			JsonUtils.safePut(result, "issueid", localIssueId);
		}
		JSONObject keys = new JSONObject();
		JsonUtils.safePut(keys, "original", originalHash);
		JsonUtils.safePut(keys, "modified", overlayHash);
		JsonUtils.safePut(result, "keys", keys);
		JsonUtils.safePut(result, Protocol.MC.RATING, rating);
		return result;
	}

	public String getLocalIssueId() {
		return localIssueId;
	}

	@Override
	public boolean requireSendNow() {
		return true;
	}
}
