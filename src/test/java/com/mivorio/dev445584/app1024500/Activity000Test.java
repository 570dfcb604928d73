/*
 * Robolectric test of the root screen, Activity000. It checks that the list shows one row for each
 * entry of the activity_000_screens string array. It also checks that the support action bar is
 * titled "Mivorio" and that isParentReachable reports false.
 */
package com.mivorio.dev445584.app1024500;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Activity000Test {

    @Test
    public void rootScreenListsTheScreens() {
        Activity000 root = Robolectric.setupActivity(Activity000.class);
        ListView list = (ListView) root.findViewById(R.id.list);
        assertEquals(root.getResources().getStringArray(R.array.activity_000_screens).length,
                list.getAdapter().getCount());
        assertEquals("Mivorio", root.getSupportActionBar().getTitle().toString());
        assertFalse(root.isParentReachable());
    }
}
