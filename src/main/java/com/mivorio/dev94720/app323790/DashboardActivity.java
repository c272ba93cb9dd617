/*
 * Builds a tappable list of this app's screens from a string-array resource of class names, each
 * shown by the label its activity declares in the manifest. The base class's onCreate runs
 * setContentView() first, so the list view exists before it is looked up. Row taps go to the
 * subclass, which must itself implement the item-click listener.
 */
package com.mivorio.dev94720.app323790;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Lists the app's screens, {@link #getParentClassNamesArray()}, by their labels; a tap goes to the
 * subclass's {@link AdapterView.OnItemClickListener}.
 */
public abstract class DashboardActivity extends MivorioActivity {
    protected String[] classNames;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Row positions follow this array's order, so a tapped position indexes straight into
        // classNames.
        classNames = getParentClassNamesArray();
        String[] labels = new String[classNames.length];
        for (int i = 0; i < classNames.length; i++) {
            try {
                // Each name is resolved as an activity of this package, e.g. "Foo" becomes package
                // + ".Foo".
                labels[i] = getPackageManager().getActivityInfo(new ComponentName(getPackageName(),
                        getPackageName() + "." + classNames[i]), 0).loadLabel(getPackageManager()).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // A name with no activity declared in the manifest is shown as the raw class name
                // instead of a label.
                labels[i] = classNames[i];
            }
        }
        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, labels));
        // Throws ClassCastException when the subclass does not implement OnItemClickListener.
        list.setOnItemClickListener((AdapterView.OnItemClickListener) this);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.dashboard);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.app_name);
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
}
