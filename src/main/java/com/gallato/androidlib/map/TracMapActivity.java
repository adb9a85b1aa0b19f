/*
 * Runs the race map screen. It reads race and event details from the launching intent and starts a
 * RaceInitializationTask on the race's params URL. On success it builds buoys, gates, orienteering
 * marks, competitor markers, the wind indicator and an optional leader line as DrawableComponents,
 * which it registers on a MapSurfaceView drawn over a Google map. The ApiTimer drives playback:
 * each tick posts mapRunner to the main thread, which updates the time and progress panels, moves
 * the camera to a followed competitor or for the auto producer, and redraws the surface. Race-wide
 * data lives in the static App, so most handlers do nothing useful until initialization has filled
 * App.getEventData(). Orienteering events add mass start, speed analysis and leg analysis modes,
 * chosen through fragments on the back stack, and the lifecycle callbacks save and restore the
 * timer, the followed competitor and the auto producer state when the activity is recreated.
 */
package com.gallato.androidlib.map;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.UrlTileProvider;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.gallato.androidlib.AbstractTracActivity;
import com.gallato.androidlib.App;
import com.gallato.androidlib.ApplicationSettings;
import com.gallato.androidlib.R;
import com.gallato.androidlib.api.ApiHelper;
import com.gallato.androidlib.api.ApiTimer;
import com.gallato.androidlib.api.RaceInitializationTask;
import com.gallato.androidlib.common.MapToolbarActivityManager;
import com.gallato.androidlib.map.autoproduce.AutoProducer;
import com.gallato.androidlib.map.autoproduce.IAutoProducer;
import com.gallato.androidlib.map.autoproduce.IAutoProducerObserver;
import com.gallato.androidlib.map.calculation.MapCenterCalculator;
import com.gallato.androidlib.map.drawables.Buoy;
import com.gallato.androidlib.map.drawables.CourseLaying;
import com.gallato.androidlib.map.drawables.DrawableComponent;
import com.gallato.androidlib.map.drawables.Gate;
import com.gallato.androidlib.map.drawables.LeaderLine;
import com.gallato.androidlib.map.drawables.LegAnalysis;
import com.gallato.androidlib.map.drawables.Mark;
import com.gallato.androidlib.map.drawables.OrienteeringMark;
import com.gallato.androidlib.map.drawables.SpeedAnalysis;
import com.gallato.androidlib.map.drawables.WindIndicator;
import com.gallato.androidlib.map.drawables.competitor.CompetitorMarker;
import com.gallato.androidlib.map.drawables.competitor.CompetitorMarkerAnalysis;
import com.gallato.androidlib.map.drawables.competitor.CompetitorMarkerManager;
import com.gallato.androidlib.map.drawables.competitor.SelectionType;
import com.gallato.androidlib.map.drawables.competitor.other.Runner;
import com.gallato.androidlib.map.drawables.competitor.sailing.Boat;
import com.gallato.androidlib.map.leaderboard.LeaderboardManager;
import com.gallato.androidlib.map.model.Event;
import com.gallato.androidlib.map.model.MapActivityState;
import com.gallato.androidlib.map.model.Segment;
import com.gallato.androidlib.map.replay.ReplayControlManager;
import com.gallato.androidlib.map.views.LinearLayoutMap;
import com.gallato.androidlib.map.views.MapSurfaceView;
import com.gallato.androidlib.map.views.ProgressBarLayout;
import com.gallato.androidlib.map.views.TracMapView;
import com.gallato.androidlib.model.ClassSelectedAttachmentKey;
import com.gallato.androidlib.preferences.PreferencesActivity;
import com.gallato.androidlib.races.Banner;
import com.gallato.androidlib.races.Race;
import com.gallato.androidlib.utils.ThrowableAsyncTask;
import com.gallato.calculation.lib.api.CalculationLocator;
import com.gallato.calculation.lib.api.data.IEventData;
import com.gallato.calculation.lib.api.data.IGPSDataSet;
import com.gallato.calculation.lib.api.data.IMovingCompetitor;
import com.gallato.calculation.lib.api.data.IMovingControl;
import com.gallato.calculation.lib.api.data.IMovingControlPoint;
import com.gallato.calculation.lib.api.data.ISailingResultItem;
import com.gallato.calculation.lib.api.data.route.ILeg;
import com.gallato.calculation.lib.api.data.route.IMovingRoute;
import com.gallato.calculation.lib.api.leaderline.ILeaderLine;
import com.gallato.calculation.lib.api.leaderline.ILeaderLineFactory;
import com.gallato.model.lib.api.data.IPosition;
import com.gallato.model.lib.api.event.EventType;
import com.gallato.model.lib.api.event.ICompetitor;
import com.gallato.model.lib.api.event.ICompetitorClass;
import com.gallato.model.lib.api.event.IRaceCompetitor;
import com.gallato.model.lib.api.route.IControl;
import com.gallato.model.lib.api.route.IControlPoint;
import com.gallato.timer.lib.api.ITimeUpdateListener;
import com.gallato.timer.lib.api.ITimer;
import com.gallato.util.lib.api.image.IColor;
import com.gallato.util.lib.api.programparameters.IParameterSet;
import com.gallato.wind.lib.api.IWindDirectionEstimator;
import com.gallato.wind.lib.api.WindAttachments;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;

import org.piwik.sdk.Tracker;
import org.piwik.sdk.extra.TrackHelper;

/**
 * Acts as delegate for MapModeFragment and CompetitorPanelFragment, reacts to back stack changes
 * by showing or hiding the disclosure buttons, and observes the AutoProducer singleton so its
 * button icon tracks the active state.
 */
public class TracMapActivity extends AbstractTracActivity implements MapModeFragment.MapModeFragmentDelegate, CompetitorPanelFragment.CompetitorPanelFragmentDelegate, FragmentManager.OnBackStackChangedListener, IAutoProducerObserver {

    /**
     * TILE_MIN_ZOOM holds the higher level (18) and TILE_MAX_ZOOM the lower (10); addTileProvider
     * uses both to limit tile requests, and orienteering events copy them into mapMinZoom and
     * mapMaxZoom.
     */
    private final static int TILE_MIN_ZOOM = 18;
    private final static int TILE_MAX_ZOOM = 10;
    /**
     * Sailing races with more than 50 competitors get their trails disabled in
     * initializeRaceMapData; a race with exactly 50 still draws trails.
     */
    private final static int SMALL_RACE_LIMIT = 50;
    /**
     * Back stack entry names that onBackStackChanged looks for to decide which disclosure button
     * to hide.
     */
    private final static String BACK_STACK_ENTRY_MODE = "Mode";
    private final static String BACK_STACK_ENTRY_COMPETITOR_PANEL = "CompetitorPanel";
    /**
     * Request code for PreferencesActivity; onActivityResult handles only results that carry it.
     */
    private static final int RESULT_PREFERENCES = 2;
    /**
     * Bundle key for the Gson JSON of a MapActivityState, written in onSaveInstanceState and read
     * back in onCreate.
     */
    private static final String ACTIVITY_STATE = "TracMapActivitySTATE";
    /**
     * Bundle key under which the MapView's own saved state is nested, kept apart from the activity
     * state.
     */
    private static final String KEY_MAP_SAVED_STATE = "KEY_MAP_SAVED_STATE";
    /**
     * Passed to surfaceView.setDrawingWaitTimeout on entering speed or leg analysis; the other
     * modes set it back to 0.
     */
    private final static long MODE_ANALYSIS_DRAW_WAIT_TIMEOUT = 1000;
    /**
     * Created lazily by getRacePreferences as a private preferences file named after the race id;
     * holds per-class selection flags.
     */
    public SharedPreferences racePreferences;
    private static final String CLASS_NAME = TracMapActivity.class.getSimpleName();
    /**
     * Set true only at the end of initializeRaceMapUI. Until then timer ticks do not schedule
     * mapRunner, and camera moves do not push the projection.
     */
    private boolean isReady = false;
    /**
     * Set by the first camera move after isReady. mapRunner lets the auto producer steer the
     * camera only once this is true.
     */
    private boolean isInitialized = false;
    /**
     * True from the start of initialization until any competitor has a position. While it is true,
     * mapRunner leaves the race time text alone.
     */
    private boolean mapLoadingDialogShown = false;
    /**
     * Used with firstLegBearing by getCameraAngle to keep one stored bearing once the leader has
     * passed a control point.
     */
    private boolean bearingLocked = false;
    /**
     * Set when getMapAsync delivers the map. onResume applies the map type and surface setup only
     * after that, because both dereference map.
     */
    private boolean getMapReady = false;
    /**
     * mapRunner first pans to any competitor once. After that succeeds, it switches to the
     * periodic fit-all zoom in adjustCameraZoom.
     */
    private boolean actionFocused = false;
    /**
     * Tail length in seconds, from the DefaultTailLength parameter or the per-event preference,
     * and updated by setTailLength.
     */
    private int trailLength = 0;
    private float firstLegBearing = 0;
    /**
     * Wall-clock ms of the last auto producer camera update. adjustCameraZoom uses it to act at
     * most about once per second; the initial 0 lets the first call through.
     */
    private long autoProducerUpdatedOn = 0;

    public ReplayControlManager replayControlManager;
    public GoogleMap map;
    TracMapView mapView;
    private LeaderboardManager leaderboardManager;
    public DrawerLayout leaderBoard;
    public MapToolbarActivityManager mapToolbarActivityManager;
    public MapSurfaceView surfaceView;
    private RaceInitializationTask raceInitializationTask;
    private Handler activityHandler;
    private Handler longPressHandler;
    private Race raceData;
    /**
     * Every component the surface draws. Iterators of a CopyOnWriteArrayList walk a snapshot, so
     * adding or removing items while another loop iterates does not throw
     * ConcurrentModificationException.
     */
    private CopyOnWriteArrayList<DrawableComponent> drawableComponents;
    private TimePanelManager timePanelManager;
    /**
     * Run once, in registration order, inside initializeRaceMapData. An exception from one
     * listener is printed and the remaining listeners still run.
     */
    private LinkedList<OnApiInitializedListener> apiInitializedListeners;
    private CompetitorMarkerManager competitorMarkerManager;
    /**
     * In milliseconds. These three fields are filled by initializeRaceMapData (sailing) and
     * initializeCompetitorMarkerManager, and addCompetitor reads them.
     */
    private int trailLengthMs;
    private int timeoutMs;
    private int deadoutMs;
    /**
     * Buoys and orienteering marks. For a gate only its two buoys are listed here, while the Gate
     * itself lives in drawableComponents. onDestroy destroys these separately and then sets the
     * field to null.
     */
    private List<Mark> marks;
    /**
     * Current orienteering mode. onModeSelected changes it only for orienteering events, so other
     * event types stay in NORMAL.
     */
    private MapModeFragment.Mode mode = MapModeFragment.Mode.NORMAL;
    /**
     * Created when a mark is clicked in speed or leg analysis mode, and reset to null on every
     * mark click and mode change. Competitor panel items and selection read it.
     */
    private CompetitorMarkerAnalysis competitorMarkerAnalysis = null;
    /**
     * Derived from the MetersPerPixelMin parameter via DrawHelper. Orienteering then overrides
     * both bounds with the tile zoom constants.
     */
    public double mapMinZoom;
    public double mapMaxZoom;
    public EventType eventType;
    /**
     * Stays null unless the WindEstimator parameter is true, and the WindIndicator is created with
     * whatever value this holds.
     */
    private IWindDirectionEstimator windDirectionEstimator;
    private WindIndicator windIndicator;
    private ImageButton modeDisclosureImageButton;
    private ImageButton competitorPanelDisclosureImageButton;
    /**
     * Decoded from the saved instance state in onCreate and applied only after isReady is set at
     * the end of initializeRaceMapUI, so timer, followed competitor and auto producer state come
     * back once the race is loaded.
     */
    private MapActivityState previousMapState;
    private RelativeLayout progressLoader;
    private TextView progressLoaderPercentage;
    /**
     * Reached only through the synchronized setter and initializer, so one dialog instance is
     * shared. A button press resets it to null, so the next race end builds a fresh one.
     */
    private AlertDialog endRaceAlertDialog = null;
    private Vibrator vibrator;
    /**
     * Class ids used to filter the race initialization and the leaderboard. Null means no filter,
     * so all classes are shown.
     */
    private UUID[] openClassIds = null;

