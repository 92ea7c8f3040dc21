/*
 * Base for typed messages. It adds a type, title, message text, contact and optional debug info,
 * and writes them into the data JSON that BaseMessage wraps.
 */
package com.quatadex.android.messages;

import com.quatadex.android.common.DebugInfo;
import com.quatadex.android.protocol.JsonUtils;
import com.quatadex.android.util.Protocol;

import org.json.JSONObject;

public abstract class Message extends BaseMessage {
	/**
	 * Set only by the constructor; there is no setter.
	 */
	protected Protocol.MC.MessageType type;
	protected String title;
	protected String message;
	protected String contact;

	public Protocol.MC.MessageType getType() {
		return type;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getContact() {
		return contact;
	}

	public void setContact(String contact) {
		this.contact = contact;
	}

	private DebugInfo debugInfo = null;

	public DebugInfo getDebugInfo() {
		return debugInfo;
	}

	public void setDebugInfo(DebugInfo debugInfo) {
		this.debugInfo = debugInfo;
	}

	public Message(Protocol.MC.MessageType type) {
		super();
		this.type = type;
	}

	/**
	 * Returns a new object on each call, and subclasses such as IssueMessage and LogMessage add
	 * their own fields to it.
	 */
	public JSONObject toDataJson() {
		JSONObject result = new JSONObject();
		JsonUtils.safePut(result, "type", type.toString());
		JsonUtils.safePut(result, "title", title);
		JsonUtils.safePut(result, "message", message);
		JsonUtils.safePut(result, "contact", contact);
		// When no debug info was set, debug_info is left out entirely rather than sent as null.
		if (debugInfo != null) {
			JsonUtils.safePut(result, "debug_info", debugInfo.toJson());
		}
		return result;
	}
}
