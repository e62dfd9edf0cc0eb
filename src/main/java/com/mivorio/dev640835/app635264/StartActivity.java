/*
 * Reads activity_000_classes, a list of simple class names, and shows each one's title. Each title
 * is found by the resource name "<class>_activity_title". A tap loads the class with that name
 * from the app's package. An Activity subclass is started; any other class is constructed with no
 * arguments and given this screen through its runIntent(Context). The overridden hooks fix this
 * screen as a top-level dashboard with a toolbar and no parent.
 */
package com.mivorio.dev640835.app635264;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The start screen: lists the screens of activity_000_classes by their titles and opens the one
 * tapped.
 */
public class StartActivity extends ActionBarListActivity {
	/**
	 * Kept in the same order as the adapter's titles, so a tapped position indexes straight into
	 * it.
	 */
	private String[] classNames;

	@Override
	protected void setContentView() {
		setContentView(R.layout.activity_000);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Dashboard";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return new String[0];
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		classNames = getResources().getStringArray(R.array.activity_000_classes);
		String[] titles = new String[classNames.length];
		for (int i = 0; i < classNames.length; i++)
			titles[i] = getString(getResources().getIdentifier(classNames[i] + "_activity_title", "string", getPackageName()));
		ListView list = (ListView) findViewById(R.id.list);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(getMenuInflater(), menu, true);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		try {
			Class<?> cls = Class.forName(getPackageName() + "." + classNames[position]);
			// A class that is not an Activity needs a public no-argument constructor and a public
			// runIntent(Context) method.
			if (android.app.Activity.class.isAssignableFrom(cls))
				startActivity(new Intent(this, cls));
			else
				cls.getMethod("runIntent", Context.class).invoke(cls.newInstance(), this);
		} catch (ReflectiveOperationException e) {
			// A missing class, constructor or method, or an exception thrown inside runIntent, is
			// rethrown unchecked with the class name as its message.
			throw new IllegalStateException(classNames[position], e);
		}
	}
}