    public double autoProducerZoom = 0;
    private FloatingActionButton autoProducerButton;
    ProgressBarLayout progressBarLayout;
    /**
     * Set when the intent carries an event database, a title or a params URL rather than a ready
     * RACE_DATA JSON.
     */
    public boolean isExternalLib = false;
    private List<Banner> sponsors;
    public LinearLayout sponsorsWrapper;

    /**
     * Hook for components that must wait for event data. It is called before competitor markers
     * and drawables are built.
     */
    public interface OnApiInitializedListener {
        void onApiReady();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map);

        // The keep-screen-on flag defaults to true when the preference has never been set;
        // onActivityResult re-applies it after settings change.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        if (preferences.getBoolean(this.getString(R.string.pref_screen_wake_key), true)) {
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        Intent intent = getIntent();

        // May be null when the launcher sent no sponsors; onPrepareSponsors then leaves the banner
        // bar empty.
        sponsors = intent.getParcelableArrayListExtra("SPONSORS");

        Event event = new Event();

        if (intent.getStringExtra("GALLATO_EVENT_DATABASE") != null) {
            event.database = intent.getStringExtra("GALLATO_EVENT_DATABASE");
        }

        if(intent.getStringExtra("GALLATO_TITLE") != null){
            event.setName(intent.getStringExtra("GALLATO_TITLE"));
        }

        // A title or database alone marks the launch as external, even when no params URL follows.
        if(event.getName() != null || event.database != null ){
            isExternalLib = true;
        }


        // When the race is described by separate extras, a Race is assembled and written back as
        // RACE_DATA JSON. getIntentRaceData then parses it like any other launch. This has to
        // happen before getIntentRaceData first runs, because that method caches its result.
        if(intent.getStringExtra("GALLATO_PARAMS_URL") != null){
            isExternalLib = true;
            Race race = new Race();
            race.setName(intent.getStringExtra("GALLATO_SUB_TITLE"));
            race.id = intent.getStringExtra("GALLATO_RACE_ID");
            race.params_url = intent.getStringExtra("GALLATO_PARAMS_URL");
            race.setEvent(event);
            intent.putExtra("RACE_DATA",new Gson().toJson(race));
        }



        progressBarLayout = findViewById(R.id.map_progress_holder);

        // Both collections are created here because callbacks registered below may use them as
        // soon as the map or the task reports back.
        drawableComponents = new CopyOnWriteArrayList<>();
        apiInitializedListeners = new LinkedList<>();
        mapView = findViewById(R.id.map_view);
        // Both handlers run on the main looper, so runnables posted from timer or task threads
        // touch views on the UI thread.
        activityHandler = new Handler(getMainLooper());
        longPressHandler = new Handler(getMainLooper());
        // The leaderboard receives the separate RACE_ID extra, not the id inside RACE_DATA.
        leaderboardManager = new LeaderboardManager(this,getIntent().getStringExtra("RACE_ID"));
        replayControlManager = new ReplayControlManager(this,leaderboardManager);
        timePanelManager = new TimePanelManager(this);
        mapToolbarActivityManager = new MapToolbarActivityManager(this , leaderboardManager);
        mapToolbarActivityManager.initializeActionBar();
        surfaceView = findViewById(R.id.surface);
        autoProducerButton = findViewById(R.id.map_autoproducer_button);
        autoProducerButton.setOnClickListener(onAutoProducerClickListener);

        progressLoader = findViewById(R.id.progressLoader);
        progressLoaderPercentage = findViewById(R.id.progressLoaderPercentage);

        ProgressBar progressLoaderBar = findViewById(R.id.progressLoaderBar);
        Drawable drawable = progressLoaderBar.getIndeterminateDrawable();
        // MULTIPLY with white keeps the spinner drawable's own colors; the filter changes the
        // shared drawable of this progress bar.
        drawable.setColorFilter(Color.parseColor("#FFFFFF"),  PorterDuff.Mode.MULTIPLY);

        this.leaderBoard = (DrawerLayout) this.findViewById(R.id.drawer_layout);

        // Locked closed, so swipe gestures cannot open the leaderboard drawer; the menu handlers
        // open and close it through LeaderboardManager.
        if (leaderBoard != null) {
            this.leaderBoard.setDrawerLockMode(
                    DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }

        // setCourseLayingMode dereferences surfaceView, so it must stay after the surface is
        // looked up.
        setCourseLayingMode(intent.getBooleanExtra("OPEN_MAP_WITH_COURSE_LAYING", false));

        LinearLayoutMap mapLayoutView = findViewById(R.id.map);
        if (mapLayoutView != null) {
            // Lets the replay controls see every touch on the map layout before child views handle
            // it.
            mapLayoutView.setOnInterceptTouchEventListener(onInterceptTouchEventListener);
        }

        View progressbarFooterLayout = findViewById(R.id.progressbar_footer_layout);
        if (progressbarFooterLayout != null) {
            // A tap toggles the replay controls; holding the footer toggles course laying mode
            // through the touch listener below.
            progressbarFooterLayout.setOnClickListener(onProgressbarLayoutClickListener);
            progressbarFooterLayout.setOnTouchListener(onProgressbarLayoutOnTouchListener);
        }

        final FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.addOnBackStackChangedListener(this);

        modeDisclosureImageButton = (ImageButton) findViewById(R.id.mode_disclosure);
        // Adds MapModeFragment over R.id.content under the name "Mode", so onBackStackChanged can
        // hide this button while the fragment is open.
        modeDisclosureImageButton.setOnClickListener(v -> {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.setCustomAnimations(
                    R.anim.slide_right_enter,
                    R.anim.slide_left_exit,
                    R.anim.slide_right_enter,
                    R.anim.slide_left_exit
            );
            transaction.add(R.id.content, new MapModeFragment());
            transaction.addToBackStack(BACK_STACK_ENTRY_MODE);
            transaction.commit();
        });

        competitorPanelDisclosureImageButton = (ImageButton) findViewById(R.id.competitor_panel_disclosure);
        competitorPanelDisclosureImageButton.setOnClickListener(v -> {
            CompetitorPanelFragment fragment = new CompetitorPanelFragment();
            // Only the analysis modes let the user select competitors in the panel; mass start and
            // normal open it read-only.
            switch (mode) {
                case SPEED_ANALYSIS:
                case LEG_ANALYSIS:
                    fragment.setSelectionEnabled(true);
                    break;
            }
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.setCustomAnimations(
                    R.anim.slide_left_enter,
                    R.anim.slide_right_exit,
                    R.anim.slide_left_enter,
                    R.anim.slide_right_exit
            );
            transaction.add(R.id.content, fragment);
            transaction.addToBackStack(BACK_STACK_ENTRY_COMPETITOR_PANEL);
            transaction.commit();
        });

        // Gets the MapView from the XML layout and creates it
        final Bundle savedMapInstanceState = (savedInstanceState != null ? savedInstanceState.getBundle(KEY_MAP_SAVED_STATE) : null);
        // The MapView keeps its own nested state bundle, and the lifecycle methods forward
        // onResume, onPause, onDestroy, onLowMemory and onSaveInstanceState to it.
        mapView.onCreate(savedMapInstanceState);
        mapView.setActivity(TracMapActivity.this);
        try {
            // A failure here shows an error dialog but does not stop onCreate; the rest of setup
            // still runs.
            MapsInitializer.initialize(this);
        } catch (Exception e) {
            Log.e(CLASS_NAME, "MAPS FAILED", e);
            showDialogFromAnyThread(R.string.exception_loading_race, R.string.exception_initializing_google_maps, true);
        }

        // The map field is assigned only in this callback. Code that dereferences map before it
        // fires, such as initializeMapProvider, is guarded by getMapReady or runs later in the
        // flow.
        mapView.getMapAsync(mMap -> {
            map = mMap;
            final UiSettings uiSettings = map.getUiSettings();
            uiSettings.setCompassEnabled(false);
            uiSettings.setTiltGesturesEnabled(false);
            uiSettings.setZoomControlsEnabled(false);

            map.setOnCameraMoveListener(onMapCameraChangeListener);
            mapView.setSurface(surfaceView);
            // The flag is set before the provider and surface setup, so an onResume that runs
            // after this callback repeats both with a map that exists.
            getMapReady = true;
            initializeMapProvider();
            initializeSurfaceView();

        });

        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        if (savedInstanceState != null) {
            // Only parsed here. previousMapState is applied after race data is ready in
            // initializeRaceMapUI, because the timer and competitors do not exist yet.
            String activityState = savedInstanceState.getString(ACTIVITY_STATE);
            if (!TextUtils.isEmpty(activityState)) {
                previousMapState = new Gson().fromJson(activityState, MapActivityState.class);
            }
        }

        // Without network the activity closes at once and no initialization task is started.
        if (isNetworkAvailable()) {
            initializeRaceApiAndMapData();
        } else {
            finish();
        }

        App.setCurrentRaceId(getIntentRaceData().id);
        // Registers for auto producer state changes; onDestroy detaches first so the singleton
        // does not call back into a destroyed activity.
        AutoProducer.getInstance().attach(this);

    }


    /**
     * Runs once per timer tick on the main thread. It keeps DrawHelper's view size current,
     * advances panels and marker positions, moves the camera, then hands the new projection to the
     * surface and redraws.
     */
    private final Runnable mapRunner = new Runnable() {
        @Override
        public void run() {
            DrawHelper.setMapViewSize(mapView.getWidth(), mapView.getHeight());

            // While loading, each tick checks whether any competitor has a position yet and clears
            // the flag once one does; only after that does the time text update.
            if (mapLoadingDialogShown) {
                IPosition firstBoatPosition = competitorMarkerManager.getAnyCompetitorMarkerPosition();
                if (firstBoatPosition != null) {
                    mapLoadingDialogShown = false;
                }
            } else {
                timePanelManager.updateRaceTimeText();
            }

            progressBarLayout.updateRaceProgress();
            competitorMarkerManager.updateBoatRacePositions();

            // Following a competitor takes precedence: the camera centers on it and the auto
            // producer is switched off, so the two never steer at once.
            IPosition followedCompetitorPosition = competitorMarkerManager.getFollowedCompetitorPosition();
            if (followedCompetitorPosition != null) {
                LatLng latLng = new LatLng(followedCompetitorPosition.getLatitude(), followedCompetitorPosition.getLongitude());
                map.moveCamera(CameraUpdateFactory.newLatLng(latLng));

                AutoProducer.getInstance().setActive(false);

            } else {
                // With the auto producer running, the first tick that finds any competitor pans
                // there. Later ticks fit all markers with the bearing from getCameraAngle.
                if (isInitialized && AutoProducer.getInstance().isRunning()) {
                    if (!actionFocused) {
                        actionFocused = moveCameraToAction();
                    } else {
                        adjustCameraZoom(getCameraAngle());
                    }
                }
            }
            // The projection is read after any camera change above, so the overlay is drawn with
            // the same view as the map tiles.
            surfaceView.setMapProjectionCameraPosition(map.getProjection(), map.getCameraPosition());
            surfaceView.refresh(true);
        }
    };

