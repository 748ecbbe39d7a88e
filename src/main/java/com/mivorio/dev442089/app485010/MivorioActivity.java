/*
 * Fixes the order in which the app's activities are set up: the subclass sets its layout through a
 * hook, then the base installs the toolbar. After creation the base reports the toolbar colour
 * and, from a posted callback, starts deferred ad loading. Subclasses steer the base by overriding
 * flags such as isToolbarEnabled, and isParentReachable together with getParentClassNamesArray for
 * Up navigation. ThemeHelper tests the activity's theme by name.
 */
package com.mivorio.dev442089.app485010;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Locale;

/**
 * Base of the app's screens. onCreate lets the screen set its content through the no-argument
 * setContentView() hook, then makes the layout's R.id.toolbar the action bar, with Up when the
 * screen's parent is reachable. Up opens the first activity that getParentClassNamesArray() names.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Checks the activity's theme by name.
     */
    public static class ThemeHelper {

        public ThemeHelper() {
        }

        /** True when the name of the activity's theme (or else the app's) contains themeName. */
        public boolean matchesTheme(Activity activity, String themeName) {
            // The app's theme is the fallback when the activity's own info cannot be found.
            int theme = activity.getApplicationInfo().theme;
            try {
                // getThemeResource itself falls back to the application's theme when the activity
                // declares none.
                theme = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).getThemeResource();
            } catch (PackageManager.NameNotFoundException e) {
                // not in the manifest: the app's theme
            }
            // A theme of 0 means there is none and gives false; otherwise this is a
            // case-insensitive substring test on the entry name, so "dark" matches any name
            // containing "Dark".
            return theme != 0 && activity.getResources().getResourceEntryName(theme)
                .toLowerCase(Locale.US).contains(themeName.toLowerCase(Locale.US));
        }
    }

    /** Sets the screen's content; onCreate calls it before the toolbar is set up. */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must run before findViewById, which finds no toolbar until the layout is set.
        setContentView();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // A layout without R.id.toolbar, or a screen that leaves isToolbarEnabled false, keeps
        // whatever action bar the theme provides.
        if (isToolbarEnabled() && toolbar != null) {
            setSupportActionBar(toolbar);
            // After setSupportActionBar, getSupportActionBar is non-null; the Up arrow shows only
            // for screens that override isParentReachable.
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // No palette is taken from an image here: the swatch is the toolbar's own colour, and the
        // accent (-1) is left to the screen to derive from the toolbar theme.
        if (getSupportActionBar() != null) {
            // This runs only when an action bar exists, that is, when onCreate installed the
            // toolbar or the theme supplies its own bar.
            onToolbarSwatchReady(ThemeUtils.getThemeColor(this, R.attr.colorPrimary), -1);
        }
        // Posted to the decor view so onDelayedAdLoad runs later from the main thread's queue, not
        // inside onPostCreate.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * The screens finish their menus here. The base adds no items of its own, so the inflater
     * and the flag are not used.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        // This overload is not an override, so the framework never calls it; only screens that
        // call it reach the base menu handling.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String[] parents = getParentClassNamesArray();
        // Up navigation needs all three conditions: the home button, a reachable parent and at
        // least one named parent; otherwise the default handling runs.
        if (item.getItemId() == android.R.id.home && isParentReachable() && parents.length > 0) {
            // The name must be a full class name. CLEAR_TOP brings back an existing parent
            // instance by finishing the activities above it, and finish() closes this screen even
            // when no such instance existed.
            startActivity(new Intent().setClassName(this, parents[0]).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Called with the toolbar's colour and an accent colour, -1 for none. */
    protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {
    }

    /** Called once the screen is up, for the ads that wait until then. */
    public void onDelayedAdLoad() {
    }

    protected String getActivityTypeForAnalytics() {
        return null;
    }

    protected String getActivityTitleForAnalytics() {
        return null;
    }

    protected boolean isToolbarEnabled() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * False by default, so a screen gets neither the Up arrow nor Up handling unless it overrides
     * this method and getParentClassNamesArray.
     */
    protected boolean isParentReachable() {
        return false;
    }

    /**
     * Empty by default; only the first entry is ever used.
     */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }
}
