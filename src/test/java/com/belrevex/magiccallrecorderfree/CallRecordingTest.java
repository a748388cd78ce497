/*
 * Simulates whole phone calls end to end. It broadcasts the outgoing number and phone-state
 * changes, sets call states on the shadow TelephonyManager, writes audio bytes into whatever file
 * is being recorded, and advances the clock. It then inspects the files left in the recordings
 * folder, the notification, MediaStore inserts and sensor listeners. setUp clears the static
 * PhoneCallReceiver.listener so a listener from an earlier test cannot receive this test's states,
 * and it seeds one contact. dial() or ring() starts a call, talk() fills and times it,
 * state(CALL_STATE_IDLE) ends it, and take() collects and deletes the result. Two MediaRecorder
 * shadows model devices whose call-audio sources fail or whose stop() throws before any audio.
 */
package com.belrevex.magiccallrecorderfree;

import static android.telephony.TelephonyManager.CALL_STATE_IDLE;
import static android.telephony.TelephonyManager.CALL_STATE_OFFHOOK;
import static android.telephony.TelephonyManager.CALL_STATE_RINGING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.widget.SeekBar;

import com.android.providers.contacts.ContactsProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.regex.Pattern;

/** Calls come as the phone sends them; the app's code reads the clock through Robolectric's. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.belrevex.magiccallrecorderfree")
public class CallRecordingTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Contacts provider returned by AppStart.host(), into which setUp inserts the one known
     * contact.
     */
    private ContactsProvider contacts;

    /** A phone whose call-audio sources fail to start: only the microphone records. */
    @Implements(MediaRecorder.class)
    public static class MicOnly extends ShadowMediaRecorder {
        @Implementation
        protected void start() {
            if (getAudioSource() != MediaRecorder.AudioSource.MIC) {
                throw new IllegalStateException("start failed");
            }
            super.start();
        }
    }

    /** A phone's recorder that has taken no audio yet: stop() throws. */
    @Implements(MediaRecorder.class)
    public static class NoAudio extends ShadowMediaRecorder {
        @Implementation
        protected void stop() {
            if (new File(getOutputPath()).length() == 0) {
                throw new RuntimeException("stop failed");
            }
            super.stop();
        }
    }

    @Before
    public void setUp() {
        PhoneCallReceiver.listener = null;
        contacts = AppStart.host();
        ContentValues bob = new ContentValues();
        bob.put(Phone.DISPLAY_NAME, "Bob");
        // Stored with a space. Tests look it up as "5551234", "555-1234" and "(555) 1234" and
        // expect all to match it.
        bob.put(Phone.NUMBER, "555 1234");
        contacts.insert(Phone.CONTENT_URI, bob);
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    /**
     * The shadow delivers the state and number to registered phone-state listeners. Draining the
     * main looper then runs the work they posted.
     */
    private void state(int state, String number) {
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state, number);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The outgoing number is broadcast first and both broadcasts are delivered before OFFHOOK.
     * That is why OFFHOOK itself carries an empty number.
     */
    private void dial(String number) {
        app.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number));
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        state(CALL_STATE_OFFHOOK, "");
    }

    /**
     * The state-change broadcast is delivered and the looper drained before RINGING. The number
     * comes with the ringing state, not with a broadcast.
     */
    private void ring(String number) {
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        state(CALL_STATE_RINGING, number);
    }

    /** 10 s of talk: the microphone's part, bytes into the recording being made. */
    private void talk() throws Exception {
        // Overwrites every file in the folder with 4096 bytes, so the recording is not empty.
        // listFiles() returns null when the folder does not exist yet, and the null check covers
        // that.
        File[] files = AppStart.recordingsFolder().listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            FileOutputStream out = new FileOutputStream(files[i]);
            out.write(new byte[4096]);
            out.close();
        }
        // The 10 seconds advanced here are what make each name read "duration 10 sec".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
    }

    /** A whole call that is answered, lasts 10 s and ends. */
    private void call(boolean outgoing, String number) throws Exception {
        if (outgoing) {
            dial(number);
        } else {
            ring(number);
            state(CALL_STATE_OFFHOOK, "");
        }
        talk();
        state(CALL_STATE_IDLE, "");
    }

    /** The recordings the calls left, taken out of the folder. */
    private String[] take() {
        // Deleting what it returns leaves the folder empty for the next call in the same test. A
        // missing folder gives an empty array.
        File[] files = AppStart.recordingsFolder().listFiles();
        String[] names = new String[files == null ? 0 : files.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = files[i].getName();
            files[i].delete();
        }
        return names;
    }

    /**
     * Pattern.quote keeps dots, parentheses and dashes in the caption and extension literal. The
     * middle of the pattern accepts any date and a 12-hour time with AM or PM. Exactly one file
     * must be present.
     */
    private String assertRecorded(String caption, String type) {
        String[] names = take();
        assertEquals(1, names.length);
        assertTrue(names[0], names[0].matches(Pattern.quote(caption)
                + " on \\d\\d-\\d\\d-\\d{4} \\d\\d-\\d\\d-[AP]M duration 10 sec" + Pattern.quote(type)));
        return names[0];
    }

    /**
     * The same NOTIFY_ID is used while recording and after saving, so this returns whichever
     * notification is current.
     */
    private Notification notification() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(CallRecorder.NOTIFY_ID);
    }

    /**
     * The Intent wrapped in the notification's PendingIntent, that is, what a tap would start.
     */
    private Intent tapped() {
        return shadowOf(notification().contentIntent).getSavedIntent();
    }

    /**
     * The sensor must be added to the shadow SensorManager, or the app finds no accelerometer to
     * listen to.
     */
    private Sensor accelerometer() {
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(sensor);
        return sensor;
    }

    /**
     * Each strength becomes one event with x and y at 0 and the value on z; 9.81 is the reading of
     * a phone at rest.
     */
    private void shake(Sensor sensor, float... strengths) {
        for (float z : strengths) {
            shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[] {0, 0, z}).build());
        }
    }

    /**
     * While recording, a tap on the notification opens CallRecordingsActivity. After the call it
     * opens the player on the saved file. The MediaStore row carries that path as DATA and the
     * file name as TITLE.
     */
    @Test
    public void outgoingCallToAContactIsRecordedNotifiedAndFiled() throws Exception {
        prefs().edit().putBoolean("prefInsertIntoMediaStore", true).commit();
        dial("5551234");
        assertEquals(CallRecordingsActivity.class.getName(), tapped().getComponent().getClassName());
        talk();
        state(CALL_STATE_IDLE, "");

        String name = assertRecorded("Outgoing call with Bob-555 1234", ".3gp");
        String path = new File(AppStart.recordingsFolder(), name).getPath();
        Intent open = tapped();
        assertEquals(CallRecordingsPlayer.class.getName(), open.getComponent().getClassName());
        assertEquals(path, open.getStringExtra("filePath"));
        ContentValues media = shadowOf(app.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals(path, media.getAsString(MediaStore.Audio.Media.DATA));
        assertEquals(name, media.getAsString(MediaStore.Audio.Media.TITLE));
    }

    /**
     * No talk() means the file stays at 0 bytes, so nothing is kept and no MediaStore row is
     * inserted.
     */
    @Test
    public void aRecordingTooSmallToKeepGetsNoMediaLibraryRow() throws Exception {
        prefs().edit().putBoolean("prefInsertIntoMediaStore", true).commit();
        dial("5551234");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        state(CALL_STATE_IDLE, "");
        assertEquals(0, take().length);
        assertTrue(shadowOf(app.getContentResolver()).getInsertStatements().isEmpty());
    }

    @Test
    public void pickedUpIncomingCallFromAnUnknownNumberIsNamedByTheNumber() throws Exception {
        call(false, "5559999");
        assertRecorded("Incoming call with 5559999", ".3gp");
    }

    /**
     * The call goes from ringing straight to idle and never goes off-hook, so no file is left.
     */
    @Test
    public void missedCallLeavesNoRecording() throws Exception {
        ring("5551234");
        state(CALL_STATE_IDLE, "");
        assertEquals(0, take().length);
    }

    /**
     * With a record-only list, an unknown number is skipped and the listed contact is recorded.
     * After that list is emptied, the ignore list takes over: the listed number is skipped and
     * others are recorded. Both lists match numbers written in different formats.
     */
    @Test
    public void recordOnlyAndIgnoreListsSteerTheRecording() throws Exception {
        DatabaseConnector lists = new DatabaseConnector(app);
        lists.insertContactToSaveOrIgnore("Bob", "555-1234", "save");
        call(false, "5559999");
        assertEquals(0, take().length);
        call(false, "555 1234");
        assertRecorded("Incoming call with Bob-555 1234", ".3gp");

        lists.deleteContactSave();
        lists.insertContactToSaveOrIgnore("Bob", "(555) 1234", "ignore");
        call(true, "5551234");
        assertEquals(0, take().length);
        call(true, "5559999");
        assertRecorded("Outgoing call with 5559999", ".3gp");
        assertTrue(notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString()
                .contains(" with 5559999 "));
    }

    /**
     * Both call-recording options are off and the threshold is 10. Going off-hook registers
     * exactly one sensor listener. After a resting reading and a wait of over a second of real
     * time, 17 records nothing and 30 starts a recording that covers the rest of the call.
     */
    @Test
    public void shakeStartsTheRecordingOfACallThatIsNotRecorded() throws Exception {
        prefs().edit().putBoolean("prefShakeRecord", true).putBoolean("prefRecordIncoming", false)
                .putBoolean("prefRecordOutgoing", false).putInt("prefShakeMeter", 10).commit();
        Sensor sensor = accelerometer();
        ring("5559999");
        state(CALL_STATE_OFFHOOK, "");
        assertEquals(1, shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).getListeners().size());
        shake(sensor, 9.81f);
        Thread.sleep(1100);
        shake(sensor, 17f);
        assertEquals(0, take().length);
        shake(sensor, 30f);
        talk();
        state(CALL_STATE_IDLE, "");
        assertRecorded("Incoming call with 5559999", ".3gp");
    }

    /**
     * The bar starts at the saved 9. The animation stays off for 17.81 and runs for 30. OK saves
     * the bar's value with a "Saved" toast. Reset writes 6 to both the preference and the bar,
     * even though the bar was moved to 12.
     */
    @Test
    public void shakeSensitivityScreenStartsFromTheSavedThreshold() throws Exception {
        prefs().edit().putInt("prefShakeMeter", 9).commit();
        Sensor sensor = accelerometer();
        ShakeSensitivityTest screen = Robolectric.buildActivity(ShakeSensitivityTest.class).setup().get();
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seek_bar);
        AnimationDrawable anim = (AnimationDrawable) screen.findViewById(R.id.image).getBackground();
        assertEquals(9, bar.getProgress());
        shake(sensor, 9.81f);
        Thread.sleep(1100);
        shake(sensor, 17.81f);
        assertFalse(anim.isRunning());
        shake(sensor, 30f);
        assertTrue(anim.isRunning());

        screen.findViewById(R.id.ok).performClick();
        assertEquals(9, prefs().getInt("prefShakeMeter", 0));
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        bar.setProgress(12);
        screen.findViewById(R.id.reset).performClick();
        assertEquals(6, prefs().getInt("prefShakeMeter", 0));
        assertEquals(6, bar.getProgress());
    }

    /**
     * Pausing unregisters the listener and resuming registers one again, so the sensor is read
     * only while the screen is in front.
     */
    @Test
    public void shakeSensitivityScreenListensOnlyWhileShown() {
        accelerometer();
        org.robolectric.android.controller.ActivityController<ShakeSensitivityTest> screen =
                Robolectric.buildActivity(ShakeSensitivityTest.class).setup().pause();
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        assertEquals(0, shadowOf(sensors).getListeners().size());
        screen.resume();
        assertEquals(1, shadowOf(sensors).getListeners().size());
    }

    /**
     * File type "1" gives .mp4 and "2" gives .amr. Audio source "1" fails under MicOnly, and the
     * call is still recorded as .3gp with the source reset to "0". Removed external storage leaves
     * no recording.
     */
    @Test
    @Config(shadows = MicOnly.class)
    public void fileTypeSourceAndStorageSettingsShapeTheRecording() throws Exception {
        prefs().edit().putString("prefFileType", "1").commit();
        call(true, "5559999");
        assertRecorded("Outgoing call with 5559999", ".mp4");
        prefs().edit().putString("prefFileType", "2").commit();
        call(true, "5559999");
        assertRecorded("Outgoing call with 5559999", ".amr");

        prefs().edit().putString("prefAudioSource", "1").commit();
        call(true, "5559999");
        assertRecorded("Outgoing call with 5559999", ".3gp");
        assertEquals("0", prefs().getString("prefAudioSource", null));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        call(true, "5559999");
        assertEquals(0, take().length);
    }

    /**
     * A shake after a missed call has ended records nothing. During the next outgoing call, a
     * shake starts recording and changes the notification title. When that call ends, no sensor
     * listener is left.
     */
    @Test
    public void shakeModeEndsWithTheCall() throws Exception {
        prefs().edit().putBoolean("prefShakeRecord", true).putBoolean("prefRecordIncoming", false)
                .putBoolean("prefRecordOutgoing", false).putInt("prefShakeMeter", 10).commit();
        Sensor sensor = accelerometer();
        ring("5551234");
        state(CALL_STATE_IDLE, "");
        shake(sensor, 9.81f);
        Thread.sleep(1100);
        shake(sensor, 30f);
        assertEquals(0, take().length);
        dial("5559999");
        shake(sensor, 9.81f);
        Thread.sleep(1100);
        shake(sensor, 30f);
        assertEquals("Outgoing call recording",
                notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        talk();
        state(CALL_STATE_IDLE, "");
        assertRecorded("Outgoing call with 5559999", ".3gp");
        assertTrue(shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).getListeners().isEmpty());
    }

    /**
     * stop() throws for the empty file of the first call, which leaves no file, and the next call
     * is recorded normally.
     */
    @Test
    @Config(shadows = NoAudio.class)
    public void aCallEndedBeforeAnyAudioLeavesNoFileAndTheNextIsRecorded() throws Exception {
        dial("5551234");
        state(CALL_STATE_IDLE, "");
        assertEquals(0, take().length);
        call(true, "5559999");
        assertRecorded("Outgoing call with 5559999", ".3gp");
    }
}
