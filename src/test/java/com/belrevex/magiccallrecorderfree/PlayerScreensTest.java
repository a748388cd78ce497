/*
 * Drives the lock, sort and rename screens with the same intents the app itself starts, then
 * checks the files, preferences and results. setUp writes two 4096-byte recordings into the
 * recordings folder. It also makes ShadowMediaPlayer give every source media info, so the player
 * can load either file. start() runs an activity through its lifecycle, and each test then passes
 * the intent the last screen started into the next start() call. Because of this, each hop follows
 * the app's real navigation and not an intent built by hand.
 */
package com.belrevex.magiccallrecorderfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/** UnlockApp, SortRecordings and EditRecording, each started by its real caller. */
@RunWith(RobolectricTestRunner.class)
public class PlayerScreensTest {
    /**
     * A is dated 2 Jan and B 1 Jan. With the default sort, A is listed first, and whole-name
     * descending puts B first because "222" is greater than "111".
     */
    static final String A = "Outgoing call with 111 on 2026-01-02 10-00 duration 5 sec.3gp";
    static final String B = "Outgoing call with 222 on 2026-01-01 10-00 duration 9 sec.3gp";
    File folder;

    @Before
    public void setUp() throws Exception {
        AppStart.host();
        // Every data source gets 1000 ms of media with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        folder = AppStart.recordingsFolder();
        folder.mkdirs();
        for (String name : new String[] { A, B }) {
            FileOutputStream out = new FileOutputStream(new File(folder, name));
            out.write(new byte[4096]);
            out.close();
        }
    }

    /**
     * Stops after create when the activity finishes there, as a locked screen does. Calling start
     * or resume on it afterwards would run it as if it were open.
     */
    private <T extends Activity> T start(Class<T> screen, Intent in) {
        ActivityController<T> c = Robolectric.buildActivity(screen, in).create();
        if (!c.get().isFinishing()) {
            c.start().postCreate(null).resume().visible();
        }
        // Runs the work posted to the main looper, such as list loading, before the test reads the
        // screen.
        shadowOf(Looper.getMainLooper()).idle();
        return c.get();
    }

    /**
     * Sets both the absolute "filePath" and the bare "file" name. A null file gives an intent with
     * no extras.
     */
    private Intent open(Class<?> screen, String file) {
        Intent in = new Intent(RuntimeEnvironment.getApplication(), screen);
        if (file != null) {
            in.putExtra("filePath", new File(folder, file).getAbsolutePath()).putExtra("file", file);
        }
        return in;
    }