    private View.OnTouchListener onProgressbarLayoutOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // ACTION_DOWN schedules the toggle after COURSE_LAYING_LONG_PRESS_MS and ACTION_UP
            // cancels it, so only a press held that long switches course laying. Returning false
            // leaves the click listener working.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                longPressHandler.postDelayed(onLongPressFinished, ApplicationSettings.COURSE_LAYING_LONG_PRESS_MS);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                longPressHandler.removeCallbacks(onLongPressFinished);
            }
            return false;
        }
    };

    private Runnable notifyRaceEndedRunnable = () -> {
        // Reuses the single shared dialog and skips it if it is already showing; an exception from
        // show is logged and dropped.
        final AlertDialog dialog = initEndRaceAlertDialog();
        if (!dialog.isShowing()) {
            try {
                dialog.show();
            } catch (Exception err) {
                Log.w(CLASS_NAME, "Unable to show 'race ended' dialog", err);
            }
        }
    };

    /**
     * Callback representing the data initialization.
     */
    private ThrowableAsyncTask.OnExecutionSuccessListener<IEventData> onRaceInitializationSuccess = data -> {
        // Runs when the initialization task succeeds. A failure while building the UI becomes an
        // error dialog rather than a crash.
        try {
            initializeRaceMapUI();
        } catch (Exception e) {
            Log.e(CLASS_NAME, "Exception ocurred while initializing map UI", e);
            showDialogFromAnyThread(R.string.exception_loading_race,R.string.exception_race_data_initialization1,true);
        }
    };

    /**
     * Callback invoked when an exception is thrown while downloading the API parameters.
     */
    private ThrowableAsyncTask.OnExecutionFailedListener onParametersDownloadTaskErrorListener = e -> {
        // Any error from the initialization task is logged and shown through the same dialog
        // helper.
        Log.e(CLASS_NAME, "Exception occured while initializing the API!", e);
        showDialogFromAnyThread(R.string.exception_loading_race2,R.string.exception_race_data_initialization2,true);
    };

    public ApiTimer.OnRaceEndTimeReachedListener onRaceEndTimeReachedListener = new ApiTimer.OnRaceEndTimeReachedListener() {
        @Override
        public void onRaceEndTimeReached() {
            // The replay controls are told first; the dialog is posted to the main looper so it is
            // built on the UI thread whatever thread reports the end.
            replayControlManager.notifyRaceFinished();
            activityHandler.post(notifyRaceEndedRunnable);
        }
    };

    /**
     * The listener belonging to the main layout view.
     */
    private LinearLayoutMap.OnInterceptTouchEventListener onInterceptTouchEventListener = new LinearLayoutMap.OnInterceptTouchEventListener() {
        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            // Returns false so the touch still reaches the map and other children after the replay
            // controls have seen it.
            replayControlManager.handleGlobalTouchEvent(ev);
            return false;
        }
    };

    private Runnable onLongPressFinished = new Runnable() {
        @Override
        public void run() {
            // Vibrates as feedback, then flips course laying relative to the surface's current
            // mode.
            if (vibrator != null) {
                vibrator.vibrate(ApplicationSettings.COURSE_LAYING_MODE_VIBRATOR_DURATION_MS);
            }
            if (surfaceView != null) {
                setCourseLayingMode(!surfaceView.getCourseLayingMode());
            }
        }
    };

    private View.OnClickListener onProgressbarLayoutClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // In the analysis modes the replay controls were hidden by onModeSelected, and tapping
            // the footer does not bring them back.
            if (mode == MapModeFragment.Mode.SPEED_ANALYSIS || mode == MapModeFragment.Mode.LEG_ANALYSIS) {
                return;
            }
            replayControlManager.toggleVisibility();
        }
    };

    /**
     * Redraws the progress markers, lets the replay controls re-layout, then fakes a timer tick
     * (arguments 0, 0 are unused by the listener) so mapRunner redraws the map at once.
     */
    private Runnable onConfigurationChangedRunnable = () -> {
        progressBarLayout.redrawMarkers();
        replayControlManager.processOnConfigurationChanged();
        this.onApiTimerTick.timeChanged(0,0);
    };

    private ITimeUpdateListener onApiTimerTick = new ITimeUpdateListener() {
        @Override
        public void timeChanged(int operationType, long data) {
            // Nothing happens until initializeRaceMapUI has set isReady, and nothing after
            // onDestroy nulls surfaceView.
            if ((surfaceView != null) && (isReady)) {
                // post returns false when the main looper is quitting, which is only logged.
                if (!activityHandler.post(mapRunner)) {
                    Log.w(CLASS_NAME, "Unable to schedule mapRunner on activityHandler due to exiting handler looper.");
                }
                if (leaderboardManager.isLeaderboardVisible()) {
                    // When the leaderboard is open and stale, or the replay timer is stopped, the
                    // tick thread blocks on the returned semaphore until the refresh is done. A
                    // null semaphore means there is nothing to wait for; an interrupt just ends
                    // the wait.
                    if (leaderboardManager.isStaleList() || !App.getEventData().getTimer().isReplayTimerRunning()) {
                        // Wait until the list is refreshed
                        Semaphore semaphore = leaderboardManager.refreshLeaderboardFromAnyThread(false);
                        if (semaphore != null) {
                            try {
                                semaphore.acquire();
                            } catch (InterruptedException e) {
                                // do nothing
                            }
                        }
                    }
                }
            }
        }
    };

    private GoogleMap.OnCameraMoveListener onMapCameraChangeListener = new GoogleMap.OnCameraMoveListener() {
        @Override
        public void onCameraMove() {
            // Only the first camera move after isReady pushes the projection here and sets
            // isInitialized. Later updates come from mapRunner on every tick.
            if (isReady && !isInitialized && surfaceView != null && map != null) {
                surfaceView.setMapProjectionCameraPosition(map.getProjection(), map.getCameraPosition());
                surfaceView.refresh(false);
                isInitialized = true;
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();

        // Re-applies the map type because it may have been changed in PreferencesActivity while
        // this activity was paused.
        if (getMapReady) {
            initializeMapProvider();
        }

        mapView.onResume();
        if (App.getEventData() != null) {
            // The timer restarts only in normal or mass start mode and only if the user had not
            // paused replay. The analysis modes keep it stopped, as onModeSelected left it.
            if ((mode == MapModeFragment.Mode.NORMAL || mode == MapModeFragment.Mode.MASS_START) && !replayControlManager.isUserPaused()) {
                App.getEventData().getTimer().startTimer();
            }
            if (getMapReady) {
                initializeSurfaceView();
            }
        }

        // The banner bar is rebuilt on every resume; onPrepareSponsors clears it first, so banners
        // are not duplicated.
        onPrepareSponsors();

    }

    @Override
    protected void onPause() {
        mapView.onPause();
        if (App.getEventData() != null) {
            // Stops playback while hidden; onResume decides whether to restart it.
            App.getEventData().getTimer().stopTimer();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Detaches from the auto producer before anything is torn down, then removes every
        // runnable this activity posts, so none runs against the fields nulled below.
        AutoProducer.getInstance().detach(this);

        mapView.onDestroy();
        leaderboardManager.onDestroy();
        activityHandler.removeCallbacks(onConfigurationChangedRunnable);
        activityHandler.removeCallbacks(notifyRaceEndedRunnable);
        longPressHandler.removeCallbacks(onLongPressFinished);
        activityHandler.removeCallbacks(mapRunner);
        activityHandler.removeCallbacks(progressBarInitRunner);

        // Cancels the task and unsubscribes its API components so no success or failure callback
        // arrives after destruction.
        if (raceInitializationTask != null) {
            raceInitializationTask.cancel(true);
            raceInitializationTask.unsubscribeApiComponents();
            raceInitializationTask = null;
        }

        if (marks != null) {
            for (DrawableComponent component : marks) {
                if (component != null) {
                    component.destroy();
                }
            }

        }

        marks = null;

        // Drawable components are destroyed only when a marker manager exists, meaning
        // initializeRaceMapData got far enough to build them.
        if (competitorMarkerManager != null) {
            for (DrawableComponent component : drawableComponents) {
                component.destroy();
            }
        }
        drawableComponents = null;

        // Closes the shared event data before the marker manager goes; surfaceView is nulled last,
        // which makes the tick listener's null check stop further drawing.
        App.closeEventData();
        if (competitorMarkerManager != null) {
            competitorMarkerManager.destroy();
        }
        competitorMarkerManager = null;

        surfaceView = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Forwards the low-memory signal to the MapView, as the MapView lifecycle requires.
        mapView.onLowMemory();
        Log.wtf("TAG", "onLowMemory()");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        Bundle mapInstanceState = new Bundle();

        // The map state is always saved, even before the race loads; the activity state below
        // needs a timer.
        mapView.onSaveInstanceState(mapInstanceState);
        outState.putBundle(KEY_MAP_SAVED_STATE, mapInstanceState);

        if (App.getEventData() != null && App.getEventData().getTimer() != null) {
            MapActivityState mapState = new MapActivityState();

            ITimer timer = App.getEventData().getTimer();
            mapState.timerClockValue = timer.getClockTime();
            mapState.timerMode = timer.getTimerMode();
            // The running flag comes from the replay controls' pause state, not from the timer,
            // because onPause stops the timer before state is saved.
            mapState.timerRunning = !replayControlManager.isTimerPaused();
            mapState.timerSpeed = timer.getReplaySpeedup();
            try {
                // Any exception while reading the followed competitor is swallowed, so the rest of
                // the state, including the auto producer flag, is still saved.
                if (competitorMarkerManager != null) {
                    CompetitorMarker followedCompetitorMarker = competitorMarkerManager.getFollowedCompetitorMarker();
                    mapState.followedCompetitorMarkerId = followedCompetitorMarker != null
                            && followedCompetitorMarker.getCompetitor() != null
                            && followedCompetitorMarker.getCompetitor().getId() != null
                            ? followedCompetitorMarker.getCompetitor().getId() : null;
                }
            } catch (Exception e) {

            }

            mapState.autoProducerRunning = AutoProducer.getInstance().isActive();
            outState.putString(ACTIVITY_STATE, new Gson().toJson(mapState));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button first closes an open leaderboard. Otherwise it
        // asks before leaving, unless the user opted out.
        if (item.getItemId() == android.R.id.home) {
            if (leaderboardManager.isLeaderboardVisible()) {
                leaderboardManager.closeLeaderboardTray();
            } else {
                final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getInstance());
                if (prefs.getBoolean("showExitWarning", true)) {
                    // Create a dialog builder
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
                    dialogBuilder.setTitle("Leave race view?");
                    // Ticking the box stores false, so later exits leave without asking; unticking
                    // stores true again.
                    dialogBuilder.setMultiChoiceItems(new String[]{"Don't show message again"}, new boolean[]{false}, (dialog, which, isChecked) -> {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("showExitWarning", !isChecked);
                        editor.apply();
                    });
                    dialogBuilder.setPositiveButton("Leave", (dialog, which) -> finish());
                    dialogBuilder.setNegativeButton("Stay", (dialog, which) -> {
                        dialog.dismiss();
                    });
                    AlertDialog alertDialog = dialogBuilder.create();
                    alertDialog.show();
                } else {
                    // With the warning off, this goes through onBackPressed, which reads the same
                    // preference and finishes through the default back handling.
                    onBackPressed();
                }
            }
            // The home item is always consumed, whether it closed the leaderboard or handled
            // leaving.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getInstance());
        // Same confirmation as the home button. "Leave" finishes the activity, and "Stay" only
        // dismisses the dialog.
        if (prefs.getBoolean("showExitWarning", true)) {
            // Create a dialog builder
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder.setTitle("Leave race view?");
            dialogBuilder.setMultiChoiceItems(new String[]{"Don't show message again"}, new boolean[]{false}, (dialog, which, isChecked) -> {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("showExitWarning", !isChecked);
                editor.apply();
            });
            dialogBuilder.setPositiveButton("Leave", (dialog, which) -> finish());
            dialogBuilder.setNegativeButton("Stay", (dialog, which) -> {
                dialog.dismiss();
            });
            AlertDialog alertDialog = dialogBuilder.create();
            alertDialog.show();
        } else {
            super.onBackPressed();
        }
    }

    public SharedPreferences getRacePreferences() {
        // Returns null when there is no race data or id, since the file name is the race id;
        // callers such as restoreUserPreferences assume a race id is present.
        if (racePreferences == null && getIntentRaceData() != null && getIntentRaceData().id != null) {
            racePreferences = getSharedPreferences(getIntentRaceData().id, Activity.MODE_PRIVATE);
        }
        return racePreferences;
    }

    private void restoreUserPreferences() {
        // Each class's selected flag is read from the race preferences under the class UUID string
        // and defaults to true, so a class never toggled stays visible.
        for (ICompetitorClass competitorClass : App.getEventData().getCompetitorClassesMap().values()) {
            competitorClass.setAttachment(ClassSelectedAttachmentKey.getInstance(), getRacePreferences().getBoolean(competitorClass.getId().toString(), true));
        }
    }

    public void onSettingsClick() {
        Intent intent = new Intent(this, PreferencesActivity.class);
        intent.putExtra("raceId", getIntentRaceData().id);
        // The trail length is kept per event under the id the map reads it by.
        intent.putExtra("eventId", App.getEventData() != null ? App.getEventData().getEvent().getId().toString() : getIntentRaceData().getEvent().id);
        // Reports "Satellite" only when the MapUrl parameter equals the one tile URL that
        // initializeMapProvider also maps to satellite. Without event data the comparison is made
        // on an empty string, which gives "Normal".
        intent.putExtra("defaultMap", (App.getEventData() != null ? App.getEventData().getParameters().getParameter("MapUrl", "http://tile.racetracker.example/osm") : "").equals("http://otile4.mqcdn.com/tiles/1.0.0/osm/") ? "Satellite" : "Normal");
        startActivityForResult(intent, RESULT_PREFERENCES);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RESULT_PREFERENCES) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            // The keep-screen-on flag is re-applied on any result code, because the preference may
            // have changed even if the user backed out.
            if (!preferences.getBoolean(this.getString(R.string.pref_screen_wake_key), true)) {
                this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }

            // -1 means no tail length was returned. setTailLength ignores the value if the marker
            // manager does not exist yet.
            if (resultCode == Activity.RESULT_OK && data.getIntExtra("tailLength", -1) != -1) {
                setTailLength(data.getIntExtra("tailLength", -1));
            }
        }
    }

    public void onLeaderboardClick(MenuItem item) {
        if (item.getItemId() == R.id.open_leaderboard_menu) {
            leaderboardManager.openLeaderboardTray();
        } else if (item.getItemId() == R.id.close_leaderboard_menu) {
            leaderboardManager.closeLeaderboardTray();
        }
    }

    public void onSelectClassClick(MenuItem item) {
        // Opens the class selection options dialog, configured by its type argument.
        OptionsDialogFragment dialog = new OptionsDialogFragment();
        final Bundle bundle = new Bundle();
        bundle.putInt("type", 2);
        dialog.setArguments(bundle);
        dialog.show(getSupportFragmentManager(), "fragment_set_speed");
    }

    /**
     * Adds the sponsor banners to the top bar.
     */
    private void onPrepareSponsors() {

        sponsorsWrapper = findViewById(R.id.sponsors_list);
        sponsorsWrapper.removeAllViews();

        // The banner height is 18 dp converted to pixels; the width follows each image, and the
        // top margin of 12 is raw pixels.
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18, this.getResources().getDisplayMetrics());

        int width = LinearLayout.LayoutParams.WRAP_CONTENT;

        if (sponsors != null && sponsors.size() > 0) {
            for (Banner sponsor : sponsors) {
                ImageView logoEvent = new ImageView(TracMapActivity.this);

                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, height);

                layoutParams.topMargin = 12;
                layoutParams.gravity = Gravity.END;

                logoEvent.setLayoutParams(layoutParams);

                // Glide loads each sponsor link with the source disk cache, so banners rebuilt on
                // later resumes can be served from disk.
                Glide.with(logoEvent.getContext())
                .load(sponsor.getLink())
                .crossFade()
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .into(logoEvent);

                sponsorsWrapper.addView(logoEvent);
            }
        }

    }

    public void setUpToolbar() {
        // Hops to the UI thread so the initialization task can call this from its worker thread.
        runOnUiThread(() -> {
            mapToolbarActivityManager.setupEventElements();
        });
    }

    public void reportToPiwik(IEventData eventData) {
        try {

            Tracker piwikTracker = ((App) getApplication()).getPiwikTracker();

            Race race = getIntentRaceData();
            // The impression name falls back to the event name when EventAnalyticsName is missing,
            // and the target is the first parameter URI or null if there is none.
            String recordFeedUserAgent = eventData.getParameters().getParameter("EventAnalyticsName", eventData.getEvent().getName());
            String recordFeedURL = null;
            if (eventData.getParameters().getURIs().size() > 0) {
                recordFeedURL = eventData.getParameters().getURIs().get(0).toString();
            }
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            boolean isClubEvent = false;
            if (race.getEvent() != null && race.getEvent().isClubEvent()) {
                isClubEvent = true;
            }
            // Visit variable slots 1 to 6 carry device, OS, app version code, version name, the
            // club flag and the live flag, in that fixed order.
            TrackHelper.track().visitVariables(1, "Platform", Build.MODEL)
                    .visitVariables(2, "OS version", "Android - " + Build.VERSION.RELEASE)
                    .visitVariables(3, "App version", "Android - " + String.valueOf(pInfo.versionCode))
                    .visitVariables(4, "Version", "Android - " + pInfo.versionName)
                    .visitVariables(5, "Club", isClubEvent ? "true" : "false")
                    .visitVariables(6, "Live", String.valueOf(eventData.getTimer().isLive()))
                    .impression(recordFeedUserAgent)
                    .piece(eventData.getRaceData().getRace().getName())
                    .target(recordFeedURL)
                    .with(piwikTracker);
        } catch (Exception e) {
            Log.wtf("Piwik", "Error reporting audience to https://www.racetracker.example/piwik.php", e);
        }
    }

    private void initializeMapProvider() {
        // The map type preference is stored per race under the map type key plus "_" plus the race
        // id.
        String mapType = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString(this.getString(R.string.pref_map_type_key) + "_" + getIntentRaceData().id, null);
        // With no stored preference, the type comes from the MapUrl parameter: one specific tile
        // URL means "Satellite", and anything else, or missing event data, means "Normal".
        if (mapType == null) {
            if (App.getEventData() != null) {
                String mapUrl = App.getEventData().getParameters().getParameter("MapUrl", "http://tile.racetracker.example/osm");
                if (mapUrl.equals("http://otile4.mqcdn.com/tiles/1.0.0/osm/")) {
                    mapType = "Satellite";
                } else {
                    mapType = "Normal";
                }
            } else {
                mapType = "Normal";
            }
        }
        switch (mapType) {
            case "Normal":
            // Unknown stored values fall into this branch together with "Normal". Only Normal and
            // Hybrid load the raw map_style JSON; a parse failure or missing resource is logged
            // and the plain style stays.
            default:
                map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                try {
                    // Customise the styling of the default base map using a JSON object defined
                    // in a raw resource file.
                    boolean success = map.setMapStyle(
                            MapStyleOptions.loadRawResourceStyle(
                                    this, R.raw.map_style));

                    if (!success) {
                        Log.e("", "Style parsing failed.");
                    }
                } catch (Resources.NotFoundException e) {
                    Log.e("", "Can't find style.", e);
                }
                break;
            case "Satellite":
                map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                break;
            case "Hybrid":
                map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                try {
                    // Customise the styling of the default base map using a JSON object defined
                    // in a raw resource file.
                    boolean success = map.setMapStyle(
                            MapStyleOptions.loadRawResourceStyle(
                                    this, R.raw.map_style));

                    if (!success) {
                        Log.e("", "Style parsing failed.");
                    }
                } catch (Resources.NotFoundException e) {
                    Log.e("", "Can't find style.", e);
                }
                break;
            case "Terrain":
                map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                break;
        }
    }



    /**
     * Parses the race parameters URL and starts the race initialization task.
     */
    private void initializeRaceApiAndMapData() {
        // Stays true until mapRunner sees the first competitor position.
        mapLoadingDialogShown = true;

        Race raceData = getIntentRaceData();
        App.setDebugRaceData(raceData);

        // An empty or malformed params URL shows an error dialog and returns before any task
        // exists, so onDestroy has nothing to cancel.
        if (TextUtils.isEmpty(raceData.params_url)) {
            Log.e(CLASS_NAME, "params_url: empty");
            showDialogFromAnyThread(R.string.exception_loading_race,R.string.exception_invalid_params_url,true);
            return;
        }

        // Check if the race URL is valid
        URL url = null;
        try {
            url = new URL(raceData.params_url);
        } catch (MalformedURLException e) {
            Log.e(CLASS_NAME, String.format("Invalid Race URL: %1$s", raceData.params_url), e);
            showDialogFromAnyThread(R.string.exception_loading_race,R.string.exception_invalid_params_url,true);
            return;
        }

        try{
            // Parsed only once (while openClassIds is null). A single "sortAsc" entry or any entry that
            // is not a UUID discards the whole filter, which means all classes.
            if(openClassIds == null && getIntent().getStringArrayExtra("OPEN_CLASSES") != null){
                String[] params = getIntent().getStringArrayExtra("OPEN_CLASSES");
                if(params.length == 1 && params[0].equals("sortAsc") ){
                    throw new Exception("some how the uuids isn't null when it should be");
                }
                openClassIds = new UUID[params.length];
                for(int i=0; i<params.length; i++){
                    openClassIds[i] = UUID.fromString(params[i]);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The raw extras are sent to Crashlytics along with the race name and id; the filter
            // is then cleared so all classes load.
            Crashlytics.log(Log.ERROR, "sortAsc - " + raceData.name+" "+raceData.id, Arrays.toString(getIntent().getStringArrayExtra("OPEN_CLASSES")));
            openClassIds = null;
        }

        // The class filter, when present, is handed to the task's second constructor; otherwise
        // the task loads without a filter.
        if(openClassIds == null){
            raceInitializationTask = new RaceInitializationTask(this);
        }else{
            raceInitializationTask = new RaceInitializationTask(this, openClassIds);
        }

        raceInitializationTask.setOnExecutionSuccessListener(onRaceInitializationSuccess);
        raceInitializationTask.setOnExecutionFailedListener(onParametersDownloadTaskErrorListener);
        // Downloads and parses in the background; success leads to initializeRaceMapUI through
        // onRaceInitializationSuccess, and failure to the error dialog.
        raceInitializationTask.execute(url);
    }

    public void initializeRaceMapData(){
        IEventData eventData = App.getEventData();
        // Without event data this shows an error dialog and builds nothing, leaving
        // competitorMarkerManager null.
        if (eventData == null) {
            Log.e(CLASS_NAME, "initMapData(): eventData is null. Exiting activity.");
            showDialogFromAnyThread(R.string.exception_loading_race,R.string.exception_race_data_null,true);
            return;
        }

        for (OnApiInitializedListener listener : apiInitializedListeners) {
            try {
                listener.onApiReady();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // eventType drives the switch below and later mode and click handling, so it must be set
        // before them.
        eventType = App.getEventData().getEventType();

        // The view size is set before the marker manager is created so markers are sized for the
        // current map view.
        DrawHelper.setMapViewSize(mapView.getWidth(), mapView.getHeight());
        competitorMarkerManager = new CompetitorMarkerManager(App.getApiTimer(), this);

        mapMinZoom = DrawHelper.calculateZoomLevel(App.getEventData().getParameters().getParameterDouble("MetersPerPixelMin"));
        mapMaxZoom = 0.0d;

        // Cleared so that running this again does not register the same kind of component twice.
        drawableComponents.clear();

        // Starts from the DefaultTailLength parameter. A stored "tail_length_<eventId>" preference
        // of 0 or more overrides it, while the -1 default means no preference exists.
        trailLength = App.getEventData().getParameters().getParameterInt("DefaultTailLength");
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(App.getInstance());
        if (pref.getInt("tail_length_" + App.getEventData().getEvent().getId().toString(), -1) >= 0) {
            trailLength = pref.getInt("tail_length_" + App.getEventData().getEvent().getId().toString(), -1);
        }

        // Tail length is in seconds. For example, 30 gives 30000 ms. addCompetitor reads these
        // fields for competitors added later.
        trailLengthMs = trailLength * 1000;

        // Both parameters are in seconds; for example, 120 becomes 120000 ms before it reaches the
        // markers.
        int compMarkerTimeout = App.getEventData().getParameters().getParameterInt("CompMarkerTimeout") * 1000;
        int compMarkerDeadOut = App.getEventData().getParameters().getParameterInt("CompMarkerDeadTimeout") * 1000;
        timeoutMs = compMarkerTimeout;
        deadoutMs = compMarkerDeadOut;
        List<IMovingCompetitor> competitors = App.getEventData().getCompetitorList();
        //if competitors are more than 50 then don't draw trails
        boolean isRaceSmallWithLessCompetitors = competitors.size() <= SMALL_RACE_LIMIT;
        marks = new ArrayList<Mark>();
        switch (eventType) {

            // Route sports start segment downloads on background threads, then draw controls and
            // markers; the segments appear later, when each download finishes.
            case ROUTE_SPORT:
                initializeSegments();

                initializeControlPoints(App.getEventData().getRaceData().getEventData().getControls());
                initializeCompetitorMarkerManager();
                break;
            case SAILING:
            case OFFSHORESAILING:
                //draw leaderLines
                boolean disableLeaderLine = App.getEventData().getParameters().getParameterBoolean("disableleaderline", false);
                // Trace: disableleaderline false with one class draws a leader line; with two or
                // more classes, or with the flag true, no leader line is added.
                if (disableLeaderLine || App.getEventData().getCompetitorClassesMap().size() <= 1) {
                    if (!disableLeaderLine) {
                        drawableComponents.add(new LeaderLine(getApiLeaderLine(App.getEventData()), App.getEventData().getMapProj()));
                    }
                }

                //Register to enable course laying
                drawableComponents.add(new CourseLaying());

                //Init control points & drawables for sailing.
                initializeControlPoints(App.getEventData().getRaceData().getEventData().getControls());

                int markerLength = App.getEventData().getParameters().getParameterInt("Marker1Length");
                // A minimum pixel size of 30 is used when Marker1MinPixelSize is absent.
                int markerMinPixelSize = App.getEventData().getParameters().getParameterInt("Marker1MinPixelSize", 30);
                CompetitorMarker competitorMarker;

                for (IMovingCompetitor competitor : competitors) {
                    // Once the task is cancelled, as onDestroy does, the remaining competitors are
                    // skipped instead of building markers nobody will show.
                    if (!raceInitializationTask.isCancelled()) {
                        IGPSDataSet competitorDataSet = App.getEventData().getRaceData().getCompetitorDataSet(competitor);
                        // "DotMarker" gives a Runner; any other Marker1Type, including the
                        // default, gives a Boat with the configured length and minimum size.
                        if (App.getEventData().getParameters().getParameter("Marker1Type", "RGBMarkerFactory").equals("DotMarker")) {
                            competitorMarker = new Runner(competitorMarkerManager, competitor, competitorDataSet, compMarkerTimeout, compMarkerDeadOut, trailLengthMs);
                        } else { //DEFAULT MARKER RGB is Boat...
                            competitorMarker = new Boat(competitorMarkerManager, competitor, competitorDataSet, compMarkerTimeout, compMarkerDeadOut, trailLengthMs, markerLength, markerMinPixelSize);
                        }
                        // Trails are turned off per marker when the race exceeds SMALL_RACE_LIMIT
                        // competitors.
                        competitorMarker.getTrail().setEnabled(isRaceSmallWithLessCompetitors);
                        competitorMarkerManager.addCompetitorMarker(competitorMarker);
                    }
                }
                break;
            case ORIENTEERING:
                // Orienteering uses the tile zoom bounds instead of the parameter-derived ones,
                // and takes its controls from the default route as it stands now.
                mapMinZoom = TILE_MIN_ZOOM;
                mapMaxZoom = TILE_MAX_ZOOM;

                final Date now = new Date();

                initializeControlPoints(App.getEventData().getRaceData().getDefaultRoute().getCurrentRoute(now));

                initializeCompetitorMarkerManager();
                break;
            // Any other event type gets markers only, with no controls drawn.
            default:
                initializeCompetitorMarkerManager();
                break;
        }

        if (App.getEventData().getParameters().getParameterBoolean("WindEstimator", false)) {
            windDirectionEstimator = WindAttachments.getWindDirectionEstimator(App.getEventData().getRaceData());
        }

        // The indicator is always added, and receives a null estimator when wind estimation is
        // off.
        windIndicator = new WindIndicator(windDirectionEstimator);
        drawableComponents.add(windIndicator);

        // The marker manager is both the map view's hit-test source and a drawable; onModeSelected
        // removes and restores it in both places together.
        mapView.setCompetitorMarkerManager(competitorMarkerManager);
        drawableComponents.add(competitorMarkerManager);

        surfaceView.registerDrawableComponents(drawableComponents);

        ApiTimer apiTimer = App.getApiTimer();
        if (apiTimer != null) {
            // Live races start in live mode and finished ones in replay; initializeRaceMapUI may
            // later override this from the saved state.
            if (apiTimer.isRaceLive()) {
                apiTimer.setTimerModeLive();
            } else {
                apiTimer.setTimerModeReplay();
            }

            // From here on each tick reaches onApiTimerTick, which draws nothing until isReady is
            // set in initializeRaceMapUI.
            apiTimer.addTimeUpdateListener(onApiTimerTick);
            apiTimer.setOnRaceEndTimeReachedListener(onRaceEndTimeReachedListener);
            apiTimer.startTimer();
        }
        // Runs last because it needs the class map filled by initialization.
        restoreUserPreferences();
    }

    public void storedDataLoading() {
        runOnUiThread(() -> {
            progressLoader.setVisibility(View.VISIBLE);
        });
    }

    public void storedDataProgress(int progress) {
        runOnUiThread(() -> {
            // The value is shown as a percentage; for example, 42 becomes "42%".
            progressLoaderPercentage.setText(String.format("%s%%",String.valueOf(progress)));
        });
    }

    public void storedDataLoaded() {
        runOnUiThread(() -> {
            progressLoader.setVisibility(View.GONE);
        });


    }

    private void initializeRaceMapUI() {

        mapToolbarActivityManager.setEventAndRaceNames();

        // Reset before any saved state is applied, so the saved auto producer flag is the one that
        // finally applies.
        AutoProducer.getInstance().reset();

        //Zoom to Map Center
        zoomToMapCenter();

        try{
            // Same parsing as in initializeRaceApiAndMapData. It is skipped when openClassIds was already
            // set there.
            if(openClassIds == null && getIntent().getStringArrayExtra("OPEN_CLASSES") != null){
                String[] params = getIntent().getStringArrayExtra("OPEN_CLASSES");
                if(params.length == 1 && params[0].equals("sortAsc") ){
                    throw new Exception("some how the uuids isn't null when it should be");
                }
                openClassIds = new UUID[params.length];
                for(int i=0; i<params.length; i++){
                    openClassIds[i] = UUID.fromString(params[i]);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            openClassIds = null;
        }

        // The leaderboard receives the same class filter that limited the race initialization, or
        // null for all classes.
        leaderboardManager.initializeLeaderboardAdapter(competitorMarkerManager, openClassIds);

        initializeMapProvider();

        initializeProgressBarLayout();

        initializeSurfaceView();

        initializeTileProvider();

        // Set only after the map provider, surface and tiles are ready; from the next tick
        // mapRunner starts drawing.
        isReady = true;

        if (previousMapState != null) {
            final ApiTimer apiTimer = App.getApiTimer();
            if (apiTimer != null) {
                apiTimer.setTimerMode(previousMapState.timerMode);
                apiTimer.setClockTime(previousMapState.timerClockValue);
                apiTimer.setReplaySpeedup(previousMapState.timerSpeed);
                // A replay the user had paused stays paused.
                if (!previousMapState.timerRunning) {
                    replayControlManager.pause();
                }
            }

            if (previousMapState.followedCompetitorMarkerId != null) {
                // The followed competitor is looked up by its saved id and skipped if it is no
                // longer in the race.
                ICompetitor followedCompetitor = ApiHelper.getCompetitor(previousMapState.followedCompetitorMarkerId);
                if (followedCompetitor != null) {
                    competitorMarkerManager.followCompetitor(followedCompetitor);
                }
            }

            AutoProducer.getInstance().setActive(previousMapState.autoProducerRunning);
        }

    }

    private void zoomToMapCenter() {
        IParameterSet parameters = App.getEventData().getParameters();
        MapCenterCalculator mapCenterCalculator = new MapCenterCalculator(parameters);
        LatLngBounds mapRectangle = mapCenterCalculator.getMapRectangle();

        if (mapRectangle != null) {
            // A configured rectangle is fitted with 40 px padding; otherwise the camera goes
            // north-up to the computed center at the zoom derived from MetersPerPixelMax.
            map.animateCamera(CameraUpdateFactory.newLatLngBounds(mapRectangle, 40));
        } else {
            final double zoom = DrawHelper.calculateZoomLevel(parameters.getParameterDouble("MetersPerPixelMax"));
            final LatLng center = mapCenterCalculator.getMapCenter();
            final CameraPosition.Builder cameraPositionBuilder = new CameraPosition.Builder();
            cameraPositionBuilder.bearing(0);
            cameraPositionBuilder.zoom((float) zoom);
            cameraPositionBuilder.target(center);

            map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPositionBuilder.build()));
        }
    }

    private void initializeCompetitorMarkerManager() {

        // Same tail length and timeout derivation as in initializeRaceMapData, repeated here
        // because route sport, orienteering and other event types reach markers only through this
        // method.
        trailLength = App.getEventData().getParameters().getParameterInt("DefaultTailLength");
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(App.getInstance());
        if (pref.getInt("tail_length_" + App.getEventData().getEvent().getId().toString(), -1) >= 0) {
            trailLength = pref.getInt("tail_length_" + App.getEventData().getEvent().getId().toString(), -1);
        }

        trailLengthMs = trailLength * 1000;

        timeoutMs = App.getEventData().getParameters().getParameterInt("CompMarkerTimeout") * 1000;
        deadoutMs = App.getEventData().getParameters().getParameterInt("CompMarkerDeadTimeout") * 1000;

        // Every competitor starts selected before the markers are added.
        competitorMarkerManager.setSelectionType(SelectionType.ALL);

        for (IMovingCompetitor competitor : App.getEventData().getCompetitorList()) {
            addCompetitor(competitor);
        }

    }

    private void initializeSegments() {
        IParameterSet parameters = App.getEventData().getParameters();
        // A missing or empty SegmentFile parameter means no segments are drawn, which is logged at
        // debug level only.
        if (!parameters.isParameter("SegmentFile")) {
            Log.d(CLASS_NAME, "No parameter SegmentFile found");
            return;
        }

        URL segmentUrl = parameters.getParameterURL("SegmentFile");
        if (segmentUrl == null) {
            Log.d(CLASS_NAME, "SegmentFile parameter has an empty value");
            return;
        }

        int i = 1;
        String routeUUIdKey = String.format(Locale.ENGLISH, "Route%1$dUUID", i);
        ArrayList<URL> segmentFileUrls = new ArrayList<>();
        // Collects Route1UUID, Route2UUID and so on until the first gap. For example, with
        // Route1UUID and Route2UUID set but not Route3UUID, there are two URLs of the form
        // SegmentFile?routeid=<uuid>. A missing Route1UUID yields none.
        while (parameters.isParameter(routeUUIdKey)) {
            UUID uuid = parameters.getParameterUUID(routeUUIdKey);

            try {
                URL routeUrl = new URL(String.format("%1$s?routeid=%2$s", segmentUrl, uuid));

                segmentFileUrls.add(routeUrl);
            } catch (MalformedURLException e) {
                Log.wtf(CLASS_NAME, "Error creating the URL to retrieve the route", e);
            }

            routeUUIdKey = String.format(Locale.ENGLISH, "Route%1$dUUID", ++i);
        }

        if (!segmentFileUrls.isEmpty()) {
            for (URL url : segmentFileUrls) {
                // One background thread per route file. Each thread parses its own list, then
                // hands the drawing to the UI thread.
                new Thread(() -> {
                    ArrayList<Segment> segments = new ArrayList<>();
                    Segment segment = null;

                    BufferedReader reader = null;
                    try {
                        reader = new BufferedReader(new InputStreamReader(url.openStream()));

                        String line = reader.readLine();
                        while (line != null) {
                            // Lines are lowercased and split on single spaces. Four tokens
                            // starting with "segment" open a new segment, built from the original
                            // line; three tokens are a point whose first two are latitude and
                            // longitude. Any other line is ignored.
                            String[] parts = line.toLowerCase(Locale.ROOT).split(" ");
                            if (parts.length == 4 && parts[0].equals("segment")) {
                                if (segment != null) {
                                    segments.add(segment);
                                }

                                segment = new Segment(line);
                            } else if (parts.length == 3) {
                                //This is a Location...
                                if (segment == null) {
                                    Log.wtf(CLASS_NAME, "Point but no segment");
                                } else {
                                    // Coordinates are parsed as float and then widened, so their
                                    // precision is that of a float.
                                    double lat = Float.valueOf(parts[0]);
                                    double lng = Float.valueOf(parts[1]);

                                    segment.addLocation(new LatLng(lat, lng));
                                }
                            }

                            line = reader.readLine();
                        }

                        // The last segment is added after the loop. If reading fails, segments
                        // already closed are still drawn, but the one in progress is dropped.
                        if (segment != null) {
                            segments.add(segment);
                        }
                    } catch (Exception e) {
                        Log.w(CLASS_NAME, String.format("Unexpected exception  while reading the URL: %1$s", url), e);
                    } finally {
                        if (reader != null) {
                            try {
                                reader.close();
                            } catch (IOException e) {
                                Log.d(CLASS_NAME, "Unexpected I/O error", e);
                            }
                        }
                    }

                    runOnUiThread(() -> {
                        for (Segment segmentFromSegments : segments) {
                            // Only segments with at least two points become polylines, drawn at
                            // z-index 2 with the segment's own color and width.
                            if (segmentFromSegments.getLocations().size() > 1) {
                                PolylineOptions polylineOptions = new PolylineOptions();
                                polylineOptions.zIndex(2);
                                polylineOptions.color(segmentFromSegments.getColor());
                                polylineOptions.width(segmentFromSegments.getWidth());
                                polylineOptions.visible(true);

                                for (LatLng aP : segmentFromSegments.getLocations()) {
                                    polylineOptions.add(aP);
                                }

                                map.addPolyline(polylineOptions);
                            }
                        }
                    });
                }).start();
            }
        }
    }

    public void initializeControlPoints(Collection<IMovingControl> controls) {
        if (App.getEventData() == null) {
            return;
        }

        final float markerRadiusMeters = App.getEventData().getParameters().getParameterFloat("ControlPointMarkerRadius");
        // marks is replaced on each call. Old gates and marks, which include buoys and
        // orienteering marks since both go into the List<Mark>, are unregistered from the surface
        // and removed from drawableComponents before new ones are added.
        marks = new ArrayList<>();

        //Make sure to remove previous gates/marks
        final Iterator<DrawableComponent> iterator = drawableComponents.iterator();
        final ArrayList<DrawableComponent> componentsToRemove = new ArrayList<>();
        while (iterator.hasNext()) {
            final DrawableComponent component = iterator.next();
            if ((component instanceof Gate) || (component instanceof Mark)) {
                componentsToRemove.add(component);
            }
        }

        if (!componentsToRemove.isEmpty()) {
            for (DrawableComponent component : componentsToRemove) {
                surfaceView.unregisterDrawableComponent(component);
            }

            drawableComponents.removeAll(componentsToRemove);
        }

        if (controls != null) {

            for (IMovingControl control : controls) {

                if (eventType == EventType.ORIENTEERING) {
                    final OrienteeringMark drawableMark = new OrienteeringMark(control, markerRadiusMeters);
                    marks.add(drawableMark);
                    drawableComponents.add(drawableMark);
                    // The map view receives the growing list and the same click listener on each
                    // orienteering control; after the loop it holds the full list.
                    mapView.setMarks(marks);

                    mapView.setOnMarkClickListener((v, mark) -> {
                        // Mark clicks do nothing outside orienteering or before the wind indicator
                        // exists, since analyses are drawn below it.
                        if (eventType != EventType.ORIENTEERING || windIndicator == null) {
                            return;
                        }
                        surfaceView.unregisterAllCompetitorMarkerAnalysis();

                        competitorMarkerAnalysis = null;

                        switch (mode) {
                            // Mass start forces replay mode on a live race, then sets delays
                            // measured from the clicked mark. The manager returns Long.MAX_VALUE
                            // when it has no clock time to jump to, and the clock is left
                            // unchanged.
                            case MASS_START:
                                ApiTimer apiTimer = App.getApiTimer();
                                if (apiTimer != null && apiTimer.isRaceLive()) {
                                    apiTimer.setTimerModeReplay();
                                }
                                long clockTime = competitorMarkerManager.setMassStartDelays(mark);
                                if (clockTime != Long.MAX_VALUE) {
                                    App.getEventData().getTimer().setClockTime(clockTime);
                                }
                                competitorPanelDisclosureImageButton.setVisibility(View.VISIBLE);
                                break;
                            case SPEED_ANALYSIS:
                                // The analysis is registered just below the wind indicator and
                                // revealed through the competitor panel button.
                                competitorMarkerAnalysis = new SpeedAnalysis(competitorMarkerManager.getMarkers(), mark);
                                surfaceView.registerDrawableComponentBelow(competitorMarkerAnalysis, windIndicator);
                                surfaceView.refresh(true);
                                competitorPanelDisclosureImageButton.setVisibility(View.VISIBLE);
                                break;
                            case LEG_ANALYSIS:
                                competitorMarkerAnalysis = new LegAnalysis(competitorMarkerManager.getMarkers(), mark);
                                surfaceView.registerDrawableComponentBelow(competitorMarkerAnalysis, windIndicator);
                                surfaceView.refresh(true);
                                competitorPanelDisclosureImageButton.setVisibility(View.VISIBLE);
                                break;
                        }
                    });
                } else if (control.isMultiple()) {

                    // A multiple control is drawn from its first two control points as buoys
                    // joined by a gate. The buoys go into marks, but only the gate goes into
                    // drawableComponents.
                    IControlPoint cp1 = control.getControlPoints().get(0);
                    IControlPoint cp2 = control.getControlPoints().get(1);

                    Buoy buoy1 = new Buoy(control, (IMovingControlPoint) cp1, control.getShortName(), markerRadiusMeters);
                    Buoy buoy2 = new Buoy(control, (IMovingControlPoint) cp2, control.getShortName(), markerRadiusMeters);

                    Gate gate = new Gate(control, buoy1, buoy2, ApiHelper.isMarkInRoute(control));

                    marks.add(buoy1);
                    marks.add(buoy2);
                    drawableComponents.add(gate);
                    // Gates and single buoys subscribe to the default route.
                    App.getEventData().getRaceData().getDefaultRoute().subscribe(gate);
                } else {
                    Buoy buoy = new Buoy(control, markerRadiusMeters, ApiHelper.isMarkInRoute(control));
                    marks.add(buoy);
                    drawableComponents.add(buoy);
                    App.getEventData().getRaceData().getDefaultRoute().subscribe(buoy);
                }
            }

            // The whole component list is registered again once, after the loop; this happens only
            // when controls is not null.
            surfaceView.registerDrawableComponents(drawableComponents);
        }
    }

    private void initializeTileProvider() {
        Race race = getIntentRaceData();
        // Races without a params URL get no tile overlays.
        if (race == null || race.params_url == null || race.params_url.length() == 0) {
            return;
        }

        String mapsJson = App.getEventData().getParameters().getParameter("Maps");

        // The newer "Maps" JSON parameter takes precedence; the MapLayer2Map1 parameters are read
        // only when it is absent.
        if (mapsJson != null) {
            addMapProviders(mapsJson);
        } else {
            addOldMapProvider(race);
        }
    }

    private void addMapProviders(String mapsJson) {
        List mapArray = new Gson().fromJson(mapsJson, List.class);
        for (Object mapObject : mapArray) {
            Map mapEntry = (Map) mapObject;

            // Only an explicit isDefaultLoaded of false skips an entry, so a missing key counts as
            // loaded; KMZ entries are skipped as well.
            Boolean isDefaultLoaded = (Boolean) mapEntry.get("isDefaultLoaded");
            if (isDefaultLoaded != null && isDefaultLoaded == false) {
                continue;
            }

            String contentType = (String) mapEntry.get("contentType");
            if (contentType != null && contentType.equals("application/vnd.google-earth.kmz")) {
                continue;
            }

            String location = (String) mapEntry.get("location");

            try {
                URI locationUrl = new URI(location);
                // Resolving "." drops the file name. A location ending in "area/map.json" gives
                // the "area/" directory, and the tile base becomes "area/tiles/".
                addTileProvider(locationUrl.resolve(".").toString() + "tiles/");
            } catch (URISyntaxException e) {
                Log.e("Tiles", "Error parsing the map provider URL", e);
            }
        }
    }

    private void addOldMapProvider(Race race) {
        String tilesFile = App.getEventData().getParameters().getParameter("MapLayer2Map1");
        // Without MapLayer2Map1 there is nothing to overlay.
        if (tilesFile == null || tilesFile.length() == 0) {
            return;
        }

        String mapurl = App.getEventData().getParameters().getParameter("MapLayer2Map1url");
        StringBuilder tileUrlBuilder = new StringBuilder();

        // If MapLayer2Map1url is set, its directory is the base. Otherwise the params URL
        // directory and the tiles file directory are joined. For example, "races/r1/params.txt"
        // with "maps/m1.jpg" gives "races/r1/maps", and then "races/r1/maps/tiles/".
        if (mapurl != null && mapurl.length() > 0) {
            int lastSlashIndex = mapurl.lastIndexOf("/");
            String paramsPath = lastSlashIndex > -1 ? mapurl.substring(0, lastSlashIndex) : mapurl;
            tileUrlBuilder.append(paramsPath);
        } else {
            int lastSlashIndex = race.params_url.lastIndexOf("/");
            String paramsPath = lastSlashIndex > -1 ? race.params_url.substring(0, lastSlashIndex) : race.params_url;
            tileUrlBuilder.append(paramsPath).append("/");

            lastSlashIndex = tilesFile.lastIndexOf("/");
            String tilesFilePath = lastSlashIndex > -1 ? tilesFile.substring(0, lastSlashIndex) : tilesFile;
            tileUrlBuilder.append(tilesFilePath);
        }
        tileUrlBuilder.append("/tiles/");

        addTileProvider(tileUrlBuilder.toString());
    }

    private void addTileProvider(final String tileURL) {
        // Tiles are 256 by 256 pixels.
        UrlTileProvider tileProvider = new UrlTileProvider(256, 256) {
            @Override
            public URL getTileUrl(int x, int y, int z) {
                //Convert Y to correct order/offset
                y = (int) Math.pow(2, z) - y - 1;

                // Tiles are only served for zoom levels 10 to 18
                if (z < TILE_MAX_ZOOM || z > TILE_MIN_ZOOM) {
                    return null;
                }

                // Tile addresses take the form base + z/x/y.png; a null return means no tile is
                // drawn for that cell.
                String tileAddress = String.format(Locale.ENGLISH, "%1$s%2$d/%3$d/%4$d.png", tileURL, z, x, y);
                Log.d("tilesUrl", tileAddress);
                try {
                    return new URL(tileAddress);
                } catch (MalformedURLException e) {
                    Log.e("Tiles", "Error loading the tile", e);
                    return null;
                }
            }
        };

        // Each call adds another overlay, so addMapProviders stacks one overlay per map entry.
        map.addTileOverlay(new TileOverlayOptions().tileProvider(tileProvider));
    }

    /**
     * Synchronized together with initEndRaceAlertDialog so the shared dialog reference is read and
     * reset consistently.
     */
    private synchronized void setEndRaceAlertDialog(AlertDialog dialog) {
        endRaceAlertDialog = dialog;
    }

    private synchronized AlertDialog initEndRaceAlertDialog() {
        if (endRaceAlertDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.map_race_end_dialog_title));
            // The dialog is not cancelable, so the user must choose. "Yes" closes the map, "No"
            // keeps it, and both clear the reference for the next race end.
            builder
                    .setMessage(getString(R.string.map_race_end_dialog_message))
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.common_yes), (dialog, id) -> {
                        dialog.cancel();
                        finish();
                        setEndRaceAlertDialog(null);
                    })
                    .setNegativeButton(getString(R.string.common_no), (dialog, id) -> {
                        dialog.cancel();
                        setEndRaceAlertDialog(null);
                    });
            setEndRaceAlertDialog(builder.create());
        }
        return endRaceAlertDialog;
    }

    /**
     * A listener must be added before initializeRaceMapData runs; the shown code reads the list
     * only there.
     */
    public void addApiInitializedListener(OnApiInitializedListener listener) {
        apiInitializedListeners.add(listener);
    }

    private void setCourseLayingMode(boolean enabled) {
        surfaceView.setCourseLayingMode(enabled);
        // The auto producer is hidden while course laying is on and shown again when it is off.
        if (enabled) {
            AutoProducer.getInstance().setVisible(false);
        } else {
            AutoProducer.getInstance().setVisible(true);
        }
        surfaceView.refresh(true);
    }

    private ILeaderLine getApiLeaderLine(IEventData data) {
        ILeaderLineFactory leaderLineFactory = CalculationLocator.getLeaderLineFactory();
        // A missing factory or default result list raises NullPointerException with a message
        // instead of building a leader line.
        if (leaderLineFactory == null) throw new NullPointerException("leaderLineFactory is null");
        if (data.getCompetitorClassesMap().getDefaultResultList() == null)
            throw new NullPointerException("resultList is null");
        return leaderLineFactory.createLeaderLine(data.getRaceData(), data.getRaceData().getRace().getDefaultRoute());
    }

    private void initializeSurfaceView() {
        if (App.getEventData() != null) {
            // The surface receives the timer and projection each time this runs.
            surfaceView.setTimer(App.getApiTimer());
            surfaceView.setMapProjectionCameraPosition(map.getProjection(), map.getCameraPosition());

            // Components are registered only when the surface has none, so the repeated calls from
            // map ready and onResume do not register them twice.
            if (surfaceView.registeredDrawableComponentsCount() == 0) {
                surfaceView.registerDrawableComponents(drawableComponents);
            }
        }
    }

    private float getCameraAngle() {

        // The leader is cast to a sailing result, and a null leader counts as no control point
        // passed (-1).
        ISailingResultItem sailingResultItem = (ISailingResultItem)App.getEventData().getRaceData().getLeader();
        int selectedWaypointIndex = sailingResultItem != null ? sailingResultItem.getLatestPassedControlPointIndex() : -1;
        Float bearing = null;

        // Before the leader passes a control point, each call reads the first leg's angle again
        // and clears the lock. At the first call after a pass, the first leg's angle is stored and
        // locked; later calls return the stored value.
        if (selectedWaypointIndex < 0) {
            bearingLocked = false;
            final Collection<ILeg> legs = App.getEventData().getRaceData().getDefaultRoute().getLegs();
            if (legs != null && legs.size() > 0) {
                final ILeg firstLeg = legs.iterator().next();
                if (firstLeg != null) {
                    bearing = (float) firstLeg.getAbsoluteAngle();
                }
            }
        } else if (!bearingLocked) {
            final Collection<ILeg> legs = App.getEventData().getRaceData().getDefaultRoute().getLegs();
            if (legs != null && legs.size() > 0) {
                final ILeg firstLeg = legs.iterator().next();
                if (firstLeg != null) {
                    bearing = (float) firstLeg.getAbsoluteAngle();
                    firstLegBearing = bearing;
                    bearingLocked = true;
                }
            }
        }

        return bearing == null ? firstLegBearing : bearing;
    }

    private void adjustCameraZoom(float bearing) {

        //avoid anything smaller than 1s
        if (System.currentTimeMillis() - autoProducerUpdatedOn <= 1000) {
            return;
        }

        autoProducerUpdatedOn = System.currentTimeMillis();

        // Fits the bounds of the competitor markers around their center; with no bounds the camera
        // stays where it is.
        LatLngBounds latLngBounds = competitorMarkerManager.getLatLngBounds();

        if (latLngBounds != null) {
            CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                    .bearing(bearing)
                    .target(latLngBounds.getCenter())
                    .zoom(getBoundsZoomLevel(latLngBounds, findViewById(R.id.map_view).getMeasuredWidth(), findViewById(R.id.map_view).getMeasuredHeight()))
                    .build());
            map.animateCamera(cameraUpdate);
        }
    }

     /**
      * Mercator fit. Each axis gives floor(log2(mapPx / tilePx / fraction)), and the smaller zoom
      * wins, capped at 21. For example, at density 1 a 1024 px wide map over 45 degrees of
      * longitude gives 1024 / 256 = 4, then 4 / 0.125 = 32, so zoom 5.
      */
     public int getBoundsZoomLevel(LatLngBounds bounds, int mapWidthPx, int mapHeightPx) {
        LatLng ne = bounds.northeast;
        LatLng sw = bounds.southwest;

        double latFraction = (latRad(ne.latitude) - latRad(sw.latitude)) / Math.PI;

        double lngDiff = ne.longitude - sw.longitude;
        // A negative longitude span means the bounds cross the antimeridian, so 360 is added.
        double lngFraction = ((lngDiff < 0) ? (lngDiff + 360) : lngDiff) / 360;
         int tileSizePixels = (int) (256 * getResources().getDisplayMetrics().density);

        double latZoom = zoom(mapHeightPx, tileSizePixels, latFraction);
        double lngZoom = zoom(mapWidthPx, tileSizePixels, lngFraction);
         int latZoomInt = (int) latZoom;
         int lngZoomInt = (int) lngZoom;

        // Zero-size bounds give a fraction of 0, which yields an infinite zoom; the cast gives
        // Integer.MAX_VALUE and the cap returns 21.
        return Math.min(Math.min(latZoomInt, lngZoomInt), 21);
    }

    private double latRad(double lat) {
        double sin = Math.sin(lat * Math.PI / 180);
        // Mercator projection of the latitude, clamped to plus or minus pi and then halved.
        // Latitude 0 gives 0, and a pole's infinite value is clamped, giving pi / 2.
        double radX2 = Math.log((1 + sin) / (1 - sin)) / 2;
        return Math.max(Math.min(radX2, Math.PI), -Math.PI) / 2;
    }

    /**
     * Returns the largest whole zoom at which the fraction of the world fits in mapPx pixels,
     * given a world width of worldPx pixels at zoom 0.
     */
    private double zoom(int mapPx, int worldPx, double fraction) {
        float zoom_size_ratio = (float)mapPx / worldPx;
        return Math.floor(Math.log(zoom_size_ratio/fraction) / Math.log(2));
    }

    private boolean moveCameraToAction() {
        final IPosition position = competitorMarkerManager.getAnyCompetitorMarkerPosition();
        if (position != null) {
            final CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLng(new LatLng(position.getLatitude(), position.getLongitude()));
            map.animateCamera(cameraUpdate);
        }
        // Reports whether a position existed, so mapRunner keeps retrying on each tick until a
        // competitor has one.
        return (position != null);
    }

    private void initializeProgressBarLayout() {
        if (eventType != null) {
            switch (eventType){
                case OFFSHORESAILING:
                case SAILING:
                    // For sailing, one boolean per control in the current route tells whether it
                    // is a gate, and markers are laid out only when notInMassStart() returns
                    // false.
                    final IMovingRoute mapControls = ApiHelper.getBuoysAndGates();

                    List<Boolean> isMultipleList = new ArrayList<>();

                    if (mapControls != null){
                        for (IControl control : mapControls.getCurrentRoute(null)) {
                            isMultipleList.add(control.isMultiple());
                        }
                    }

                    if(App.getEventData() != null && !App.getEventData().notInMassStart()){
                        progressBarLayout.initializeMarkers(isMultipleList);
                    }
                    break;
                case ORIENTEERING:
                    // Orienteering reveals the mode button, which stays hidden for other event
                    // types.
                    modeDisclosureImageButton.setVisibility(View.VISIBLE);
                    break;
            }
            // Progress starts at zero for any known event type; a null eventType leaves the bar
            // untouched.
            progressBarLayout.setProgress(0.0);
        }
    }

    private final Runnable progressBarInitRunner = () -> initializeProgressBarLayout();

    public void doInitializeProgressBarLayout() {
        // Posted to the main looper so it can be called from any thread; onDestroy removes a
        // pending run.
        activityHandler.post(progressBarInitRunner);
    }

    public String getIntentEventName() {
        return getIntentRaceData().getEvent().getName();
    }

    public String getIntentEventDbName() {
        return getIntentRaceData().getEvent().database;
    }

    public Race getIntentRaceData() {
        // Parsed once and cached. A missing or invalid RACE_DATA shows an error dialog and returns
        // null, and later calls try the parse again because the field stays null.
        if (raceData == null && getIntent() != null && getIntent().getExtras() != null) {
            String json = getIntent().getExtras().getString("RACE_DATA");
            raceData = new Gson().fromJson(json, Race.class);
            if (raceData == null) {
                Log.e(CLASS_NAME, String.format("RaceData object parsed is null. JSON: %s", json));
                showDialogFromAnyThread(R.string.exception_loading_race,R.string.exception_race_data_null,true);
            }
        }
        return raceData;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The same redraw is posted twice, at 200 ms and at 1000 ms; onDestroy removes any run
        // still pending.
        activityHandler.postDelayed(onConfigurationChangedRunnable, 200);
        activityHandler.postDelayed(onConfigurationChangedRunnable, 1000);
    }

    public List<Mark> getMarks() {
        // Returns the live list, which is null before initialization and after onDestroy.
        return marks;
    }

    @Override
    public void onBackStackChanged() {
        // Only orienteering uses these panels, so other event types leave the buttons alone.
        if (eventType != EventType.ORIENTEERING) {
            return;
        }

        FragmentManager fragmentManager = getSupportFragmentManager();

        boolean modeBackStackEntryExists = false;
        boolean competitorPanelBackStackEntryExists = false;

        // Looks for open panels by back stack name; each open panel hides its own disclosure
        // button.
        int backStackEntryCount = fragmentManager.getBackStackEntryCount();
        for (int i = 0; i < backStackEntryCount; ++i) {
            FragmentManager.BackStackEntry backStackEntry = fragmentManager.getBackStackEntryAt(i);
            String backStackEntryName = backStackEntry.getName();
            if (BACK_STACK_ENTRY_MODE.equals(backStackEntryName)) {
                modeBackStackEntryExists = true;
            } else if (BACK_STACK_ENTRY_COMPETITOR_PANEL.equals(backStackEntryName)) {
                competitorPanelBackStackEntryExists = true;
            }
        }

        if (modeBackStackEntryExists) {
            modeDisclosureImageButton.setVisibility(View.GONE);
        } else {
            modeDisclosureImageButton.setVisibility(View.VISIBLE);
        }

        if (competitorPanelBackStackEntryExists) {
            competitorPanelDisclosureImageButton.setVisibility(View.GONE);
        } else {
            // With the competitor panel closed, its button shows in mass start only when delays
            // are set, in analysis only when an analysis exists, and is left as it was in normal
            // mode.
            switch (mode) {
                case NORMAL:
                    break;
                case MASS_START:
                    if (!competitorMarkerManager.areMassStartDelaysEnabled()) {
                        competitorPanelDisclosureImageButton.setVisibility(View.GONE);
                    } else {
                        competitorPanelDisclosureImageButton.setVisibility(View.VISIBLE);
                    }
                    break;
                case SPEED_ANALYSIS:
                case LEG_ANALYSIS:
                    if (competitorMarkerAnalysis == null) {
                        competitorPanelDisclosureImageButton.setVisibility(View.GONE);
                    } else {
                        competitorPanelDisclosureImageButton.setVisibility(View.VISIBLE);
                    }
                    break;
            }
        }
    }

    @Override
    public MapModeFragment.Mode getMode(MapModeFragment fragment) {
        return mode;
    }

    @Override
    public void onModeSelected(MapModeFragment fragment, MapModeFragment.Mode mode) {
        // Mode changes apply only to orienteering, and picking the current mode again does
        // nothing.
        if (eventType != EventType.ORIENTEERING) {
            return;
        }

        if (this.mode == mode) {
            return;
        }

        final MapModeFragment.Mode oldMode = this.mode;
        this.mode = mode;

        // Any analysis, following and mass start delays are cleared before the new mode is set up.
        surfaceView.unregisterAllCompetitorMarkerAnalysis();
        competitorMarkerAnalysis = null;
        competitorPanelDisclosureImageButton.setVisibility(View.GONE);

        if (competitorMarkerManager != null) {
            competitorMarkerManager.clearFollowing();
            competitorMarkerManager.clearMassStartDelays();
        }

        // The auto producer is visible only in the analysis modes, where its button toggles
        // discovery instead of camera control.
        AutoProducer.getInstance().setVisible(mode == MapModeFragment.Mode.SPEED_ANALYSIS || mode == MapModeFragment.Mode.LEG_ANALYSIS);

        boolean markerVisible;
        switch (mode) {
            case MASS_START:
                // Leaving an analysis mode puts the marker manager back on the surface and the map
                // view and restarts the timer that the analysis had stopped.
                if (oldMode == MapModeFragment.Mode.SPEED_ANALYSIS || oldMode == MapModeFragment.Mode.LEG_ANALYSIS) {
                    surfaceView.registerDrawableComponents(competitorMarkerManager);
                    mapView.setCompetitorMarkerManager(competitorMarkerManager);
                    App.getEventData().getTimer().startTimer();
                }
                surfaceView.setDrawingWaitTimeout(0);
                markerVisible = true;
                break;
            case SPEED_ANALYSIS:
                // Analysis replaces live markers: the replay controls are hidden, the marker
                // manager is taken off the surface and the map view, and the timer stops.
                replayControlManager.hide();
                surfaceView.unregisterDrawableComponent(competitorMarkerManager);
                mapView.setCompetitorMarkerManager(null);
                App.getApiTimer().stopTimer();
                surfaceView.setDrawingWaitTimeout(MODE_ANALYSIS_DRAW_WAIT_TIMEOUT);
                markerVisible = true;
                break;
            case LEG_ANALYSIS:
                replayControlManager.hide();
                surfaceView.unregisterDrawableComponent(competitorMarkerManager);
                mapView.setCompetitorMarkerManager(null);
                App.getApiTimer().stopTimer();
                surfaceView.setDrawingWaitTimeout(MODE_ANALYSIS_DRAW_WAIT_TIMEOUT);
                markerVisible = true;
                break;
            case NORMAL:
            default:
                if (oldMode == MapModeFragment.Mode.SPEED_ANALYSIS || oldMode == MapModeFragment.Mode.LEG_ANALYSIS) {
                    surfaceView.registerDrawableComponents(competitorMarkerManager);
                    mapView.setCompetitorMarkerManager(competitorMarkerManager);
                    App.getEventData().getTimer().startTimer();
                }
                surfaceView.setDrawingWaitTimeout(0);
                ApiTimer apiTimer = App.getApiTimer();
                // Back in normal mode, a live race returns to live time, undoing the replay switch
                // that mass start may have made.
                if (apiTimer != null && apiTimer.isRaceLive()) {
                    apiTimer.setTimerModeLive();
                }
                markerVisible = false;
                break;
        }

        if (marks != null) {
            for (Mark mark : marks) {
                if (mark == null) {
                    continue;
                }
                ((OrienteeringMark) mark).setVisible(markerVisible);
            }
        }
        surfaceView.refresh(true);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // Pops every entry counted before the loop, closing all open panels after a mode change.
        int backStackEntryCount = fragmentManager.getBackStackEntryCount();
        for (int i = 0; i < backStackEntryCount; ++i) {
            fragmentManager.popBackStackImmediate();
        }
    }

    public void setTailLength(int tailLengthSeconds) {
        // Ignored before the marker manager exists. For example, 30 seconds sets a 30000 ms trail
        // timeout.
        if (competitorMarkerManager != null) {
            competitorMarkerManager.setTrailTimeoutMs(tailLengthSeconds * 1000);
            this.trailLength = tailLengthSeconds;
        }
    }

    @Override
    public void requestDismiss(MapModeFragment fragment) {
        // Closes only the top fragment on the back stack.
        getSupportFragmentManager().popBackStack();
    }

    @Override
    public List<CompetitorPanelFragment.CompetitorPanelItem> getCompetitorPanelItems(CompetitorPanelFragment fragment) {
        ArrayList<CompetitorPanelFragment.CompetitorPanelItem> competitorPanelItems = new ArrayList<>();
        switch (mode) {
            case MASS_START:
                if (competitorMarkerManager != null) {
                    CompetitorMarker competitorMarker;
                    int competitorMarkerCount = competitorMarkerManager.getCompetitorMarkerCount();
                    for (int i = 0; i < competitorMarkerCount; ++i) {
                        competitorMarker = competitorMarkerManager.getCompetitorMarker(i);
                        // Mass start lists visible markers only, with the text color built from
                        // the competitor's ARGB color.
                        if (competitorMarker.isVisible()) {
                            IColor iColor = competitorMarker.getCompetitor().getColor();
                            int textColor = Color.argb(iColor.getAlpha(), iColor.getRed(), iColor.getGreen(), iColor.getBlue());
                            competitorPanelItems.add(new CompetitorPanelFragment.CompetitorPanelItem(competitorMarker, 0, textColor));
                        }
                    }
                }

                // Sorted by ascending race time delay; for example, delays of 5000 and 2000
                // compare as 3000, so 2000 comes first. The long difference is cast to int.
                Collections.sort(competitorPanelItems, (lhs, rhs) -> (int) (lhs.competitorMarker.getCurrentRaceTimeDelay() - rhs.competitorMarker.getCurrentRaceTimeDelay()));

                break;
            case SPEED_ANALYSIS:
            case LEG_ANALYSIS:
                if (competitorMarkerAnalysis != null) {
                    int competitorMarkerCount = competitorMarkerAnalysis.getCompetitorMarkerCount();
                    for (int i = 0; i < competitorMarkerCount; ++i) {
                        long competitorAnalysisValue = competitorMarkerAnalysis.getCompetitorMarkerLegTime(i);
                        // Analysis lists only markers with a positive leg time, using the
                        // analysis's own text color; normal mode returns an empty list.
                        if (competitorAnalysisValue > 0) {
                            competitorPanelItems.add(new CompetitorPanelFragment.CompetitorPanelItem(competitorMarkerAnalysis.getCompetitorMarker(i), competitorAnalysisValue, competitorMarkerAnalysis.getCompetitorMarkerTextColor(i)));
                        }
                    }
                }
                break;
        }
        return competitorPanelItems;
    }

    @Override
    public void setItemSelected(CompetitorPanelFragment fragment, int position, boolean selected) {
        // Selection changes apply only in the analysis modes, and only once an analysis exists.
        switch (mode) {
            case MASS_START:
                break;
            case SPEED_ANALYSIS:
            case LEG_ANALYSIS:
                if (competitorMarkerAnalysis != null) {
                    competitorMarkerAnalysis.setCompetitorMarkerSelected(position, selected);
                }
                break;
        }
    }

    @Override
    public boolean isItemSelected(CompetitorPanelFragment fragment, int position) {
        // Nothing is selected in mass start or normal mode, nor in analysis before a mark has been
        // clicked.
        switch (mode) {
            case MASS_START:
                return false;
            case SPEED_ANALYSIS:
            case LEG_ANALYSIS:
                if (competitorMarkerAnalysis != null) {
                    return competitorMarkerAnalysis.isCompetitorMarkerSelected(position);
                }
                break;
        }
        return false;
    }

    private void addCompetitor(IMovingCompetitor competitor) {
        IGPSDataSet competitorDataSet = App.getEventData().getRaceData().getCompetitorDataSet(competitor);
        // Draws a boat in sailing races (unless Marker1Type is "DotMarker"), else a runner, with the
        // tail length and timeouts stored by initializeRaceMapData.
        IParameterSet parameters = App.getEventData().getParameters();
        CompetitorMarker competitorMarker = (eventType == EventType.SAILING || eventType == EventType.OFFSHORESAILING) && !parameters.getParameter("Marker1Type", "RGBMarkerFactory").equals("DotMarker")
                ? new Boat(competitorMarkerManager, competitor, competitorDataSet, timeoutMs, deadoutMs, trailLengthMs, parameters.getParameterInt("Marker1Length"), parameters.getParameterInt("Marker1MinPixelSize", 30))
                : new Runner(competitorMarkerManager, competitor, competitorDataSet, timeoutMs, deadoutMs, trailLengthMs);
        competitorMarkerManager.addCompetitorMarker(competitorMarker);
    }

    public void addCompetitor(IRaceCompetitor iRaceCompetitor) {
        final Map competitors = App.getEventData().getCompetitorMap();
        // Competitors whose id is not in the event's competitor map are ignored.
        if (competitors.containsKey(iRaceCompetitor.getCompetitor().getId())) {
            addCompetitor((IMovingCompetitor) competitors.get(iRaceCompetitor.getCompetitor().getId()));
        }
    }

    public void deleteCompetitor(UUID id) {
        competitorMarkerManager.deleteCompetitorMarker(id);
    }

    private View.OnClickListener onAutoProducerClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Sailing toggles the auto producer, orienteering toggles discovery in the current
            // analysis, and other event types do nothing.
            if (eventType == EventType.SAILING || eventType == EventType.OFFSHORESAILING) {
                sailingAutoProducerClick();
            }
            if (eventType == EventType.ORIENTEERING) {
                orienteeringAutoProducerClick();
            }
        }
    };

    @Override
    public void onActiveChange(IAutoProducer producer) {
        // Turning the auto producer on drops any followed competitor, because mapRunner switches
        // the producer off again while someone is followed.
        if (producer.isActive()) {
            if (competitorMarkerManager != null) {
                competitorMarkerManager.clearFollowing();
            }
        }
        autoProducerButton.setImageResource(producer.isActive() ? R.drawable.ic_autoproducer_on : R.drawable.ic_autoproducer);
    }

    @Override
    public void onVisibleChange(IAutoProducer producer) {

    }

    private void sailingAutoProducerClick() {
        AutoProducer.getInstance().toggleActive();
    }

    private void orienteeringAutoProducerClick() {
        // Does nothing unless an analysis exists and the mode is speed or leg analysis.
        if (competitorMarkerAnalysis == null) {
            return;
        }
        if (mode == MapModeFragment.Mode.SPEED_ANALYSIS || mode == MapModeFragment.Mode.LEG_ANALYSIS) {
            competitorMarkerAnalysis.toggleDiscoverEnabled();
            surfaceView.refresh(true);
            return;
        }
    }

}
