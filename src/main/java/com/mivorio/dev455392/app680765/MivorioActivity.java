/*
 * Base screen. onCreate sets the content, then hides the action bar or enables Up from the
 * subclass answers. onStart schedules onDelayedAdLoad for two seconds later, and onStop cancels it
 * if it has not yet run. Up starts the first named parent with clear-top and finishes this screen.
 */
package com.mivorio.dev455392.app680765;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of every screen: sets the screen's content and action bar title, takes Up to the
 * parent named by getParentClassNamesArray when the parent is reachable, and calls the hooks the
 * screens override. The analytics hooks report nowhere.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /** How long after the screen starts onDelayedAdLoad runs. */
    private static final long AD_DELAY_MS = 2000;

    private final Handler handler = new Handler();
    /**
     * Posted on every onStart, so a screen stopped and started again can run onDelayedAdLoad more
     * than once, while one stopped within two seconds never runs it.
     */
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /** Tells whether a screen's theme is of a given family, such as "material". */
    public static class ThemeHelper {
        public boolean hasTheme(Context context, String family) {
            try {
                // The cast fails for a context that is not an Activity, and that case is caught
                // below as false.
                ActivityInfo info = context.getPackageManager().getActivityInfo(((android.app.Activity) context).getComponentName(), 0);
                int theme = info.getThemeResource();
                // Zero means no theme of its own in the manifest. The entry name is lowercased
                // before the match, so family must be lowercase to ever match.
                return theme != 0 && context.getResources().getResourceEntryName(theme).toLowerCase().contains(family);
            } catch (PackageManager.NameNotFoundException | ClassCastException | android.content.res.Resources.NotFoundException e) {
                return false;
            }
        }
    }

    /** Up reaches the parent screen when the theme shows an action bar of the family and a parent is named. */
    public static class ReachabilityChecker extends ThemeHelper {
        public boolean isReachable(Context context, String family) {
            String[] parents = context instanceof MivorioActivity ? ((MivorioActivity) context).getParentClassNamesArray() : null;
            // Needs a MivorioActivity with at least one parent name, and a theme whose entry name
            // contains family.
            return parents != null && parents.length > 0 && hasTheme(context, family);
        }
    }

    protected abstract void setContentView();

    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    /** Called once the screen has been shown for a while; the screens load their ads here. */
    public void onDelayedAdLoad() {
    }

    /** The action bar's colours once known; -1 means no colour, so the theme's stays. */
    protected void onToolbarSwatchReady(int color, int textColor) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subclass sets its layout before the action bar is read, since the bar a layout
        // provides exists only after that.
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (!isToolbarEnabled()) {
                actionBar.hide();
            }
            // The Up arrow is set even on a hidden bar, so it appears if the bar is shown later.
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // -1 for both colours keeps the theme's bar colours until a screen supplies its own.
        onToolbarSwatchReady(-1, -1);
    }

    @Override
    protected void onStart() {
        super.onStart();
        handler.postDelayed(delayedAdLoad, AD_DELAY_MS);
    }

    @Override
    protected void onStop() {
        // Cancels the delayed load if it has not yet run, so it cannot fire while the screen is
        // not visible.
        handler.removeCallbacks(delayedAdLoad);
        super.onStop();
    }

    public void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /** The screens' menus add to an empty base menu; addBaseItems is for base items, of which there are none. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        // addBaseItems has no effect, since the base adds nothing.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            // Uses the first parent name. When isParentReachable returns true,
            // getParentClassNamesArray must hold at least one name.
            Intent up = new Intent().setClassName(this, getParentClassNamesArray()[0])
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(up);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
