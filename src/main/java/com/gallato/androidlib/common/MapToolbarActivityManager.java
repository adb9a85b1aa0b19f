/*
 * Builds the map screen's toolbar and its menu and keeps the menu in step with the race and the
 * leaderboard. initializeActionBar must run first: it inflates the menu into the toolbar's
 * ActionMenuView and stores it, and every other method reads that menu. Item clicks go back to the
 * TracMapActivity's handlers. Once the race has loaded, setupEventElements reveals the race tools,
 * and selectMap resets the leaderboard toggle to its open-offering state.
 */
package com.gallato.androidlib.common;

import android.content.Intent;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;

import com.gallato.androidlib.App;
import com.gallato.androidlib.R;
import com.gallato.androidlib.map.TracMapActivity;
import com.gallato.androidlib.map.leaderboard.LeaderboardManager;

/**
 * The map screen's toolbar: Up, the event and race names, and the menu of the screen's tools
 * (leaderboard open/close, class selection, settings, performance table).
 */
public class MapToolbarActivityManager {

    private static final String CLASS_NAME = MapToolbarActivityManager.class.getSimpleName();
    /**
     * Started by class name, not by a class reference, so an activity of this name must be
     * declared in the app's manifest or startActivity throws.
     */
    private static final String PERFORMANCE_TABLE_ACTIVITY = "com.gallato.androidlib.performance.PerformanceTableActivity";

    private final TracMapActivity activity;
    private final LeaderboardManager leaderboardManager;
    /**
     * Set by initializeActionBar; it is null before, so the other methods must not run earlier.
     */
    private Menu menu;

    public MapToolbarActivityManager(TracMapActivity activity, LeaderboardManager leaderboardManager) {
        this.activity = activity;
        this.leaderboardManager = leaderboardManager;
    }

    public void initializeActionBar() {
        Toolbar toolbar = activity.findViewById(R.id.map_toolbar);
        activity.setSupportActionBar(toolbar);
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            // The names go into the toolbar's own title and subtitle views (setEventAndRaceNames),
            // so the action bar's title is hidden.
            actionBar.setDisplayShowTitleEnabled(false);
        }
        ActionMenuView menuView = activity.findViewById(R.id.map_toolbar_menu);
        menu = menuView.getMenu();
        activity.getMenuInflater().inflate(R.menu.map_toolbar, menu);
        menuView.setOnMenuItemClickListener(this::onMenuItemClick);
        // The tools that need the race appear once it has loaded (setupEventElements).
        menu.findItem(R.id.close_leaderboard_menu).setVisible(false);
        menu.findItem(R.id.open_leaderboard_menu).setVisible(false);
        menu.findItem(R.id.select_class_menu).setVisible(false);
        menu.findItem(R.id.performance_table_menu).setVisible(false);
    }

    private boolean onMenuItemClick(MenuItem item) {
        int id = item.getItemId();
        // Open and close are one toggle shown as two items: the activity flips the leaderboard,
        // then the manager's actual visibility decides which item stays, e.g. after opening only
        // the close item is visible.
        if (id == R.id.open_leaderboard_menu || id == R.id.close_leaderboard_menu) {
            activity.onLeaderboardClick(item);
            boolean open = leaderboardManager.isLeaderboardVisible();
            menu.findItem(R.id.open_leaderboard_menu).setVisible(!open);
            menu.findItem(R.id.close_leaderboard_menu).setVisible(open);
        } else if (id == R.id.select_class_menu) {
            activity.onSelectClassClick(item);
        } else if (id == R.id.settings_menu) {
            activity.onSettingsClick();
        } else if (id == R.id.performance_table_menu) {
            openPerformanceTable();
        } else {
            // Items not listed here are reported as not handled.
            return false;
        }
        return true;
    }

    private void openPerformanceTable() {
        Intent intent = new Intent().setClassName(activity, PERFORMANCE_TABLE_ACTIVITY);
        // The performance screen gets the event database, the event and race names and the same
        // title font through these extras.
        intent.putExtra("EVENT_DATABASE", activity.getIntentEventDbName());
        intent.putExtra("EVENT_NAME", activity.getIntentEventName());
        intent.putExtra("RACE_NAME", activity.getIntentRaceData().getName());
        intent.putExtra("GALLATO_TITLE_BAR_FONT", activity.getIntent().getStringExtra("GALLATO_TITLE_BAR_FONT"));
        activity.startActivity(intent);
    }

    /**
     * Called on the UI thread once the race has loaded: the leaderboard, the class selection
     * (races of more than one class) and the performance table become available.
     */
    public void setupEventElements() {
        // With no race loaded the race tools stay hidden as initializeActionBar left them.
        if (App.getEventData() == null) {
            return;
        }
        selectMap();
        // Shown only for more than one class: a race with a single class gets no class selection
        // item.
        menu.findItem(R.id.select_class_menu).setVisible(App.getEventData().getCompetitorClassesMap().size() > 1);
        menu.findItem(R.id.performance_table_menu).setVisible(true);
    }

    /**
     * Shows the event name and the race name, in the title font the embedding app gave, if any.
     */
    public void setEventAndRaceNames() {
        TextView title = activity.findViewById(R.id.map_toolbar_title);
        TextView subtitle = activity.findViewById(R.id.map_toolbar_subtitle);
        title.setText(activity.getIntentEventName());
        subtitle.setText(activity.getIntentRaceData().getName());
        String font = activity.getIntent().getStringExtra("GALLATO_TITLE_BAR_FONT");
        if (!TextUtils.isEmpty(font)) {
            try {
                title.setTypeface(Typeface.createFromAsset(activity.getAssets(), font));
            } catch (RuntimeException e) {
                Log.w(CLASS_NAME, "Unable to load the title font " + font, e);
            }
        }
    }

    /**
     * The map is in front: the menu offers to open the leaderboard.
     */
    public void selectMap() {
        menu.findItem(R.id.open_leaderboard_menu).setVisible(true);
        menu.findItem(R.id.close_leaderboard_menu).setVisible(false);
    }
}
