/*
 * Abstract base that pairs DashboardActivity with an AdapterView item click listener.
 */
package com.mivorio.dev640835.app635264;

import android.widget.AdapterView;

public abstract class ActionBarListDashboardActivity extends DashboardActivity implements AdapterView.OnItemClickListener {
}
