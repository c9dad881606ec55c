/*
 * Exercises CategoryActivity against a real DatabaseHandler under Robolectric. One test opens it
 * from MainActivity's category bar, adds, renames and deletes categories through its dialogs, then
 * picks one. It hands the result back to MainActivity and checks that the record list is filtered.
 * The other test feeds empty, reserved and existing names into both the add and the edit dialog.
 * Each refused name must leave the dialog open, show the matching toast and leave the database
 * unchanged. The database lives under mainFolder; its .sqlite folder is created before each test
 * and the whole tree is deleted after.
 */
package com.dornefen.audiofield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CategoryActivityTest {
	/**
	 * Reads and writes the same database the activity uses, so tests can seed categories and
	 * recordings and check the results.
	 */
	private final DatabaseHandler db = new DatabaseHandler(RuntimeEnvironment.getApplication());
	private CategoryActivity screen;

	@Before
	public void setUp() {
		new File(MainActivity.mainFolder, ".sqlite").mkdirs();
	}

	@After
	public void tearDown() {
		TestFiles.delete(MainActivity.mainFolder);
	}

	private View row(int position) {
		// Asks the adapter for a fresh row view without laying out the list. Added categories
		// start at position 1, because the adapter holds one row more than there are categories.
		ListView list = screen.findViewById(R.id.categories_list);
		return list.getAdapter().getView(position, null, list);
	}

	/** Types a name in the latest dialog and confirms; returns the dialog. */
	private static Dialog submit(int input, int confirm, String name) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(input)).setText(name);
		// The dialog closes on an accepted name and stays showing on a refused one; callers check
		// isShowing.
		dialog.findViewById(confirm).performClick();
		return dialog;
	}

	private void add(String name) {
		screen.findViewById(R.id.add_category).performClick();
		// An accepted name must close the dialog.
		assertFalse(submit(R.id.new_category_input, R.id.new_category_confirm, name).isShowing());
	}

	private String names() {
		StringBuilder s = new StringBuilder();
		// Each entry is written as name followed by item count, e.g. "Songs0", separated by
		// spaces.
		for (CategoryItem item : db.getCategories()) {
			s.append(item.getName()).append(item.getCount()).append(' ');
		}
		return s.toString().trim();
	}

	@Test
	public void addRenameDeleteAndPickFiltersTheList() throws Exception {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		main.get().findViewById(R.id.categories_bar).performClick();
		// MainActivity starts CategoryActivity for a result; the recorded intent is replayed into
		// a separately built CategoryActivity.
		ShadowActivity.IntentForResult request = shadowOf(main.get()).getNextStartedActivityForResult();
		assertEquals(CategoryActivity.class.getName(), request.intent.getComponent().getClassName());
		// Pausing here lets the later resume run MainActivity's resume handling after the result
		// arrives.
		main.pause();
		screen = Robolectric.buildActivity(CategoryActivity.class, request.intent).setup().get();

		// Added with leading and trailing spaces; add asserts that the dialog accepted it.
		add("  Talks ");
		add("Music");
		// Positions follow the order of adding: row 1 is Talks and row 2 is Music, so Music
		// becomes Songs and Talks is deleted.
		row(2).performLongClick();
		submit(R.id.edit_category_input, R.id.edit_category_confirm, "Songs");
		row(1).performLongClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.edit_category_delete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.delete_dialog_confirm).performClick();
		// Songs remains, holding no recordings.
		assertEquals("Songs0", names());

		int songs = db.getCategoryIdByName("Songs");
		for (String name : new String[] { "Tune", "Memo" }) {
			new File(MainActivity.mainFolder, name + ".wav").createNewFile();
			// Tune goes into Songs; Memo gets category 0, outside every added category.
			db.addRecording(name + ".wav", "00:03", 3, 0, 44100, 16, System.currentTimeMillis(),
					name.equals("Tune") ? songs : 0);
		}
		row(1).performClick();
		// Lets main-thread work posted within 100 ms run before checking that the screen finished.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

		// The two activities run under separate controllers, so the result is delivered to
		// MainActivity by hand.
		shadowOf(main.get()).receiveResult(request.intent, shadowOf(screen).getResultCode(),
				shadowOf(screen).getResultIntent());
		main.resume();
		ListView list = main.get().findViewById(R.id.record_list_view);
		// Two adapter items with Tune at position 1; Memo, outside Songs, is filtered out.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Tune", ((RecordItem) list.getAdapter().getItem(1)).getFileName());
		assertEquals("Songs", ((TextView) main.get().findViewById(R.id.categories_bar)).getText().toString());
	}

	@Test
	public void dialogsRefuseEmptyReservedAndExistingNames() {
		// Music is added twice, but the final check shows only one Music, so the duplicate adds
		// nothing.
		db.addCategory("Music");
		db.addCategory("Talks");
		db.addCategory("Music");
		screen = Robolectric.buildActivity(CategoryActivity.class).setup().get();
		// The reserved case shows that case and extra inner spaces are ignored; "tALKS" shows that
		// the existing-name check also ignores case.
		String[][] cases = {
			{ "  ", screen.getString(R.string.cat_name_empty) },
			{ " all  RECORDINGS", screen.getString(R.string.invalid_cat_name) },
			{ "tALKS", screen.getString(R.string.cat_already_exists) } };
		for (String[] c : cases) {
			screen.findViewById(R.id.add_category).performClick();
			assertTrue(c[0], submit(R.id.new_category_input, R.id.new_category_confirm, c[0]).isShowing());
			assertEquals(c[1], ShadowToast.getTextOfLatestToast());
			// Row 1 is Music; renaming it to each refused name must fail in the same way as
			// adding.
			row(1).performLongClick();
			assertTrue(c[0], submit(R.id.edit_category_input, R.id.edit_category_confirm, c[0]).isShowing());
			assertEquals(c[1], ShadowToast.getTextOfLatestToast());
		}
		assertEquals("Music0 Talks0", names());
		// Three rows: the two categories plus the extra row at position 0.
		assertEquals(3, ((ListView) screen.findViewById(R.id.categories_list)).getAdapter().getCount());
	}
}
