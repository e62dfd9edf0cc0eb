/*
 * Checks the intent the start screen's More apps tap yields. With only a browser resolving the
 * store web address, the intent carries that address. With the build manufacturer overridden, it
 * carries a store URI of another scheme.
 */
package com.mivorio.dev640835.app635264;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class Market116030Test {

	@Test
	public void withoutAStoreAppTheLinkOpensTheStoreWebPage() {
		String web = "http://play.google.com/store/apps/details?id=com.mivorio.dev640835.app635264";
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "Browser";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
		// With activity checking on, the shadow application refuses intents that no registered
		// activity resolves, and here only the web address has one.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

		Intent intent = StartActivityTest.tap("More apps");
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(web, intent.getDataString());
	}

	@Test
	public void onAnAmazonDeviceTheLinkOpensAmazonsStore() {
		// Robolectric resets ShadowBuild between tests, so this override does not reach the first
		// test.
		ShadowBuild.setManufacturer("Amazon");
		assertEquals("amzn://apps/com.mivorio.dev640835.app635264", StartActivityTest.tap("More apps").getDataString());
	}
}
