/*
 * Opens the About screen from the intent the start screen's tap yields. It checks the page the web
 * view loads and that the shipped page links to the second page, then checks that such a link
 * loads in the same view and that the toolbar refresh reloads the page and shows a spinner only
 * while a page loads.
 */
package com.mivorio.dev640835.app635264;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.ProgressBar;

import java.io.InputStream;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class Html53601Test {

	@Test
	public void showsItsShippedPageAndRefreshReloadsIt() throws Exception {
		Intent intent = StartActivityTest.tap("About");
		Html53601 activity = Robolectric.buildActivity(Html53601.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		WebView webView = activity.findViewById(R.id.webView1);
		ShadowWebView web = shadowOf(webView);
		assertEquals("file:///android_asset/Html53601/index.html", web.getLastLoadedUrl());
		try (InputStream page = activity.getAssets().open("Html53601/index.html")) {
			// The \A delimiter matches only at the start of input, so next() returns the whole
			// asset as one token.
			assertTrue(new Scanner(page).useDelimiter("\\A").next().contains("href=\"help.html\""));
		}

		// The link to the second shipped page opens in the same view.
		assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(webView, "file:///android_asset/Html53601/help.html"));
		// A true return means the client handled the URL itself, and the shadow's last loaded URL
		// shows that the page went into this same view.
		assertEquals("file:///android_asset/Html53601/help.html", web.getLastLoadedUrl());

		Toolbar toolbar = activity.findViewById(R.id.toolbar);
		assertTrue(toolbar.getMenu().performIdentifierAction(R.id.refresh, 0));
		assertEquals(1, web.getReloadInvocations());
		// While the page loads the refresh item shows a spinner.
		MenuItem refresh = toolbar.getMenu().findItem(R.id.refresh);
		// The client callbacks are called by hand with the last loaded URL to stand for a load
		// starting and then finishing.
		web.getWebViewClient().onPageStarted(webView, web.getLastLoadedUrl(), null);
		assertTrue(refresh.getActionView() instanceof ProgressBar);
		web.getWebViewClient().onPageFinished(webView, web.getLastLoadedUrl());
		assertNull(refresh.getActionView());
	}
}
