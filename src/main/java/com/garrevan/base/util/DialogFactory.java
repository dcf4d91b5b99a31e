/*
 * Builds CloudDialog instances and keeps at most one in a static field, so that making a new
 * dialog can dismiss the previous one. In createDialog, type codes 0 to 8 choose a dialog class,
 * and any code outside that range gets a MessageDialog. The result is stored only on paths through
 * create(Context) or create(int, Context). create(Context, int) and createDialog(Context, int)
 * dismiss the held dialog but leave the field null.
 */
package com.garrevan.base.util;

import android.content.Context;

import com.garrevan.base.core.CloudDialog;
import com.garrevan.base.core.CloudDialog.ChangeEnvDialog;
import com.garrevan.base.core.CloudDialog.GridDialog;
import com.garrevan.base.core.CloudDialog.InputDialog;
import com.garrevan.base.core.CloudDialog.ListDialog;
import com.garrevan.base.core.CloudDialog.MessageDialog;
import com.garrevan.base.core.CloudDialog.PicDialog;
import com.garrevan.base.core.CloudDialog.ProcessDialog;
import com.garrevan.base.core.CloudDialog.TipDialog;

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
	
	/**
	 * Holds the dialog last stored by create; a later create or createDialog call dismisses it
	 * before building another.
	 */
	private static CloudDialog currentClient;

	/**
	 * Goes through createDialog with TYPE_DEFAULT, so the result is a ProcessDialog, and keeps it.
	 */
	public static CloudDialog create(Context ctx) {
		currentClient = createDialog(ctx, TYPE_DEFAULT);
		return currentClient;
	}

	/**
	 * Skips the type switch: the code is passed straight into the ProcessDialog constructor.
	 */
	public static CloudDialog create(int type, Context ctx) {
		if (currentClient != null) {
			currentClient.dismiss();
			currentClient = null;
		}

		currentClient = new ProcessDialog(ctx, type);

		return currentClient;
	}

	/**
	 * Dismisses and clears any held dialog but does not store the new one, so currentClient is
	 * null after this call.
	 */
	public static synchronized CloudDialog createDialog(Context ctx, int type) {
		if (currentClient != null) {
			currentClient.dismiss();
			currentClient = null;
		}

		switch (type) {
		case TYPE_DEFAULT:
			return new ProcessDialog(ctx);
		// TYPE_HTTP and TYPE_SECURE both give a MessageDialog; TYPE_SECURE also passes true to the
		// constructor.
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
		// Unknown codes, such as -1 or 9, fall back to a plain MessageDialog.
		default:
			return new MessageDialog(ctx);
		}
	}

	public static CloudDialog create(Context ctx, int type) {
		return createDialog(ctx, type);
	}

	public static CloudDialog createDialog(Context ctx) {
		return create(ctx);
	}

	/**
	 * The loading and progress variants behave exactly like create(Context).
	 */
	public static CloudDialog createLoadingDialog(Context ctx) {
		return create(ctx);
	}

	public static CloudDialog createProgressDialog(Context ctx) {
		return create(ctx);
	}
}
