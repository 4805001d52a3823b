/*
 * Checks where the app goes from the splash screen with and without a stored login, and the forced
 * update offered when the server's minimum version is raised. For the update, it confirms the
 * dialog and finds the queued download. It then sends download-complete broadcasts and expects an
 * install screen only for that download and only when its archive's signer matches the installed
 * app's.
 */
package com.cyveren.ss_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;

import com.easemob.chat.EMChatManager;
import com.cyveren.ss_android.model.LoginUser;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

import start.AppStart;

public class SplashActivityTest extends AppTestBase {

    @Test
    public void withoutStoredLoginItClearsTheLoginAndOpensSignIn() throws Exception {
        // A chat login made beforehand lets the test check that the splash also signs out of chat
        // when no login is stored.
        EMChatManager.getInstance().login("10001", Constant.HX_PWD, null);
        SplashActivity splash = AppStart.launch();
        next(LoginActivity.class);
        assertTrue(splash.isFinishing());
        assertNull(LoginUser.getCurrentUser());
        assertNull(EMChatManager.getInstance().getCurrentUser());
    }

    @Test
    public void withStoredLoginItOpensTheMainScreen() throws Exception {
        signIn("13800000001");
        AppStart.launch();
        next(MainActivity.class);
        assertEquals("10001", LoginUser.getCurrentUser().getGlobalID());
    }

    @Test
    public void aForcedUpdateInstallsOnlyItsOwnDownloadSignedLikeTheApp() throws Exception {
        // Raising the server's minimum to 3 makes the update forced; the dialog's message ends
        // with the offered version.
        server.db.getJSONObject("client_version").put("minimum", 3);
        SplashActivity splash = AppStart.launch();
        waitUntil("the update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().endsWith("2.0.0"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.run(2000);
        // Accepting the update starts the download and opens no screen.
        assertNull("no screen opens before the update", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        DownloadManager downloads = splash.getSystemService(DownloadManager.class);
        Cursor cursor = downloads.query(new DownloadManager.Query());
        cursor.moveToFirst();
        // The single queued download's id and local file are read back to build the completion
        // broadcasts below.
        long id = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
        String archive = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
        assertEquals(Uri.parse("http://upload.vendor.example/files/app.apk"), shadowOf(shadowOf(downloads).getRequest(id)).getUri());

        ShadowPackageManager packages = shadowOf(splash.getPackageManager());
        // The installed app is signed 0a0b and the downloaded archive 0c0d, so their signers
        // differ.
        packages.getInternalMutablePackageInfo(splash.getPackageName()).signatures = new Signature[]{new Signature("0a0b")};
        PackageInfo downloaded = new PackageInfo();
        downloaded.packageName = splash.getPackageName();
        downloaded.signatures = new Signature[]{new Signature("0c0d")};
        packages.setPackageArchiveInfo(archive, downloaded);

        // A completion for another id, and then one for the right id whose signer differs, must
        // both start nothing.
        splash.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id + 1));
        splash.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        AppStart.run(100);
        assertNull("another download or signer is not installed", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // With a matching signer, the install intent opens the archive file with the
        // package-archive MIME type.
        downloaded.signatures = new Signature[]{new Signature("0a0b")};
        splash.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        AppStart.run(100);
        Intent install = nextIntent();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(new java.io.File(archive).getAbsolutePath(), install.getData().getPath());
    }
}
