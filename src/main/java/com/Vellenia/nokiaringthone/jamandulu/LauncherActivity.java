/*
 * Builds the start screen from the app's manifest: every declared activity except this one gets a
 * list row titled with its label resource, and a tap starts that activity by class name.
 */
package com.Vellenia.nokiaringthone.jamandulu;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's start and the screens' parent: lists the screens that the app declares, by their
 * titles, and opens the one tapped.
 */
public class LauncherActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    /**
     * Class names kept in the same order as the adapter's titles, so a tapped row's position picks
     * its activity.
     */
    private final List<String> screens = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<String> titles = new ArrayList<String>();
        try {
            // GET_ACTIVITIES fills in the activities array that is read here.
            for (ActivityInfo activity : getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
                if (!activity.name.equals(getClass().getName())) {
                    screens.add(activity.name);
                    // Each listed activity must declare its own label resource, since labelRes is
                    // read directly.
                    titles.add(getString(activity.labelRes));
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package is always installed, so this exception is turned into an
            // unchecked one.
            throw new IllegalStateException(e);
        }
        ListView list = new ListView(this);
        list.setId(android.R.id.list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // setClassName with a Context uses this app's package, so only the app's own activities
        // are started.
        startActivity(new Intent().setClassName(this, screens.get(position)));
    }
}
