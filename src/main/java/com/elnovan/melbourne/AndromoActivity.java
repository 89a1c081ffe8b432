/*
 * Sets up every screen in the same way. onCreate calls the subclass's setContentView hook first,
 * so the toolbar view can be found, and makes that view the action bar when the subclass allows
 * it. The Up arrow is shown only when isParentReachable says a parent exists. Pressing Up goes
 * through getParentIntent, which walks getParentClassNamesArray and opens the first class that
 * resolves, clearing the screens above it.
 */
package com.elnovan.melbourne;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: the subclass gives its layout through the setContentView() hook, the
 * Toolbar of that layout becomes the action bar, and Up leads to the parent screen when one is
 * reachable.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Sets the screen's layout; called from onCreate. */
    protected abstract void setContentView();

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    /** False leaves the window and status bar colours as the theme gives them. */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** Called with the toolbar's background and title colours once they are known. */
    protected void onToolbarSwatchReady(int backgroundColor, int titleTextColor) {
    }

    public void onDelayedAdLoad() {
    }

    protected boolean isParentReachable() {
        return false;
    }

    /** Class names of the screens that can be this one's parent. */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must run before findViewById, because the toolbar exists only once the subclass's
        // layout is set.
        setContentView();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (isToolbarEnabled() && toolbar != null) {
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            // The default isParentReachable returns false, so only subclasses that override it
            // show the Up arrow.
            if (actionBar != null && isParentReachable()) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
        Log.d("Analytics", getActivityTypeForAnalytics() + ": " + getActivityTitleForAnalytics());
    }

    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        } else {
            // With no action bar, as when the toolbar is disabled or missing, the title goes to
            // the window instead.
            setTitle(resId);
        }
    }

    /** Ends the subclass's onCreateOptionsMenu(Menu); the menu is then shown. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean detail) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent parent = getParentIntent();
        // Up is handled here only when a parent resolves; in every other case the item falls
        // through to the superclass.
        if (item.getItemId() == android.R.id.home && parent != null) {
            // CLEAR_TOP brings back an existing parent and drops the screens above it, and finish
            // closes this one as well.
            startActivity(parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** An intent for the first parent class that is another screen of this app, or null. */
    Intent getParentIntent() {
        for (String className : getParentClassNamesArray()) {
            Intent intent = new Intent().setClassName(this, className);
            // Skipping this screen's own class stops Up from reopening the same screen, and a null
            // resolveActivity means no such activity is declared.
            if (!className.equals(getClass().getName())
                    && getPackageManager().resolveActivity(intent, 0) != null) {
                return intent;
            }
        }
        return null;
    }

    /** Finds out once per screen class whether its parent can be opened. */
    public static class ParentChecker {
        private Boolean reachable;

        public boolean isReachable(AndromoActivity activity, String style) {
            // The first answer is cached and style is not consulted, so later calls on the same
            // checker never look again.
            if (reachable == null) {
                reachable = activity.getParentIntent() != null;
            }
            return reachable;
        }
    }
}
