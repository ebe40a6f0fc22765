/*
 * Runs the app's start screen. It loads the saved settings, hands the stored token to a
 * PicasaHelper, and binds each option widget so that a click writes straight to Settings. Each
 * button first checks its runtime permissions, then starts a background album task (list, create
 * or delete) or deletes local image files. A list task fills the shared albums field and then
 * opens one of three managed dialogs, each rebuilt from that list every time it is shown. Sign-in
 * runs from the account chooser through accountSelected and ends in picasa.authenticate. The
 * PicasaListener callbacks drive the progress dialog, and a failed authorization sends the user
 * back to the chooser.
 */
package kr.pe.meinside.cctv2;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

import kr.pe.meinside.cctv2.etc.Settings;
import kr.pe.meinside.cctv2.picasa.PicasaHelper;
import kr.pe.meinside.cctv2.picasa.model.AlbumEntry;

import org.andlib.helpers.Logger;

public class InitActivity extends AppCompatActivity implements PicasaHelper.PicasaListener {

    /**
     * Request code for the consent screen that AccountManager may return instead of a token;
     * onActivityResult reopens the account chooser when this request does not end with RESULT_OK.
     */
    public final static int REQUEST_CODE_AUTHENTICATE = 18;

    /**
     * IDs for the managed dialogs built in onCreateDialog. Each dialog calls removeDialog with its
     * own ID when dismissed, so the next showDialog builds it again from current data instead of
     * reusing a cached instance.
     */
    public final static int DIALOG_ID_ACCOUNTS = 1;
    public final static int DIALOG_ID_ALBUMS_FOR_RECORDING = 2;
    public final static int DIALOG_ID_ALBUMS_FOR_DELETING = 4;
    public final static int DIALOG_ID_ALBUMS_FOR_SHOWING = 8;

    /**
     * Token type passed to AccountManager.getAuthToken in accountSelected.
     */
    public final static String AUTH_TOKEN_TYPE = "lh2";

    /**
     * Persisted preferences; set in onCreate before anything else because authentication and every
     * widget's initial state read from it.
     */
    private Settings settings = null;
    /**
     * Token from the last successful getAuthToken; it is also written to settings, which is what
     * later launches read.
     */
    private String authToken = null;
    private PicasaHelper picasa = null;
    /**
     * Album list most recently fetched by AlbumListAsyncTask on a background thread; null until a
     * fetch runs. The three album dialogs build their rows from it, and their click handlers index
     * back into it, so rows and indices only line up while the list is unchanged.
     */
    private ArrayList<AlbumEntry> albums = null;

    /**
     * Created in onCreate on the main thread, so posting through it moves callback work onto the
     * UI thread.
     */
    private Handler handler = null;
    /**
     * The album task most recently started by the create, delete or select methods. Each of those
     * cancels it first, and cancelling the progress dialog cancels it too.
     */
    private AsyncTask<Object, Void, Void> currentTask = null;
    /**
     * Shown by taskStarted; dismissed by taskFinished, taskFinishedWithError or
     * authorizationFailed.
     */
    private ProgressDialog progress = null;

    private AccountManager manager = null;

