package com.garrevan.view.container;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garrevan.base.define.Constant;
import com.garrevan.base.domain.BaseDevice;
import com.garrevan.base.util.AppContext;
import com.garrevan.view.api.ViewAdapterApi;
import com.garrevan.view.domain.DeviceView;
import com.garrevan.view.helper.ViewGlobal;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The SCT_007_P06 package, rendered and driven the way the device screen does: from assets for the experience
 * device of that id, from the resource folder (where a download unpacks it) for a bound device of that model.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DevicePanelTest {

	/** The host side of the engine: records the commands the panel sends. */
	private static class RecordingHost implements ViewAdapterApi {
		final List<String> commands = new ArrayList<String>();

		public void sendActs(String deviceId, String menuId, String actsType) {
		}

		public void queryDeviceStatus2(String deviceId) {
		}

		public boolean isServerConnected2() {
			return true;
		}

		public void operateDevice2(String deviceId, String aids, String values) {
			commands.add(deviceId + " " + aids + "=" + values);
		}

		public void stopActs(String deviceId) {
		}

		public void operateDeviceBatch(String deviceId, String[] aids, String[] values) {
		}

		public void startActs(String deviceId) {
		}

		public void stepActs(String deviceId, String step) {
		}

		public void reportDeviceInfo(String from, String product, String key, String result) {
		}
	}

	private Activity activity;
	private BaseDevice device;
	private DeviceView deviceView;
	private RecordingHost host;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		AppContext.context = activity;
		ViewGlobal.context = activity;
		host = new RecordingHost();
		ViewGlobal.host = host;
	}

	@After
	public void closePanel() {
		DeviceViewManager.clearDeviceView(device);
		ViewGlobal.host = null;
	}

	private void openPanel(String deviceId) {
		device = new BaseDevice();
		device.setFirmware("SCT");
		device.setProduct("007");
		device.setModel("P06");
		device.setModelId("virm02");
		device.setId(deviceId);
		device.setName("Socket");

		deviceView = DeviceViewManager.loadMainView(device);
		assertNotNull(deviceView.getMainContainer());
		FrameLayout layout = new FrameLayout(activity);
		activity.setContentView(layout);
		layout.addView(deviceView.getMainView());
		deviceView.showMain();
	}

	/** The package where DeviceResourceLoader unpacks a downloaded one: the model's folder in the resource dir. */
	private void unpackResources() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Constant.cloudBaseDirAlt = activity.getFilesDir().getPath();
		File folder = new File(Constant.cloudBaseDirAlt, "SCT_007_P06");
		folder.mkdirs();
		for (String name : activity.getAssets().list("SCT_007_P06")) {
			InputStream in = activity.getAssets().open("SCT_007_P06/" + name);
			Files.copy(in, new File(folder, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
			in.close();
		}
	}

	private String text(String name) {
		return ((TextView) deviceView.getMainContainer().getView(name).getView()).getText().toString();
	}

	private void report(String status) throws Exception {
		DeviceViewManager.applyFullStatus(device, new JSONObject(status));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void statusReportFillsTheViews() throws Exception {
		openPanel("SCT_007_P06");
		assertEquals("Socket", text("nameText"));
		assertEquals("--", text("switchText"));

		report("{\"as\":{\"1\":1,\"3\":24,\"5\":2812}}");

		assertEquals("ON", text("switchText"));
		assertEquals("24", text("tempText"));
		assertEquals("28.12", text("powerText"));

		report("{\"as\":{\"1\":0,\"3\":24,\"5\":0}}");
		assertEquals("OFF", text("switchText"));
		assertEquals("0.00", text("powerText"));
	}

	@Test
	public void placeInDesignUnitsScalesYWithTheHeight() throws Exception {
		unpackResources();
		Files.write(new File(Constant.cloudBaseDirAlt, "SCT_007_P06/design.xml").toPath(), ("<root designWidth=\"720\" "
				+ "designHeight=\"1280\"><text name=\"foot\" text=\"Foot\" x=\"@360\" y=\"@960\" w=\"@720\" h=\"@640\" /></root>")
				.getBytes("UTF-8"));
		openPanel("dev-100");

		// x and y place the centre: the lower half's top is its height (half of the design's) down
		View foot = deviceView.getMainContainer().getView("foot").getView();
		assertEquals(foot.getLayoutParams().height, foot.getY(), 1);
	}

	@Test
	public void tapSendsTheCommandItsActionDescribes() throws Exception {
		unpackResources();
		openPanel("dev-100");
		report("{\"as\":{\"1\":1,\"3\":30,\"5\":2812}}");

		assertTrue(deviceView.getMainContainer().getView("switchButton").getView().performClick());
		deviceView.getMainContainer().getView("tempDown").getView().performClick();
		// the limit in its condition keeps this one from sending
		deviceView.getMainContainer().getView("tempUp").getView().performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("[dev-100 1=0, dev-100 3=29]", host.commands.toString());
	}
}
