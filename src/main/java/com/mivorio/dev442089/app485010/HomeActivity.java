/*
 * Turns the names in R.array.home_screens into a tappable list: each name finds its title string
 * by resource name, and a tap starts the activity class of that name in this same package. The
 * titles array is built index for index from the names, so the tapped position picks the class
 * directly.
 */
package com.mivorio.dev442089.app485010;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The home screen: lists the audio screens of R.array.home_screens by their
 * R.string.<name>_activity_title and opens the one that is picked.
 */
public class HomeActivity extends MivorioActivity implements AdapterView.OnItemClickListener {

    private String[] screens;

    @Override
    protected void setContentView() {
        setContentView(R.layout.home);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.app_name);

        // Kept in a field because onItemClick maps the tapped position back to a name.
        screens = getResources().getStringArray(R.array.home_screens);
        String[] titles = new String[screens.length];
        for (int i = 0; i < screens.length; i++) {
            // A name without a matching string resource gets id 0 from getIdentifier, and
            // getString then throws Resources.NotFoundException.
            titles[i] = getString(getResources().getIdentifier(screens[i] + "_activity_title", "string", getPackageName()));
        }
        ListView list = (ListView) findViewById(R.id.home_list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A name such as "Player" starts <this package>.Player, so every listed screen class must
        // live in this package and be declared as an activity.
        startActivity(new Intent().setClassName(this, getClass().getPackage().getName() + "." + screens[position]));
    }
}
