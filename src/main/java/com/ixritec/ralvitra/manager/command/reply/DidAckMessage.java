/*
 * Acknowledgement reply that takes the sender id from the reply's did field and succeeds only when
 * a non-empty sender id results.
 */
package com.ixritec.ralvitra.manager.command.reply;

import android.text.TextUtils;

import com.ixritec.ralvitra.manager.command.CommandMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class DidAckMessage extends CommandMessage {

	public DidAckMessage() {
		super();
	}

	@Override
	public boolean handle(JSONObject obj) throws JSONException {
		if (obj.has("did")) {
			from = obj.getString("did");
		}
		// If the reply has no did, a from value set earlier is kept and checked instead.
		if (TextUtils.isEmpty(from)) {
			return false;
		}
		if (obj.has("sid")) {
			obj.getString("sid");
		}
		return true;
	}

}
