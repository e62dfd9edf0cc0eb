/*
 * Opens one activity under Robolectric with real native drawing, optionally clicks a view by its
 * id name, then prints every visible non-empty text with its depth and saves a PNG of the window.
 * Both services are built by hand and registered as binders before the activity is set up. If the
 * click opens a dialog, the dialog's window is used for the dump and the screenshot instead of the
 * activity.
 */
package com.mivorio.dev640835.app635264;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command: launches the start screen (or -Dactivity=Class) under Robolectric, prints the
 * texts on screen and writes a PNG. Surefire's default includes skip it; run it with
 *   mvn -q test -Dtest=ShowActivity [-Dactivity=Audio163767] [-Dclick=view_id]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShowActivity {

	@Test
	public void show() throws Exception {
		String name = System.getProperty("activity", "StartActivity");
		// A name with no dot is taken as a class in the app's package, so -Dactivity=Audio163767
		// loads com.mivorio.dev640835.app635264.Audio163767, while a dotted name is loaded as
		// given.
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(name.contains(".") ? name : "com.mivorio.dev640835.app635264." + name);
		// Robolectric starts no services: the audio screens bind to one AudioService and one AudioCacheService
		Application app = RuntimeEnvironment.getApplication();
		AudioService audio = Robolectric.buildService(AudioService.class).create().get();
		AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
		// The binders are registered before the activity is set up, so the binds the screen makes
		// while it is created get these service instances.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(null));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class), new ComponentName(app, AudioCacheService.class), cache.onBind(null));
		Activity activity = Robolectric.buildActivity(cls).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		View root = activity.getWindow().getDecorView();
		String click = System.getProperty("click", "");
		if (!click.isEmpty()) {
			// The click property is a resource entry name that is resolved to its numeric id in
			// the app's package, e.g. -Dclick=view_id looks up R.id.view_id.
			View target = activity.findViewById(activity.getResources().getIdentifier(click, "id", activity.getPackageName()));
			System.out.println("[start] click @id/" + click);
			target.performClick();
			shadowOf(Looper.getMainLooper()).idle();
			// Only a dialog that is still showing replaces the root; if the click opened no
			// dialog, or the dialog has already closed, the activity window is kept.
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog != null && dialog.isShowing())
				root = dialog.getWindow().getDecorView();
		}
		System.out.println("[start] " + cls.getName() + " (" + root.getWidth() + "x" + root.getHeight() + ")");
		dump(root, 0);

		// The file name is built from the simple class name plus any click, e.g.
		// target/screenshots/StartActivity-view_id.png.
		File out = new File("target/screenshots/" + cls.getSimpleName() + (click.isEmpty() ? "" : "-" + click) + ".png");
		// mkdirs creates target/screenshots on the first run and changes nothing when the
		// directory already exists.
		out.getAbsoluteFile().getParentFile().mkdirs();
		// The bitmap has the root's laid-out size, and NATIVE graphics mode makes draw() render
		// real pixels into it.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (OutputStream os = new FileOutputStream(out)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
		}
		System.out.println("[start] screenshot " + out.getAbsolutePath());
	}

	/**
	 * Walks the tree depth first and prints a line for each shown TextView with text, indented two
	 * spaces per level. A view that is not shown is skipped together with its whole subtree.
	 */
	private static void dump(View v, int depth) {
		if (!v.isShown())
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			StringBuilder sb = new StringBuilder("[start] ");
			for (int i = 0; i < depth; i++)
				sb.append("  ");
			sb.append(v.getClass().getSimpleName());
			// Under Android's resource id layout the top byte 0x7f marks the app's own resources,
			// so only those ids are named and framework or generated ids are left out.
			if (v.getId() != View.NO_ID && (v.getId() >>> 24) == 0x7f)
				sb.append(" @id/").append(v.getResources().getResourceEntryName(v.getId()));
			System.out.println(sb.append(": ").append(((TextView) v).getText()));
		}
		// A ViewGroup that is also a TextView is printed and then searched, so its children are
		// printed too.
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				dump(((ViewGroup) v).getChildAt(i), depth + 1);
	}
}
