/*
 * Robolectric tests of the settings screen. One test sets codec list values and checks how the
 * bit-rate, sample-rate and bit-depth rows follow, then opens and closes the about dialog from the
 * version row. The other turns the upload switch on and off and checks Dropbox uploads against the
 * active network type. Recordings are made both as files in MainActivity.mainFolder and as
 * database rows. Uploads are checked in a temporary folder whose path is passed through a system
 * property, and tearDown removes the recordings because that folder is shared between tests.
 */
package com.dornefen.audiofield;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.SwitchPreference;
import android.widget.ListAdapter;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class SettingsActivityTest {

	/**
	 * Receives the uploaded files; assertUploaded reads them back from its root.
	 */
	@Rule
	public TemporaryFolder dropbox = new TemporaryFolder();

	private final Context context = RuntimeEnvironment.getApplication();
	private ActivityController<SettingsActivity> controller;
	private SettingsActivity activity;

	@Before
	public void setUp() {
		new File(MainActivity.mainFolder, ".sqlite").mkdirs();
		// Set before the activity is built and cleared in tearDown, so later tests in the same JVM
		// do not see it.
		System.setProperty("dropbox.stub.folder", dropbox.getRoot().getPath());
		controller = Robolectric.buildActivity(SettingsActivity.class).setup();
		activity = controller.get();
	}

	@After
	public void tearDown() {
		System.clearProperty("dropbox.stub.folder");
		DatabaseHandler db = new DatabaseHandler(context);
		// Both names the upload test adds, removed from the database and from disk.
		for (String name : new String[] {"first.wav", "later.wav"}) {
			db.deleteRecording(name);
			new File(MainActivity.mainFolder, name).delete();
		}
	}

	/**
	 * The cast has no check, so an unknown key gives null and fails at its first use.
	 */
	private ListPreference list(String key) {
		return (ListPreference) activity.findPreference(key);
	}

	@Test
	public void codecChoiceSetsTheOtherAudioPrefsAndVersionRowOpensAbout() {
		assertArrayEquals(new String[] {"0", "2", "3"}, list("audio_codec").getEntryValues());

		// With codec "3" the bit-rate row is disabled and shows a computed rate as its summary,
		// while bit depth stays selectable.
		list("audio_codec").setValue("3");
		assertFalse(list("bit_rate").isEnabled());
		assertEquals("705.6 kbit/s", list("bit_rate").getSummary());
		assertTrue(list("bit_depth").isEnabled());

		// Choosing 320 first shows that switching to codec "2" replaces that choice: the list then
		// has five entries and its value is 160.
		list("bit_rate").setValue("320");
		list("audio_codec").setValue("2");
		assertEquals(5, list("bit_rate").getEntries().length);
		assertEquals("160", list("bit_rate").getValue());
		assertEquals("160 kbit/s", list("bit_rate").getSummary());
		assertFalse(list("bit_depth").isEnabled());

		// Codec "0" disables all three audio rows.
		list("audio_codec").setValue("0");
		assertFalse(list("bit_rate").isEnabled());
		assertFalse(list("sample_rate").isEnabled());
		assertFalse(list("bit_depth").isEnabled());

		Preference version = activity.findPreference("app_version");
		ListAdapter rows = activity.getListView().getAdapter();
		int position = 0;
		while (rows.getItem(position) != version) position++;
		activity.getListView().performItemClick(null, position, 0);
		Dialog about = ShadowDialog.getLatestDialog();
		assertTrue(about.isShowing());
		about.findViewById(R.id.about_close_button).performClick();
		assertFalse(about.isShowing());
	}

	private void addRecording(String name) throws Exception {
		// The file holds its own name as UTF-8, so assertUploaded can compare the uploaded copy
		// with the name.
		Files.write(new File(MainActivity.mainFolder, name).toPath(), name.getBytes("UTF-8"));
		new DatabaseHandler(context).addRecording(name, "00:01", 3, 0, 44100, 16,
				System.currentTimeMillis(), 0);
	}

	/**
	 * True while the name is still among the recordings the database returns for upload.
	 */
	private boolean pending(String name) {
		for (Map<String, Object> r : new DatabaseHandler(context).getRecordingsForUpload()) {
			if (name.equals(r.get(DatabaseHandler.KEY_NAME))) return true;
		}
		return false;
	}

	/** Waits for the upload thread's toast, then checks the file reached the stand-in's folder. */
	private void assertUploaded(String name, int toasts) throws Exception {
		// Polls for up to 10 seconds and idles the main looper on each pass, so toasts posted by
		// the upload thread run. The toasts argument is the running total within this test: 1
		// after the first upload and 2 after the second.
		long end = System.currentTimeMillis() + 10000;
		while (ShadowToast.shownToastCount() < toasts && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(context.getString(R.string.uploaded_to_dropbox), ShadowToast.getTextOfLatestToast());
		assertEquals(name, new String(Files.readAllBytes(new File(dropbox.getRoot(), name).toPath()), "UTF-8"));
		assertFalse(pending(name));
	}

	private void setNetwork(int type) {
		// Replaces the active network with a connected one of the given type, such as
		// ConnectivityManager.TYPE_WIFI.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
						type, 0, true, NetworkInfo.State.CONNECTED));
	}

	@Test
	public void switchingUploadOnSignsInAndUploadsOverWifiOnly() throws Exception {
		setNetwork(ConnectivityManager.TYPE_WIFI);
		addRecording("first.wav");
		SwitchPreference upload = (SwitchPreference) activity.findPreference("upload_to_dropbox");
		upload.setChecked(true);
		// The pause and resume run the activity's lifecycle again before the session is checked.
		controller.pause().resume();
		assertTrue(new DropboxHandler(context).isHasSession());
		assertUploaded("first.wav", 1);

		// saved on mobile data: waits for Wi-Fi
		setNetwork(ConnectivityManager.TYPE_MOBILE);
		addRecording("later.wav");
		new DropboxHandler(context).upload();
		// Gives an upload time to run; the recording must still be pending afterwards.
		Thread.sleep(300);
		assertTrue(pending("later.wav"));
		setNetwork(ConnectivityManager.TYPE_WIFI);
		new DropboxHandler(context).upload();
		assertUploaded("later.wav", 2);

		// Turning the switch off must end the session.
		upload.setChecked(false);
		assertFalse(new DropboxHandler(context).isHasSession());
	}
}
