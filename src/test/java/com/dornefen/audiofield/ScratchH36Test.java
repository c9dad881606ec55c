package com.dornefen.audiofield;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScratchH36Test {
	@Test
	public void scratch() throws Exception {
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
		WebView wv = help.findViewById(R.id.webview);
		assertEquals("file:///android_asset/help.html", shadowOf(wv).getLastLoadedUrl());
		ErrorDialog w = new ErrorDialog(help, "oops", 0, "r");
		w.show();
		assertEquals("Warning", ((TextView) w.findViewById(R.id.error_dialog_title)).getText().toString());
		assertEquals(View.GONE, w.findViewById(R.id.error_dialog_report).getVisibility());
		w.findViewById(R.id.error_dialog_close).performClick();
		assertFalse(w.isShowing());
		ErrorDialog e = new ErrorDialog(help, "bad", 1, "the report");
		e.show();
		assertEquals("Error", ((TextView) e.findViewById(R.id.error_dialog_title)).getText().toString());
		e.findViewById(R.id.error_dialog_report).performClick();
		Intent chooser = shadowOf(help).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("the report", send.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("Thank you for the report", ShadowToast.getTextOfLatestToast());
		WrappedInputStream s = new WrappedInputStream(new byte[] { 1, (byte) 200 });
		assertEquals(1, s.read()); assertEquals(200, s.read()); assertEquals(-1, s.read());
		s.renew(new byte[] { 7 }); assertEquals(7, s.read()); assertEquals(-1, s.read());
		assertTrue(new String(help.getAssets().open("help.html").readAllBytes()).contains("Categories"));
	}
}
