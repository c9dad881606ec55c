/*
 * Tests MainActivity's record list under Robolectric against three seeded WAV recordings. setUp
 * writes files of name length × 1000 bytes (Alpha and Gamma 5000, Beta 4000), adds their database
 * rows and makes every media source report 5000 ms. Gamma is dated 1 ms after Alpha so Alpha sorts
 * first. The helpers lay the list out to get real row views and print the adapter as text so its
 * order and dividers can be compared. They also stand in for CategoryActivity by delivering a
 * chosen category name back to the activity. The tests cover playback, renaming with overwrite,
 * category moves, multi-select share and delete, properties and missing files.
 */
package com.dornefen.audiofield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** MainActivity's list page: Alpha and Gamma today (Alpha in "Work"), Beta 60 days old. */
@RunWith(RobolectricTestRunner.class)
public class RecordListTest {
	private final DatabaseHandler db = new DatabaseHandler(RuntimeEnvironment.getApplication());
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private ListView list;
	/**
	 * Database id of "Work", used both to seed Alpha and to check later category moves.
	 */
	private int workId;

	@Before
	public void setUp() throws Exception {
		new File(MainActivity.mainFolder, ".sqlite").mkdirs();
		// Every media source reports a 5000 ms duration, so playback can run on the simulated
		// clock.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(5000, 0));
		db.addCategory("Work");
		workId = db.getCategoryIdByName("Work");
		long now = System.currentTimeMillis();
		add("Alpha", now, workId);
		// One millisecond older than Alpha, so Alpha comes before it in the Today group.
		add("Gamma", now - 1, 0);
		add("Beta", now - 60L * 86400000, 0);
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		list = activity.findViewById(R.id.record_list_view);
	}

	@After
	public void tearDown() {
		// Runs the full activity teardown before the files are deleted.
		controller.pause().stop().destroy();
		TestFiles.delete(MainActivity.mainFolder);
	}

	private void add(String name, long date, int category) throws Exception {
		// File size is the name length × 1000, which lets tests tell which recording's data ended
		// up under a name.
		Files.write(file(name).toPath(), new byte[name.length() * 1000]);
		db.addRecording(name + ".wav", "00:07", 3, 0, 44100, 16, date, category);
	}

	private static File file(String name) {
		return new File(MainActivity.mainFolder, name + ".wav");
	}

