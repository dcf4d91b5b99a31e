package com.garrevan.base.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garrevan.base.R;
import com.garrevan.base.core.CloudDialog;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** The dialogs that DialogFactory makes: what they show and what their buttons call. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DialogFactoryTest {
	private Activity activity;
	private final List<String> calls = new ArrayList<String>();

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	private CloudDialog.ClickCallback record(final String name) {
		return new CloudDialog.ClickCallback() {
			@Override
			public void onAction() {
				calls.add(name);
			}
		};
	}

	@Test
	public void messageDialogShowsItsTextAndCallsBackOnConfirm() {
		CloudDialog dialog = DialogFactory.createDialog(activity, 1);
		dialog.setTitle("Delete device");
		dialog.setContent("The device will be removed.");
		dialog.setConfirmButton("Delete", record("confirm"));
		dialog.setCancelButton("Keep", record("cancel"));
		dialog.show();
		Dialog shown = dialog.getDialog();

		assertTrue(dialog.isShowing());
		assertEquals("Delete device", ((TextView) shown.findViewById(R.id.title)).getText().toString());
		assertEquals("The device will be removed.", dialog.getContentView().getText().toString());
		TextView confirm = (TextView) shown.findViewById(R.id.confirm);
		assertEquals("Delete", confirm.getText().toString());

		confirm.performClick();
		ShadowLooper.idleMainLooper();

		assertEquals(1, calls.size());
		assertEquals("confirm", calls.get(0));
		assertFalse(shown.isShowing());
	}

	@Test
	public void cancelCallsItsOwnCallbackAndCloses() {
		CloudDialog dialog = DialogFactory.create(activity, 1);
		dialog.setConfirmButton("OK", record("confirm"));
		dialog.setCancelButton("No", record("cancel"));
		dialog.show();
		Dialog shown = dialog.getDialog();

		shown.findViewById(R.id.cancle).performClick();

		assertEquals("[cancel]", calls.toString());
		assertFalse(shown.isShowing());
	}

	@Test
	public void confirmCanKeepTheDialogOpen() {
		CloudDialog dialog = DialogFactory.createDialog(activity, 1);
		dialog.setConfirmButton("Check", record("confirm"));
		dialog.setDismissOnConfirm(false);
		dialog.show();

		dialog.getDialog().findViewById(R.id.confirm).performClick();

		assertEquals("[confirm]", calls.toString());
		assertTrue(dialog.isShowing());
	}

	@Test
	public void editDialogEnablesConfirmOnlyForChangedText() {
		CloudDialog.MessageDialog dialog = (CloudDialog.MessageDialog) DialogFactory.createDialog(activity, 6);
		dialog.setContent("Kitchen");
		dialog.show();
		TextView confirm = (TextView) dialog.getDialog().findViewById(R.id.confirm);

		assertEquals("Kitchen", dialog.getEditText().getText().toString());
		assertFalse(confirm.isEnabled());
		dialog.getEditText().setText("");
		assertFalse(confirm.isEnabled());
		dialog.getEditText().setText("Kitchen 2");
		assertTrue(confirm.isEnabled());
		dialog.getEditText().setText("Kitchen");
		assertFalse(confirm.isEnabled());
	}

	@Test
	public void menuDialogListsItsItemsSkippingEmptyOnes() {
		CloudDialog dialog = DialogFactory.createDialog(activity, 3);
		dialog.setItems(new String[] { "Rename", "", "Delete" });
		dialog.show();

		ListView list = dialog.getListView();
		assertEquals(2, list.getAdapter().getCount());
		View item = list.getAdapter().getView(1, null, list);
		assertEquals("Delete", ((TextView) item.findViewById(R.id.listview_item_name)).getText().toString());
	}
}
