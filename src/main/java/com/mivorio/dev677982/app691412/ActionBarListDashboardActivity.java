/*
 * Abstract DashboardActivity subtype whose subclasses must also handle adapter item clicks.
 */
package com.mivorio.dev677982.app691412;

import android.widget.AdapterView;

public abstract class ActionBarListDashboardActivity extends DashboardActivity implements AdapterView.OnItemClickListener
{
}
