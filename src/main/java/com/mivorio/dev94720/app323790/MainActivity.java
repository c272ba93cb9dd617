package com.mivorio.dev94720.app323790;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

/**
 * The launcher: opens the screen tapped in the dashboard's list.
 */
public class MainActivity extends ActionBarListDashboardActivity {
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        startActivity(new Intent().setClassName(this, getPackageName() + "." + classNames[position]));
    }
}
