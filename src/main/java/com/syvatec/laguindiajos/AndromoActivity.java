/*
 * Base class for the app's activities. onCreate first sets up NetworkState and StoreHelper with
 * the activity, then asks the subclass for its content view, and only after that looks up a
 * toolbar view to install as the action bar, showing the Up arrow when isParentReachable returns
 * true. Subclasses override the protected hooks to change these choices, and pressing the Up arrow
 * closes the activity.
 */
package com.syvatec.laguindiajos;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toolbar;

import java.util.Locale;

/**
 * Base of the app's screens: content view, toolbar as action bar and Up navigation.
 */
public abstract class AndromoActivity extends Activity {

    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NetworkState.init(this);
        StoreHelper.init(this);
        // The subclass's layout must be in place before findViewById below, or the toolbar lookup
        // returns null.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            // A layout without a toolbar view leaves the action bar as the window provides it.
            if (toolbar != null) {
                setActionBar(toolbar);
                ActionBar actionBar = getActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
                }
            }
        }
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /**
     * Returns whether the menu is shown: when it has visible items, or when showWhenEmpty is set.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showWhenEmpty) {
        return showWhenEmpty || menu.hasVisibleItems();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item, which is the Up arrow, finishes this screen instead of starting a parent,
        // so whatever lies beneath on the back stack shows again.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }

    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return "";
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
    }

    public static class ThemeHelper {
        /**
         * Whether the screen's theme (the activity's, else the application's) is of the named
         * family, e.g. "material".
         */
        public boolean hasTheme(Context context, String family) {
            // The application's theme is the fallback; the activity's own theme resource replaces
            // it when the package manager knows the component.
            int theme = context.getApplicationInfo().theme;
            if (context instanceof Activity) {
                try {
                    theme = context.getPackageManager().getActivityInfo(((Activity) context).getComponentName(), 0).getThemeResource();
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
            // A theme of 0 means none is set and never matches. Otherwise the match is a
            // case-insensitive substring of the resource entry name, e.g. family "Material"
            // matches an entry "Theme_Material_Light".
            return theme != 0 && context.getResources().getResourceEntryName(theme).toLowerCase(Locale.US).contains(family.toLowerCase(Locale.US));
        }
    }
}
