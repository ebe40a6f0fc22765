/*
 * Exercises InitActivity's Picasa features end to end against a local PicasaServer started with a
 * page size of two, so album lists span several pages. Setup points the app at the server, agrees
 * to the EULA and grants permissions; teardown stops the server. A helper seeds and reads albums
 * through PicasaHelper directly. Each test clicks through the activity, waits for dialogs or
 * toasts raised after background work, and then compares the server's state.
 */
package kr.pe.meinside.cctv2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;

import kr.pe.meinside.cctv2.etc.Settings;
import kr.pe.meinside.cctv2.picasa.PicasaHelper;
import kr.pe.meinside.cctv2.picasa.model.AlbumEntry;
import kr.pe.meinside.cctv2.picasa.model.PhotoEntry;
import picasa.PicasaServer;

import static kr.pe.meinside.cctv2.Phone.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Sign-in, the album dialogs, album creation and deletion, and the photo list, against the Picasa stand-in server, each from InitActivity. */
@RunWith(RobolectricTestRunner.class)
public class PicasaJobsTest {
    /**
     * The only token the server accepts; tests either save it in Settings or give it to an
     * account.
     */
    private static final String TOKEN = "lh2-token";

    private final Settings settings = new Settings(app());
    private PicasaServer server;

    @Before
    public void setUp() throws Exception {
        server = startPicasa(TOKEN, 2);
        settings.setEulaAgreed();
        grantAndMount();
    }

    @After
    public void tearDown() {
        stopPicasa(server);
    }

    /** the server's albums, read through the app's own helper */
    private static ArrayList<AlbumEntry> albums(String... create) {
        // Fetches albums before any creation, the same order RecordActivityTest follows, and
        // fetches again afterwards so the returned list includes the new titles.
        PicasaHelper picasa = new PicasaHelper(app());
        picasa.authenticate(TOKEN);
        picasa.getAlbums();
        for (String title : create) {
            assertTrue(picasa.createAlbum(title, PicasaHelper.Visibility.PUBLIC));
        }
        return picasa.getAlbums();
    }

