/*
 * Builds the list once in onCreate from the package's declared activities. Class names and labels
 * go into two lists filled in the same order, so a tapped row's position picks its class.
 */
package com.elnovan.melbourne;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The start screen and every station's parent: lists the station screens the manifest declares,
 * by their titles, and opens the one chosen.
 */
public class StationListActivity extends AndromoActivity implements AdapterView.OnItemClickListener {
    private final List<String> classNames = new ArrayList<>();

    @Override
    protected void setContentView() {
        setContentView(R.layout.station_list);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.app_name);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Stations";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.app_name);

        List<CharSequence> titles = new ArrayList<>();
        try {
            PackageManager manager = getPackageManager();
            // Rows keep the order in which the package manager returns the activities.
            for (ActivityInfo info : manager.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
                // In package com.elnovan.melbourne, a class named
                // com.elnovan.melbourne.Radio177070 matches and StationListActivity does not, so
                // this screen never lists itself.
                if (info.name.startsWith(getPackageName() + ".Radio")) {
                    classNames.add(info.name);
                    titles.add(info.loadLabel(manager));
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // The running app's own package is always found, so a failure here is unexpected and
            // stops the screen.
            throw new IllegalStateException(e);
        }
        ListView list = (ListView) findViewById(R.id.stations);
        list.setAdapter(new ArrayAdapter<>(this, R.layout.station_list_row, titles));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Starts the class by name in this app's package; the position always indexes classNames,
        // since both lists match the adapter.
        startActivity(new Intent().setClassName(this, classNames.get(position)));
    }
}
