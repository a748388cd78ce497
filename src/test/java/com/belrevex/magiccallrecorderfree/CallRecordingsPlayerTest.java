/*
 * Exercises the recordings player and the mini player with files written into real folders. It
 * covers listing, sorting, playback controls and their timing, contact details for a recording's
 * number, search, deleting, sharing, multi-select commands, the lock hand-off and layout on two
 * screen sizes. setUp seeds one contact for A's number, makes every media source report 10000 ms,
 * and runs AsyncTasks inline. Helpers open the player with a fixed component and drain the main
 * looper so posted loading is done. Rows are read back as Item names.
 */
package com.belrevex.magiccallrecorderfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.providers.contacts.ContactsProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import fr.velletro.selectablelisttutorial.ItemListAdapter;

@RunWith(RobolectricTestRunner.class)
public class CallRecordingsPlayerTest {

	/**
	 * A is incoming from the seeded contact's number and lasts 10 s. B and C are outgoing from
	 * numbers with no contact and last 20 s and 30 s.
	 */
	private static final String A = "Incoming call with 5551234 on 01-02-2026 10-00-AM duration 10 sec.3gp";
	private static final String B = "Outgoing call with 5559876 on 02-02-2026 11-00-AM duration 20 sec.3gp";
	private static final String C = "Outgoing call with 5550000 on 03-02-2026 09-00-AM duration 30 sec.3gp";

	@Before
	public void setUp() {
		ContentValues ann = new ContentValues();
		ann.put(Phone.DISPLAY_NAME, "Ann");
		ann.put(Phone.NUMBER, "5551234");
		AppStart.host().insert(Phone.CONTENT_URI, ann);
		// MediaInfo(10000, 0) gives every source a 10000 ms duration and no preparation delay. So
		// the total reads "0:10", and a seek to progress 50 lands at 5000 ms.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	/**
	 * The 4096 bytes show as "Size: 4.00kb" in the info line, since 4096 / 1024 = 4.00.
	 */
	private static File rec(File folder, String name) throws Exception {
		folder.mkdirs();
		File file = new File(folder, name);
		FileOutputStream out = new FileOutputStream(file);
		out.write(new byte[4096]);
		out.close();
		return file;
	}

	private static File rec(String name) throws Exception {
		return rec(AppStart.recordingsFolder(), name);
	}

	/** Opened as the launcher opens it. */
	private static CallRecordingsPlayer open() {
		return open(new Intent().putExtra("fromRecsActivity", true));
	}

	/**
	 * setClass gives intents built without a component the player class. The final idle lets the
	 * list loading posted during setup finish.
	 */
	private static CallRecordingsPlayer open(Intent intent) {
		intent.setClass(RuntimeEnvironment.getApplication(), CallRecordingsPlayer.class);
		CallRecordingsPlayer player = Robolectric.buildActivity(CallRecordingsPlayer.class, intent).setup().get();
		idle();
		return player;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static List<String> names(ListView lv) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < lv.getCount(); i++) {
			names.add(((Item) lv.getItemAtPosition(i)).getItemName());
		}
		return names;
	}

