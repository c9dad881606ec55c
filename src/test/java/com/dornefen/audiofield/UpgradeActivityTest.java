/*
 * Robolectric test of the upgrade path. From MainActivity's menu it opens UpgradeActivity twice:
 * once with an empty store and once with a store that owns every item, checking the pro flag each
 * time. It then opens the editor from a recording row. The store is the static
 * IabHelper.ownedItems, which the test replaces and tearDown resets. One WAV file with its
 * database row is created before each test, so the list has a row to tap.
 */
package com.dornefen.audiofield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import com.dornefen.audiofield.editor.EditorActivity;
import com.dornefen.audiofield.util.IabHelper;
import com.dornefen.audiofield.util.Inventory;
import com.dornefen.audiofield.util.Purchase;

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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class UpgradeActivityTest {

	private static final String NAME = "upgrade_row.wav";

	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		new File(MainActivity.mainFolder, ".sqlite").mkdirs();
		Files.write(new File(MainActivity.mainFolder, NAME).toPath(), new byte[44]);
		new DatabaseHandler(context).addRecording(NAME, "00:01", 3, 0, 44100, 16,
				System.currentTimeMillis(), 0);
		// Any source a MediaPlayer opens reports a duration of 1000 ms and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	@After
	public void tearDown() {
		// ownedItems is static, so without this reset the owning store set by the test would reach
		// later tests.
		IabHelper.ownedItems = new Inventory();
		DatabaseHandler db = new DatabaseHandler(context);
		db.deleteRecording(NAME);
		db.writeSetting("trial_string", ""); // written by TrialManager.unlock()
		new File(MainActivity.mainFolder, NAME).delete();
	}

	/**
	 * Each call builds a new UpgradeActivity from the intent the menu click sent, so it sees the
	 * store as it is at that moment.
	 */
	private UpgradeActivity openUpgrade(MainActivity main) {
		shadowOf(main).clickMenuItem(R.id.action_upgrade);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(UpgradeActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(UpgradeActivity.class, intent).setup().get();
	}

	@Test
	public void purchaseStaysUnpaidUntilTheStoreHoldsOneThenEditorOpens() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

		UpgradeActivity upgrade = openUpgrade(main);
		// With the empty store, the purchase leaves the layout hidden and the pro flag unset.
		upgrade.findViewById(R.id.purchase_button).performClick();
		assertEquals(View.GONE, upgrade.findViewById(R.id.purchase_layout).getVisibility());
		assertFalse(prefs.getBoolean("is_pro_version", false));

		// the test's own store, which owns every item asked for
		IabHelper.ownedItems = new Inventory() {
			@Override
			public Purchase getPurchase(String sku) {
				return new Purchase(sku);
			}
		};
		// Reopened so that the new activity sees the owning store.
		upgrade = openUpgrade(main);
		assertEquals(View.VISIBLE, upgrade.findViewById(R.id.purchase_layout).getVisibility());
		assertTrue(prefs.getBoolean("is_pro_version", false));

		// back on the list page, the edit button of a tapped row opens the editor
		ListView list = (ListView) main.findViewById(R.id.record_list_view);
		// Lets the list fill before its rows are read.
		shadowOf(Looper.getMainLooper()).idle();
		for (int i = 0; i < list.getChildCount(); i++) {
			Object item = list.getItemAtPosition(list.getFirstVisiblePosition() + i);
			// A row matches when its file name plus a dot starts NAME, as "upgrade_row" + "."
			// starts "upgrade_row.wav". Only the visible children are checked.
			if (NAME.startsWith(((RecordItem) item).getFileName() + ".")) list.getChildAt(i).performClick();
		}
		shadowOf(Looper.getMainLooper()).idle();
		main.findViewById(R.id.edit_button).performClick();
		// Advances the main looper 300 ms before the started activity is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		Intent editor = shadowOf(main).getNextStartedActivity();
		assertEquals(EditorActivity.class.getName(), editor.getComponent().getClassName());
	}
}
