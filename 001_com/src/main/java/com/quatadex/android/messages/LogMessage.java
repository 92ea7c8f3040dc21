/*
 * Log entry in the LOG group with type DEBUG, carrying a tag and a level parsed from a string.
 */
package com.quatadex.android.messages;

import com.quatadex.android.protocol.JsonUtils;
import com.quatadex.android.util.Protocol;

import org.json.JSONObject;

public class LogMessage extends Message {

	@Override
	public Protocol.MC.MessageGroup getGroup() {
		return Protocol.MC.MessageGroup.LOG;
	}

	private String tag;

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	private Protocol.MC.LogLevel level;

	public Protocol.MC.LogLevel getLevel() {
		return level;
	}

	public void setLevel(String level) {
		// The text is parsed here rather than at serialisation.
		this.level = Protocol.MC.LogLevel.fromString(level);
	}

	public LogMessage() {
		super(Protocol.MC.MessageType.DEBUG);
	}

	@Override
	public JSONObject toDataJson() {
		JSONObject result = super.toDataJson();
		JsonUtils.safePut(result, "tag", tag);
		// setLevel must be called before serialising, because level.level is read without a null
		// check.
		JsonUtils.safePut(result, "level", level.level);
		return result;
	}

}
