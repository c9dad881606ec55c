/*
 * Robolectric tests of the start flow. The first start shows the defaults screen: one button there
 * opens settings, and the other moves on to MainActivity and clears the first_startup flag, so the
 * next start goes straight to MainActivity. A second test follows the help menu item to
 * HelpActivity and its bundled page. A third test, under a tablet configuration, checks the dialog
 * shown at first start. Each getNextStartedActivity call takes one intent off the queue of started
 * activities.
 */
package com.dornefen.audiofield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartupActivityTest {

	@Test
	public void firstStartShowsDefaultsThenLaterStartsGoStraightToMain() throws Exception {
		StartupActivity activity = Robolectric.buildActivity(StartupActivity.class).setup().get();
		assertTrue(new File(MainActivity.mainFolder, ".nomedia").exists());

		View defaults = activity.findViewById(R.id.defaults_screen);
		long end = System.currentTimeMillis() + 10000;
		// Sleeps in real time and advances the main looper clock 100 ms per pass, so both delayed
		// posts and background results can arrive. After 10 seconds it stops and leaves the
		// failure to the assert.
		while (defaults.getVisibility() != View.VISIBLE && System.currentTimeMillis() < end) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		assertEquals(View.VISIBLE, defaults.getVisibility());

		activity.findViewById(R.id.settings_button).performClick();
		assertEquals(SettingsActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		activity.findViewById(R.id.proceed_button).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(MainActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
		// The default of true makes this check fail if the flag was never written.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.getBoolean("first_startup", true));

		StartupActivity again = Robolectric.buildActivity(StartupActivity.class).setup().get();
		Intent next = shadowOf(again).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(again.isFinishing());
		// Built from the very intent the second start sent.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		assertTrue(main.findViewById(R.id.view_pager).isShown());
	}

	@Test
	public void helpFromTheMenuShowsTheHelpPage() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(main).clickMenuItem(R.id.action_help);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(HelpActivity.class.getName(), intent.getComponent().getClassName());

		HelpActivity help = Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
		String url = shadowOf((WebView) help.findViewById(R.id.webview)).getLastLoadedUrl();
		assertEquals("file:///android_asset/help.html", url);
		// The name after the last slash, help.html, is opened from the assets and must not be
		// empty.
		assertTrue(help.getAssets().open(url.substring(url.lastIndexOf('/') + 1)).available() > 0);
	}

	@Test
	@Config(qualifiers = "sw600dp")
	public void firstStartOnATabletShowsTheTabletDialog() {
		StartupActivity activity = Robolectric.buildActivity(StartupActivity.class).setup().get();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.tablet_dialog_msg), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		// Lets the work that follows the click run before finishing is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}
}
