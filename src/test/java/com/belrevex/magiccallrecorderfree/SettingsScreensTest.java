/*
 * Tests the feedback chooser reached from the player's REQUEST_FEATURE menu item, and the folder
 * dialog opened from the settings' dirChooser row. Whether a mail app exists depends only on the
 * resolver registered with Robolectric's package manager for ACTION_SENDTO with "mailto:". The
 * folder tests work under the external storage directory. They move by tapping rows by their text,
 * read the current folder from the dir_path view, and check what OK stores in prefChosenDir.
 */
package com.belrevex.magiccallrecorderfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** FeedbackChooser from the player's menu and DirectoryChooserDialog from the settings' dirChooser row. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
    File sdcard;

    @Before
    public void setUp() {
        AppStart.host();
        sdcard = Environment.getExternalStorageDirectory();
    }

    /**
     * setup() runs the full lifecycle, so the menu click happens on a visible player. The chooser
     * is then built from the intent the player started.
     */
    private FeedbackChooser feedbackFromPlayer() {
        CallRecordingsPlayer player = Robolectric.buildActivity(CallRecordingsPlayer.class,
                new Intent().putExtra("fromRecsActivity", true)).setup().get();
        shadowOf(player).clickMenuItem(CallRecordingsPlayer.REQUEST_FEATURE);
        return Robolectric.buildActivity(FeedbackChooser.class, shadowOf(player).getNextStartedActivity()).setup().get();
    }

    @Test
    public void feedbackChooserOffersTheMailAppsANewMessage() {
        // Registering one activity for a mailto: SENDTO gives the chooser an app to offer.
        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new ActivityInfo();
        mailApp.activityInfo.packageName = "mail.app";
        mailApp.activityInfo.name = "mail.app.Compose";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), mailApp);
        FeedbackChooser feedback = feedbackFromPlayer();
        Intent chooser = shadowOf(feedback).getNextStartedActivity();
        // The mail intent arrives wrapped in ACTION_CHOOSER under EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        assertEquals("Call Recorder: Request a feature", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The screen finishes whether or not a mail app was found.
        assertTrue(feedback.isFinishing());
    }

    @Test
    public void feedbackChooserWithoutAMailAppSaysSo() {
        FeedbackChooser feedback = feedbackFromPlayer();
        // With no resolver registered, nothing is started and a toast explains why.
        assertNull(shadowOf(feedback).getNextStartedActivity());
        assertEquals("No email app is installed", ShadowToast.getTextOfLatestToast());
        assertTrue(feedback.isFinishing());
    }

    /**
     * Clicking the row shows the dialog. Idling the looper makes sure it exists before
     * getLatestAlertDialog reads it.
     */
    private AlertDialog dirChooserFromSettings() {
        CallRecorderPreference settings = Robolectric.buildActivity(CallRecorderPreference.class).setup().get();
        settings.dirChooser.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Clicks the row whose text equals the folder name. It fails by naming the row when no row
     * matches, for example a folder that was never created.
     */
    private void tap(AlertDialog dialog, String folder) {
        ListView list = dialog.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            if (folder.equals(list.getItemAtPosition(i))) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no row " + folder);
    }

    private String title(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(R.id.dir_path)).getText().toString();
    }

    @Test
    public void dirChooserRowPicksTheFolderItWentInto() {
        // Rec/Calls must exist so that both rows are there to tap.
        new File(sdcard, "Rec/Calls").mkdirs();
        AlertDialog dialog = dirChooserFromSettings();
        assertEquals(sdcard.getAbsolutePath(), title(dialog));
        tap(dialog, "Rec");
        tap(dialog, "Calls");
        assertEquals(new File(sdcard, "Rec/Calls").getAbsolutePath(), title(dialog));
        // ".." goes from Rec/Calls back up to Rec, so OK stores Rec and not Calls.
        tap(dialog, "..");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(new File(sdcard, "Rec").getAbsolutePath(), PreferenceManager
                .getDefaultSharedPreferences(dialog.getContext()).getString("prefChosenDir", ""));
    }

    /**
     * The latest dialog after the click is the name prompt, whose view is the EditText.
     */
    private void newFolder(AlertDialog dialog, String name) {
        dialog.findViewById(R.id.new_folder).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(ask).getView()).setText(name);
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void dirChooserMakesANewFolderOnceOnly() {
        AlertDialog dialog = dirChooserFromSettings();
        newFolder(dialog, "Calls");
        // Creating a folder also moves the dialog into it.
        assertEquals(new File(sdcard, "Calls").getAbsolutePath(), title(dialog));
        tap(dialog, "..");
        // The second "Calls" already exists, so creating it fails with a toast and the dialog
        // stays at the storage root.
        newFolder(dialog, "Calls");
        assertEquals("Could not create the folder", ShadowToast.getTextOfLatestToast());
        assertEquals(sdcard.getAbsolutePath(), title(dialog));
    }
}
