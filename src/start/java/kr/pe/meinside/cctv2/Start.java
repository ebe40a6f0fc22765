/*
 * Runs the app on a simulated phone against a local PicasaServer and prints the launched screen as
 * text. The account, permissions and mounted card are set before launch. Afterwards the activity's
 * views and any dialog still showing are printed, and the server is stopped.
 */
package kr.pe.meinside.cctv2;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import picasa.PicasaServer;

import static kr.pe.meinside.cctv2.Phone.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start: the phone (Robolectric) with a Google account, the Picasa stand-in server on this machine,
 * and InitActivity launched through its launcher intent; prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        // Page size 10; startPicasa also points PicasaUrl at the server, so it must run before
        // launch.
        PicasaServer server = startPicasa("start-token", 10);

        // the phone's part: an account with its "lh2" token, permissions and a mounted SD card
        addAccount("user@example.com", "start-token");
        grantAndMount();

        Activity activity = launch();

        System.out.println("== " + activity.getTitle() + " ==");
        print(activity.getWindow().getDecorView());
        // Only the latest dialog is printed, and only while it is still showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog: " + shadowOf(dialog).getTitle() + " ==");
            print(dialog.getWindow().getDecorView());
        }
        stopPicasa(server);
    }

    /**
     * Prints visible views depth-first: check boxes as [x] or [ ] with their text and a disabled
     * mark, non-empty text views wrapped in <> when clickable, and spinners as their selected item
     * in parentheses. Any other group recurses into its children. A hidden view hides its whole
     * subtree.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // CompoundButton extends TextView, so it must be tested before the TextView branch.
        if (view instanceof CompoundButton) {
            CompoundButton box = (CompoundButton) view;
            System.out.println(String.format("[%s] %s%s", box.isChecked() ? "x" : " ", box.getText(), box.isEnabled() ? "" : " (disabled)"));
        } else if (view instanceof TextView && ((TextView) view).length() > 0) {
            System.out.println((view.isClickable() ? "<" : "") + ((TextView) view).getText() + (view.isClickable() ? ">" : ""));
        } else if (view instanceof Spinner) {
            System.out.println("(" + ((Spinner) view).getSelectedItem() + ")");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
