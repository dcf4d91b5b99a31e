package com.garrevan.base.util;

import android.content.Context;

import com.garrevan.base.core.CloudDialog;
import com.garrevan.base.core.ChangeEnvDialog;
import com.garrevan.base.core.GridDialog;
import com.garrevan.base.core.InputDialog;
import com.garrevan.base.core.ListDialog;
import com.garrevan.base.core.MessageDialog;
import com.garrevan.base.core.PicDialog;
import com.garrevan.base.core.ProcessDialog;
import com.garrevan.base.core.TipDialog;

public class DialogFactory {
	public final static int TYPE_DEFAULT = 0;
	public final static int TYPE_HTTP = 1;
	public final static int TYPE_SOCKET = 2;
	public final static int TYPE_MQTT = 3;
	public final static int TYPE_TCP = 4;
	public final static int TYPE_UDP = 5;
	public final static int TYPE_SECURE = 6;
	public final static int TYPE_LOCAL = 7;
	public final static int TYPE_CUSTOM = 8;
	
	private static CloudDialog currentClient;

	public static CloudDialog createClient(Context ctx) {
		currentClient = createClientByType(ctx, TYPE_DEFAULT);
		return currentClient;
	}

	public static CloudDialog switchClient(int type, Context ctx) {
		if (currentClient != null) {
			currentClient.dismiss();
			currentClient = null;
		}

		currentClient = new ProcessDialog(ctx, type);

		return currentClient;
	}

	public static synchronized CloudDialog createClientByType(Context ctx, int type) {
		if (currentClient != null) {
			currentClient.dismiss();
			currentClient = null;
		}

		switch (type) {
		case TYPE_DEFAULT:
			return new ProcessDialog(ctx);
		case TYPE_HTTP:
			return new MessageDialog(ctx);
		case TYPE_SOCKET:
			return new TipDialog(ctx);
		case TYPE_MQTT:
			return new ListDialog(ctx);
		case TYPE_TCP:
			return new InputDialog(ctx);
		case TYPE_UDP:
			return new PicDialog(ctx);
		case TYPE_SECURE:
			return new MessageDialog(ctx, true);
		case TYPE_LOCAL:
			return new GridDialog(ctx);
		case TYPE_CUSTOM:
			return new ChangeEnvDialog(ctx);
		default:
			return new MessageDialog(ctx);
		}
	}

}
