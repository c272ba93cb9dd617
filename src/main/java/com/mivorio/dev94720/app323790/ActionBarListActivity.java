/*
 * Abstract app activity base that also handles list item clicks.
 */
package com.mivorio.dev94720.app323790;

import android.widget.AdapterView;

public abstract class ActionBarListActivity extends MivorioActivity implements AdapterView.OnItemClickListener {

}
