package com.mivorio.dev94720.app323790;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: inflates the screen's layout through {@link #setContentView()}, sets up the
 * toolbar with its swatch, and sends Up back to the launcher.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Theme checks shared by the screens.
     */
    public static class MivorioActivityHelper {
        /**
         * Tells whether the activity's theme is of the given style (its name contains it), which is
         * when the toolbar offers Up to the parent screen.
         */
        public boolean isParentReachable(Activity activity, String style) {
            try {
                int theme = activity.getPackageManager().getActivityInfo(
                        new ComponentName(activity, activity.getClass()), 0).getThemeResource();
                return theme != 0 && activity.getResources().getResourceEntryName(theme)
                        .toLowerCase().contains(style.toLowerCase());
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        final int[] swatch = ThemeUtils.getSwatch(this, ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme));
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (isToolbarEnabled() && toolbar != null) {
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
        if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            getWindow().setStatusBarColor(swatch[0]);
        // The swatch and the ads come once the screen's own onCreate has built its views.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (isFinishing())
                    return;
                onToolbarSwatchReady(swatch[0], ThemeUtils.getTextColor(swatch));
                onDelayedAdLoad();
            }
        });
    }

    protected void setToolbarTitle(int titleId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setTitle(titleId);
        else
            setTitle(titleId);
    }

    /**
     * Ends a screen's own menu set-up; the result is what the screen returns.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean result) {
        super.onCreateOptionsMenu(menu);
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Runs once the screen is shown; screens load their content ads here. */
    public void onDelayedAdLoad() {
    }

    /** Hands the toolbar theme's colour and body text colour to the screen. */
    protected void onToolbarSwatchReady(int color, int textColor) {
    }
}
