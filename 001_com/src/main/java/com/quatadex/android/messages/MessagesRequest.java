/*
 * Request whose body is a JSON string prepared beforehand; toJson returns it unchanged and ignores
 * the context.
 */
package com.quatadex.android.messages;

import android.content.Context;

import com.quatadex.android.protocol.Request;

public class MessagesRequest implements Request {

	String json;

	public MessagesRequest(String json) {
		this.json = json;
	}

	@Override
	public String toJson(Context ctx) {
		return json;
	}
}
