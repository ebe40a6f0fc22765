/*
 * Phone-side setup shared by the tests and the start run: a launcher-style launch, permissions
 * with a mounted card, accounts with tokens, a local PicasaServer that PicasaUrl points at, and a
 * loop that pumps the main looper until a condition holds.
 */
package kr.pe.meinside.cctv2;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import kr.pe.meinside.cctv2.picasa.model.PicasaUrl;
import picasa.PicasaServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The phone's part in a run or test (launcher, permissions, SD card, accounts), and waiting for the app's threads. */
final class Phone {
    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** InitActivity as the launcher starts it. */
    static InitActivity launch() {
        // Uses the package's launcher intent, so the activity gets the same intent a tap on its
        // icon would give.
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        return Robolectric.buildActivity(InitActivity.class, launch).setup().get();
    }

    static void grantAndMount() {
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.GET_ACCOUNTS, Manifest.permission.CAMERA);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    static Account addAccount(String name, String token) {
        AccountManager manager = AccountManager.get(app());
        Account account = new Account(name, "com.google");
        shadowOf(manager).addAccount(account);
        // Caches the token under InitActivity.AUTH_TOKEN_TYPE, so a lookup of that type finds it.
        manager.setAuthToken(account, InitActivity.AUTH_TOKEN_TYPE, token);
        return account;
    }

    /** the Picasa stand-in on this machine, with the app pointed at it */
    static PicasaServer startPicasa(String token, int pageSize) throws IOException {
        // The property makes PicasaUrl.fromRelativePath build URLs on this server's root.
        PicasaServer server = PicasaServer.start(0, token, pageSize);
        System.setProperty(PicasaUrl.ROOT_PROPERTY, server.getRoot());
        return server;
    }

    static void stopPicasa(PicasaServer server) {
        server.stop();
        // Clearing the property sends later URLs back to the fixed Picasa root.
        System.clearProperty(PicasaUrl.ROOT_PROPERTY);
    }

    /** Runs the main looper (and its frames) until the condition holds (30 s at most). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Each round advances 50 ms of looper time and also sleeps 50 ms of real time, so
        // background threads can progress; 600 rounds give 30 s of sleep. The final assert fails
        // the test if the condition never held.
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }
}