	/**
	 * The list position comes from the row names. The id passed to the click is always 0.
	 */
	private static void tap(ListView lv, String name) {
		lv.performItemClick(null, names(lv).indexOf(name), 0);
		idle();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static Intent next(Activity a) {
		return shadowOf(a).getNextStartedActivity();
	}

	/** How often the played time is shown in one second: once every 100 ms at most. */
	private static int shownInASecond(Activity a) {
		// A one-element array lets the anonymous watcher change the count. Only changes after the
		// watcher is added are counted, over 1000 ms of looper time.
		final int[] shown = new int[1];
		((TextView) a.findViewById(R.id.songCurrentDurationLabel)).addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			public void afterTextChanged(Editable s) { shown[0]++; }
		});
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		return shown[0];
	}

	/** The contacts stand-in with a 7 by 7 photo for every contact. */
	public static class WithPhotos extends ContactsProvider {
		@Override
		public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
			if (!uri.getLastPathSegment().equals(ContactsContract.Contacts.Photo.CONTENT_DIRECTORY)) {
				return super.query(uri, columns, selection, args, order);
			}
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			Bitmap.createBitmap(7, 7, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
			MatrixCursor photo = new MatrixCursor(columns);
			photo.addRow(new Object[] { png.toByteArray() });
			return photo;
		}
	}

	/**
	 * Presses the positive button of the newest alert dialog and drains the looper so the
	 * confirmed action completes.
	 */
	private static void yes() {
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/**
	 * notes.txt is not listed. Tapping B shows its info, starts playback and, after 1.5 s, labels
	 * 0:01 of 0:10. Play toggles pause and resume, and stop resets the label to 0:00. Tapping A
	 * starts it, so the next play press pauses it. After that, the label changes at most 10 times
	 * in a second.
	 */
	@Test
	public void listsTheFolderAndPlaysATappedRecording() throws Exception {
		rec(A);
		rec(B);
		rec(AppStart.recordingsFolder(), "notes.txt");
		CallRecordingsPlayer player = open();
		ListView lv = player.getListView();
		assertEquals(Arrays.asList(B, A), names(lv));

		tap(lv, B);
		assertEquals(B + "\n \nSize: 4.00kb", text(player, R.id.rec_info));
		assertTrue(player.music.isPlaying());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertEquals("0:10", text(player, R.id.songTotalDurationLabel));
		assertEquals("0:01", text(player, R.id.songCurrentDurationLabel));

		player.findViewById(R.id.play).performClick();
		assertFalse(player.music.isPlaying());
		player.findViewById(R.id.play).performClick();
		assertTrue(player.music.isPlaying());

		SeekBar bar = (SeekBar) player.findViewById(R.id.songProgressBar);
		bar.setProgress(50);
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		idle();
		assertEquals(5000, player.music.mediaPlayer.getCurrentPosition());

		player.findViewById(R.id.stop).performClick();
		assertFalse(player.music.isPlaying());
		assertEquals("0:00", text(player, R.id.songCurrentDurationLabel));
		player.findViewById(R.id.play).performClick();
		assertTrue(player.music.isPlaying());
		player.findViewById(R.id.stop).performClick();
		tap(lv, A);
		player.findViewById(R.id.play).performClick();
		assertFalse(player.music.isPlaying());
		assertTrue(shownInASecond(player) <= 10);

		// Changing prefChosenDir makes the next opened player list that folder instead of the
		// default one.
		File chosen = new File(AppStart.recordingsFolder().getParentFile(), "Chosen");
		rec(chosen, C);
		PreferenceManager.getDefaultSharedPreferences(player).edit()
				.putString("prefChosenDir", chosen.getPath()).commit();
		assertEquals(Arrays.asList(C), names(open().getListView()));
	}

	/**
	 * B's number has no contact, so ignore only reports number_not_saved. A's contact shows its
	 * name and number, dials with tel:, and opens contact details. Ignore adds exactly one
	 * ignore-list row for the number.
	 */
	@Test
	public void aContactsRecordingOffersCallDetailsAndIgnore() throws Exception {
		rec(A);
		rec(B);
		CallRecordingsPlayer player = open();
		ListView lv = player.getListView();
		tap(lv, B);
		player.findViewById(R.id.ignore).performClick();
		assertEquals(player.getString(R.string.number_not_saved), ShadowToast.getTextOfLatestToast());

		tap(lv, A);
		assertEquals("Ann", text(player, R.id.contact_name));
		assertEquals("5551234", text(player, R.id.contact_number));
		player.findViewById(R.id.call).performClick();
		Intent dial = next(player);
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:5551234", dial.getDataString());
		player.findViewById(R.id.contact_details).performClick();
		assertEquals("com.android.contacts.action.SHOW_OR_CREATE_CONTACT", next(player).getAction());

		player.findViewById(R.id.ignore).performClick();
		idle();
		assertEquals(player.getString(R.string.contact_wont_recorded), ShadowToast.getTextOfLatestToast());
		DatabaseConnector db = new DatabaseConnector(player);
		db.open();
		assertEquals(1, db.getContactToIgnoreRecByNumber("5551234").getCount());
		db.close();
	}

	/**
	 * Tapping a recording with no contact after one with a contact hides the name, number, call
	 * and details views.
	 */
	@Test
	public void aNumberWithNoContactShowsNoneOfThePreviousContact() throws Exception {
		rec(A);
		rec(B);
		CallRecordingsPlayer player = open();
		tap(player.getListView(), A);
		tap(player.getListView(), B);
		for (int id : new int[] { R.id.contact_name, R.id.contact_number, R.id.call, R.id.contact_details }) {
			assertEquals(View.GONE, player.findViewById(id).getVisibility());
		}
		player.findViewById(R.id.ignore).performClick();
		assertEquals(player.getString(R.string.number_not_saved), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * An empty search shows enter_something. A typed key does not filter the list; Enter or the
	 * button filters by the text. A tapped result starts a new screen with the folder path plus
	 * name, and the bare name. No match leaves a single "No result" row.
	 */
	@Test
	public void searchListsTheMatchesAndAsksForAWord() throws Exception {
		rec(A);
		rec(B);
		CallRecordingsPlayer player = open();
		View search = player.findViewById(R.id.search_rec_button);
		search.performClick();
		assertEquals(player.getString(R.string.enter_something), ShadowToast.getTextOfLatestToast());

		ListView lv = player.getListView();
		EditText edit = (EditText) player.findViewById(R.id.search_rec_edit);
		edit.setText("555987");
		// Puts the cursor after the sixth character, the end of the text, before the key is
		// dispatched.
		edit.setSelection(6);
		edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_6));
		idle();
		assertEquals(Arrays.asList(B, A), names(lv));
		edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		idle();
		assertEquals(Arrays.asList(B), names(lv));
		edit.setText("5559876");
		search.performClick();
		idle();
		assertEquals(Arrays.asList(B), names(lv));
		lv.performItemClick(null, 0, 0);
		Intent again = next(player);
		assertEquals(AppStart.recordingsFolder() + "/" + B, again.getStringExtra("filePath"));
		assertEquals(B, again.getStringExtra("file"));

		((TextView) player.findViewById(R.id.search_rec_edit)).setText("nothing");
		search.performClick();
		idle();
		assertEquals(Arrays.asList("No result"), names(lv));
	}

	/**
	 * The sort menu asks SortRecordings for a result. Receiving sortType 3 with ascend true and
	 * then false reverses the order of the same three rows.
	 */
	@Test
	public void sortAsksSortRecordingsAndResortsByItsAnswer() throws Exception {
		rec(A);
		rec(B);
		rec(C);
		CallRecordingsPlayer player = open();
		shadowOf(player).clickMenuItem(CallRecordingsPlayer.SORT);
		Intent sort = shadowOf(player).getNextStartedActivityForResult().intent;
		assertEquals(SortRecordings.class.getName(), sort.getComponent().getClassName());
		shadowOf(player).receiveResult(sort, Activity.RESULT_OK,
				new Intent().putExtra("sortType", 3).putExtra("ascend", true));
		assertEquals(Arrays.asList(A, C, B), names(player.getListView()));
		shadowOf(player).receiveResult(sort, Activity.RESULT_OK,
				new Intent().putExtra("sortType", 3).putExtra("ascend", false));
		assertEquals(Arrays.asList(B, C, A), names(player.getListView()));
	}

	/**
	 * Delete with nothing chosen asks for a selection. After the chosen recording is deleted, the
	 * player shows B and hides contact views because B has no contact. Delete all empties the
	 * folder, starts the launcher and finishes.
	 */
	@Test
	public void deleteOneShowsTheNextAndDeleteAllReturnsToTheLauncher() throws Exception {
		File a = rec(A);
		rec(B);
		CallRecordingsPlayer player = open();
		player.findViewById(R.id.delete_rec).performClick();
		assertEquals(player.getString(R.string.select_delete), ShadowToast.getTextOfLatestToast());

		tap(player.getListView(), A);
		player.findViewById(R.id.delete_rec).performClick();
		yes();
		assertFalse(a.exists());
		assertEquals(Arrays.asList(B), names(player.getListView()));
		assertTrue(text(player, R.id.rec_info).startsWith(B));
		assertEquals(View.GONE, player.findViewById(R.id.contact_name).getVisibility());

		shadowOf(player).clickMenuItem(CallRecordingsPlayer.DELETE_ALL);
		yes();
		assertEquals(0, AppStart.recordingsFolder().list().length);
		assertEquals(CallRecordingsActivity.class.getName(), next(player).getComponent().getClassName());
		assertTrue(player.isFinishing());
	}

	/**
	 * Without an active network, share reports connect_internet_share. On Wi-Fi it starts a
	 * chooser whose EXTRA_INTENT is an ACTION_SEND with the file's Uri as the stream.
	 */
	@Test
	public void shareAttachesThePlayingRecording() throws Exception {
		File a = rec(A);
		CallRecordingsPlayer player = open();
		tap(player.getListView(), A);
		ShadowConnectivityManager net = shadowOf((ConnectivityManager) player.getSystemService(Context.CONNECTIVITY_SERVICE));
		net.setActiveNetworkInfo(null);
		player.findViewById(R.id.share).performClick();
		assertEquals(player.getString(R.string.connect_internet_share), ShadowToast.getTextOfLatestToast());

		net.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
						ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		player.findViewById(R.id.share).performClick();
		Intent send = next(player).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(Uri.fromFile(a), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	/**
	 * A long click switches the list to ItemListAdapter, and taps then check rows. The play, cloud
	 * and share commands receive the checked rows in list order, B then A, not in tap order.
	 * Deleting the selection removes both files and leaves C.
	 */
	@Test
	public void multiSelectPlaysSharesUploadsAndDeletesTheCheckedRows() throws Exception {
		File a = rec(A);
		File b = rec(B);
		rec(C);
		CallRecordingsPlayer player = open();
		ListView lv = player.getListView();
		assertTrue(lv.getChildAt(0).performLongClick());
		assertTrue(lv.getAdapter() instanceof ItemListAdapter);
		tap(lv, A);
		tap(lv, B);
		assertEquals(View.VISIBLE, player.findViewById(R.id.commands_panel).getVisibility());
		assertEquals("2 selected", text(player, R.id.items_selected));

		player.findViewById(R.id.play_rec).performClick();
		Intent mini = next(player);
		assertEquals(MiniPlayer.class.getName(), mini.getComponent().getClassName());
		assertEquals(Arrays.asList(B, A), mini.getStringArrayListExtra("playlist"));
		assertEquals(AppStart.recordingsFolder().getPath(), mini.getStringExtra("recordingPath"));

		player.findViewById(R.id.cloud).performClick();
		Intent cloud = next(player);
		assertEquals(CloudChooser.class.getName(), cloud.getComponent().getClassName());
		assertEquals(Arrays.asList(B, A), cloud.getStringArrayListExtra("playlist"));
		assertEquals(AppStart.recordingsFolder().getPath(), cloud.getStringExtra("recordingPath"));

		player.findViewById(R.id.share_rec).performClick();
		Intent send = next(player).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
		assertEquals(Arrays.asList(Uri.fromFile(b), Uri.fromFile(a)),
				send.getParcelableArrayListExtra(Intent.EXTRA_STREAM));

		player.findViewById(R.id.delete_sel_rec).performClick();
		yes();
		assertFalse(a.exists() || b.exists());
		assertEquals(Arrays.asList(C), names(lv));
	}

	/**
	 * The photo provider is registered under the contacts authority with A's number. Of two views
	 * made for A, one is rebound to B before the queued photo loads run. The view left on A shows
	 * the 7-pixel photo. The rebound view must not get A's photo when A's load finishes late.
	 */
	@Test
	public void aReusedRowShowsNoPhotoOfItsEarlierRecording() {
		ContentValues ann = new ContentValues();
		ann.put(Phone.NUMBER, "5551234");
		Robolectric.setupContentProvider(WithPhotos.class, ContactsContract.AUTHORITY).insert(Phone.CONTENT_URI, ann);
		Context c = RuntimeEnvironment.getApplication();
		ItemListAdapter adapter = new ItemListAdapter(c, Arrays.asList(new Item(c, A, ""), new Item(c, B, "")), "");
		ListView lv = new ListView(c);
		View alone = adapter.getView(0, null, lv), reused = adapter.getView(0, null, lv);
		adapter.getView(1, reused, lv);
		idle();
		assertEquals(7, ((ImageView) alone.findViewById(R.id.iv)).getDrawable().getIntrinsicWidth());
		assertTrue(((ImageView) reused.findViewById(R.id.iv)).getDrawable().getIntrinsicWidth() != 7);
	}

	/**
	 * Hide makes the list gone and restore shows it again while hiding itself. The settings menu
	 * passes "player", so back there only closes the settings screen. Get pro opens a store page
	 * with ACTION_VIEW.
	 */
	@Test
	public void hidesAndRestoresTheListAndOpensTheMenuScreens() throws Exception {
		rec(A);
		CallRecordingsPlayer player = open();
		player.findViewById(R.id.hide).performClick();
		assertEquals(View.GONE, player.findViewById(R.id.list_items).getVisibility());
		player.findViewById(R.id.restore).performClick();
		assertEquals(View.VISIBLE, player.findViewById(R.id.list_items).getVisibility());
		assertEquals(View.GONE, player.findViewById(R.id.restore).getVisibility());

		shadowOf(player).clickMenuItem(CallRecordingsPlayer.RECORDING_SETTINGS);
		Intent settings = next(player);
		assertEquals(CallRecorderPreference.class.getName(), settings.getComponent().getClassName());
		assertTrue(settings.hasExtra("player"));
		shadowOf(player).clickMenuItem(CallRecordingsPlayer.REQUEST_FEATURE);
		assertEquals(FeedbackChooser.class.getName(), next(player).getComponent().getClassName());
		shadowOf(player).clickMenuItem(CallRecordingsPlayer.GET_PRO);
		Intent store = next(player);
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertTrue(store.getDataString().startsWith("http://play.google.com/store/apps/details?id="));
	}

	/**
	 * An intent with filePath and file plays that file at once. With prefLockApp on, create()
	 * alone passes both extras to UnlockApp and finishes. Opening from the launcher is not
	 * redirected. The "unlocked" extra plays the file without the hand-off.
	 */
	@Test
	public void theSavedNotificationPlaysItsFileUnlessTheLockHandsOver() throws Exception {
		File b = rec(B);
		Intent saved = new Intent().putExtra("filePath", b.getPath()).putExtra("file", B);
		CallRecordingsPlayer player = open(new Intent(saved));
		assertEquals(B + "\n \nSize: 4.00kb", text(player, R.id.rec_info));
		assertEquals(b.getPath(), player.filePath);
		assertTrue(player.music.isPlaying());

		PreferenceManager.getDefaultSharedPreferences(player).edit().putBoolean("prefLockApp", true).commit();
		player = Robolectric.buildActivity(CallRecordingsPlayer.class, new Intent(saved).setClass(player, CallRecordingsPlayer.class)).create().get();
		Intent unlock = next(player);
		assertEquals(UnlockApp.class.getName(), unlock.getComponent().getClassName());
		assertEquals(b.getPath(), unlock.getStringExtra("filePath"));
		assertEquals(B, unlock.getStringExtra("file"));
		assertTrue(player.isFinishing());
		assertFalse(open().isFinishing());
		player = open(new Intent(saved).putExtra("unlocked", true));
		assertTrue(player.music.isPlaying());
		assertFalse(player.isFinishing());
	}

	/**
	 * The mini player starts at item 1 of 3, which is C, the first checked row in list order. Next
	 * releases the previous MediaPlayer, leaving it in the END state. Three presses of next wrap
	 * from 3 back to 1, and previous from 1 goes to 3, which is A.
	 */
	@Test
	public void miniPlayerPlaysTheSelectionFromTheFirstAndWraps() throws Exception {
		rec(A);
		rec(B);
		rec(C);
		CallRecordingsPlayer player = open();
		ListView lv = player.getListView();
		lv.getChildAt(0).performLongClick();
		tap(lv, A);
		tap(lv, B);
		tap(lv, C);
		player.findViewById(R.id.play_rec).performClick();
		MiniPlayer mini = Robolectric.buildActivity(MiniPlayer.class, next(player)).setup().get();
		assertEquals("Playing 1 of 3", text(mini, R.id.playing));
		assertEquals(C, text(mini, R.id.rec_info));
		assertTrue(mini.music.isPlaying());
		View next = mini.findViewById(R.id.next), previous = mini.findViewById(R.id.previous);
		MediaPlayer first = mini.music.mediaPlayer;
		next.performClick();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
		assertEquals("Playing 2 of 3", text(mini, R.id.playing));
		assertEquals(B, text(mini, R.id.rec_info));
		next.performClick();
		next.performClick();
		assertEquals("Playing 1 of 3", text(mini, R.id.playing));
		previous.performClick();
		assertEquals("Playing 3 of 3", text(mini, R.id.playing));
		assertEquals(A, text(mini, R.id.rec_info));
		assertTrue(mini.music.isPlaying());
		mini.findViewById(R.id.play).performClick();
		assertFalse(mini.music.isPlaying());
		assertTrue(shownInASecond(mini) <= 10);
	}

	/**
	 * Each item lasts 10000 ms: after 9500 ms it is still shown and after another 1000 ms the next
	 * one is. With prefPlayLoop off, playback stops after the third item. With it on and two
	 * items, 10500 ms reaches item 2. A further 9000 ms stays on it, which is 19500 ms in all.
	 * Another 1000 ms passes 20000 and wraps to item 1.
	 */
	@Test
	public void thePlaylistPlaysEachRecordingToItsEndThenStopsOrWraps() throws Exception {
		rec(A);
		rec(B);
		rec(C);
		Intent playlist = new Intent(RuntimeEnvironment.getApplication(), MiniPlayer.class)
				.putStringArrayListExtra("playlist", new ArrayList<String>(Arrays.asList(A, B, C)))
				.putExtra("recordingPath", AppStart.recordingsFolder().getPath());
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("prefPlayLoop", false).commit();
		MiniPlayer mini = Robolectric.buildActivity(MiniPlayer.class, playlist).setup().get();
		for (String shown : new String[] { "Playing 1 of 3", "Playing 2 of 3", "Playing 3 of 3" }) {
			assertEquals(shown, text(mini, R.id.playing));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9500));
			assertEquals(shown, text(mini, R.id.playing));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		}
		assertFalse(mini.music.isPlaying());

		PreferenceManager.getDefaultSharedPreferences(mini).edit().putBoolean("prefPlayLoop", true).commit();
		playlist.putStringArrayListExtra("playlist", new ArrayList<String>(Arrays.asList(A, B)));
		mini = Robolectric.buildActivity(MiniPlayer.class, playlist).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10500));
		assertEquals("Playing 2 of 2", text(mini, R.id.playing));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9000));
		assertEquals("Playing 2 of 2", text(mini, R.id.playing));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals("Playing 1 of 2", text(mini, R.id.playing));
		assertTrue(mini.music.isPlaying());
	}

	/**
	 * Runs under both the default qualifiers and a 360 by 640 dp screen. Every listed button must
	 * be fully visible and end within the screen width, and the contact name must fit one line. On
	 * the sized screen, the first list row must fit inside the list's height; the empty-string
	 * check skips that on the default screen.
	 */
	@Test
	public void thePanelFitsThePhoneAndTheListKeepsARowWhileARecordingPlays() throws Exception {
		rec(A);
		rec(B);
		rec(C);
		for (String screen : new String[] { "", "w360dp-h640dp" }) {
			RuntimeEnvironment.setQualifiers(screen);
			CallRecordingsPlayer player = open();
			tap(player.getListView(), A);
			assertTrue(player.music.isPlaying());
			int width = player.getResources().getDisplayMetrics().widthPixels;
			for (int id : new int[] { R.id.play, R.id.stop, R.id.share, R.id.upload, R.id.edit_recording,
					R.id.delete_rec, R.id.hide, R.id.call, R.id.contact_details, R.id.ignore }) {
				View button = player.findViewById(id);
				Rect shown = new Rect();
				int[] at = new int[2];
				button.getLocationOnScreen(at);
				assertTrue(screen + " " + id, button.getGlobalVisibleRect(shown) && shown.width() == button.getWidth()
						&& shown.height() == button.getHeight() && at[0] + button.getWidth() <= width);
			}
			TextView name = (TextView) player.findViewById(R.id.contact_name);
			assertEquals("Ann", name.getText().toString());
			assertEquals(1, name.getLineCount());
			ListView lv = player.getListView();
			assertTrue(screen.equals("") || lv.getChildCount() > 0 && lv.getChildAt(0).getHeight() <= lv.getHeight());
		}
	}
}
