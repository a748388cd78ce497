/*
 * Drives the settings screen through Robolectric and checks what each row does. The checks cover
 * checkbox state, keys in the default SharedPreferences, toasts, files on external storage and the
 * next started activity. Each test opens a fresh activity with open(), taps rows by preference key
 * with click() or by footer text with footer(), and then reads the results back. setUp makes
 * paused AsyncTasks run inline, so file moves started by a click finish before the asserts after
 * it. The password tests also drive ManagePassword directly through password() and toast().
 */
package com.belrevex.magiccallrecorderfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.apache.commons.io.FileUtils;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class CallRecorderPreferenceTest {

    /**
     * Default preferences of the application: asserts read what the screen wrote, and some tests
     * seed keys here before clicking.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        AppStart.host();
        // Runnable::run executes each AsyncTask body on the calling thread, so the work a click
        // starts is done when click() returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * Runs everything posted to the main looper; under the paused looper, work a click posts would
     * otherwise not run before the asserts.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * setup() takes the activity through create, start, resume and visible; extras on the intent,
     * such as "player", change how the screen behaves on back.
     */
    private static CallRecorderPreference open(Intent in) {
        return Robolectric.buildActivity(CallRecorderPreference.class, in).setup().get();
    }

    /**
     * Scans list positions for a Preference whose key matches, clicks it with the position as both
     * position and id, then drains the looper. It returns the row as a CheckBoxPreference, or null
     * for a plain preference. fail() throws when no row has the key, so the return after it is
     * never reached.
     */
    private static CheckBoxPreference click(CallRecorderPreference s, String key) {
        ListView list = s.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            Object row = list.getItemAtPosition(i);
            if (row instanceof Preference && key.equals(((Preference) row).getKey())) {
                list.performItemClick(null, i, i);
                idle();
                return row instanceof CheckBoxPreference ? (CheckBoxPreference) row : null;
            }
        }
        fail("no row " + key);
        return null;
    }

    /**
     * getView with a null convertView inflates a fresh view for each position. A row counts as a
     * footer only if it is a TextView with the resource text and has a click listener.
     * getNextStartedActivity consumes the intent it returns, so back-to-back calls each see only
     * their own start.
     */
    private static String footer(CallRecorderPreference s, int text) {
        ListView list = s.getListView();
        ListAdapter rows = list.getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            View row = rows.getView(i, null, list);
            if (row instanceof TextView && s.getString(text).equals(((TextView) row).getText().toString())
                    && row.hasOnClickListeners()) {
                row.performClick();
                return shadowOf(s).getNextStartedActivity().getComponent().getClassName();
            }
        }
        fail("no footer " + s.getString(text));
        return null;
    }

    /**
     * Returns null instead of throwing when nothing was started, so a test can assert that back
     * started no screen.
     */
    private static String started(Activity a) {
        Intent next = shadowOf(a).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    /**
     * Both call-recording boxes start checked. Checking shake clears both; checking incoming
     * clears shake. Re-checking shake and then checking outgoing clears shake again. The
     * getBoolean defaults are the opposite of the expected value, so an unwritten key fails the
     * assert.
     */
    @Test
    public void shakeAndCallRecordingExcludeEachOther() {
        CallRecorderPreference s = open(new Intent());
        CheckBoxPreference out = (CheckBoxPreference) s.findPreference("prefRecordOutgoing");
        CheckBoxPreference in = (CheckBoxPreference) s.findPreference("prefRecordIncoming");
        assertTrue(out.isChecked() && in.isChecked());

        CheckBoxPreference shake = click(s, "prefShakeRecord");
        assertTrue(shake.isChecked() && prefs.getBoolean("prefShakeRecord", false));
        assertFalse(out.isChecked() || in.isChecked());
        assertFalse(prefs.getBoolean("prefRecordOutgoing", true) || prefs.getBoolean("prefRecordIncoming", true));

        click(s, "prefRecordIncoming");
        assertTrue(in.isChecked());
        assertFalse(shake.isChecked() || prefs.getBoolean("prefShakeRecord", true));
        // Turning shake back on clears incoming again, so the next step tests outgoing on its own.
        click(s, "prefShakeRecord");
        click(s, "prefRecordOutgoing");
        assertTrue(out.isChecked());
        assertFalse(shake.isChecked() || prefs.getBoolean("prefShakeRecord", true));
        // Unchecking outgoing must not turn shake back on: both stay off.
        click(s, "prefRecordOutgoing");
        assertFalse(out.isChecked() || shake.isChecked());
    }

    /**
     * With no prefSetPass, a click on the lock row leaves it unchecked and shows set_pass_first.
     * After prefSetPass is seeded, the same click checks it and shows no toast.
     */
    @Test
    public void appLockStaysOffUntilAPasswordIsSet() {
        CallRecorderPreference s = open(new Intent());
        CheckBoxPreference lock = click(s, "prefLockApp");
        assertFalse(lock.isChecked() || prefs.getBoolean("prefLockApp", true));
        assertEquals(s.getString(R.string.set_pass_first), ShadowToast.getTextOfLatestToast());

        prefs.edit().putBoolean("prefSetPass", true).commit();
        // Clears the earlier toast so that assertNull below tests only the second click.
        ShadowToast.reset();
        click(s, "prefLockApp");
        assertTrue(lock.isChecked() && prefs.getBoolean("prefLockApp", false));
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    /**
     * Seeds one 4096-byte recording in the default folder, then toggles both hide options.
     */
    @Test
    public void hideFromPlayersAndFromFileManagers() throws Exception {
        File folder = AppStart.recordingsFolder();
        File hidden = new File(Environment.getExternalStorageDirectory(),
                "/Android/data/com.belrevex.magiccallrecorderfree/.mc");
        folder.mkdirs();
        String name = "Incoming call with 5551234 on 01-02-2026 10-00-AM duration 10 sec.3gp";
        FileOutputStream out = new FileOutputStream(new File(folder, name));
        out.write(new byte[4096]);
        out.close();
        CallRecorderPreference s = open(new Intent());

        // Hiding from players creates a .nomedia file in the recordings folder, and the second
        // click removes it.
        click(s, "prefHideFromPlayers");
        assertTrue(new File(folder, ".nomedia").isFile());
        click(s, "prefHideFromPlayers");
        assertFalse(new File(folder, ".nomedia").exists());

        // Hiding from file managers moves each recording into the hidden folder. It stores that
        // folder, with a trailing slash, as prefChosenDir, and the folder it left as prefSavedDir.
        click(s, "prefHideFromManagers");
        assertTrue(new File(hidden, name).isFile());
        assertFalse(new File(folder, name).exists());
        assertEquals(hidden.getPath() + "/", prefs.getString("prefChosenDir", ""));
        assertEquals(folder.getPath(), prefs.getString("prefSavedDir", ""));
        assertEquals(s.getString(R.string.success_recs_transferred), ShadowToast.getTextOfLatestToast());

        // A newly opened screen shows the "hidden" label instead of a path. Unhiding moves the
        // file back and stores the folder path without a trailing slash.
        s = open(new Intent());
        assertEquals(s.getString(R.string.hidden), s.currentDirectory.getText().toString());
        click(s, "prefHideFromManagers");
        assertTrue(new File(folder, name).isFile());
        assertFalse(new File(hidden, name).exists());
        assertEquals(folder.getPath(), prefs.getString("prefChosenDir", ""));
        assertEquals(folder.getPath(), s.currentDirectory.getText().toString());
    }

    /**
     * Each click happens on a separately opened screen, so the folder to return to must come from
     * what the first screen stored. Here that folder is a custom one set through prefChosenDir.
     */
    @Test
    public void unhidingOnAReopenedScreenReturnsToTheFolderItHidFrom() throws Exception {
        File calls = new File(Environment.getExternalStorageDirectory(), "Calls");
        calls.mkdirs();
        new File(calls, "a.3gp").createNewFile();
        prefs.edit().putString("prefChosenDir", calls.getPath()).commit();
        click(open(new Intent()), "prefHideFromManagers");
        assertFalse(new File(calls, "a.3gp").exists());

        click(open(new Intent()), "prefHideFromManagers");
        assertTrue(new File(calls, "a.3gp").isFile());
        assertEquals(calls.getPath(), prefs.getString("prefChosenDir", ""));
    }

    /** Storage that is full: every copy fails. */
    @Implements(FileUtils.class)
    public static class FullStorage {
        @Implementation
        protected static void copyDirectory(File from, File to) throws IOException {
            throw new IOException("No space left on device");
        }
    }

    /**
     * instrumentedPackages lets Robolectric apply the shadow to a library class outside Android.
     * Files sit on both sides, so both move directions are tried. Each move must fail with
     * recs_not_moved and leave its file where it was.
     */
    @Test
    @Config(instrumentedPackages = "org.apache.commons.io", shadows = FullStorage.class)
    public void aMoveThatCannotCopyKeepsTheRecordings() throws Exception {
        File folder = AppStart.recordingsFolder();
        File hidden = new File(folder.getParentFile(), ".mc");
        folder.mkdirs();
        hidden.mkdirs();
        new File(folder, "a.3gp").createNewFile();
        new File(hidden, "b.3gp").createNewFile();
        CallRecorderPreference s = open(new Intent());
        click(s, "prefHideFromManagers");
        assertTrue(new File(folder, "a.3gp").isFile());
        assertEquals(s.getString(R.string.recs_not_moved), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        click(s, "prefHideFromManagers");
        assertTrue(new File(hidden, "b.3gp").isFile());
        assertEquals(s.getString(R.string.recs_not_moved), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Four footer rows and two preference rows each start their own screen.
     */
    @Test
    public void rowsOpenTheirScreens() {
        CallRecorderPreference s = open(new Intent());
        assertEquals(ContactsToSaveRec.class.getName(), footer(s, R.string.contacts_record));
        assertEquals(ContactsToIgnoreRec.class.getName(), footer(s, R.string.contacts_ignore));
        assertEquals(CloudChooser.class.getName(), footer(s, R.string.cloud));
        assertEquals(FeedbackChooser.class.getName(), footer(s, R.string.request_feature));
        click(s, "prefShakeTest");
        assertEquals(ShakeSensitivityTest.class.getName(), started(s));
        // With no password stored yet, the password row asks ManagePassword to set one: "setPass"
        // is present and "changePass" absent.
        click(s, "prefEditPass");
        Intent pass = shadowOf(s).getNextStartedActivity();
        assertEquals(ManagePassword.class.getName(), pass.getComponent().getClassName());
        assertTrue(pass.hasExtra("setPass") && !pass.hasExtra("changePass"));
    }

    /**
     * Back with no extras starts CallRecordingsActivity and finishes. With the "player" extra it
     * only finishes.
     */
    @Test
    public void backReturnsToTheLauncherOrOnlyClosesForThePlayer() {
        CallRecorderPreference s = open(new Intent());
        s.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(CallRecordingsActivity.class.getName(), started(s));
        assertTrue(s.isFinishing());

        s = open(new Intent().putExtra("player", true));
        s.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertNull(started(s));
        assertTrue(s.isFinishing());
    }

    /**
     * Builds a new ManagePassword for every attempt, so one intent can be replayed. It fills the
     * three fields in layout order and presses ok.
     */
    private static ManagePassword password(Intent in, String a, String b, String c) {
        ManagePassword p = Robolectric.buildActivity(ManagePassword.class, in).setup().get();
        ((EditText) p.findViewById(R.id.password)).setText(a);
        ((EditText) p.findViewById(R.id.confirm_password)).setText(b);
        ((EditText) p.findViewById(R.id.confirm_new_password)).setText(c);
        p.findViewById(R.id.ok).performClick();
        return p;
    }

    /**
     * Success finishes the activity; a rejected entry keeps it open, and `done` states which is
     * expected.
     */
    private static void toast(ManagePassword p, int text, boolean done) {
        assertEquals(p.getString(text), ShadowToast.getTextOfLatestToast());
        assertEquals(done, p.isFinishing());
    }

    /**
     * In set mode, a three-character password is rejected as too short and four characters are
     * accepted. A mismatch is reported and leaves prefSetPass false. Success stores the text under
     * prefUserPass.
     */
    @Test
    public void managePasswordSetsAndChangesThePassword() {
        CallRecorderPreference s = open(new Intent());
        click(s, "prefEditPass");
        Intent set = shadowOf(s).getNextStartedActivity();
        toast(password(set, "abc", "abc", ""), R.string.pass_length_short, false);
        toast(password(set, "abcd", "abce", ""), R.string.pass_dont_match, false);
        assertFalse(prefs.getBoolean("prefSetPass", false));
        toast(password(set, "abcd", "abcd", ""), R.string.success_pass_set, true);
        assertTrue(prefs.getBoolean("prefSetPass", false));
        assertEquals("abcd", prefs.getString("prefUserPass", ""));

        // Once a password exists, the row is titled change_password and the intent carries
        // changePass, which shows the third field. The checks run in this order: old-password
        // length, old-password match, new length, then confirmation. The stored value stays "abcd"
        // until all of them pass.
        s = open(new Intent());
        assertEquals(s.getString(R.string.change_password), s.findPreference("prefEditPass").getTitle());
        click(s, "prefEditPass");
        Intent change = shadowOf(s).getNextStartedActivity();
        assertTrue(change.hasExtra("changePass"));
        assertEquals(View.VISIBLE, password(change, "", "", "").findViewById(R.id.confirm_new_password).getVisibility());
        toast(password(change, "abc", "wxyz", "wxyz"), R.string.pass_length_short, false);
        toast(password(change, "abce", "wxyz", "wxyz"), R.string.old_pass_wrong, false);
        toast(password(change, "abcd", "wxy", "wxy"), R.string.pass_length_short, false);
        toast(password(change, "abcd", "wxyz", "wxyv"), R.string.pass_dont_match, false);
        assertEquals("abcd", prefs.getString("prefUserPass", ""));
        toast(password(change, "abcd", "wxyz", "wxyz"), R.string.success_pass_changed, true);
        assertEquals("wxyz", prefs.getString("prefUserPass", ""));
        assertTrue(prefs.getBoolean("prefSetPass", false));
    }
}
