/*
 * Robolectric tests that drive the recorder's cloud uploads end to end: manual uploads of selected
 * or shown recordings through CloudChooser into Drive or Dropbox, and automatic saves that a
 * simulated outgoing call triggers. Dropbox uploads go to a DropboxServer that writes into a local
 * "dropbox" folder, and Drive uploads land in a subfolder named after the app inside
 * Drive.LOCAL_FOLDER, so assertLanded can compare bytes directly. The helpers chain together:
 * uploadSelected or uploadShown return the intent the player starts, choose opens CloudChooser
 * with that intent and builds the screen it launches, and call returns the service intent that run
 * then executes.
 */
package com.belrevex.magiccallrecorderfree;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dropbox.server.DropboxServer;
import com.google.android.gms.drive.Drive;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CloudUploadTest {
    /**
     * The token the DropboxServer is built with; refusedUploadSaysSo stores "not-issued" instead
     * and gets "Upload failed".
     */
    private static final String TOKEN = "issued-token";
    private Application app;
    private File dropbox;
    private File drive;
    private File appFolder;

    @Before
    public void setUp() {
        // Runs before the application is read; ContactsListsTest uses its return value as the
        // contacts provider, which is not needed here.
        AppStart.host();
        app = RuntimeEnvironment.getApplication();
        dropbox = new File(app.getFilesDir(), "dropbox");
        drive = new File(app.getFilesDir(), Drive.LOCAL_FOLDER);
        appFolder = new File(drive, app.getString(R.string.app_name));
        DropboxActivity.requestor = new DropboxServer(dropbox, TOKEN);
        // Runs each AsyncTask on the calling thread, so upload work finishes inside the click or
        // startCommand that starts it; twoDriveSavesAtOnceUploadEachItsOwnRecording replaces this
        // with a queue.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Every media source reports a 10000 ms duration and no preparation delay, so the player
        // can open recordings without real audio.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
    }

    /**
     * Drains posted main-thread work; each UI action or broadcast is followed by this so its
     * callbacks have run before the next assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Creates a 4096-byte recording in the recordings folder, named like an outgoing call to
     * number, with content derived from the number.
     */
    private File rec(String number) throws Exception {
        File rec = new File(AppStart.recordingsFolder(), "Outgoing call with " + number
                + " on 01-02-2026 10-00-AM duration 10 sec.3gp");
        rec.getParentFile().mkdirs();
        Files.write(rec.toPath(), bytes(number));
        return rec;
    }

    private static byte[] bytes(String number) {
        byte[] bytes = new byte[4096];
        // The cast keeps only the low 8 bits of hashCode; "5550001" and "5550002" differ by one in
        // their last char, so their fill bytes differ by one.
        Arrays.fill(bytes, (byte) number.hashCode());
        return bytes;
    }

    /**
     * Each rec must exist in folder under the same name with identical bytes; readAllBytes throws
     * on a missing file, which fails the test.
     */
    private static void assertLanded(File folder, File... recs) throws Exception {
        for (File rec : recs) {
            assertArrayEquals(Files.readAllBytes(rec.toPath()),
                    Files.readAllBytes(new File(folder, rec.getName()).toPath()));
        }
    }

    private SharedPreferences.Editor prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app).edit();
    }

    /**
     * Marks a connected network of the given ConnectivityManager type as active, which the
     * wifi-only preferences check.
     */
    private void network(int type) {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo
                .newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** The player in multi-select mode, every row checked, then its cloud button. */
    private Intent uploadSelected() {
        CallRecordingsPlayer player = Robolectric.buildActivity(CallRecordingsPlayer.class).setup().get();
        idle();
        // Multi-select must be on before row clicks toggle checks instead of playing a recording.
        shadowOf(player).clickMenuItem(CallRecordingsPlayer.MULTI_SELECT);
        ListView rows = player.getListView();
        for (int i = 0; i < rows.getCount(); i++) {
            rows.performItemClick(null, i, i);
        }
        player.findViewById(R.id.cloud).performClick();
        // The intent the cloud button started, which choose then opens.
        return shadowOf(player).getNextStartedActivity();
    }

    /** The player playing its first recording, then its upload button. */
    private Intent uploadShown() {
        CallRecordingsPlayer player = Robolectric.buildActivity(CallRecordingsPlayer.class).setup().get();
        idle();
        // Tapping row 0 makes it the shown recording that the upload button sends.
        player.getListView().performItemClick(null, 0, 0);
        player.findViewById(R.id.upload).performClick();
        return shadowOf(player).getNextStartedActivity();
    }

    /** CloudChooser opened with toChooser, then the cloud tapped: the screen it starts. */
    private Activity choose(Intent toChooser, int cloud) throws Exception {
        CloudChooser chooser = Robolectric.buildActivity(CloudChooser.class, toChooser).setup().get();
        chooser.findViewById(cloud).performClick();
        // After a cloud is tapped, the chooser must finish itself.
        assertTrue(chooser.isFinishing());
        Intent next = shadowOf(chooser).getNextStartedActivity();
        // Builds whatever activity the chooser started, found by class name, with that same
        // intent, and takes it through setup.
        Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                .asSubclass(Activity.class), next).setup().get();
        idle();
        return screen;
    }

    /** An outgoing call as the phone reports it; returns the service CallRecorder starts. */
    private Intent call(String number) throws Exception {
        // The number arrives with the outgoing-call broadcast, then a phone-state broadcast
        // follows, as the phone sends them.
        app.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number));
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        idle();
        ShadowTelephonyManager phone = shadowOf(app.getSystemService(TelephonyManager.class));
        // Going off-hook starts the recording; idle lets the empty recording file be created.
        phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK, number);
        idle();
        // Any recording left empty is filled with the number's bytes, so the upload has content to
        // compare.
        for (File rec : AppStart.recordingsFolder().listFiles()) {
            if (rec.length() == 0) {
                Files.write(rec.toPath(), bytes(number));
            }
        }
        // Going idle ends the call; the service started on hangup is returned, or null when none
        // was started.
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE, number);
        idle();
        return shadowOf(app).getNextStartedService();
    }

    /**
     * The recording the service was told to save, read from its "filePath" extra.
     */
    private File saved(Intent start) {
        return new File(start.getStringExtra("filePath"));
    }

    private Service run(Intent start) throws Exception {
        Service service = Robolectric.buildService(Class.forName(start.getComponent().getClassName())
                .asSubclass(Service.class), start).create().startCommand(0, 1).get();
        idle();
        assertTrue(shadowOf(service).isStoppedBySelf());
        return service;
    }

    @Test
    public void selectedRecordingsReachDrive() throws Exception {
        File a = rec("5550001"), b = rec("5550002");
        Activity uploader = choose(uploadSelected(), R.id.drive);
        assertLanded(appFolder, a, b);
        assertEquals("Recordings uploaded", ShadowToast.getTextOfLatestToast());
        assertTrue(uploader.isFinishing());
    }

    @Test
    public void shownRecordingReachesDrive() throws Exception {
        File a = rec("5550001");
        choose(uploadShown(), R.id.drive);
        assertLanded(appFolder, a);
    }

    @Test
    public void driveWithNoFileOnlyConnects() throws Exception {
        // With no recording in the intent, the Drive screen only connects its client and finishes:
        // no Drive folder and no toast.
        GDriveUploader uploader = (GDriveUploader) choose(new Intent(app, CloudChooser.class), R.id.drive);
        assertTrue(uploader.mGoogleApiClient.isConnected());
        assertTrue(uploader.isFinishing());
        assertFalse(drive.exists());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void callsAutoSaveToOneDriveFolder() throws Exception {
        // The Drive auto-save runs only on a network the preferences allow; mobile is allowed here
        // since wifi-only is unset.
        prefs().putBoolean("prefAutoSaveCloudDrive", true).commit();
        network(ConnectivityManager.TYPE_MOBILE);
        Intent first = call("5550001");
        run(first);
        // The first upload stores the id of the folder it used.
        String folderId = PreferenceManager.getDefaultSharedPreferences(app).getString("prefFolderId", null);
        assertNotNull(folderId);
        Intent second = call("5550002");
        run(second);
        // The second call must reuse that folder id, so Drive still holds a single folder with
        // both recordings.
        assertEquals(folderId, PreferenceManager.getDefaultSharedPreferences(app).getString("prefFolderId", null));
        assertEquals(1, drive.list().length);
        assertLanded(appFolder, saved(first), saved(second));
    }

    private Intent driveSave(File rec) {
        return new Intent(app, AutoSaveDriveService.class).putExtra("fileName", rec.getName())
                .putExtra("filePath", rec.getPath()).putExtra("fileFormat", ".3gp");
    }

    @Test
    public void driveSaveOfAMissingRecordingStops() throws Exception {
        File gone = rec("5550001");
        // The service gets a path to a file that no longer exists; run still requires it to stop
        // itself, and nothing lands.
        gone.delete();
        run(driveSave(gone));
        assertFalse(new File(appFolder, gone.getName()).exists());
    }

    @Test
    public void twoDriveSavesAtOnceUploadEachItsOwnRecording() throws Exception {
        List<Runnable> uploads = new ArrayList<Runnable>();
        // Queues upload tasks instead of running them, so both starts are handled before any
        // upload runs.
        ShadowPausedAsyncTask.overrideExecutor(uploads::add);
        File a = rec("5550001"), b = rec("5550002");
        // Start ids 1 and 2 with different intents; each queued upload must send the file from its
        // own intent, so a and b both land.
        Robolectric.buildService(AutoSaveDriveService.class, driveSave(a)).create().startCommand(0, 1)
                .withIntent(driveSave(b)).startCommand(0, 2);
        for (Runnable upload : uploads) {
            upload.run();
        }
        idle();
        assertLanded(appFolder, a, b);
    }

    @Test
    public void selectedRecordingsReachDropbox() throws Exception {
        // A stored token is what makes Dropbox count as linked.
        prefs().putString("prefDropboxToken", TOKEN).commit();
        File a = rec("5550001"), b = rec("5550002");
        Activity uploader = choose(uploadSelected(), R.id.dropBox);
        assertLanded(dropbox, a, b);
        assertEquals("Recordings uploaded", ShadowToast.getTextOfLatestToast());
        assertTrue(uploader.isFinishing());
    }

    @Test
    public void callAutoSavesToDropbox() throws Exception {
        prefs().putString("prefDropboxToken", TOKEN).putBoolean("prefAutoSaveCloud", true).commit();
        network(ConnectivityManager.TYPE_MOBILE);
        Intent start = call("5550001");
        run(start);
        assertLanded(dropbox, saved(start));
    }

    @Test
    public void dropboxScreenLinksThenTheShownRecordingLands() throws Exception {
        Activity screen = choose(new Intent(app, CloudChooser.class), R.id.dropBox);
        TextView linked = (TextView) screen.findViewById(R.id.dropbox_linked);
        assertEquals("Dropbox is not linked", linked.getText().toString());
        // Linking with an empty token field is refused with a toast and leaves the status text
        // unchanged.
        screen.findViewById(R.id.link).performClick();
        assertEquals("Please enter something", ShadowToast.getTextOfLatestToast());
        ((EditText) screen.findViewById(R.id.dropbox_token)).setText(TOKEN);
        screen.findViewById(R.id.link).performClick();
        assertEquals("Dropbox is linked", linked.getText().toString());
        File a = rec("5550001");
        // The token entered on the screen is then used by a later upload from the player.
        choose(uploadShown(), R.id.dropBox);
        assertLanded(dropbox, a);
    }

    @Test
    public void notLinkedOpensDropboxScreen() throws Exception {
        rec("5550001");
        // Without a stored token, the Dropbox uploader starts the link screen and finishes;
        // nothing is written.
        Activity uploader = choose(uploadShown(), R.id.dropBox);
        assertEquals(DropboxActivity.class.getName(),
                shadowOf(uploader).getNextStartedActivity().getComponent().getClassName());
        assertTrue(uploader.isFinishing());
        assertFalse(dropbox.exists());
    }

    @Test
    public void refusedUploadSaysSo() throws Exception {
        // A token the server was not built with, so the upload is refused.
        prefs().putString("prefDropboxToken", "not-issued").commit();
        rec("5550001");
        choose(uploadShown(), R.id.dropBox);
        assertEquals("Upload failed", ShadowToast.getTextOfLatestToast());
        assertFalse(dropbox.exists());
    }

    @Test
    public void wifiOnlyWithoutWifiStartsNoUpload() throws Exception {
        // Wifi-only is on for both clouds, so neither auto-save may start on a mobile network.
        prefs().putBoolean("prefAutoSaveCloud", true).putBoolean("prefWifiOnly", true)
                .putBoolean("prefAutoSaveCloudDrive", true).putBoolean("prefWifiOnlyDrive", true).commit();
        network(ConnectivityManager.TYPE_MOBILE);
        assertNull(call("5550001"));
        network(ConnectivityManager.TYPE_WIFI);
        // On wifi, one call starts the Dropbox service first and then the Drive service.
        assertEquals(AutoSaveDropboxService.class.getName(), call("5550002").getComponent().getClassName());
        assertEquals(AutoSaveDriveService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
