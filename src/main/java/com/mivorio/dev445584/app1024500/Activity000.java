/*
 * Shows the titles in R.array.activity_000_titles as a list and, on a tap, starts the activity
 * whose fully qualified class name sits at the same position in R.array.activity_000_screens. The
 * two arrays are read separately, so they must keep the same length and order. A name that matches
 * no class ends in an IllegalStateException.
 */
package com.mivorio.dev445584.app1024500;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The root screen: lists every screen of the app by its title and opens the one tapped. Each
 * screen names this class in R.array.activity_000_classes, so Up comes back here.
 */
public class Activity000 extends MivorioActivity {

    @Override
    protected boolean isParentReachable() {
        // The root screen has no parent, so no Up target is offered.
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.app_name);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Menu";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_000);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.app_name);

        // Final so the click listener can index it. Tapping the third title (position 2) opens the
        // class named at index 2 of this array.
        final String[] screens = getResources().getStringArray(R.array.activity_000_screens);
        ListView list = findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.activity_000_titles)));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // Class.forName needs the full package-qualified name. The wrapping exception
                    // turns a wrong array entry into a crash.
                    startActivity(new Intent(Activity000.this, Class.forName(screens[position])));
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
    }
}
