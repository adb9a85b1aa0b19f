/*
 * Runs the leaderboard drawer of the race map. The constructor wires the show-filter, search and
 * sort controls to race preferences. initializeLeaderboardAdapter then groups the sorted results
 * by competitor class and binds them to a sticky-header RecyclerView with swipe actions. It must
 * run before refreshes or swipes do anything, because adapter and competitorMarkerManager stay
 * null until then. Refreshes go through refreshLeaderboardFromAnyThread, which runs the refresh on
 * the main thread or posts it there and returns a Semaphore that is released once it has run.
 * Notification subscriptions are kept in a preferences file keyed by competitor id and synced with
 * a remote endpoint on background threads.
 */
package com.gallato.androidlib.map.leaderboard;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.gallato.androidlib.App;
import com.gallato.androidlib.ApplicationSettings;
import com.gallato.androidlib.R;
import com.gallato.androidlib.api.ApiHelper;
import com.gallato.androidlib.competitorinfo.CompetitorDetailsActivity;
import com.gallato.androidlib.map.TracMapActivity;
import com.gallato.androidlib.map.autoproduce.AutoProducer;
import com.gallato.androidlib.map.drawables.competitor.CompetitorMarker;
import com.gallato.androidlib.map.drawables.competitor.CompetitorMarkerManager;
import com.gallato.androidlib.map.drawables.competitor.SelectionType;
import com.gallato.androidlib.map.leaderboard.models.LeaderboardClass;
import com.gallato.androidlib.map.leaderboard.models.LeaderboardClassFactory;
import com.gallato.androidlib.map.leaderboard.models.LeaderboardCompetitor;
import com.gallato.androidlib.stickyheaders.StickyHeaderLayoutManager;
import com.gallato.androidlib.utils.OnRowClickListener;
import com.gallato.calculation.lib.api.data.IResultItem;
import com.gallato.model.lib.api.event.EventType;
import com.gallato.model.lib.api.event.ICompetitor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Semaphore;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Implements OnRowClickListener so rows can report taps back here; only the two-argument form with
 * an ImageView extra does any work.
 */
public class LeaderboardManager implements OnRowClickListener {

    private static final String TAG = LeaderboardManager.class.getSimpleName();

    /**
     * Fallback passed to SelectionType.valueOf when no selection type has been stored in the race
     * preferences.
     */
    private static final String ALL = "ALL";

    /**
     * Race-preference key that holds the chosen SelectionType's name.
     */
    private static final String SELECTION_TYPE = "selectionType";

    /**
     * Null until initializeLeaderboardAdapter runs, so every listener set up in the constructor
     * checks it before use.
     */
    public LeaderboardRecyclerAdapter adapter;

    /**
     * When this holds an event whose action is not ACTION_UP, refreshes that are not forced are
     * skipped so the list doesn't change under a gesture.
     */
    private MotionEvent lastMotionEvent = null;

    /**
     * Holds the most recently posted refresh so onDestroy can remove it from the handler.
     */
    private Runnable refreshLeaderboard;

    /**
     * Bound to the main looper so that posted refreshes touch the adapter on the UI thread.
     */
    private Handler handler;

    /**
     * Persisted in the race preferences as "sortField" (the enum name) and "sortAsc" (a boolean),
     * and exposed through getSortData.
     */
    private SortData sortData;

    private RecyclerView recyclerView;

    private TracMapActivity tracMapActivity;

    private boolean hasHandicap;

    /**
     * Wall-clock millis of the last refresh that reached the adapter; it is 0 until then, so
     * isStaleList reports true before the first refresh.
     */
    private long lastRefreshTime;

    private CompetitorMarkerManager competitorMarkerManager;

    /**
     * Read from the GALLATO_NOTIFICATIONS_URL intent extra during initialization; both subscribe
     * and unsubscribe URLs are built from it.
     */
    private String subscriptionsURL;

    private String raceId;

