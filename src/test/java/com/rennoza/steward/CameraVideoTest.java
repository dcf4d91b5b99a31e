package com.rennoza.steward;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.AudioFormat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import app.capture.AudioCapture;

import com.garrevan.baseapp.R;
import com.garrevan.garrevan.view.VideoActivity;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import stub.cloud.CloudServer;
import stub.cloud.ControlRoutes;
import stub.device.CameraDevice;

/**
 * A camera device's panel opens its video: the cloud hands out a session, the video SDK (its stand-in) plays
 * the camera's stream into the screen's decoders, and the phone's captured audio goes back to the camera.
 * Robolectric has no codecs: the test registers codecs that keep what reaches their input.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class CameraVideoTest {

    private static final String PHONE = "13800000020";
    private static final String DID = "0000000000000020";

    private CloudServer cloud;
    private CameraDevice camera;
    /** What reached the input of the H.264 decoder, the AAC decoder and the AAC encoder. */
    private final List<byte[]> videoIn = new CopyOnWriteArrayList<>();
    private final List<byte[]> audioIn = new CopyOnWriteArrayList<>();
    private final List<byte[]> encoderIn = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        cloud = new CloudServer();
        cloud.start();
        cloud.addUser(PHONE, AppHost.md5("secret12"));
        CloudServer.DeviceRecord device = cloud.addDevice(PHONE, DID, "Camera", "virm20");
        device.firm = "SCT";
        device.product = "020";
        device.model = "C01";
        device.resVer = "1";
        device.online = true;
        ControlRoutes.servePackage(cloud, "virm20", "SCT_020_C01", "1", new File("src/test/resources/camera"));
        camera = new CameraDevice(DID);
        camera.start();
        cloud.cameras.add(camera);
        ShadowMediaCodec.addDecoder("video/avc", codec(videoIn));
        ShadowMediaCodec.addDecoder("audio/mp4a-latm", codec(audioIn));
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", codec(encoderIn));
    }

    @After
    public void tearDown() throws Exception {
        AppHost.stopSignedInApplication();
        camera.stop();
        cloud.stop();
    }

    private static ShadowMediaCodec.CodecConfig codec(List<byte[]> inputs) {
        return new ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024, (in, out) -> {
            byte[] data = new byte[in.remaining()];
            in.get(data);
            inputs.add(data);
            out.put(data);
        });
    }

    /** Signs in, opens the camera from the home list and taps its panel's Video button. */
    private Activity openVideo() throws Exception {
        Activity main = AppHost.signedIn(cloud, PHONE, "secret12", AppHost::grantPermissions);
        Activity panel = DeviceControlTest.openFromHomeList(main, "Camera");
        AppHost.click(panel.getWindow().getDecorView(), "Video");
        Activity video = AppHost.follow(panel);
        AppHost.settle(1500);
        return video;
    }

    /** The window hands the camera view its surface, as the system does once the view is shown. */
    private static void surfaceCreated(Activity video) {
        SurfaceView view = video.findViewById(R.id.show_camera);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
    }

    @Test
    public void theCameraPlaysIntoTheDecodersUntilItHangsUp() throws Exception {
        Activity video = openVideo();
        assertTrue(video instanceof VideoActivity);
        JsonObject asked = cloud.commands.get(cloud.commands.size() - 1);
        assertEquals("startCamera", asked.get("cmd").getAsString());
        assertEquals(DID, asked.get("did").getAsString());
        assertEquals(1, camera.viewers());
        // connecting: the screen's dialog, closed once the camera plays
        assertTrue(ShadowDialog.getShownDialogs().stream()
                .anyMatch(dialog -> AppHost.find(dialog.getWindow().getDecorView(), "Video connecting") != null));
        View state = video.findViewById(R.id.video_type);
        assertEquals(View.GONE, state.getVisibility());

        surfaceCreated(video);
        byte[] frame = {0, 0, 0, 1, 0x67, 0x42, 0x00, 0x1e};
        byte[] sound = {(byte) 0xff, (byte) 0xf1, 0x50, (byte) 0x80, 0x02, 0x1f, (byte) 0xfc};
        camera.send(0, frame);
        camera.send(1, sound);
        AppHost.settle(1500);
        assertArrayEquals(frame, videoIn.get(0));
        assertArrayEquals(sound, audioIn.get(0));

        camera.hangUp();
        AppHost.settle(1000);
        assertEquals(View.VISIBLE, state.getVisibility());
        assertTrue(AppHost.visibleTexts(video.getWindow().getDecorView()).contains("Video connect fail"));
    }

    @Test
    public void talkBackSendsTheCapturedAudioToTheCamera() throws Exception {
        byte[] pcm = new byte[320];
        for (int i = 0; i < pcm.length; i++) {
            pcm[i] = (byte) i;
        }
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                int size = Math.min(sizeInBytes, pcm.length);
                System.arraycopy(pcm, 0, audioData, offsetInBytes, size);
                return size;
            }
        });
        openVideo();
        assertEquals(1, camera.viewers());
        // no screen of the app starts talk-back: the test starts the capture as its control would
        AudioCapture capture = new AudioCapture(8000, AudioFormat.ENCODING_PCM_16BIT, 1);
        capture.start();
        AppHost.settle(1000);
        capture.stop();

        byte[] heard = encoderIn.get(0);
        assertEquals(pcm[1], heard[1]);
        CameraDevice.Frame sent = camera.received.get(0);
        assertEquals(1, sent.type);
        // an ADTS header (AAC-LC, 8000 Hz, mono) before what the encoder gave
        assertEquals((byte) 0xff, sent.data[0]);
        assertEquals((byte) 0xf9, sent.data[1]);
        assertEquals(heard.length + 7, sent.data.length);
    }

    @Test
    public void aCameraThatCannotBeReachedShowsTheFailure() throws Exception {
        camera.stop();
        Activity video = openVideo();

        assertEquals(0, camera.viewers());
        View state = video.findViewById(R.id.video_type);
        assertEquals(View.VISIBLE, state.getVisibility());
        assertTrue(video.findViewById(R.id.show_camera).isEnabled());
        assertNull(AppHost.shownDialog());
        assertEquals("Video connect fail", ShadowToast.getTextOfLatestToast());
    }
}
