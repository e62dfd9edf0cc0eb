/*
 * Abstract activity base that adds list item click handling to MivorioActivity.
 */
package com.mivorio.dev640835.app635264;

import android.widget.AdapterView;

public abstract class ActionBarListActivity extends MivorioActivity implements AdapterView.OnItemClickListener {
}