    /**
     * Looks up the activity's leaderboard views and attaches their listeners; the list itself is
     * built later by initializeLeaderboardAdapter.
     */
    public LeaderboardManager(final TracMapActivity tracMapActivity, String raceId) {
        this.tracMapActivity = tracMapActivity;
        this.handler = new Handler(tracMapActivity.getMainLooper());

        this.recyclerView = tracMapActivity.findViewById(R.id.recycler_view);

        this.raceId = raceId;

        final TextView filter = tracMapActivity.findViewById(R.id.leaderboard_show);
        // Shows the stored selection as the label before the user opens the menu.
        prepareSelection(filter);
        filter.setOnClickListener(v -> {
            PopupMenu popup = new PopupMenu(tracMapActivity, v);
            popup.inflate(R.menu.show_competitors);
            popup.setOnMenuItemClickListener(item -> {
                // Any menu item other than "show all" and "show selected" maps to
                // ONLY_TOP_AND_SELECTED.
                SelectionType selection =
                        item.getItemId() == R.id.select_show_all ? SelectionType.ALL : item.getItemId() == R.id.select_show_selected ? SelectionType.ONLY_SELECTED : SelectionType.ONLY_TOP_AND_SELECTED;
                // The marker manager arrives in initializeLeaderboardAdapter; if the user picks
                // before that, the choice is still saved and is applied later by
                // restoreUserPreferences.
                if (competitorMarkerManager != null) {
                    competitorMarkerManager.setSelectionType(selection);
                }
                SharedPreferences.Editor editor = tracMapActivity.getRacePreferences().edit();
                editor.putString(SELECTION_TYPE, selection.name());
                editor.apply();
                // prepareSelection re-reads the preference rather than taking the choice, which
                // works because apply() updates the in-memory preferences at once.
                prepareSelection((TextView) v);
                // Forced, so the refresh runs even while a touch gesture is in progress.
                refreshLeaderboardFromAnyThread(true);
                return false;
            });

            popup.show();
        });


        final ImageView filterButton = tracMapActivity.findViewById(R.id.leaderboard_filter);
        // mutate() gives this view its own drawable state, so the tint does not spread to other
        // users of the same icon resource.
        filterButton.getDrawable().mutate().setColorFilter(ContextCompat.getColor(tracMapActivity, R.color.textSecondary), PorterDuff.Mode.SRC_ATOP);

        final RelativeLayout toolbar = tracMapActivity.findViewById(R.id.leaderboard_toolbar);

        final RelativeLayout searchPanel = tracMapActivity.findViewById(R.id.leaderboardSearchPanel);

        // The search panel takes the toolbar's place until cancel is tapped.
        filterButton.setOnClickListener(v -> {
            searchPanel.setVisibility(View.VISIBLE);
            toolbar.setVisibility(View.GONE);
        });

        final TextView cancel = tracMapActivity.findViewById(R.id.leaderboardTextSearchClear);
        final EditText search = tracMapActivity.findViewById(R.id.leaderboardTextSearch);
        // Restores the toolbar, clears the query and the adapter filter, and hides the keyboard.
        cancel.setOnClickListener(v -> {
            searchPanel.setVisibility(View.GONE);
            toolbar.setVisibility(View.VISIBLE);
            search.setText("");
            if (adapter != null) {
                adapter.filter("");
            }

            // The keyboard can only be hidden through a window token, which is taken from
            // whichever view currently holds focus; with no focused view nothing is hidden.
            View view = tracMapActivity.getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) tracMapActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        });