    /**
     * commit() writes the lock settings synchronously, so the activity created next already sees
     * them.
     */
    private void lockWith(String pass) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("prefLockApp", true).putBoolean("prefSetPass", true)
                .putString("prefUserPass", pass).commit();
    }

    /**
     * Returns null when the click started no activity, as happens for a refused password.
     */
    private Intent unlock(UnlockApp unlock, String pass) {
        ((EditText) unlock.findViewById(R.id.password)).setText(pass);
        unlock.findViewById(R.id.ok).performClick();
        return shadowOf(unlock).getNextStartedActivity();
    }

    private String first(CallRecordingsPlayer player) {
        return ((Item) player.getListView().getItemAtPosition(0)).getItemName();
    }

    @Test
    public void lockedScreensOpenThroughUnlockAppWithThePassword() {
        lockWith("2468");
        // The locked player only starts UnlockApp and finishes, so nothing is played yet.
        CallRecordingsPlayer locked = start(CallRecordingsPlayer.class, open(CallRecordingsPlayer.class, A));
        Intent toUnlock = shadowOf(locked).getNextStartedActivity();
        assertEquals(UnlockApp.class.getName(), toUnlock.getComponent().getClassName());
        assertTrue(locked.isFinishing());

        UnlockApp unlockApp = start(UnlockApp.class, toUnlock);
        Intent next = unlock(unlockApp, "2468");
        assertTrue(unlockApp.isFinishing());
        assertEquals(CallRecordingsPlayer.class.getName(), next.getComponent().getClassName());
        // UnlockApp forwards the player's intent with "unlocked" added. Because of that extra, the
        // second player stays open instead of redirecting again.
        assertTrue(next.hasExtra("unlocked"));
        CallRecordingsPlayer player = start(CallRecordingsPlayer.class, next);
        assertFalse(player.isFinishing());
        assertTrue(player.recInfo.getText().toString().startsWith(A));

        // The launcher list is locked as well. After unlocking, it shows both recordings.
        CallRecordingsActivity launcher = start(CallRecordingsActivity.class, open(CallRecordingsActivity.class, null));
        next = unlock(start(UnlockApp.class, shadowOf(launcher).getNextStartedActivity()), "2468");
        assertEquals(CallRecordingsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(2, start(CallRecordingsActivity.class, next).getListView().getCount());
    }

    @Test
    public void unlockAppRefusesAWrongOrEmptyPassword() {
        lockWith("2468");
        UnlockApp unlockApp = start(UnlockApp.class, open(UnlockApp.class, A));
        // Neither a wrong nor an empty password starts anything, and each gives its own toast.
        assertNull(unlock(unlockApp, "0432"));
        assertEquals("Wrong password", ShadowToast.getTextOfLatestToast());
        assertNull(unlock(unlockApp, ""));
        assertEquals("Please enter something", ShadowToast.getTextOfLatestToast());
        assertFalse(unlockApp.isFinishing());
    }

    @Test
    public void sortMenuReordersThePlayerAndKeepsTheChoice() {
        CallRecordingsPlayer player = start(CallRecordingsPlayer.class,
                open(CallRecordingsPlayer.class, null).putExtra("fromRecsActivity", true));
        assertEquals(A, first(player));
        ShadowActivity shadow = shadowOf(player);
        // The sort screen is requested for a result with request code 1.
        shadow.clickMenuItem(CallRecordingsPlayer.SORT);
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        assertEquals(1, request.requestCode);

        SortRecordings sort = start(SortRecordings.class, request.intent);
        RadioGroup types = (RadioGroup) sort.findViewById(R.id.sort_types);
        assertTrue(((RadioButton) types.getChildAt(0)).isChecked());
        // The fourth radio button is type 3, whole-name order, as read back from "sortType".
        types.getChildAt(3).performClick();
        sort.findViewById(R.id.descend).performClick();
        sort.findViewById(R.id.ok).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(sort).getResultCode());
        Intent result = shadowOf(sort).getResultIntent();
        assertEquals(3, result.getIntExtra("sortType", -1));
        assertFalse(result.getBooleanExtra("ascend", true));
        // The descending choice is saved in prefAscend as well as returned.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(sort).getBoolean("prefAscend", true));

        // Delivering the result re-sorts the open list. A fresh player also lists B first, which
        // shows the saved choice is used.
        shadow.receiveResult(request.intent, Activity.RESULT_OK, result);
        assertEquals(B, first(player));
        assertEquals(B, first(start(CallRecordingsPlayer.class,
                open(CallRecordingsPlayer.class, null).putExtra("fromRecsActivity", true))));

        // Cancel returns RESULT_CANCELED.
        SortRecordings cancelled = start(SortRecordings.class, request.intent);
        cancelled.findViewById(R.id.cancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
    }

    /**
     * Opens the rename screen from the player's edit button, which uses request code 2.
     */
    private EditRecording editFromPlayer(CallRecordingsPlayer player) {
        player.findViewById(R.id.edit_recording).performClick();
        ShadowActivity.IntentForResult request = shadowOf(player).getNextStartedActivityForResult();
        assertEquals(2, request.requestCode);
        return start(EditRecording.class, request.intent);
    }

    @Test
    public void editButtonRenamesAndThePlayerOpensTheNewFile() {
        CallRecordingsPlayer player = start(CallRecordingsPlayer.class,
                open(CallRecordingsPlayer.class, A).putExtra("fromRecsActivity", ""));
        EditRecording edit = editFromPlayer(player);
        EditText name = (EditText) edit.findViewById(R.id.new_name);
        // The field shows the name without its ".3gp", and the extension is added back, so
        // "Renamed" becomes "Renamed.3gp".
        assertEquals(A.replace(".3gp", ""), name.getText().toString());
        name.setText("Renamed");
        edit.findViewById(R.id.ok).performClick();
        File renamed = new File(folder, "Renamed.3gp");
        assertTrue(renamed.exists());
        assertFalse(new File(folder, A).exists());
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());

        // Given the rename result, the player starts itself again on the renamed file's path.
        shadowOf(player).receiveResult(new Intent(player, EditRecording.class), Activity.RESULT_OK,
                shadowOf(edit).getResultIntent());
        Intent next = shadowOf(player).getNextStartedActivity();
        assertEquals(renamed.getAbsolutePath(), next.getStringExtra("filePath"));
        CallRecordingsPlayer reopened = start(CallRecordingsPlayer.class, next);
        assertTrue(reopened.recInfo.getText().toString().startsWith("Renamed.3gp\n"));
    }

    @Test
    public void editRecordingRefusesAnEmptyName() {
        CallRecordingsPlayer player = start(CallRecordingsPlayer.class,
                open(CallRecordingsPlayer.class, A).putExtra("fromRecsActivity", ""));
        EditRecording edit = editFromPlayer(player);
        EditText name = (EditText) edit.findViewById(R.id.new_name);
        // An empty name leaves A in place and keeps the screen open.
        name.setText("");
        edit.findViewById(R.id.ok).performClick();
        assertEquals("Please enter something", ShadowToast.getTextOfLatestToast());
        assertTrue(new File(folder, A).exists());
        assertFalse(edit.isFinishing());
    }

    @Test
    public void editRecordingRefusesTheNameOfAnotherRecording() throws Exception {
        CallRecordingsPlayer player = start(CallRecordingsPlayer.class,
                open(CallRecordingsPlayer.class, A).putExtra("fromRecsActivity", ""));
        EditRecording edit = editFromPlayer(player);
        ((EditText) edit.findViewById(R.id.new_name)).setText(B.replace(".3gp", ""));
        // Truncating A to 0 bytes tells the two files apart. A staying at 0 and B staying at 4096
        // shows that neither file replaced the other.
        new FileOutputStream(new File(folder, A)).close();
        edit.findViewById(R.id.ok).performClick();
        assertEquals(edit.getString(R.string.rename_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(0, new File(folder, A).length());
        assertEquals(4096, new File(folder, B).length());
        assertFalse(edit.isFinishing());
    }
}
