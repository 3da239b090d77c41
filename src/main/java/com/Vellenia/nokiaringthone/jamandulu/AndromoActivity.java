/*
 * Gives every screen the same setup. onCreate lets the subclass set its layout, then turns
 * R.id.toolbar into the action bar when the subclass enables a toolbar and the layout has one. The
 * up arrow shows only when isParentReachable is true. onPostCreate then hands the theme's toolbar
 * text colour and the ad callback to hooks that do nothing here. Pressing up asks parentIntent for
 * the first declared parent, starts it and finishes this screen.
 */
package com.Vellenia.nokiaringthone.jamandulu;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens: it sets the screen's layout and toolbar, leads up to the parent
 * screen, and tells the screen the toolbar's colours and when its ad space is ready.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Tells whether a screen's parent screen can be opened. */
    public static class ParentReachability {
        /** True when the app declares one of the screen's parent classes; style names the look of the way up. */
        public boolean check(Activity activity, String style) {
            // The result depends only on parentIntent finding a declared parent; the style
            // argument plays no part in it.
            return parentIntent(activity) != null;
        }
    }

    /**
     * Returns an intent for the first name in getParentClassNamesArray that the package manager
     * knows as an activity, so the array's order sets the priority. A screen that is not an
     * AndromoActivity, or one whose names all miss, gets null.
     */
    private static Intent parentIntent(Activity activity) {
        if (activity instanceof AndromoActivity) {
            for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
                ComponentName parent = new ComponentName(activity, name);
                try {
                    // This lookup only tests that the class exists: it throws
                    // NameNotFoundException for an undeclared class, and the loop moves on to the
                    // next name.
                    activity.getPackageManager().getActivityInfo(parent, 0);
                    return new Intent().setComponent(parent);
                } catch (PackageManager.NameNotFoundException e) {
                    // not this one
                }
            }
        }
        return null;
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before findViewById, or the toolbar lookup below finds nothing.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    /** Once the screen's own onCreate has run: the toolbar's colours, then the ad space. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        // The background argument is always -1 here. A theme without toolbar_theme resolves to id
        // 0, so the text colour is -1 as well; otherwise the colour is read from the resolved
        // toolbar theme.
        onToolbarSwatchReady(-1, themeId != 0 ? ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, themeId)) : -1);
        // The ad stand-in is ready at once.
        onDelayedAdLoad();
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /** The toolbar's background colour (-1 for none) and text colour. */
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    }

    public void onDelayedAdLoad() {
    }

    /** The screens call this once their menu is inflated; the base adds no items of its own. */
    protected boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean addOwnItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            // CLEAR_TOP closes the screens above the parent when the parent is already in the
            // task, and finish removes this screen in either case.
            startActivity(parentIntent(this).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