        search.addTextChangedListener(new TextWatcher() {
                                          @Override
                                          public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                                          }

                                          @Override
                                          public void onTextChanged(CharSequence s, int start, int before, int count) {
                                              // Filters on every keystroke with the whole current
                                              // text, not only the changed part.
                                              if (adapter != null) {
                                                  adapter.filter(s.toString());
                                              }
                                          }

                                          @Override
                                          public void afterTextChanged(Editable s) {
                                          }
                                      }
        );

        sortData = new SortData();
        // Ascending is the default when "sortAsc" has never been stored.
        sortData.sortDirection = tracMapActivity.getRacePreferences().getBoolean("sortAsc", true) ? SortData.SortDirection.ASC : SortData.SortDirection.DESC;
        // Orienteering events default to sorting by name and all others by position; valueOf
        // throws IllegalArgumentException if the stored name is not a SortField constant.
        String defaultSortField = tracMapActivity.eventType == EventType.ORIENTEERING ? "NAME" : "POSITION";
        sortData.sortField = SortData.SortField.valueOf(tracMapActivity.getRacePreferences().getString("sortField", defaultSortField));

        final TextView sort = tracMapActivity.findViewById(R.id.leaderboard_sort_by);

        prepareSorting(sort);

        // Sorting is picked in two steps that share the same anchor view: a field menu, then a
        // direction menu. The field is saved right away, while the direction and the refresh
        // happen only if an item in the second menu is picked.
        sort.setOnClickListener(v -> {
            PopupMenu popup = new PopupMenu(tracMapActivity, v);
            popup.inflate(R.menu.sorting_options);
            popup.setOnMenuItemClickListener(item -> {
                // Items other than rank, short name and name also map to SHORT_NAME, so HANDICAP
                // is never chosen from this menu.
                sortData.sortField = item.getItemId() == R.id.sort_by_rank ? SortData.SortField.POSITION : item.getItemId() == R.id.sort_by_short_name
                        ? SortData.SortField.SHORT_NAME : item.getItemId() == R.id.sort_by_name ? SortData.SortField.NAME : SortData.SortField.SHORT_NAME;
                SharedPreferences.Editor editor = tracMapActivity.getRacePreferences().edit();
                editor.putString("sortField", sortData.sortField.name());
                editor.apply();
                PopupMenu popup1 = new PopupMenu(tracMapActivity, v);
                popup1.inflate(R.menu.sorting_direction);
                popup1.setOnMenuItemClickListener(item1 -> {
                    sortData.sortDirection =
                            item1.getItemId() == R.id.sort_ascending ? SortData.SortDirection.ASC : SortData.SortDirection.DESC;
                    SharedPreferences.Editor editor1 = tracMapActivity.getRacePreferences().edit();
                    editor1.putBoolean("sortAsc", sortData.sortDirection == SortData.SortDirection.ASC);
                    editor1.apply();
                    prepareSorting((TextView) v);
                    refreshLeaderboardFromAnyThread(true);

                    return true;
                });
                // Relabels with the new field at once, before the direction is chosen.
                prepareSorting((TextView) v);
                popup1.show();
                return true;
            });
            popup.show();
        });
    }

    /**
     * Sets up swipe actions on rows: a left swipe opens competitor details, and a right swipe
     * follows the competitor on the map and closes the tray. The drag flags are 0 and onMove
     * returns false, so rows can't be reordered.
     */
    private void initSwipe() {
        ItemTouchHelper.SimpleCallback simpleItemTouchCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.RIGHT | ItemTouchHelper.LEFT) {
            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, final int direction) {
                int position = viewHolder.getAdapterPosition();
                // Rebinding the row makes the swiped view come back instead of staying dismissed,
                // since no item is actually removed.
                adapter.notifyItemChanged(position);
                // Competitor rows carry their LeaderboardCompetitor as the view tag; a row with
                // any other tag does nothing when swiped.
                Object tag = viewHolder.itemView.getTag();
                if (tag instanceof LeaderboardCompetitor) {
                    if (direction == ItemTouchHelper.LEFT) {
                        openAdditionalCompetitorInformationActivity(((LeaderboardCompetitor) tag).getCompetitor());
                    } else {
                        // competitorMarkerManager is set because initSwipe is only called from
                        // initializeLeaderboardAdapter after that assignment.
                        competitorMarkerManager.followCompetitor(((LeaderboardCompetitor) tag).getCompetitor());
                        tracMapActivity.mapToolbarActivityManager.selectMap();
                        closeLeaderboardTray();
                    }
                }
            }

            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                // A 112 dp cap converted to pixels; at a display density of 2.0 that is 224 px.
                int maxSwipeDistance = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 112, tracMapActivity.getResources().getDisplayMetrics());
                // Only ItemViewHolder rows are drawn here, and super is called only inside this
                // branch, so other holders are not translated at all.
                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE && (viewHolder instanceof LeaderboardRecyclerAdapter.ItemViewHolder)) {
                    View itemView = viewHolder.itemView;

                    // The icon is a square one third of the row height, inset by the same amount:
                    // a 60 px row gives a margin of 20, so the icon spans 20 to 40 px on both
                    // axes.
                    float iconMargin = ((float) itemView.getBottom() - itemView.getTop()) / 3;
                    Paint paint = new Paint();
                    // A positive dX is a right swipe (follow on map), which reveals a primaryDark
                    // strip from the left edge.
                    if (dX > 0) {
                        paint.setColor(ContextCompat.getColor(tracMapActivity, R.color.primaryDark));
                        RectF background = new RectF(itemView.getLeft(), itemView.getTop(), dX, itemView.getBottom());
                        c.drawRect(background, paint);
                        Bitmap icon = BitmapFactory.decodeResource(tracMapActivity.getResources(), R.drawable.ic_filter_center_focus_white_24dp);
                        RectF icon_dest = new RectF(itemView.getLeft() + iconMargin, itemView.getTop() + iconMargin, itemView.getLeft() + 2 * iconMargin,
                                itemView.getBottom() - iconMargin);
                        c.drawBitmap(icon, null, icon_dest, paint);
                        // The cap is applied after the background is drawn, so only the row's
                        // translation stops at the limit: with dX 300 and a cap of 224, the row
                        // moves 224 px.
                        if (dX > maxSwipeDistance) {
                            dX = maxSwipeDistance;
                        }
                    } else {
                        paint.setColor(ContextCompat.getColor(tracMapActivity, R.color.accent));
                        RectF background = new RectF(itemView.getRight() + dX, itemView.getTop(), itemView.getRight(), itemView.getBottom());
                        c.drawRect(background, paint);
                        Bitmap icon = BitmapFactory.decodeResource(tracMapActivity.getResources(), R.drawable.ic_info_white_24dp);
                        RectF icon_dest = new RectF(itemView.getRight() - 2 * iconMargin, itemView.getTop() + iconMargin, itemView.getRight() - iconMargin,
                                itemView.getBottom() - iconMargin);
                        c.drawBitmap(icon, null, icon_dest, paint);
                        if (dX < -maxSwipeDistance) {
                            dX = -maxSwipeDistance;
                        }
                    }
                    // Draws the row shifted by the possibly clamped dX.
                    super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
                }
            }


            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }

        };
        new ItemTouchHelper(simpleItemTouchCallback).attachToRecyclerView(recyclerView);
    }

    boolean hasHandicap() {
        return hasHandicap;
    }

    /**
     * Builds the leaderboard from ApiHelper's sorted results and throws NullPointerException if
     * that list is null. competitorClassIds limits which classes are shown; if it is null, or none
     * of its ids are known, all classes are shown. The adapter and swipe handling are attached
     * before restoreUserPreferences applies the saved selections.
     */
    public void initializeLeaderboardAdapter(CompetitorMarkerManager competitorMarkerManager, final UUID[] competitorClassIds) {

        // Any handicap system other than "NONE" turns handicap on.
        hasHandicap = !(App.getEventData().getHandicapSystem().equals("NONE"));
        this.competitorMarkerManager = competitorMarkerManager;

        List<IResultItem> initialLeaderboardList = ApiHelper.getSortedCompetitors();

        if (initialLeaderboardList == null) {
            throw new NullPointerException();
        }

        // Sort field and label are read again, the same way as in the constructor.
        String defaultSortField = tracMapActivity.eventType == EventType.ORIENTEERING ? "NAME" : "POSITION";
        sortData.sortField = SortData.SortField.valueOf(tracMapActivity.getRacePreferences().getString("sortField", defaultSortField));
        prepareSorting(tracMapActivity.findViewById(R.id.leaderboard_sort_by));

        // Results are appended to their class group in the sorted order that ApiHelper returns. If
        // a result's class id is missing from the map, get returns null and the add throws.
        Map<UUID, LeaderboardClass> competitorClassesMap =
                LeaderboardClassFactory.initialize(App.getEventData().getCompetitorClassesMap().values());
        for (IResultItem resultItem : initialLeaderboardList) {
            UUID competitorClassId = resultItem.getCompetitor().getCompetitorClass().getId();
            competitorClassesMap.get(competitorClassId)
                    .add(new LeaderboardCompetitor(resultItem, competitorMarkerManager, App.getEventData().getEventType()));
        }

        // The prefix keeps params_url up to and including its last slash: "a/b/params" gives
        // "a/b/".
        String url = tracMapActivity.getIntentRaceData().params_url;
        int lastIndex = url.lastIndexOf("/") + 1;
        String prefix = url.substring(0, lastIndex);
        // Parameters Image1UUID, Image2UUID and so on are scanned until the first missing one, so
        // a gap ends the scan. For each image, Comp1UUID onward is scanned until a competitor
        // whose PictureUUID matches it.
        int id = 1;
        // Maps competitor UUIDs to the URL of their picture
        Map<String, String> competitorImageUrls = new HashMap<>();
        while (true) {
            String imageUUID = App.getEventData().getParameters().getParameter("Image" + id + "UUID", null);

            if (imageUUID == null) break;

            String imageUrl = App.getEventData().getParameters().getParameter("Image" + id + "Image");

            int comp = 1;
            while (true) {
                String competitorId = App.getEventData().getParameters().getParameter("Comp" + comp + "UUID", null);
                if (competitorId == null) break;
                String pictureId = App.getEventData().getParameters().getParameter("Comp" + comp + "PictureUUID", null);
                if (pictureId != null && pictureId.equals(imageUUID)) {
                    // URLs starting with "http" in any case are used as is, and others are made
                    // relative to the prefix: "pic.jpg" becomes "a/b/pic.jpg". Only the first
                    // matching competitor gets the image because of the break.
                    competitorImageUrls.put(competitorId, imageUrl.toLowerCase(Locale.ROOT).startsWith("http") ? imageUrl : prefix + imageUrl);
                    Log.d("competitorUUID", prefix + imageUrl);
                    break;
                }
                comp++;
            }
            id++;
        }
        // The same map is stored on App and also given to the adapter below.
        App.setImageMap(competitorImageUrls);


        boolean showNotifications = tracMapActivity.getIntent().getBooleanExtra("GALLATO_NOTIFICATIONS", false);
        subscriptionsURL = tracMapActivity.getIntent().getStringExtra("GALLATO_NOTIFICATIONS_URL");

        List<LeaderboardClass> competitorClasses = new ArrayList<>();

        // Requested ids keep their given order and unknown ids are skipped. A duplicate id adds
        // the same group twice, and the sort below replaces the given order anyway.
        if (competitorClassIds != null) {
            boolean competitorFound = false;
            for (UUID ccid : competitorClassIds) {
                if (competitorClassesMap.get(ccid) != null) {
                    competitorClasses.add(competitorClassesMap.get(ccid));
                    competitorFound = true;
                }
            }
            if (!competitorFound) {
                competitorClasses.addAll(competitorClassesMap.values());
            }
        } else {
            competitorClasses.addAll(competitorClassesMap.values());
        }

        // String.compareTo is case-sensitive, so "Zulu" sorts before "alpha".
        Collections.sort(competitorClasses,
                (lc, lc1) -> lc.getCompetitorClass().getName().compareTo(lc1.getCompetitorClass().getName()));

        adapter = new LeaderboardRecyclerAdapter(competitorClasses, this, this, showNotifications, competitorImageUrls, raceId);

        StickyHeaderLayoutManager layoutManager = new StickyHeaderLayoutManager();
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);

        initSwipe();

        // First fill of the list; restoreUserPreferences below refreshes again once the selections
        // are applied.
        adapter.refreshAndSort();

        restoreUserPreferences(competitorClassesMap);
    }

    /**
     * Applies the saved selected flags to the leaderboard entries and their markers, and the saved
     * selection type to the marker manager. An unreadable stored type is logged, and ALL is used
     * instead.
     */
    private void restoreUserPreferences(Map<UUID, LeaderboardClass> competitorClassesMap) {

        Map<UUID, Boolean> competitorSelectedMap = loadCompetitorStatus(competitorClassesMap);

        SelectionType selectionType = SelectionType.ALL;
        try {
            selectionType = SelectionType.valueOf(tracMapActivity.getRacePreferences().getString(SELECTION_TYPE, ALL));

        } catch (IllegalArgumentException e) {
            Log.e("Leaderborad", "Error getting the selection type", e);
        }

        competitorMarkerManager.setSelectionType(selectionType);

        for (LeaderboardClass leaderboardClass : competitorClassesMap.values()) {
            for (int i = 0; i < leaderboardClass.size(); i++) {
                LeaderboardCompetitor leaderboardCompetitor = leaderboardClass.get(i);
                UUID id = leaderboardCompetitor.getCompetitor().getId();
                boolean selected;
                // loadCompetitorStatus records every competitor in these same groups, so this
                // check passes for each one.
                if (competitorSelectedMap.containsKey(id)) {
                    selected = competitorSelectedMap.get(id);
                    // Competitors without a marker keep only the leaderboard flag that
                    // loadCompetitorStatus already set.
                    CompetitorMarker marker = competitorMarkerManager.getCompetitorMarker(leaderboardCompetitor.getCompetitor());
                    if (marker != null)
                        marker.setSelected(selected);
                }
            }
        }
        adapter.refreshAndSort();

    }

    /**
     * Reads each competitor's selected flag, defaulting to true so competitors never saved start
     * out selected, and sets it on the entry as it goes. Flags live in one preferences file per
     * race and class, named by the race id followed by the class UUID, with the competitor UUID
     * string as key.
     */
    private Map<UUID, Boolean> loadCompetitorStatus(Map<UUID, LeaderboardClass> competitorClassesMap) {
        Map<UUID, Boolean> status = new HashMap<>();

        for (LeaderboardClass leaderboardClass : competitorClassesMap.values()) {
            for (int i = 0; i < leaderboardClass.size(); i++) {
                LeaderboardCompetitor leaderboardCompetitor = leaderboardClass.get(i);

                Log.e("restore", tracMapActivity.getIntentRaceData().id + leaderboardClass.getCompetitorClass().getId().toString());
                SharedPreferences preference =
                        tracMapActivity.getSharedPreferences(tracMapActivity.getIntentRaceData().id + leaderboardClass.getCompetitorClass().getId().toString(), Context.MODE_PRIVATE);

                UUID id = leaderboardCompetitor.getCompetitor().getId();
                String idText = id.toString();

                boolean result = preference.getBoolean(idText, true);
                leaderboardCompetitor.setSelected(result);
                status.put(leaderboardCompetitor.getCompetitor().getId(), result);
            }

        }

        return status;
    }

    /**
     * Open and closed are expressed through the right-edge drawer lock mode, so "visible" means
     * locked open.
     */
    public boolean isLeaderboardVisible() {
        return tracMapActivity.leaderBoard.getDrawerLockMode(Gravity.RIGHT) == DrawerLayout.LOCK_MODE_LOCKED_OPEN;
    }

    CompetitorMarkerManager getCompetitorMarkerManager() {
        return competitorMarkerManager;
    }

    private void openAdditionalCompetitorInformationActivity(ICompetitor competitor) {
        Intent intent = new Intent(tracMapActivity, CompetitorDetailsActivity.class);
        // FLAG_ACTIVITY_CLEAR_TOP makes an already running details screen in the task come to the
        // front, closing the activities above it, instead of stacking another.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("COMPETITOR_ID", competitor.getId());
        intent.putExtra("EVENT_DATABASE", tracMapActivity.getIntentEventDbName());
        intent.putExtra("EVENT_NAME", tracMapActivity.getIntentEventName());
        intent.putExtra("RACE_NAME", tracMapActivity.getIntentRaceData().getName());
        intent.putExtra("GALLATO_TITLE_BAR_FONT", tracMapActivity.getIntent().getStringExtra("GALLATO_TITLE_BAR_FONT"));
        tracMapActivity.startActivity(intent);
    }

    /**
     * Locks the drawer closed, resumes auto-production that openLeaderboardTray paused, and forces
     * a map redraw.
     */
    public void closeLeaderboardTray() {
        tracMapActivity.leaderBoard.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        AutoProducer.getInstance().setPaused(false);
        tracMapActivity.surfaceView.refresh(true);
    }

    public void openLeaderboardTray() {
        tracMapActivity.leaderBoard.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN);
        AutoProducer.getInstance().setPaused(true);
    }

    SortData getSortData() {
        return sortData;
    }

    /**
     * Returns null when skipped, which happens for a non-forced call while the last motion event
     * is not ACTION_UP. The Semaphore starts with 0 permits, so a caller can acquire it to wait
     * for the refresh. On the main thread the refresh runs inline and the permit is already
     * released on return; elsewhere the refresh is posted to the main handler.
     */
    public Semaphore refreshLeaderboardFromAnyThread(boolean force) {
        if (!force && lastMotionEvent != null && lastMotionEvent.getAction() != MotionEvent.ACTION_UP) {
            return null;
        }

        Semaphore semaphore = new Semaphore(0);

        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            refreshLeaderboard(semaphore);
        } else {
            refreshLeaderboard = () -> refreshLeaderboard(semaphore);
            handler.post(refreshLeaderboard);
        }
        return semaphore;
    }

    /**
     * Releases even when there is no adapter yet, so a waiting caller is never left blocked; the
     * refresh time only advances on a real refresh.
     */
    private void refreshLeaderboard(Semaphore semaphore) {
        if (adapter != null) {
            adapter.refreshAndSort();
            lastRefreshTime = System.currentTimeMillis();
        }
        semaphore.release();
    }

    public void onDestroy() {
        if (adapter != null) {
            adapter.onDestroy();
        }
        handler.removeCallbacks(refreshLeaderboard);
    }

    /**
     * Stale once LEADERBOARD_REFRESH_INTERVAL_MS has passed since the last refresh, including
     * before the first one.
     */
    public boolean isStaleList() {
        return (System.currentTimeMillis() - lastRefreshTime) >= ApplicationSettings.LEADERBOARD_REFRESH_INTERVAL_MS;
    }

    @Override
    public void onRowClick(Object object) {
        Log.d(TAG, "onRowClick");
    }

    /**
     * Only a competitor row together with an ImageView extra triggers a subscription toggle; all
     * other combinations are ignored.
     */
    @Override
    public void onRowClick(Object item, Object extra) {

        if (item instanceof LeaderboardCompetitor) {
            if (extra instanceof ImageView) {
                ImageView button = (ImageView) extra;
                LeaderboardCompetitor competitor = (LeaderboardCompetitor) item;
                subscribeClick(competitor, button);
            }
        }
    }

    /**
     * Shows the selection stored in preferences as a bold "show" label followed by the choice.
     * Html.FROM_HTML_MODE_COMPACT is only passed from API 24 (N) on.
     */
    private void prepareSelection(TextView filter) {
        SelectionType selection = SelectionType.ALL;
        try {
            selection = SelectionType.valueOf(tracMapActivity.getRacePreferences().getString(SELECTION_TYPE, ALL));

        } catch (IllegalArgumentException e) {
            Log.e("Leaderborad", "Error getting the selection type", e);
        }
        String text = "<strong>" + tracMapActivity.getString(R.string.leaderboard_show) + "</strong> ";
        if (selection == SelectionType.ALL) {
            text += tracMapActivity.getString(R.string.leaderboardSelectAll);
        } else if (selection == SelectionType.ONLY_SELECTED) {
            text += tracMapActivity.getString(R.string.leaderboardSelectSelected);
        } else {
            text += tracMapActivity.getString(R.string.leaderboardSelectSelectedTop);
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            //noinspection deprecation
            filter.setText(Html.fromHtml(text));
        } else {
            filter.setText(Html.fromHtml(text, Html.FROM_HTML_MODE_COMPACT));
        }
    }


    /**
     * Reflects the in-memory sortData field; any field other than position, short name or name
     * gets the handicap label.
     */
    private void prepareSorting(TextView sort) {
        String text = "<strong>" + tracMapActivity.getString(R.string.leaderboard_sort) + "</strong> ";
        if (sortData.sortField == SortData.SortField.POSITION) {
            text += tracMapActivity.getString(R.string.leaderboard_button_position);
        } else if (sortData.sortField == SortData.SortField.SHORT_NAME) {
            text += tracMapActivity.getString(R.string.leaderboard_button_short_name);
        } else if (sortData.sortField == SortData.SortField.NAME) {
            text += tracMapActivity.getString(R.string.leaderboard_button_name);
        } else {
            text += tracMapActivity.getString(R.string.leaderboard_button_handicap);
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            //noinspection deprecation
            sort.setText(Html.fromHtml(text));
        } else {
            sort.setText(Html.fromHtml(text, Html.FROM_HTML_MODE_COMPACT));
        }
    }

    /**
     * A missing stored value means not subscribed, so it subscribes; otherwise the stored value is
     * sent as the subscription id to unsubscribe. The icon changes right away, before the network
     * result, and the request callbacks put it back on failure.
     */
    private void subscribeClick(final LeaderboardCompetitor competitor, ImageView notification) {
        String competitorId = competitor.getResultItem().getCompetitor().getId().toString();
        String id = App.getInstance().getSharedPreferences(App.getInstance().getResources().getString(R.string.pref_subscriptions), Context.MODE_PRIVATE)
                .getString(competitorId, null);
        if (id == null) {
            subscribeToRace(competitor, notification);
            notification.setImageResource(R.drawable.ic_notifications_black_24dp);
            notification.getDrawable().
                    setColorFilter(ContextCompat.getColor(App.getInstance(), R.color.progressColor), PorterDuff.Mode.SRC_ATOP);
        } else {
            unsubscribeFromRace(competitor, notification, id);
            notification.setImageResource(R.drawable.ic_notifications_off_black_24dp);
            notification.getDrawable().
                    setColorFilter(ContextCompat.getColor(App.getInstance(), R.color.textTertiery), PorterDuff.Mode.SRC_ATOP);
        }
    }

    /**
     * Marks the competitor as "subscribing" at once, then on a new thread POSTs the Firebase
     * token, target type, competitor id and platform as form fields. Results come back on the main
     * thread, where the server's id replaces the marker or, on failure, the key is removed.
     */
    private void subscribeToRace(final LeaderboardCompetitor leaderboardCompetitor, final ImageView button) {
        SharedPreferences.Editor editor =
                App.getInstance().getSharedPreferences(App.getInstance().getResources().getString(R.string.pref_subscriptions), Context.MODE_PRIVATE).edit();
        editor.putString(leaderboardCompetitor.getResultItem().getCompetitor().getId().toString(), "subscribing");
        editor.apply();

        rx.Observable.create((rx.Observable.OnSubscribe<String>) subscriber -> {
            try {
                String token = FirebaseInstanceId.getInstance().getToken();
                OkHttpClient client = new OkHttpClient();
                FormBody.Builder builder = new FormBody.Builder();
                builder.add("mobile_subscription[token]", token);
                builder.add("mobile_subscription[target_type]", "Competitor");
                builder.add("mobile_subscription[target_id]", leaderboardCompetitor.getResultItem().getCompetitor().getId().toString());
                builder.add("mobile_subscription[platform]", "android");
                FormBody formBody = builder.build();
                // subscriptionsURL comes from the GALLATO_NOTIFICATIONS_URL extra, and ".json" is
                // appended to it.
                Request request = new Request.Builder().url(subscriptionsURL + ".json").post(formBody).build();
                Response response = client.newCall(request).execute();
                // A non-2xx status closes the response and reports the status code as an
                // IOException.
                if (!response.isSuccessful()) {
                    response.close();
                    subscriber.onError(new IOException("HTTP " + response.code()));
                    return;
                }

                String responseBody = response.body().string();
                Log.i("notification", responseBody);
                JSONObject json = new JSONObject(responseBody);
                // optInt gives 0 when "id" is missing or not numeric, so "0" would then be stored
                // as the subscription id.
                int id = json.optInt("id");
                subscriber.onNext(String.valueOf(id));
            } catch (IOException | JSONException e) {
                subscriber.onError(e);
            }
        }).subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new rx.Subscriber<String>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        if (e != null && e.getMessage() != null) {
                            Log.e(TAG, e.getMessage());
                        }
                        // Puts back the off icon; putString with null removes the key, so the next
                        // tap tries to subscribe again.
                        button.setImageResource(R.drawable.ic_notifications_off_black_24dp);
                        button.getDrawable().
                                setColorFilter(ContextCompat.getColor(App.getInstance(), R.color.textTertiery), PorterDuff.Mode.SRC_ATOP);
                        SharedPreferences.Editor editor =
                                App.getInstance().getSharedPreferences(App.getInstance().getResources().getString(R.string.pref_subscriptions), Context.MODE_PRIVATE).edit();
                        editor.putString(leaderboardCompetitor.getResultItem().getCompetitor().getId().toString(), null);
                        editor.apply();
                    }

                    @Override
                    public void onNext(String id) {
                        SharedPreferences.Editor editor =
                                App.getInstance().getSharedPreferences(App.getInstance().getResources().getString(R.string.pref_subscriptions), Context.MODE_PRIVATE).edit();
                        editor.putString(leaderboardCompetitor.getResultItem().getCompetitor().getId().toString(), id);
                        editor.apply();
                    }
                });
    }

    /**
     * Sends a DELETE for subscriptionsURL/id.json on a new thread. 204 and 404 both count as
     * success, so a subscription the server no longer has is still cleared locally. Any other
     * status raises an exception with no message, so nothing is logged for it.
     */
    private void unsubscribeFromRace(final LeaderboardCompetitor leaderboardCompetitor, final ImageView button, final String id) {
        rx.Observable.create((rx.Observable.OnSubscribe<Integer>) subscriber -> {
            try {
                OkHttpClient client = new OkHttpClient();
                Request request = new Request.Builder().url(subscriptionsURL + "/" + id + ".json").delete().build();
                Response response = client.newCall(request).execute();
                // The status code stays readable after close, which only releases the body.
                response.close();
                if (response.code() == 404 || response.code() == 204) {
                    subscriber.onNext(response.code());
                } else {
                    subscriber.onError(new Exception());
                }
            } catch (IOException e) {
                subscriber.onError(e);
            }
        }).subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new rx.Subscriber<Integer>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        if (e != null && e.getMessage() != null) {
                            Log.e(TAG, e.getMessage());
                        }
                        // The stored id is left in place, so the competitor still counts as
                        // subscribed and the "on" icon is put back.
                        button.setImageResource(R.drawable.ic_notifications_black_24dp);
                        button.getDrawable().
                                setColorFilter(ContextCompat.getColor(App.getInstance(), R.color.primaryDark), PorterDuff.Mode.SRC_ATOP);
                    }

                    @Override
                    public void onNext(Integer i) {
                        SharedPreferences.Editor editor =
                                App.getInstance().getSharedPreferences(App.getInstance().getResources().getString(R.string.pref_subscriptions), Context.MODE_PRIVATE).edit();
                        // Removing the key makes the next tap subscribe again.
                        editor.putString(leaderboardCompetitor.getResultItem().getCompetitor().getId().toString(), null);
                        editor.apply();
                    }
                });
    }
}