    /**
     * Matches on the title resource, so an earlier dialog that is still showing, such as the
     * accounts list, is not taken for the one wanted.
     */
    private static AlertDialog waitForDialog(int title) throws InterruptedException {
        String expected = app().getString(title);
        waitFor(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && dialog.isShowing() && expected.contentEquals(shadowOf(dialog).getTitle());
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void signInTakesTheAccountsTokenAfter401() throws Exception {
        // Seeds one album and saves no token, so the activity must first ask for an account.
        albums("Trip");
        addAccount("user@example.com", TOKEN);
        InitActivity activity = launch();
        activity.findViewById(R.id.btn_show_album).performClick();
        AlertDialog accounts = waitForDialog(R.string.title_dialog_accounts);
        assertEquals("user@example.com", shadowOf(accounts).getItems()[0].toString());
        shadowOf(accounts).clickOnItem(0);
        // Getting the token runs in the background, so the wait ends only once Settings holds the
        // account's token.
        waitFor(() -> TOKEN.equals(settings.getAuthToken()));
        assertEquals("user@example.com", settings.getAccountName());

        activity.findViewById(R.id.btn_show_album).performClick();
        AlertDialog albums = waitForDialog(R.string.title_dialog_albums_showing);
        // Show-album items give the title, then the photo count in parentheses; the album is new,
        // so the count is 0.
        assertEquals("Trip (0)", shadowOf(albums).getItems()[0].toString());
    }

    @Test
    public void recordListsAlbumsOfEveryPageAndOpensRecording() throws Exception {
        // Three albums at page size 2 make two pages, so seeing all three proves the next link is
        // followed.
        ArrayList<AlbumEntry> albums = albums("A", "B", "C");
        settings.saveAuthToken(TOKEN);
        InitActivity activity = launch();
        activity.findViewById(R.id.btn_record).performClick();
        AlertDialog dialog = waitForDialog(R.string.title_dialog_albums_recording);
        CharSequence[] items = shadowOf(dialog).getItems();
        // Four items: the create-new-album entry first, then the three albums.
        assertEquals(4, items.length);
        assertEquals(activity.getString(R.string.str_create_new_album), items[0].toString());
        // Recording items show the access in parentheses instead of a count; the helper created
        // these albums public.
        assertEquals("C (public)", items[3].toString());
        shadowOf(dialog).clickOnItem(3);
        // Picking an album must save its feed link as the upload target before RecordActivity
        // starts.
        assertEquals(albums.get(2).getFeedLink(), settings.getUploadLink());
        assertEquals(RecordActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void createAlbumSendsTitleAndPublicBoxAndIgnoresBlankTitle() throws Exception {
        settings.saveAuthToken(TOKEN);
        InitActivity activity = launch();
        activity.findViewById(R.id.btn_record).performClick();
        // Item 0 is the create-new-album entry, which opens the creation dialog.
        shadowOf(waitForDialog(R.string.title_dialog_albums_recording)).clickOnItem(0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.text_new_album_title)).setText("   ");
        // A title made only of spaces is refused and the dialog stays open.
        dialog.findViewById(R.id.btn_create_new_album).performClick();
        assertTrue(dialog.isShowing());

        ((EditText) dialog.findViewById(R.id.text_new_album_title)).setText("Garden");
        ((CheckBox) dialog.findViewById(R.id.chk_new_album_public)).setChecked(true);
        dialog.findViewById(R.id.btn_create_new_album).performClick();
        String created = activity.getString(R.string.str_album_creation_succeeded);
        // Creation is asynchronous; the success toast marks it done before the server is read
        // back.
        waitFor(() -> created.equals(ShadowToast.getTextOfLatestToast()));
        ArrayList<AlbumEntry> albums = albums();
        assertEquals(1, albums.size());
        assertEquals("Garden", albums.get(0).title);
        // The checked public box must reach the server as public access.
        assertEquals("public", albums.get(0).access);
    }

    @Test
    public void showAlbumListsOpensSharesAndDeletesPhotos() throws Exception {
        // Seeds one album and uploads two three-byte files from the cache directory to its feed.
        String feedLink = albums("Home").get(0).getFeedLink();
        PicasaHelper picasa = new PicasaHelper(app());
        for (String name : new String[]{"1.png", "2.png"}) {
            File file = new File(app().getCacheDir(), name);
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(new byte[]{1, 2, 3});
            }
            assertTrue(picasa.uploadFile(feedLink, file.getPath()));
        }
        PhotoEntry first = picasa.getPhotos(feedLink).get(0);
        assertEquals(first.getImageUrl(), first.getThumbnails().get(0).url);
        settings.saveAuthToken(TOKEN);
        InitActivity init = launch();
        init.findViewById(R.id.btn_show_album).performClick();
        AlertDialog dialog = waitForDialog(R.string.title_dialog_albums_showing);
        assertEquals("Home (2)", shadowOf(dialog).getItems()[0].toString());
        shadowOf(dialog).clickOnItem(0);
        Intent intent = shadowOf(init).getNextStartedActivity();
        // The started intent is only recorded, so it is replayed into RecordedListActivity by
        // hand.
        ActivityController<RecordedListActivity> controller = Robolectric.buildActivity(RecordedListActivity.class, intent).setup();
        RecordedListActivity list = controller.get();
        ListView view = list.getListView();
        // Waits until the adapter holds two photos and both rows are laid out, because the row
        // views are read next.
        waitFor(() -> view.getAdapter().getCount() == 2 && view.getChildCount() == 2);
        assertEquals("1.png", ((TextView) view.getChildAt(0).findViewById(R.id.photo_title)).getText().toString());
        // The time column is the photo's timestamp formatted with the list's own date format.
        assertEquals(RecordedListActivity.dateTimeFormat.format(new Date(first.timestamp)),
                ((TextView) view.getChildAt(0).findViewById(R.id.photo_time)).getText().toString());

        shadowOf(view).performItemClick(0);
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(first.getImageUrl(), open.getDataString());

        // In the row context menu, item 0 shares and item 1 deletes.
        view.showContextMenuForChild(view.getChildAt(0));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent chooser = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text must begin with the image URL; only that prefix is checked.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith(first.getImageUrl()));

        view.showContextMenuForChild(view.getChildAt(0));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Deleting the first row must leave only 2.png, checked both in the adapter and on the
        // server.
        waitFor(() -> view.getAdapter().getCount() == 1);
        assertEquals(list.getString(R.string.str_deleted_photo), ShadowToast.getTextOfLatestToast());
        assertEquals("2.png", picasa.getPhotos(feedLink).get(0).title);
        assertEquals(1, picasa.getPhotos(feedLink).size());

        // the screen goes away while a delete is under way
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        view.showContextMenuForChild(view.getChildAt(0));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main-thread steps up to the progress dialog while the background part stays
        // held.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // Destroying the activity must dismiss its progress dialog.
        controller.destroy();
        assertFalse(progress.isShowing());
        // Running the held work after destruction must not fail when it reports back to the screen
        // that is gone.
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void deleteAlbumAfterConfirmation() throws Exception {
        albums("A", "B");
        settings.saveAuthToken(TOKEN);
        InitActivity activity = launch();
        activity.findViewById(R.id.btn_delete_album).performClick();
        // Item 1 picks B; after confirming, only A must remain on the server.
        shadowOf(waitForDialog(R.string.title_dialog_albums_deleting)).clickOnItem(1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String deleted = activity.getString(R.string.str_album_deletion_succeeded);
        waitFor(() -> deleted.equals(ShadowToast.getTextOfLatestToast()));
        ArrayList<AlbumEntry> albums = albums();
        assertEquals(1, albums.size());
        assertEquals("A", albums.get(0).title);
    }
}
