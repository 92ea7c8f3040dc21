/*
 * Message in the CONDITION group whose data is a condition tree parsed from a JSON string at
 * construction.
 */
package com.quatadex.android.messages;

import com.quatadex.android.util.Protocol;

import org.json.JSONException;
import org.json.JSONObject;

public class ConditionMessage extends BaseMessage {
	private JSONObject conditionJson;

	@Override
	public Protocol.MC.MessageGroup getGroup() {
		return Protocol.MC.MessageGroup.CONDITION;
	}

	/**
	 * 
	 * @param conditionTree
	 *            - JSON containing condition tree
	 */
	public ConditionMessage(String conditionTree) {
		// A null tree is rejected here, at construction, rather than at serialisation.
		if (conditionTree == null) {
			throw new IllegalArgumentException("Condition tree must not be null");
		}
		try {
			conditionJson = new JSONObject(conditionTree);
		} catch (JSONException e) {
		}
	}

	@Override
	public JSONObject toDataJson() {
		return conditionJson;
	}

}
