/*
 * Launches InitActivity as the launcher would and checks the EULA gate, the saved recording
 * options, the front-camera box, deleting local images with the storage checks before it,
 * deauthorization and the privacy-policy dialog. Each test sets its starting state through
 * Settings and Phone before launch. It then clicks views or dialog buttons and reads the results
 * back through Settings, the shadows or the file system.
 */
package kr.pe.meinside.cctv2;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import kr.pe.meinside.cctv2.etc.Settings;

import static kr.pe.meinside.cctv2.Phone.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InitActivityTest {
    /**
     * Each box is clicked once and expected checked after relaunch, which holds only if each one
     * starts unchecked.
     */
    private static final int[] OPTIONS = {R.id.check_keep_screen_on, R.id.check_keep_wifi_awake, R.id.check_use_front_camera,
            R.id.check_force_rotate_camera, R.id.check_force_rotate_image};

    /**
     * Used both to set state before launch and to read back what the activity saved.
     */
    private final Settings settings = new Settings(app());

    @Test
    public void startShowsTitleAndEulaUntilAgreed() {
        InitActivity activity = launch();
        assertEquals("CCTV - v2.0.0", activity.getTitle().toString());
        Dialog eula = ShadowDialog.getLatestDialog();
        assertTrue(eula.isShowing());
        eula.findViewById(R.id.eula_agree).performClick();
        assertFalse(eula.isShowing());
        assertTrue(settings.getEulaAgreedOrNot());

        // A second launch after agreeing must not show the EULA again, so the number of shown
        // dialogs stays at one.
        launch();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void eulaDisagreeClosesTheApp() {
        InitActivity activity = launch();
        ShadowDialog.getLatestDialog().findViewById(R.id.eula_disagree).performClick();
        assertTrue(activity.isFinishing());
        assertFalse(settings.getEulaAgreedOrNot());
    }

    @Test
    public void recordingOptionsAreSavedAndRestored() {
        settings.setEulaAgreed();
        // Reports a front camera so that the front-camera box is enabled and its click counts.
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, true);
        InitActivity activity = launch();
        ((Spinner) activity.findViewById(R.id.spinner_shot_time_interval)).setSelection(2);
        // Runs the posted selection event so its listener saves the interval before the boxes are
        // clicked.
        shadowOf(Looper.getMainLooper()).idle();
        for (int id : OPTIONS) {
            activity.findViewById(id).performClick();
        }
        assertEquals(30, settings.getUploadGapSeconds());

        // A fresh launch must read the saved values back into the spinner and the boxes.
        InitActivity next = launch();
        assertEquals(2, ((Spinner) next.findViewById(R.id.spinner_shot_time_interval)).getSelectedItemPosition());
        for (int id : OPTIONS) {
            assertTrue(((CheckBox) next.findViewById(id)).isChecked());
        }
    }

    @Test
    public void frontCameraBoxIsDisabledWithoutFrontCamera() {
        settings.setEulaAgreed();
        // Even with the front camera saved as on, a phone without one must show the box disabled
        // and unchecked.
        settings.saveUseFrontCamera(true);
        CheckBox box = launch().findViewById(R.id.check_use_front_camera);
        assertFalse(box.isEnabled());
        assertFalse(box.isChecked());
    }

    @Test
    public void deleteLocalFilesRemovesOnlyImages() throws Exception {
        settings.setEulaAgreed();
        // Without the storage permission and a mounted card, the delete never reaches its
        // confirmation dialog.
        grantAndMount();
        File dir = new File(RecordActivity.TEMP_DIR_PATH);
        dir.mkdirs();
        // Name case differs on purpose: 2.JPG must be removed too, while notes.txt must survive.
        File png = new File(dir, "1.png"), jpg = new File(dir, "2.JPG"), other = new File(dir, "notes.txt");
        for (File file : new File[]{png, jpg, other}) {
            assertTrue(file.createNewFile());
        }
        InitActivity activity = launch();
        activity.findViewById(R.id.btn_delete_local_files).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The toast arrives asynchronously, so the main looper is run until it appears.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.str_deleted_local_files), ShadowToast.getTextOfLatestToast());
        assertFalse(png.exists());
        assertFalse(jpg.exists());
        assertTrue(other.exists());
    }

    @Test
    public void localFilesNeedStoragePermissionAndMountedCard() {
        settings.setEulaAgreed();
        InitActivity activity = launch();
        activity.findViewById(R.id.btn_delete_local_files).performClick();
        // With nothing granted, the click requests the storage permission instead of asking to
        // delete.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Feeds a denial back as the system would; the result must be a toast and no confirmation
        // dialog.
        activity.onRequestPermissionsResult(InitActivity.PERMISSION_REQUEST_CODE_STORAGE,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.toast_storage_permission_needed), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        grantAndMount();
        // Permission is now granted but the card is unmounted, which must give the no-card toast
        // instead.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        activity.findViewById(R.id.btn_delete_local_files).performClick();
        assertEquals(activity.getString(R.string.str_no_sdcard_mounted), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void deauthorizeClearsAccountAndInvalidatesToken() {
        settings.setEulaAgreed();
        grantAndMount();
        // Caches a token of the type InitActivity asks for, so its invalidation can be observed.
        Account account = addAccount("user@example.com", "token");
        settings.saveAccountName(account.name);
        settings.saveAuthToken("token");
        InitActivity activity = launch();
        activity.findViewById(R.id.btn_deauth).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(settings.getAccountName());
        assertNull(settings.getAuthToken());
        // The cached token must be gone from the account manager, not only from Settings.
        assertNull(AccountManager.get(app()).peekAuthToken(account, InitActivity.AUTH_TOKEN_TYPE));
        assertEquals(activity.getString(R.string.str_deauthorized), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void privacyPolicyFromTheOptionsMenu() {
        settings.setEulaAgreed();
        InitActivity activity = launch();
        shadowOf(activity).clickMenuItem(R.id.action_privacy_policy);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.privacy_policy_title), shadowOf(dialog).getTitle());
        dialog.findViewById(R.id.privacy_policy_done).performClick();
        assertFalse(dialog.isShowing());
    }
}