	private View row(int position) {
		// Measures and lays out the list at a fixed 720 × 4000 size so it creates child views for
		// the rows.
		list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 720, 4000);
		// Converts the adapter position into a child index among the views the list created.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/** The adapter's items: dividers as "#date", records by name. */
	private String rows() {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			RecordItem item = (RecordItem) list.getAdapter().getItem(i);
			// With the seeded data, positions are 0 #Today, 1 Alpha, 2 Gamma, 3 #Older, 4 Beta.
			s.append(i > 0 ? "|" : "").append(item.getType() == RecordItem.TYPE_SEPARATOR
					? "#" + item.getGroupDate() : item.getFileName());
		}
		return s.toString();
	}

	private static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	private static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	private static void click(int id) {
		dialog().findViewById(id).performClick();
	}

	private void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Taps a row, then a button of its more menu. */
	private void more(int position, int button) {
		row(position).performClick();
		// The more button acts on the row tapped just before it.
		activity.findViewById(R.id.expand_more_button).performClick();
		click(button);
	}

	private void showCategory(String name) {
		activity.findViewById(R.id.categories_bar).performClick();
		// Pausing and resuming around the result lets the activity reload its list for the new
		// category.
		controller.pause();
		// Delivers the name in the "result" extra, the way CategoryActivity's result is read.
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().putExtra("result", name));
		controller.resume();
	}

	private void rename(String name) {
		activity.findViewById(R.id.rename_button).performClick();
		((EditText) dialog().findViewById(R.id.rename_file_input)).setText(name);
		click(R.id.rename_dialog_confirm);
	}

	@Test
	public void listGroupsByDateAndFiltersByCategory() {
		assertEquals("#Today|Alpha|Gamma|#Older|Beta", rows());
		assertEquals("Today", text(row(0).findViewById(R.id.record_group_date)));
		assertEquals("Gamma", text(row(2).findViewById(R.id.list_file_name)));
		activity.findViewById(R.id.categories_bar).performClick();
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(CategoryActivity.class.getName(), started.getComponent().getClassName());
		controller.pause();
		// Only Alpha is in Work; Beta's Older divider goes with Gamma and Beta.
		shadowOf(activity).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra("result", "Work"));
		controller.resume();
		assertEquals("#Today|Alpha", rows());
	}

	@Test
	public void tapPlaysAndPauseButtonPausesAndResumes() {
		row(1).performClick();
		// Tapping a row shows its button panel and starts playback.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.item_buttons).getVisibility());
		SeekBar bar = row(1).findViewById(R.id.list_seekbar);
		// Advances the simulated clock so playback moves the seek bar forward.
		idle(1000);
		int playing = bar.getProgress();
		assertTrue(playing > 0);
		row(1).findViewById(R.id.list_pause_button).performClick();
		int paused = bar.getProgress();
		idle(1000);
		// While paused, a further second leaves the progress where it was.
		assertEquals(paused, bar.getProgress());
		row(1).findViewById(R.id.list_pause_button).performClick();
		idle(1000);
		assertTrue(bar.getProgress() > paused);
	}

	@Test
	public void renameThenRenameOntoExistingNameOverwritesIt() {
		row(1).performClick();
		// The rename button acts on the selected row, Alpha.
		rename("Delta");
		assertTrue(file("Delta").exists() && !file("Alpha").exists());
		assertEquals("#Today|Delta|Gamma|#Older|Beta", rows());
		assertFalse(db.getRecording("Delta.wav").isEmpty());
		row(1).performClick();
		rename("Beta");
		// Beta.wav already exists, so the rename asks before overwriting.
		click(R.id.overwrite_confirm);
		// 5000 bytes is Alpha's data, so the moved file replaced Beta's 4000 bytes.
		assertEquals(5000, file("Beta").length());
		assertFalse(file("Delta").exists());
		// The renamed record keeps Alpha's date, so Beta now sits under Today and the Older
		// divider is gone.
		assertEquals("#Today|Beta|Gamma", rows());
		// Overwriting merges two rows into one, leaving two records.
		assertEquals(2, db.getNumOfRecords());
		// The surviving row keeps Work, the category of the record that was renamed.
		assertEquals(workId, db.getRecording("Beta.wav").get("category"));
	}

	@Test
	public void overwriteFindsTheFullNameOutsideTheCategoryAndKeepsTheTargetWhenTheMoveFails() throws Exception {
		Files.write(new File(MainActivity.mainFolder, "Gamma.mp3").toPath(), new byte[10]);
		// Dated 1 ms before Alpha, so in the Work view it shows as the second "Gamma" row.
		db.addRecording("Gamma.mp3", "00:01", 1, 128, 44100, 16,
				(long) db.getRecording("Alpha.wav").get(DatabaseHandler.KEY_DATE_CREATED) - 1, workId);
		showCategory("Work");
		// The Gamma row here is Gamma.mp3; Gamma.wav is outside Work.
		assertEquals("#Today|Alpha|Gamma", rows());
		// Gamma.wav, the target, is not in "Work"; Gamma.mp3 is
		row(1).performClick();
		rename("Gamma");
		// The overwrite prompt appears because the full name Gamma.wav exists, even though it is
		// not listed in Work.
		click(R.id.overwrite_confirm);
		// Both rows now show "Gamma": the wav renamed from Alpha and the mp3.
		assertEquals("#Today|Gamma|Gamma", rows());
		assertEquals(5000, file("Gamma").length());
		assertEquals(workId, db.getRecording("Gamma.wav").get("category"));
		assertFalse(db.getRecording("Gamma.mp3").isEmpty());
		// Alpha.wav and Gamma.wav became one row; Gamma.wav, Beta.wav and Gamma.mp3 remain.
		assertEquals(3, db.getNumOfRecords());

		row(1).performClick();
		// The selected file is removed from disk, so the following move to Beta must fail.
		file("Gamma").delete();
		rename("Beta");
		click(R.id.overwrite_confirm);
		// Beta keeps its own 4000 bytes after the failed move, and a toast reports the failure.
		assertEquals(4000, file("Beta").length());
		assertEquals("The file could not be renamed", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void movingThePlayingRecordOutOfTheCategoryStopsItAndTakesItsDivider() {
		// Beta joins Work so the view shows two dividers.
		db.updateCategory("Beta.wav", workId);
		db.addCategory("Home");
		showCategory("Work");
		assertEquals("#Today|Alpha|#Older|Beta", rows());
		row(1).performClick();
		more(1, R.id.item_more_assign);
		((ListView) dialog().findViewById(R.id.categories_list)).performItemClick(null, 1, 1);
		click(R.id.category_dialog_confirm);
		// Alpha left the Work view and took its Today divider with it.
		assertEquals("#Older|Beta", rows());
		// Called only to lay out the list again before the clock advances.
		row(0);
		idle(1000);
		// The button panel of the playing record is hidden, because its playback stopped when it
		// left the list.
		assertEquals(View.GONE, activity.findViewById(R.id.item_buttons).getVisibility());
		assertEquals(db.getCategoryIdByName("Home"), db.getRecording("Alpha.wav").get("category"));
	}

	@Test
	public void longTapSelectsTwoToShareThenDelete() {
		row(1).performLongClick();
		// Position 4 is Beta; together with Alpha, two records are selected.
		row(4).performLongClick();
		assertEquals("2", text(activity.findViewById(R.id.selected_count)));
		activity.findViewById(R.id.share_button).performClick();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		// The share intent is wrapped in a chooser; the inner intent sends both files.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
		assertEquals(2, send.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
		activity.findViewById(R.id.delete_button).performClick();
		click(R.id.delete_dialog_confirm);
		assertFalse(file("Alpha").exists() || file("Beta").exists());
		// Gamma keeps the Today divider; the Older divider leaves with Beta.
		assertEquals("#Today|Gamma", rows());
		assertEquals(1, db.getNumOfRecords());
	}

	@Test
	public void moreMenuAssignsCategoryAndShowsProperties() {
		more(4, R.id.item_more_assign);
		((ListView) dialog().findViewById(R.id.categories_list)).performItemClick(null, 0, 0);
		click(R.id.category_dialog_confirm);
		assertEquals(2, db.getCategoryItemCount(workId));
		// The more button is used again without another tap, since Beta is still the selected row.
		activity.findViewById(R.id.expand_more_button).performClick();
		click(R.id.item_more_props);
		Dialog props = dialog();
		assertEquals("Beta.wav", text(props.findViewById(R.id.props_file_name)));
		// The duration comes from the database row's "00:07", not the player's 5000 ms.
		assertEquals("00:07", text(props.findViewById(R.id.props_duration)));
		// 705.6 kbit/s matches 44100 Hz × 16 bits = 705600 bit/s; the row's bit-rate argument was
		// 0.
		assertEquals("705.6 kbit/s", text(props.findViewById(R.id.props_bit_rate)));
		assertEquals("44100 Hz", text(props.findViewById(R.id.props_sample_rate)));
		assertEquals("16 bit", text(props.findViewById(R.id.props_bit_depth)));
	}

	@Test
	public void deleteAllEmptiesTheList() {
		activity.findViewById(R.id.delete_all_button).performClick();
		click(R.id.delete_dialog_confirm);
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(0, db.getNumOfRecords());
		assertFalse(file("Alpha").exists() || file("Beta").exists() || file("Gamma").exists());
		assertEquals("Files deleted", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_message).getVisibility());
		assertEquals("No recordings yet", text(activity.findViewById(R.id.empty_message)));
	}

	@Test
	public void missingFileShowsNotFoundAndLeavesTheList() {
		file("Beta").delete();
		row(4).performClick();
		// Tapping a record whose file is gone opens an error dialog instead of playing.
		assertEquals("File not found", text(dialog().findViewById(R.id.error_dialog_title)));
		click(R.id.error_dialog_close);
		// Closing the dialog leaves the record and its Older divider out of the list, and its
		// database row is gone.
		assertEquals("#Today|Alpha|Gamma", rows());
		assertTrue(db.getRecording("Beta.wav").isEmpty());
	}

	@Test
	public void dividerGoesWithItsLastRecordAndEditorIsLocked() {
		more(1, R.id.item_more_delete);
		click(R.id.delete_dialog_confirm);
		// Deleting Alpha leaves Today in place, since Gamma still belongs to it.
		assertEquals("#Today|Gamma|#Older|Beta", rows());
		more(1, R.id.item_more_delete);
		click(R.id.delete_dialog_confirm);
		// Deleting Gamma, the last record of Today, also removes that divider.
		assertEquals("#Older|Beta", rows());
		row(1).performClick();
		activity.findViewById(R.id.edit_button).performClick();
		// The editor opens a trial dialog with an upgrade button instead of the editor.
		assertEquals(View.VISIBLE, dialog().findViewById(R.id.trial_dialog_upgrade).getVisibility());
		click(R.id.trial_dialog_upgrade);
		// The upgrade button starts UpgradeActivity.
		assertEquals(UpgradeActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