    /**
     * Builds the screen in a fixed order. Settings is loaded first because the Picasa helper and
     * every widget below read it. The listener is attached before authenticate so a failure can
     * reach authorizationFailed. The handler is created here so later callbacks can post to the
     * main thread. The EULA check runs last, so its dialog opens over the fully built screen.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.init);
        Logger.doNotLogUnlessDebuggable(getApplicationContext());

        // load settings
        settings = new Settings(this);

        // initialize picasa
        picasa = new PicasaHelper(this);
        picasa.setListener(this);
        // The saved token can be null, for example after deauthorize; a failure comes back through
        // authorizationFailed, which opens the account chooser.
        picasa.authenticate(settings.getAuthToken());

        // customize action bar
        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
            actionbar.setDisplayShowTitleEnabled(true);
            actionbar.setIcon(R.drawable.icon);
            actionbar.setDisplayShowHomeEnabled(true);
        }

        //create handler
        handler = new Handler();

        // account manager
        manager = AccountManager.get(this);

        // If the version lookup throws, the error is only logged and the title is left unchanged.
        try {
            // show app name and version on the title
            this.setTitle(String.format("%s - v%s", getResources().getString(R.string.title_app), getPackageManager().getPackageInfo(getPackageName(), 0).versionName));
        } catch (Exception e) {
            Logger.e(e.toString());
        }

        // set click listener to the 'record' button
        findViewById(R.id.btn_record).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order: storage permission, then mounted storage, then accounts and
                // camera. A check that fails asks for its permission and returns false, so the
                // user taps again once it is granted. Because && stops early, the camera
                // permission is only requested after accounts is granted.
                if (checkStoragePermission()) {

                    if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                        Logger.e("sd card not mounted");
                        Toast.makeText(InitActivity.this, R.string.str_no_sdcard_mounted, Toast.LENGTH_SHORT).show();
                    } else {
                        if (checkAccountsPermission() && checkCameraPermission()) {
                            // select album for uploding
                            selectAlbumForRecording();
                        }
                    }
                }
            }
        });

        // spinner: interval between shots
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.record_gaps, android.R.layout.simple_spinner_item);
        // The spinner rows come from record_gaps and must parse as integers, since the selected
        // row's text is saved as the upload gap in seconds.
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Spinner spinner = findViewById(R.id.spinner_shot_time_interval);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                settings.saveUploadGapIndex(pos);
                // Saves both the row position, which restores the spinner later, and the parsed
                // number: picking position 2 whose text is "30" saves index 2 and 30 seconds. A
                // row that is not a whole number throws NumberFormatException.
                settings.saveUploadGapSeconds(Integer.parseInt(adapter.getItem(pos).toString()));
            }

            @Override
            public void onNothingSelected(AdapterView<?> v) {
            }
        });
        // Restores the saved row after the listener is attached, so the listener may fire and save
        // the same values again.
        spinner.setSelection(settings.getUploadGapIndex());

        // check box: keep screen on
        CheckBox chkScreen = findViewById(R.id.check_keep_screen_on);
        chkScreen.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox check = (CheckBox) v;
                settings.saveKeepScreen(check.isChecked());
            }
        });
        // setChecked does not fire OnClickListener, so restoring the saved state does not write it
        // back.
        chkScreen.setChecked(settings.getKeepScreen());

        // check box: keep wifi awake
        CheckBox chkWifi = findViewById(R.id.check_keep_wifi_awake);
        chkWifi.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox check = (CheckBox) v;
                settings.saveKeepWifi(check.isChecked());
            }
        });
        chkWifi.setChecked(settings.getKeepWifi());

        // check box: use front camera
        CheckBox chkFrontCamera = findViewById(R.id.check_use_front_camera);
        // The option is wired and restored only on devices that report a front camera; otherwise
        // it stays disabled and its preference is never changed here.
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
            chkFrontCamera.setEnabled(true);
            chkFrontCamera.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    CheckBox check = (CheckBox) v;
                    settings.saveUseFrontCamera(check.isChecked());
                }
            });
            chkFrontCamera.setChecked(settings.getUseFrontCamera());
        } else {
            chkFrontCamera.setEnabled(false);
        }

        // check box: force rotate camera
        CheckBox chkForceRotateCamera = findViewById(R.id.check_force_rotate_camera);
        chkForceRotateCamera.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox check = (CheckBox) v;
                settings.saveForceRotateCamera(check.isChecked());
            }
        });
        chkForceRotateCamera.setChecked(settings.getForceRotateCamera());

        // check box: force rotate image
        CheckBox chkForceRotateImage = findViewById(R.id.check_force_rotate_image);
        chkForceRotateImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox check = (CheckBox) v;
                settings.saveForceRotateImage(check.isChecked());
            }
        });
        chkForceRotateImage.setChecked(settings.getForceRotateImage());

        // set click listener to the 'album' button
        findViewById(R.id.btn_show_album).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkAccountsPermission()) {
                    selectAlbumForShowing();
                }
            }
        });

        // set click listener to the 'delete album' button
        findViewById(R.id.btn_delete_album).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkAccountsPermission()) {
                    selectAlbumForDeleting();
                }
            }
        });

        // delete temporary files in local storage
        findViewById(R.id.btn_delete_local_files).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // Same storage checks as the record button; no account or camera permission is
                // needed to delete local files.
                if (checkStoragePermission()) {

                    if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                        Logger.e("sd card not mounted");
                        Toast.makeText(InitActivity.this, R.string.str_no_sdcard_mounted, Toast.LENGTH_SHORT).show();
                    } else {
                        AlertDialog alert = new AlertDialog.Builder(InitActivity.this).create();
                        alert.setCancelable(false);
                        // The confirmation title adds the directory that FilesDeleteAsyncTask will
                        // scan.
                        alert.setTitle(getResources().getString(R.string.str_delete_local_files_confirm) + String.format("\n(%s)", RecordActivity.TEMP_DIR_PATH));
                        alert.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.str_yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // The dialog is dismissed first, then deletion runs off the main
                                // thread behind its own progress dialog.
                                new FilesDeleteAsyncTask().execute();
                            }
                        });
                        alert.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.str_no), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        alert.show();
                    }
                }
            }
        });

        // set click listener to the 'deauth' button
        findViewById(R.id.btn_deauth).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkAccountsPermission()) {
                    AlertDialog alert = new AlertDialog.Builder(InitActivity.this).create();
                    alert.setCancelable(false);
                    alert.setTitle(R.string.str_deauthorize_confirm);
                    alert.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.str_yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // deauthorize clears the saved account and token even when
                            // invalidation fails, so the toast is shown in every case.
                            deauthorize();
                            Toast.makeText(InitActivity.this, R.string.str_deauthorized, Toast.LENGTH_SHORT).show();

                            dialog.dismiss();
                        }
                    });
                    alert.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.str_no), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alert.show();
                }
            }
        });

        //if not agreed to the eula, then show eula dialog
        if (!settings.getEulaAgreedOrNot()) {
            EulaDialog eula = new EulaDialog(this);
            eula.show();
        }
    }

    /**
     * On each resume the ad listener is set again and a new ad is requested; a load failure is
     * only logged.
     */
    @Override
    public void onResume() {
        super.onResume();

        // set event listener to ad view
        AdView adView = findViewById(R.id.ad);
        adView.setAdListener(new AdListener() {

            @Override
            public void onAdLoaded() {
            }

            @Override
            public void onAdFailedToLoad(int error) {
                Logger.e("ad failed to load: " + error);
            }

            @Override
            public void onAdOpened() {
            }

            @Override
            public void onAdLeftApplication() {
            }

            @Override
            public void onAdClosed() {
            }
        });

        // load an ad
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    /**
     * Handles only the privacy policy item; every other item goes to the default handler.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        switch (item.getItemId()) {
            case R.id.action_privacy_policy: {
                Dialog dialog = new PrivacyPolicyDialog(this);
                dialog.show();
                ret = true;
                break;
            }
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    /**
     * Builds the legacy managed dialogs by ID and returns null for any other ID. Each album dialog
     * takes its rows from the albums field when built. Because of the dismiss listeners, it is
     * rebuilt on every showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dlg = null;
        switch (id) {
            case DIALOG_ID_ACCOUNTS: {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setTitle(R.string.title_dialog_accounts);

                // cat accounts
                try {
                    // Throws SecurityException when account access is refused; the catch still
                    // builds the dialog, with a title but no rows.
                    final Account[] accounts = manager.getAccountsByType("com.google");
                    final int size = accounts.length;

                    String[] names = new String[size];

                    for (int i = 0; i < size; i++)
                        names[i] = accounts[i].name;

                    builder.setItems(names, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // which is a row position in names, filled in the same order as
                            // accounts, so it picks the matching Account.
                            accountSelected(manager, accounts[which]);
                        }
                    });
                } catch (SecurityException e) {
                    Logger.e(e.toString());
                }

                dlg = builder.create();
                dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Removing the dialog makes the next show read the device accounts again.
                        removeDialog(DIALOG_ID_ACCOUNTS);
                    }
                });
                break;
            }
            case DIALOG_ID_ALBUMS_FOR_RECORDING: {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setTitle(R.string.title_dialog_albums_recording);

                // Index 0 is reserved for the "create new album" row, so album i shows at row i +
                // 1. With three albums there are four rows, and tapping row 2 picks albums.get(1).
                int count = (albums == null ? 0 : albums.size()) + 1;
                String[] titles = new String[count];
                titles[0] = getResources().getString(R.string.str_create_new_album);

                if (albums != null) {
                    int index = 0;
                    for (AlbumEntry entry : albums) {
                        // Pre-increment writes the first album to index 1, leaving index 0 for the
                        // create row.
                        titles[++index] = String.format("%s (%s)", entry.title, entry.access);
                    }
                }

                builder.setItems(titles, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            // Creating an album starts no recording; NewAlbumDialog only runs the
                            // create task.
                            NewAlbumDialog newAlbumDialog = new NewAlbumDialog(InitActivity.this);
                            newAlbumDialog.show();
                        } else {
                            //save selected album's link url
                            settings.saveUploadLink(albums.get(which - 1).getFeedLink());

                            //start activity for recording
                            startActivity(new Intent(InitActivity.this, RecordActivity.class));
                        }
                    }
                });

                dlg = builder.create();
                dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        removeDialog(DIALOG_ID_ALBUMS_FOR_RECORDING);
                    }
                });
                break;
            }
            case DIALOG_ID_ALBUMS_FOR_DELETING: {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setTitle(R.string.title_dialog_albums_deleting);

                // Unlike the recording list, there is no extra row, so row positions equal album
                // indices.
                int count = (albums == null ? 0 : albums.size());
                String[] titles = new String[count];
                if (albums != null) {
                    int index = 0;
                    for (AlbumEntry entry : albums) {
                        titles[index++] = String.format("%s (%d)", entry.title, entry.numPhotos);
                    }
                }

                builder.setItems(titles, new DialogInterface.OnClickListener() {
                    // which is final because the Yes handler reads it later; albums.get(which) is
                    // evaluated only when Yes is tapped.
                    public void onClick(DialogInterface dialog, final int which) {

                        final AlertDialog alert = new AlertDialog.Builder(InitActivity.this).create();
                        alert.setCancelable(false);
                        alert.setTitle(R.string.str_album_deletion_confirm);
                        alert.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.str_yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int what) {
                                deleteAlbum(albums.get(which));
                                dialog.dismiss();
                            }
                        });
                        alert.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.str_no), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        alert.show();
                    }
                });

                dlg = builder.create();
                dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        removeDialog(DIALOG_ID_ALBUMS_FOR_DELETING);
                    }
                });
                break;
            }
            case DIALOG_ID_ALBUMS_FOR_SHOWING: {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setTitle(R.string.title_dialog_albums_showing);

                int count = (albums == null ? 0 : albums.size());
                String[] titles = new String[count];
                if (albums != null) {
                    int index = 0;
                    for (AlbumEntry entry : albums) {
                        titles[index++] = String.format("%s (%d)", entry.title, entry.numPhotos);
                    }
                }

                builder.setItems(titles, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // show recorded file list
                        Intent intent = new Intent(InitActivity.this, RecordedListActivity.class);
                        // RecordedListActivity receives the album's feed link and title as extras.
                        intent.putExtra(RecordedListActivity.KEY_FEED_LINK, albums.get(which).getFeedLink());
                        intent.putExtra(RecordedListActivity.KEY_ALBUM_TITLE, albums.get(which).title);
                        startActivity(intent);
                    }
                });

                dlg = builder.create();
                dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        removeDialog(DIALOG_ID_ALBUMS_FOR_SHOWING);
                    }
                });
                break;
            }
        }
        return dlg;
    }

    /**
     * Saves the account name at once, then asks for a token on a new thread because
     * AccountManagerFuture.getResult blocks and must not run on the main thread. The result is
     * handled on the UI thread. Either the returned bundle holds a consent intent to launch, or it
     * holds a token to save and pass to picasa.
     */
    private void accountSelected(AccountManager manager, final Account account) {
        settings.saveAccountName(account.name);

        new Thread() {

            @Override
            public void run() {
                try {
                    // The third argument (notifyAuthFailure) is true; getResult waits until the
                    // account manager answers.
                    Bundle bundle = manager.getAuthToken(account, AUTH_TOKEN_TYPE, true, null, null).getResult();

                    InitActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (bundle.containsKey(AccountManager.KEY_INTENT)) {
                                    Intent intent = bundle.getParcelable(AccountManager.KEY_INTENT);
                                    int flags = intent.getFlags();
                                    // Clears FLAG_ACTIVITY_NEW_TASK because an activity launched
                                    // in a new task does not deliver its result back to
                                    // startActivityForResult.
                                    flags &= ~Intent.FLAG_ACTIVITY_NEW_TASK;
                                    intent.setFlags(flags);
                                    startActivityForResult(intent, REQUEST_CODE_AUTHENTICATE);
                                } else if (bundle.containsKey(AccountManager.KEY_AUTHTOKEN)) {
                                    Logger.v("got account: " + account.name);

                                    // token retrieved
                                    authToken = bundle.getString(AccountManager.KEY_AUTHTOKEN);
                                    settings.saveAuthToken(authToken);
                                    // After the token is saved, picasa.authenticate uses the new
                                    // token; a later failure arrives through authorizationFailed.
                                    picasa.authenticate(authToken);
                                }
                            } catch (Exception e) {
                                Logger.e(e.toString());
                            }
                        }
                    });
                } catch (Exception e) {
                    // Errors from getResult, such as a cancelled request or an authenticator or
                    // I/O error, are only logged; the user sees nothing.
                    Logger.e(e.toString());
                }
            }
        }.start();
    }

    /**
     * Runs when the consent screen returns. Any result other than RESULT_OK reopens the account
     * chooser so another account can be picked. RESULT_OK does nothing here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_AUTHENTICATE: {
                if (resultCode != RESULT_OK) {
                    showDialog(DIALOG_ID_ACCOUNTS);
                }
                break;
            }
        }
    }

    /**
     * Cancels any running album task (with interrupt), then creates the album on a background
     * thread; title and visibility go to the task in that order.
     */
    private void createNewAlbum(String title, PicasaHelper.Visibility visibility) {

        //cancel previous task
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }

        Logger.v("starting album creation task");
        currentTask = new AlbumCreateAsyncTask();
        currentTask.execute(title, visibility);
    }

    /**
     * Same cancel-then-start pattern as createNewAlbum, with the chosen AlbumEntry as the only
     * task parameter.
     */
    private void deleteAlbum(AlbumEntry album) {

        //cancel previous task
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }

        Logger.v("starting album deletion task");
        currentTask = new AlbumDeleteAsyncTask();
        currentTask.execute(album);
    }

    /**
     * The three select methods differ only in the ListAlbumFor value, which AlbumListAsyncTask
     * uses to pick the dialog it opens.
     */
    private void selectAlbumForRecording() {

        //cancel previous task
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }

        Logger.v("starting album listing task");
        currentTask = new AlbumListAsyncTask();
        currentTask.execute(ListAlbumFor.RECORDING);
    }

    private void selectAlbumForShowing() {

        //cancel previous task
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }

        Logger.v("starting album listing task");
        currentTask = new AlbumListAsyncTask();
        currentTask.execute(ListAlbumFor.SHOWING);
    }

    private void selectAlbumForDeleting() {

        //cancel previous task
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }

        Logger.v("starting album listing task");
        currentTask = new AlbumListAsyncTask();
        currentTask.execute(ListAlbumFor.DELETING);
    }

    /**
     * Invalidates the saved token only if the saved account is still on the device. A
     * SecurityException from the account lookup is logged and skipped. The saved name and token
     * are then cleared in every case, and authenticate(null) is called.
     */
    private void deauthorize() {
        try {
            String saved = settings.getAccountName();
            if (saved != null) {
                final Account[] accounts = manager.getAccountsByType("com.google");
                for (Account account : accounts) {
                    if (saved.equals(account.name)) {
                        // Invalidate the saved token under the Google account type.
                        manager.invalidateAuthToken("com.google", settings.getAuthToken());
                        break;
                    }
                }
            }
        } catch (SecurityException e) {
            Logger.e(e.toString());
        }

        settings.saveAccountName(null);
        settings.saveAuthToken(null);
        picasa.authenticate(null); //try to deauth
    }

    /**
     * Posted to the main thread: dismisses any progress dialog, then opens the account chooser. If
     * showDialog throws, for example when the activity cannot show dialogs, a short error toast is
     * shown instead.
     */
    @Override
    public void authorizationFailed() {
        Logger.v("auth failed");

        handler.post(new Runnable() {
            @Override
            public void run() {
                if (progress != null) {
                    try {
                        progress.dismiss();
                    } catch (Exception e) {
                        Logger.e(e.toString());
                    }
                }

                try {
                    showDialog(DIALOG_ID_ACCOUNTS);
                } catch (Exception e) {
                    Toast.makeText(InitActivity.this, R.string.str_auth_error, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Replaces the progress field with a new cancelable dialog on the main thread. Cancelling it
     * with back cancels the current album task with interrupt. If the dialog cannot be shown,
     * progress stays null and the error is logged.
     */
    @Override
    public void taskStarted(PicasaHelper.Task task, Object parameter) {
        Logger.v("task started - " + task + ", " + parameter);

        handler.post(new Runnable() {
            @Override
            public void run() {
                progress = null;
                try {
                    progress = ProgressDialog.show(InitActivity.this, null, getResources().getString(R.string.str_progress_loading));

                    progress.setCancelable(true);
                    progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (currentTask != null) {
                                currentTask.cancel(true);
                                currentTask = null;
                            }
                        }
                    });

                    progress.show();
                } catch (Exception e) {
                    progress = null;
                    Logger.e(e.toString());
                }
            }
        });
    }

    @Override
    public void taskFinished(PicasaHelper.Task task, Object result) {
        Logger.v("task finished - " + task + ", " + result);

        handler.post(new Runnable() {
            @Override
            public void run() {

                if (progress != null) {
                    try {
                        progress.dismiss();
                    } catch (Exception e) {
                        Logger.e(e.toString());
                    }
                }
            }
        });
    }

    @Override
    public void taskFinishedWithError(PicasaHelper.Task task, Object result, Exception error) {
        Logger.v("task failed with error - " + task + ", " + result + " (" + error + ")");

        if (error == null)
            return;

        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(InitActivity.this, error.getLocalizedMessage(), Toast.LENGTH_LONG).show();

                if (progress != null) {
                    try {
                        progress.dismiss();
                    } catch (Exception e) {
                        Logger.e(e.toString());
                    }
                }
            }
        });
    }



    // permission request code for storage
    public static final int PERMISSION_REQUEST_CODE_STORAGE = 1;
    // permission request code for accounts
    public static final int PERMISSION_REQUEST_CODE_ACCOUNTS = 2;
    // permission request code for camera
    public static final int PERMISSION_REQUEST_CODE_CAMERA = 3;


    /**
     * On API 23 and up, returns true only if the permission is already granted. If not, it starts
     * an asynchronous request and returns false, and onRequestPermissionsResult handles the
     * answer. Below API 23 permissions are granted at install, so it returns true.
     */
    private boolean checkStoragePermission() {
        boolean ret = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                Logger.v("Permission is granted");
            } else {
                Logger.e("Permission is revoked");
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE_STORAGE);
                ret = false;
            }
        } else {  //permission is automatically granted on sdk<23.
            Logger.v("Permission is granted");
        }

        return ret;
    }


    /**
     * Same pattern as checkStoragePermission, for GET_ACCOUNTS with its own request code.
     */
    private boolean checkAccountsPermission() {
        boolean ret = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED) {
                Logger.v("Permission is granted");
            } else {
                Logger.e("Permission is revoked");
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.GET_ACCOUNTS}, PERMISSION_REQUEST_CODE_ACCOUNTS);
                ret = false;
            }
        } else {  //permission is automatically granted on sdk<23.
            Logger.v("Permission is granted");
        }

        return ret;
    }


    /**
     * Same pattern as checkStoragePermission, for CAMERA with its own request code.
     */
    private boolean checkCameraPermission() {
        boolean ret = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                Logger.v("Permission is granted");
            } else {
                Logger.e("Permission is revoked");
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.CAMERA}, PERMISSION_REQUEST_CODE_CAMERA);
                ret = false;
            }
        } else {  //permission is automatically granted on sdk<23.
            Logger.v("Permission is granted");
        }

        return ret;
    }


    /**
     * Reads only the first result, since each request above asks for a single permission. A grant
     * is only logged, so the user repeats the action that asked. A denial shows the toast matching
     * the request code, and an empty result array, as with a cancelled request, does nothing.
     */
    @Override
    public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if(grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Logger.v("Permission: " + permissions[0] + "was " + grantResults[0]);
            } else {
                if(requestCode == PERMISSION_REQUEST_CODE_STORAGE) {
                    Toast.makeText(this, R.string.toast_storage_permission_needed, Toast.LENGTH_LONG).show();
                } else if(requestCode == PERMISSION_REQUEST_CODE_ACCOUNTS) {
                    Toast.makeText(this, R.string.toast_accounts_permission_needed, Toast.LENGTH_LONG).show();
                } else if(requestCode == PERMISSION_REQUEST_CODE_CAMERA) {
                    Toast.makeText(this, R.string.toast_camera_permission_needed, Toast.LENGTH_LONG).show();
                }
            }
        }
    }




    /**
     * Chooses which album dialog AlbumListAsyncTask opens after listing.
     */
    private enum ListAlbumFor {
        RECORDING, DELETING, SHOWING
    }

    /**
     * The create button ignores an empty or blank title and leaves the dialog open. Otherwise it
     * starts album creation with the chosen visibility and closes.
     */
    private class NewAlbumDialog extends Dialog {

        public NewAlbumDialog(Context context) {
            super(context);
            this.setCancelable(true);
            addContentView(getLayoutInflater().inflate(R.layout.dlg_new_album, null),
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            // create new album button
            findViewById(R.id.btn_create_new_album).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String title = ((EditText) findViewById(R.id.text_new_album_title)).getText().toString().trim();
                    if (title.length() > 0) {
                        boolean isPublicChecked = ((CheckBox) findViewById(R.id.chk_new_album_public)).isChecked();

                        createNewAlbum(title, isPublicChecked ? PicasaHelper.Visibility.PUBLIC : PicasaHelper.Visibility.PRIVATE);

                        dismiss();
                    }
                }
            });
        }
    }

    /**
     * Replaces the shared albums field on a background thread, then opens the dialog chosen by
     * mode. If getAlbums returns null, no dialog opens. A showDialog failure becomes a short error
     * toast.
     */
    private class AlbumListAsyncTask extends AsyncTask<Object, Void, Void> {
        private ListAlbumFor mode;

        @Override
        protected Void doInBackground(Object... params) {
            // The mode is stored in a field because onPostExecute only receives the Void result.
            mode = (ListAlbumFor) params[0];
            albums = picasa.getAlbums();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (albums != null) {
                // onPostExecute already runs on the main thread; posting defers showDialog to a
                // later message on the same thread.
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            switch (mode) {
                                case RECORDING: {
                                    showDialog(DIALOG_ID_ALBUMS_FOR_RECORDING);
                                    break;
                                }
                                case DELETING: {
                                    showDialog(DIALOG_ID_ALBUMS_FOR_DELETING);
                                    break;
                                }
                                case SHOWING: {
                                    showDialog(DIALOG_ID_ALBUMS_FOR_SHOWING);
                                    break;
                                }
                            }
                        } catch (Exception e) {
                            Toast.makeText(InitActivity.this, R.string.str_error, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }
    }

    /**
     * Runs createAlbum off the main thread and reports success or failure with a toast; the album
     * list is not fetched again afterwards.
     */
    private class AlbumCreateAsyncTask extends AsyncTask<Object, Void, Void> {
        private boolean albumCreated = false;

        @Override
        protected Void doInBackground(Object... params) {
            String title = (String) params[0];
            PicasaHelper.Visibility visibility = (PicasaHelper.Visibility) params[1];

            Logger.v("creating album - " + title + "/" + visibility);
            albumCreated = picasa.createAlbum(title, visibility);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (albumCreated) {
                Toast.makeText(InitActivity.this, R.string.str_album_creation_succeeded, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(InitActivity.this, R.string.str_album_creation_failed, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Runs deleteAlbum off the main thread and reports with a toast; the albums field still holds
     * the deleted entry until the next listing.
     */
    private class AlbumDeleteAsyncTask extends AsyncTask<Object, Void, Void> {
        private boolean albumDeleted = false;

        @Override
        protected Void doInBackground(Object... params) {
            AlbumEntry album = (AlbumEntry) params[0];

            Logger.v("deleting album - " + album.title);
            albumDeleted = picasa.deleteAlbum(album);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (albumDeleted) {
                Toast.makeText(InitActivity.this, R.string.str_album_deletion_succeeded, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(InitActivity.this, R.string.str_album_deletion_failed, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Cannot be dismissed with back. Agree records consent so the dialog is skipped on later
     * launches, and disagree also finishes the activity.
     */
    private class EulaDialog extends Dialog {

        public EulaDialog(Context context) {
            super(context);
            this.setCancelable(false);
            this.setTitle(R.string.eula_title);
            addContentView(getLayoutInflater().inflate(R.layout.eula, null),
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            findViewById(R.id.eula_agree).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    settings.setEulaAgreed();
                    dismiss();
                }
            });
            findViewById(R.id.eula_disagree).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    InitActivity.this.finish();
                }
            });
        }
    }

    /**
     * Cannot be dismissed with back; it closes only through its done button.
     */
    private class PrivacyPolicyDialog extends Dialog {

        public PrivacyPolicyDialog(Context context) {
            super(context);
            this.setCancelable(false);
            this.setTitle(R.string.privacy_policy_title);
            addContentView(getLayoutInflater().inflate(R.layout.privacy_policy, null),
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            findViewById(R.id.privacy_policy_done).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
    }

    /**
     * Deletes image files in the recorder's temporary directory behind a progress dialog that
     * cannot be cancelled. It is not stored in currentTask, so album tasks never cancel it.
     */
    private class FilesDeleteAsyncTask extends AsyncTask<Void, Void, Void> {
        private ProgressDialog deleteProgress = null;

        @Override
        protected void onPreExecute() {
            //showing progress dialog
            deleteProgress = ProgressDialog.show(InitActivity.this, null, getResources().getString(R.string.str_progress_loading));
            deleteProgress.setCancelable(false);
            deleteProgress.show();
        }

        @Override
        protected Void doInBackground(Void... params) {

            File dir = new File(RecordActivity.TEMP_DIR_PATH);
            if (dir.exists()) {
                // Lists only names ending in .png or .jpg after lowercasing, so "SHOT.JPG" matches
                // and "shot.jpeg" does not; the list is null if the directory cannot be read.
                String[] files = dir.list(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String filename) {
                        String fname = filename.toLowerCase();
                        return (fname.endsWith(".png") || fname.endsWith(".jpg"));
                    }
                });
                if (files != null) {
                    for (String filename : files) {
                        // The return value of delete is ignored, so a file that cannot be removed
                        // is skipped silently.
                        new File(dir.getAbsoluteFile() + File.separator + filename).delete();
                    }
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                // Dismiss errors are logged; the toast is shown in every case, whether or not any
                // file was deleted.
                deleteProgress.dismiss();
            } catch (Exception e) {
                Logger.e(e.toString());
            }

            //show toast
            Toast.makeText(InitActivity.this, R.string.str_deleted_local_files, Toast.LENGTH_SHORT).show();
        }
    }
}
