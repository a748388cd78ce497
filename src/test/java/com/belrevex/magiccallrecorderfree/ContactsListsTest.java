/*
 * Robolectric tests for the two contact lists, the screen of contacts to record
 * (ContactsToSaveRec) and the screen of contacts to ignore (ContactsToIgnoreRec), and for the
 * DatabaseConnector behind them. Contacts go into the ContactsProvider that AppStart.host()
 * returns. pick simulates the system contact picker answering with a contact URI, and state reads
 * which table or tables hold a number. The assertions show numbers are matched without spaces,
 * dashes or parentheses: "(555) 123-4567" is found by "5551234567" and by "555 123 4567".
 */
package com.belrevex.magiccallrecorderfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.android.providers.contacts.ContactsProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ContactsListsTest {

    private ContactsProvider contacts;
    private DatabaseConnector db;

    @Before
    public void setUp() {
        contacts = AppStart.host();
        // AsyncTask work runs on the calling thread, so list loads finish within idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        db = new DatabaseConnector(RuntimeEnvironment.getApplication());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Inserts one phone row; a non-null id attaches it to that contact, which is how Bob gets a
     * second number, so the picker offers Bob a choice of two.
     */
    private Uri contact(String name, Long id, String number) {
        ContentValues v = new ContentValues();
        v.put(Phone.DISPLAY_NAME, name);
        v.put(Phone.NUMBER, number);
        if (id != null) v.put(Phone.CONTACT_ID, id);
        return contacts.insert(Phone.CONTENT_URI, v);
    }

    private static <T extends ListActivity> T open(Class<T> screen) {
        T a = Robolectric.buildActivity(screen).setup().get();
        idle();
        return a;
    }

    /** Add, then the contact picker answers with the chosen contact. */
    private static String pick(Activity a, Uri chosen) {
        a.findViewById(R.id.add).performClick();
        // The add button must ask for ACTION_PICK on Contacts.CONTENT_URI; the test answers
        // RESULT_OK with chosen as the data.
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_URI, picker.getData());
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(chosen));
        idle();
        // The screen reports each pick outcome with a toast, which becomes this helper's result.
        return ShadowToast.getTextOfLatestToast();
    }

    private static String row(ListActivity a, int i) {
        Item item = (Item) a.getListView().getItemAtPosition(i);
        // A row as "name|number"; placeholder rows use the same format.
        return item.getItemName() + "|" + item.getItemNo();
    }

    /**
     * Returns "save", "ignore", "both" or null, depending on which tables match number; the
     * database is opened and closed on each call.
     */
    private String state(String number) {
        db.open();
        Cursor c = db.getContactToSaveRecByNumber(number);
        String s = c.getCount() > 0 ? "save" : null;
        c.close();
        c = db.getContactToIgnoreRecByNumber(number);
        if (c.getCount() > 0) s = s == null ? "ignore" : "both";
        c.close();
        db.close();
        return s;
    }

    private static void confirm() {
        // Presses the positive button of the most recent dialog, as a confirmation.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void recordListAddsRemovesAndClears() {
        Uri ann = contact("Ann", null, "(555) 123-4567");
        Uri bob = contact("Bob", null, "555 0100");
        contact("Bob", 2L, "555-0199");
        ContactsToSaveRec s = open(ContactsToSaveRec.class);
        ListView list = s.getListView();
        // An empty list shows a single placeholder row, and tapping it opens no dialog.
        assertEquals("Default mode|" + s.getString(R.string.all_contacts_except_ignored), row(s, 0));
        list.performItemClick(null, 0, 0);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        assertEquals(s.getString(R.string.contact_added), pick(s, ann));
        assertEquals(1, list.getCount());
        // The row shows the number as picked, without the parentheses, while the database matches
        // it by digits alone.
        assertEquals("Ann|555 123-4567", row(s, 0));
        assertEquals("save", state("5551234567"));
        assertEquals(s.getString(R.string.contact_already_added), pick(s, ann));
        assertEquals(1, list.getCount());

        pick(s, bob);
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        // Bob's numbers are offered by type; item 1 is the one inserted with contact id 2.
        assertEquals("Mobile: 555-0199", choice.getListView().getAdapter().getItem(1).toString());
        shadowOf(choice).clickOnItem(1);
        idle();
        assertEquals(s.getString(R.string.contact_added), ShadowToast.getTextOfLatestToast());
        assertEquals("Bob|555-0199", row(s, 1));
        assertEquals("save", state("5550199"));
        // Only the chosen number is saved, not Bob's other one.
        assertNull(state("5550100"));

        list.performItemClick(null, 0, 0);
        confirm();
        assertEquals(s.getString(R.string.contact_removed), ShadowToast.getTextOfLatestToast());
        assertEquals(1, list.getCount());
        assertEquals("Bob|555-0199", row(s, 0));
        assertNull(state("5551234567"));

        s.findViewById(R.id.clear_all).performClick();
        confirm();
        assertEquals(s.getString(R.string.contacts_removed), ShadowToast.getTextOfLatestToast());
        assertNull(state("5550199"));
        // Clearing all restarts the same screen and finishes this one.
        assertEquals(ContactsToSaveRec.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
        assertTrue(s.isFinishing());
    }

    @Test
    public void ignoreListAndMovesBetweenTheLists() {
        Uri ann = contact("Ann", null, "(555) 123-4567");
        ContactsToIgnoreRec ig = open(ContactsToIgnoreRec.class);
        assertEquals("Default mode|" + ig.getString(R.string.no_contact_ignored), row(ig, 0));
        assertEquals(ig.getString(R.string.contact_added), pick(ig, ann));
        assertEquals("Ann|555 123-4567", row(ig, 0));
        assertEquals("ignore", state("555 123 4567"));
        assertEquals(ig.getString(R.string.contact_already_added), pick(ig, ann));

        ContactsToSaveRec s = open(ContactsToSaveRec.class);
        // Picking from the save screen a contact that is already ignored moves it rather than
        // adding a copy: the state is "save", not "both".
        assertEquals(s.getString(R.string.contact_ignore_toRecord), pick(s, ann));
        assertEquals("save", state("5551234567"));
        assertEquals("Ann|555 123-4567", row(s, 0));

        ig = open(ContactsToIgnoreRec.class);
        assertEquals(ig.getString(R.string.contact_record_toIgnore), pick(ig, ann));
        assertEquals("ignore", state("5551234567"));

        ig = open(ContactsToIgnoreRec.class);
        // Once reloaded, the row shows the stored number with only digits.
        assertEquals("Ann|5551234567", row(ig, 0));
        ig.getListView().performItemClick(null, 0, 0);
        confirm();
        assertNull(state("5551234567"));
        assertEquals(ContactsToIgnoreRec.class.getName(), shadowOf(ig).getNextStartedActivity().getComponent().getClassName());

        ig = open(ContactsToIgnoreRec.class);
        // A contact URI with no phone row gives the "number not associated" toast.
        assertEquals(ig.getString(R.string.number_not_associated), pick(ig, Uri.parse("content://com.android.contacts/contacts/99")));
    }

    private static void search(ListActivity a, String text) {
        ((EditText) a.findViewById(R.id.search_rec_edit)).setText(text);
        a.findViewById(R.id.search_rec_button).performClick();
        idle();
    }

    @Test
    public void searchFiltersTheListAndBackReloadsIt() {
        db.insertContactToSaveOrIgnore("Ann", "555 1234", "save");
        db.insertContactToSaveOrIgnore("Bob", "555 9876", "save");
        db.insertContactToSaveOrIgnore("Cid", "555 1200", "ignore");
        ContactsToSaveRec s = open(ContactsToSaveRec.class);
        // Only the two "save" rows are listed; Cid is in the ignore table.
        assertEquals(2, s.getListView().getCount());
        search(s, "");
        assertEquals(s.getString(R.string.enter_something), ShadowToast.getTextOfLatestToast());
        // Matching ignores case: "BOB" finds Bob.
        search(s, "BOB");
        assertEquals(1, s.getListView().getCount());
        assertEquals("Bob|5559876", row(s, 0));
        assertEquals(View.GONE, s.findViewById(R.id.search_layout).getVisibility());
        // Back after a search restarts the screen to reload the full list.
        s.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(ContactsToSaveRec.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());

        ContactsToIgnoreRec ig = open(ContactsToIgnoreRec.class);
        // "12" matches Cid's number 5551200; Ann's 5551234 also contains it but sits in the save
        // table.
        search(ig, "12");
        assertEquals("Cid|5551200", row(ig, 0));
        ig = open(ContactsToIgnoreRec.class);
        search(ig, "Zed");
        // No match yields one placeholder row with the no-result text and an empty number.
        assertEquals(ig.getString(R.string.no_result) + "|", row(ig, 0));
    }

    @Test
    public void aSearchStartedBeforeTheLastOneShowsPairsItsOwnNumbers() {
        for (String list : new String[] {"save", "ignore"}) {
            db.insertContactToSaveOrIgnore("Ann", "555 1234", list);
            db.insertContactToSaveOrIgnore("Bob", "555 9876", list);
            ListActivity a = list.equals("save") ? open(ContactsToSaveRec.class) : open(ContactsToIgnoreRec.class);
            ((EditText) a.findViewById(R.id.search_rec_edit)).setText("Ann");
            a.findViewById(R.id.search_rec_button).performClick();
            search(a, "Bob");
            assertEquals("Bob|5559876", row(a, 0));
            a.getListView().performItemClick(null, 0, 0);
            confirm();
            // Deleting the shown Bob row must remove Bob's number and leave Ann's, so the row and
            // its number come from the same search.
            assertEquals(list, state("5551234"));
            assertNull(state("5559876"));
            // Empties the save table, so in the ignore pass Ann's number is in one table only and
            // state gives "ignore", not "both".
            db.deleteContactSave();
        }
    }

    @Test
    public void databaseNormalisesNumbersAndMovesThem() {
        // Stored without spaces, dashes or parentheses as 55512345, so "555-123-45" finds it.
        db.insertContactToSaveOrIgnore("Ann", " (555) 12-34 5 ", "save");
        db.insertContactToSaveOrIgnore("Bob", "5559", "save");
        assertEquals("save", state("555-123-45"));
        // Moves only the matching number; Bob's 5559 stays in the save table.
        db.updateSaveToIgnore("(555)12345");
        assertEquals("ignore", state("5551 2345"));
        assertEquals("save", state("5559"));
        db.updateSaveToIgnore("5551-2345");
        assertEquals("ignore", state("5551 2345"));
        db.updateIgnoreToSave("555 123 45");
        assertEquals("save", state("5551 2345"));
        // Inserting a number that is already in the save table into the ignore table adds it there
        // too, so state is "both".
        db.insertContactToSaveOrIgnore("Ann", "5551-2345", "ignore");
        assertEquals("both", state("5551 2345"));
        // Removes the number from both tables at once.
        db.deleteContact("555 (123) 45");
        assertNull(state("5551 2345"));
        db.insertContactToSaveOrIgnore("Cid", "1", "ignore");
        // Clears only the save table; Cid's ignored "1" remains until deleteContactIgnore.
        db.deleteContactSave();
        assertNull(state("5559"));
        assertEquals("ignore", state("1"));
        db.deleteContactIgnore();
        assertNull(state("1"));
    }
}
