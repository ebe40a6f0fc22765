/*
 * Runs recording from InitActivity to an upload on a local PicasaServer, with the front camera,
 * both rotations and the screen and Wi-Fi locks turned on. The test fires the surface callbacks
 * and the preview frame itself, then waits for the photo to reach the server. It checks the saved
 * PNG, the release of the locks on pause, and that a refused token finishes the screen. A second
 * test calls the private YUV decoder by reflection on a tiny frame.
 */
package kr.pe.meinside.cctv2;

import android.content.Context;
import android.hardware.Camera;
import android.net.wifi.WifiManager;
import android.view.SurfaceHolder;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.Arrays;

import kr.pe.meinside.cctv2.etc.Settings;
import kr.pe.meinside.cctv2.picasa.PicasaHelper;
import kr.pe.meinside.cctv2.picasa.model.PhotoEntry;
import kr.pe.meinside.cctv2.views.RecorderView;
import picasa.PicasaServer;

import static kr.pe.meinside.cctv2.Phone.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Recording: from InitActivity to a frame taken, stamped, saved and uploaded. */
@RunWith(RobolectricTestRunner.class)
public class RecordActivityTest {
    private static final String TOKEN = "lh2-token";

    private final Settings settings = new Settings(app());
    private PicasaServer server;

    @Before
    public void setUp() throws Exception {
        // Page size 10 keeps the single album on one page.
        server = startPicasa(TOKEN, 10);
        settings.setEulaAgreed();
        // With a token already saved, the record button is expected to go straight to the album
        // list.
        settings.saveAuthToken(TOKEN);
        grantAndMount();
    }

    @After
    public void tearDown() {
        stopPicasa(server);
    }

    /** read past the app's shared HTTP client, which takes one request at a time */
    private static int photoCount(String feedLink) {
        // Counts occurrences of <entry in the raw feed: n entries split the text into n+1 parts
        // (two entries give three), hence the minus one.
        try {
            URLConnection connection = new URL(feedLink).openConnection();
            connection.setRequestProperty("Authorization", "GoogleLogin auth=" + TOKEN);
            return new String(connection.getInputStream().readAllBytes()).split("<entry").length - 1;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Test
    public void recordTakesFrameStampsSavesAndUploads() throws Exception {
        PicasaHelper picasa = new PicasaHelper(app());
        picasa.authenticate(TOKEN);
        picasa.getAlbums();
        // Creates the only album, so the recording dialog lists the create entry and this album.
        assertTrue(picasa.createAlbum("Door", PicasaHelper.Visibility.PRIVATE));
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Camera 0 faces back and camera 1 faces front, so the front-camera setting must open id
        // 1.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ShadowCamera.addCameraInfo(1, front);
        settings.saveUseFrontCamera(true);
        settings.saveForceRotateCamera(true);
        settings.saveForceRotateImage(true);
        settings.saveKeepScreen(true);
        settings.saveKeepWifi(true);

        InitActivity init = launch();
        init.findViewById(R.id.btn_record).performClick();
        // Two items: the create-new-album entry and Door; index 1 picks Door.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length == 2);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // setup runs the activity up to resumed, by which point the wake and Wi-Fi locks are
        // expected to be held.
        ActivityController<RecordActivity> controller = Robolectric.buildActivity(RecordActivity.class, shadowOf(init).getNextStartedActivity()).setup();
        RecordActivity activity = controller.get();
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        WifiManager wifi = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
        assertEquals(1, shadowOf(wifi).getActiveLockCount());

        // the phone's part: the preview surface comes up and the camera hands over a frame
        RecorderView recorder = activity.findViewById(R.id.camera);
        FakeSurfaceHolder holder = shadowOf(recorder).getFakeSurfaceHolder();
        // Calls every registered callback, RecorderView among them, so the camera opens as it
        // would on a real surface.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        Field field = RecorderView.class.getDeclaredField("camera");
        field.setAccessible(true);
        Camera camera = (Camera) field.get(recorder);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        // The 180 comes from the force-rotate-camera setting.
        assertEquals(180, shadowOf(camera).getDisplayOrientation());
        assertTrue(shadowOf(camera).isPreviewing());

        // Waits until the activity has asked for a one-shot frame before handing one over.
        waitFor(() -> ReflectionHelpers.getField(shadowOf(camera), "previewCallback") != null);
        // 460800 bytes in all; the first 153600 are 235 and the rest stay zero.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        Arrays.fill(frame, 0, 640 * 240, (byte) 235);
        shadowOf(camera).invokePreviewCallback(frame);

        File dir = new File(RecordActivity.TEMP_DIR_PATH);
        String feedLink = settings.getUploadLink();
        // Reads the feed directly because an upload may be holding the app's client; the wait ends
        // once one entry is there.
        waitFor(() -> photoCount(feedLink) == 1);
        // Only numeric PNG names count, so .nomedia is excluded.
        File[] pngs = dir.listFiles((d, name) -> name.matches("\\d+\\.png"));
        assertEquals(1, pngs.length);
        // Compares every descriptor this process holds with the PNG, so a stream left open after
        // saving fails the test.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            assertNotEquals("the PNG is still open", pngs[0].getCanonicalPath(), fd.getCanonicalPath());
        }
        assertTrue(new File(dir, ".nomedia").exists());
        PhotoEntry photo = picasa.getPhotos(feedLink).get(0);
        assertEquals(pngs[0].getName(), photo.title);
        assertArrayEquals(Files.readAllBytes(pngs[0].toPath()), new URL(photo.getImageUrl()).openStream().readAllBytes());
        assertTrue(((TextView) activity.findViewById(R.id.label_current_time)).length() > 0);

        // Pausing must release both the wake lock and the Wi-Fi lock.
        controller.pause();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(0, shadowOf(wifi).getActiveLockCount());

        // a token the server refuses closes the screen
        picasa.authenticate("expired");
        // Another frame starts another upload, which the server now rejects.
        shadowOf(camera).invokePreviewCallback(frame);
        waitFor(activity::isFinishing);
        waitFor(() -> activity.getString(R.string.str_not_authorized_yet).equals(ShadowToast.getTextOfLatestToast()));
        controller.destroy();
    }

    /** NV21: a Y plane, then one V/U pair for each 2x2 block (the graphics here keep no pixels, so the run above can't see them) */
    @Test
    public void decodeYuv420spSharesChromaPerBlockWithVFirst() throws Exception {
        // Looks the private decoder up by its parameter types: output ints, input bytes and two
        // ints, here 4 and 2.
        Method decode = RecordActivity.class.getDeclaredMethod("decodeYUV420SP", int[].class, byte[].class, int.class, int.class);
        decode.setAccessible(true);
        // Twelve bytes is 8 × 3 / 2 for the 8 pixels of the output array.
        byte[] yuv = {16, 81, 81, 81, 81, 81, 81, 81, (byte) 128, (byte) 128, (byte) 255, (byte) 128};
        int[] argb = new int[8];
        decode.invoke(Robolectric.buildActivity(RecordActivity.class).get(), argb, yuv, 4, 2);
        assertArrayEquals(new int[]{0xff000000, 0xff4b4b4b, 0xffff004b, 0xffff004b, 0xff4b4b4b, 0xff4b4b4b, 0xffff004b, 0xffff004b}, argb);
    }
}
