/*
 * Abstract dashboard activity base that also receives list item clicks.
 */
package com.mivorio.dev94720.app323790;

import android.widget.AdapterView;

public abstract class ActionBarListDashboardActivity extends DashboardActivity implements AdapterView.OnItemClickListener {

}
