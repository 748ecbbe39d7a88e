/*
 * Resolves the package's launcher intent as the system would and builds that activity through
 * Robolectric's lifecycle. It then checks that the activity is HomeActivity, that its support
 * action bar carries the app name and that its toolbar is visible.
 */
package com.mivorio.dev442089.app485010;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    @Test
    public void launchingTheAppShowsTheHomeScreenWithItsTitleAndToolbar() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
            .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The launch target is known only by class name, so it is loaded reflectively and narrowed
        // to Activity.
        Class<? extends Activity> home =
            Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() drives the activity through create, start and resume, so the action bar exists
        // when it is read.
        AppCompatActivity activity = (AppCompatActivity) Robolectric.buildActivity(home, launch).setup().get();

        assertSame(HomeActivity.class, activity.getClass());
        assertEquals(activity.getString(R.string.app_name), activity.getSupportActionBar().getTitle());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.toolbar).getVisibility());
    }
}
