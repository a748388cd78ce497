package com.belrevex.magiccallrecorderfree;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.providers.contacts.ContactsProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/**
 * Starts the app in its host, Robolectric, as a phone starts it from the launcher, and prints
 * what the launcher shows. Run it with: mvn -B test -Dtest=AppStart
 * Tests use its host() too: the contacts stand-in and mounted storage.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    /** The host's part: the device's contacts (the stand-in) and mounted external storage. */
    static ContactsProvider host() {
        // Mounted, so code reading external storage finds it available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registered under the contacts authority, so contacts queries in tests reach this
        // provider.
        return Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
    }

    /** The default recordings folder that the recorder and the player share. */
    static File recordingsFolder() {
        // A leading "/" in the child still joins under the storage root.
        return new File(Environment.getExternalStorageDirectory(),
                "/Android/data/com.belrevex.magiccallrecorderfree/Recordings");
    }

    @Test
    public void start() {
        host();
        // No lock preference is set, so the launcher shows its rows instead of handing over to
        // UnlockApp.
        ActivityController<CallRecordingsActivity> launcher =
                Robolectric.buildActivity(CallRecordingsActivity.class).setup();
        Activity activity = launcher.get();
        // Runs the work posted to the main thread before the rows are read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        System.out.println("Started " + activity.getTitle() + ": " + activity.getLocalClassName());
        ListView rows = ((CallRecordingsActivity) activity).getListView();
        for (int i = 0; i < rows.getCount(); i++) {
            // Rows come straight from the adapter, whose simple_list_item_1 row is a TextView.
            View row = rows.getAdapter().getView(i, null, (ViewGroup) rows);
            System.out.println("  row " + (i + 1) + ": " + ((TextView) row).getText());
        }
    }
}
