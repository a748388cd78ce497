/*
 * Checks the launcher list and the hand-off from it to the player. The launcher must show exactly
 * "Recordings" and "Settings". Tapping the first row starts CallRecordingsPlayer, and the player
 * built from that intent lists the one seeded recording.
 */
package com.belrevex.magiccallrecorderfree;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class CallRecordingsActivityTest {

    @Test
    public void launcherOpensThePlayerOnTheRecordings() throws Exception {
        AppStart.host();
        File folder = AppStart.recordingsFolder();
        folder.mkdirs();
        String name = "Outgoing call with 5551234 on 01-02-2026 10-00-AM duration 10 sec.3gp";
        FileOutputStream out = new FileOutputStream(new File(folder, name));
        out.write(new byte[4096]);
        out.close();

        CallRecordingsActivity launcher = Robolectric.buildActivity(CallRecordingsActivity.class).setup().get();
        ListView rows = launcher.getListView();
        // The two rows are plain strings, read back with getItemAtPosition.
        assertEquals(2, rows.getCount());
        assertEquals("Recordings", rows.getItemAtPosition(0));
        assertEquals("Settings", rows.getItemAtPosition(1));

        rows.performItemClick(null, 0, 0);
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(CallRecordingsPlayer.class.getName(), next.getComponent().getClassName());

        // Idling after setup() lets the player's posted loading finish before its list is read.
        CallRecordingsPlayer player = Robolectric.buildActivity(CallRecordingsPlayer.class, next).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ListView list = player.getListView();
        assertEquals(1, list.getCount());
        assertEquals(name, ((Item) list.getItemAtPosition(0)).getItemName());
    }
}
