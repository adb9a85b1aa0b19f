package com.gallato.androidlib.map.replay;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.gallato.androidlib.App;
import com.gallato.androidlib.ApplicationSettings;
import com.gallato.androidlib.R;
import com.gallato.androidlib.api.ApiTimer;
import com.gallato.androidlib.map.OptionsDialogFragment;
import com.gallato.androidlib.map.TracMapActivity;
import com.gallato.androidlib.map.autoproduce.AutoProducer;
import com.gallato.androidlib.map.leaderboard.LeaderboardManager;
import com.gallato.calculation.lib.api.data.IMovingCompetitor;
import com.gallato.model.lib.api.data.IPosition;
import com.gallato.timer.lib.api.ITimeModeListener;
import com.gallato.timer.lib.api.ITimeStartStopListener;

import java.util.Map;

/**
 * Handles the replay controls visualisation. Move Next/Prev operations,
 * going to race start/end, starting/stopping timer
 */
public class ReplayControlManager implements android.view.View.OnClickListener,
        OptionsDialogFragment.ReplaySpeedSetListener {

    private static final String TAG = ReplayControlManager.class.getSimpleName();

    private static final String USER_PAUSED_THE_ACTION_STOPPING_TIMER = "User paused the action: stopping timer";
    private static final String USER_RESUMED_THE_ACTION_RESTARTING_TIMER = "User resumed the action: restarting timer";

    // the api timer instance
    private ApiTimer timer;

    // object executing the move to next api command
    private MoveNext moveNext = null;
    // object executing the move to previous api command
    private MovePrevious movePrevious = null;

    // object used to synchronize configuration updates
    private final Object configurationChangedLock = new Object();

    // handler assigned to main activity thread to serialize the execution
    private final Handler activityHandler;

    // the layout containing the replay controls
    private final ViewGroup replayControlsLayout;

    // leaderboards manager for checking leaderboard visibility
    private final LeaderboardManager leaderboardManager;

    // location of the replay controls layout on screen
    private int[] replayLayoutLocation = null;

    /**
     * Stored as the play-pause button tag: PLAY means the timer is running and the button shows
     * the pause icon; PAUSE is the reverse.
     */
    private enum PlayState {
        PLAY, PAUSE
    }

    // layout pause-start button control, its tag holds the current PlayState
    private final ImageButton buttonPlayPause;

    // replay speed set button
    private final TextView textViewReplaySpeed;

    // flag indicating that current mode is paused
    private boolean timerPaused = false;

    // flag indicating that a user initiated pause in replay mode was requested
    private boolean userPaused = false;

    /**
     * The {@link java.lang.Runnable} hiding the replay controls when the close timer expires
     */
    private Runnable runnableHideView = () -> hide();

    /**
     * Constructor
     */
    public ReplayControlManager(TracMapActivity context,
                                LeaderboardManager leaderboardManager) {
        // Fails at construction instead of on the first view lookup.
        if (context == null) {
            throw new NullPointerException("context");
        }
        if (leaderboardManager == null) {
            throw new NullPointerException("leaderboardManager");
        }

        // save the reference to the leaderboard manager
        this.leaderboardManager = leaderboardManager;

        // handler for serializing core view related tasks
        activityHandler = new Handler();

        // the replay speed click listener
        textViewReplaySpeed = (TextView) context.findViewById(R.id.replay_speed);

        // The speed view is optional; without it no speed dialog can be opened.
        if (textViewReplaySpeed != null) {
            textViewReplaySpeed.setOnClickListener(v -> {
                if (App.getEventData() != null) {
                    OptionsDialogFragment newFragment = new OptionsDialogFragment();
                    Bundle bundle = new Bundle();
                    // The dialog gets the current speed as its starting value; the chosen speed
                    // comes back through onSetSpeed.
                    bundle.putInt("currentSpeed",
                            App.getEventData().getTimer().getReplaySpeedup());
                    bundle.putInt("type", 1);
                    newFragment.setArguments(bundle);
                    newFragment.show(context.getSupportFragmentManager(),
                            "fragment_set_speed");
                }
            });
        }

        // holding layout containing replay controls
        replayControlsLayout = (ViewGroup) context.findViewById(R.id.replay_layout);

        // replay play-pause control
        buttonPlayPause = (ImageButton) context.findViewById(R.id.replay_button_live);

        if (buttonPlayPause != null) {
            // Starts as PLAY, so the first press pauses; the timer listeners keep the tag in step
            // after that.
            buttonPlayPause.setTag(PlayState.PLAY);
            // assign click listener
            buttonPlayPause.setOnClickListener(this);
        }

        // add click listener for start button
        context.findViewById(R.id.replay_button_start).setOnClickListener(this);
        // add click listener for previous button
        context.findViewById(R.id.replay_button_leg_previous).setOnClickListener(this);
        // add click listener for next button
        context.findViewById(R.id.replay_button_leg_next).setOnClickListener(this);
        // add click listener for end button
        context.findViewById(R.id.replay_button_end).setOnClickListener(this);

        // add listener for api services initialized calls
        context.addApiInitializedListener(() -> {
            // get a reference to the API timer
            timer = App.getApiTimer();
            // assign timer start stop listener
            timer.addTimerStartStopListener(timeStartStopListener);
            // assign timer mode listener
            timer.addTimerModeListener(timerModeListener);
            // assign replay speed changed listener
            timer.addReplaySpeedChangedListener(replaySpeedChangedListener);
            // create the objects responsible for the next/previous actions
            moveNext = new MoveNext();
            // Created only here because AbstractMove reads the App timer and race at construction;
            // until then both stay null and leg clicks are ignored.
            movePrevious = new MovePrevious();
        });
    }

    /**
     * Handles replay controls button clicks.
     *
     * @param v the clicked view
     */
    @Override
    public void onClick(View v) {
        // restart the hide timer for the replay control
        restartCloseTimer();

        // handle replay start button
        if (v.getId() == R.id.replay_button_start && timer != null && App.getEventData() != null) {
            // instead of api timer goToRaceStart
            goToRaceStart();
        }

        // handle replay previous button
        if (v.getId() == R.id.replay_button_leg_previous) {
            // ignore the click if the object is not ready
            if (movePrevious != null) {
                // execute previous command
                movePrevious.execute();
            }
        }

        // handle replay next button
        if (v.getId() == R.id.replay_button_leg_next) {
            // ignore the click if the object is not ready
            if (moveNext != null) {
                // execute next command
                moveNext.execute();
            }
        }

        // handle replay end button
        if (v.getId() == R.id.replay_button_end) {
            // ignore the click if the timer is not ready
            if (timer != null) {
                // go to race end
                timer.goToRaceEnd();
            }
        }

        // handle replay play-pause button
        if (v.getId() == R.id.replay_button_live) {
            // Pressing play-pause also restarts the hide countdown, like every other button.
            playAction();
        }
    }

    /**
     * Shows the replay controls if hidden and the leaderboard is not visible, otherwise hides them.
     */
    public void toggleVisibility() {
        // if visible, then hide
        if (isVisible()) {
            // Hiding also makes the auto producer visible again; showing is skipped while the
            // leaderboard is visible.
            hide();
        } else {
            // make sure that the leaderboard is not visible
            if (!leaderboardManager.isLeaderboardVisible()) {
                // set the replay visibility to visible
                replayControlsLayout.setVisibility(View.VISIBLE);
                // reset timeout
                restartCloseTimer();
                //notify in the auto producer that we are showing replay layout
                AutoProducer.getInstance().setVisible(false);
            }
        }
    }

    /**
     * Hides the replay controls
     */
    public void hide() {
        // set visibility of layout
        if (isVisible()) {
            // The auto producer is made visible even when the layout was already hidden.
            replayControlsLayout.setVisibility(View.GONE);
        }

        // set visibility of auto producer
        AutoProducer.getInstance().setVisible(true);
    }

    /**
     * @return current visibility status
     */
    public boolean isVisible() {
        return (replayControlsLayout.getVisibility() == View.VISIBLE);
    }

    /**
     * @return true if the timer is stopped
     */
    public boolean isTimerPaused() {
        return timerPaused;
    }

    /**
     * @return true if the user requested a pause
     */
    public boolean isUserPaused() {
        return userPaused;
    }

    /**
     * Pauses the replay as the user's pause button does.
     */
    public void pause() {
        userPaused = true;
        timer.stopTimer();
    }

    /**
     * Marks the replay as paused once the race has finished.
     */
    public void notifyRaceFinished() {
        // Only the flag is set; the timer itself is not stopped here.
        userPaused = true;
    }

    /**
     * Caches the on-screen location of the replay layout on the first touch down while visible.
     */
    public void handleGlobalTouchEvent(MotionEvent event) {
        // The location is computed once and kept until processOnConfigurationChanged clears it;
        // the lock keeps the check-and-fill atomic against that reset.
        if (event.getAction() == MotionEvent.ACTION_DOWN && isVisible()) {
            synchronized (configurationChangedLock) {
                if (replayLayoutLocation == null) {
                    replayLayoutLocation = new int[2];
                    replayControlsLayout.getLocationOnScreen(replayLayoutLocation);
                }
            }
        }
    }

    /**
     * Handles configuration changes related to the replay layout
     */
    public void processOnConfigurationChanged() {
        synchronized (configurationChangedLock) {
            // The layout may have moved; the next touch-down while visible recomputes the
            // location.
            replayLayoutLocation = null;
        }
    }

    /**
     * Restarts the replay layout hide countdown.
     */
    private void restartCloseTimer() {
        // stop previous reference
        activityHandler.removeCallbacks(runnableHideView);
        // restart timer for delay
        activityHandler.postDelayed(runnableHideView, ApplicationSettings.REPLAY_CONTROL_CLOSE_TIMEOUT_MS);
    }

    /**
     * Handles the message when the play-pause button is pressed
     */
    private void playAction() {
        // check timer state and switch its state
        PlayState playState = PlayState.PLAY;
        // A missing or foreign tag is treated as PLAY, so the press pauses.
        if (buttonPlayPause.getTag() instanceof PlayState) {
            playState = (PlayState) buttonPlayPause.getTag();
        }

        // only if the timer is ready
        if (timer != null) {
            // Only userPaused changes here; timerPaused, the tag and the icon follow later, when
            // the timer's start/stop listener posts its update.
            if (playState == PlayState.PLAY) {
                Log.d(TAG, USER_PAUSED_THE_ACTION_STOPPING_TIMER);
                userPaused = true;
                timer.stopTimer();
            } else {
                Log.d(TAG, USER_RESUMED_THE_ACTION_RESTARTING_TIMER);
                userPaused = false;
                timer.startTimer();
            }
        }
    }

    /**
     * Called from the dialog when the user want to change the speed
     *
     * @see {@link OptionsDialogFragment.ReplaySpeedSetListener#onSetSpeed(int)}
     */
    @Override
    public void onSetSpeed(int speed) {
        if (timer != null)
            timer.setReplaySpeedup(speed);
    }

    /**
     * Moves the timer to the oldest GPS position timestamp among all competitors, or to race
     * start if there is no position.
     */
    private void goToRaceStart() {
        long timestamp = getOldestPositionTimestamp();

        // Long.MAX_VALUE means no competitor has any position, including an empty competitor list.
        if (timestamp == Long.MAX_VALUE) {
            timer.goToRaceStart();
        } else {
            // This jumps to the earliest recorded position rather than the timer's own race start,
            // so the replay opens where data begins.
            timer.setClockTime(timestamp);
            if (timer.isLive()) {
                timer.setTimerModeReplay();
            }
        }
    }

    /**
     * @return the oldest position timestamp of all competitors, or Long.MAX_VALUE if none
     */
    private long getOldestPositionTimestamp() {
        // Starting at Long.MAX_VALUE lets any real timestamp lower it; competitors without
        // positions are skipped.
        long timestamp = Long.MAX_VALUE;

        for (IMovingCompetitor boat : App.getEventData().getCompetitorList()) {

            IPosition olderPosition = boat.getGPSDataSet().getOlderPosition();

            if (null != olderPosition) {
                if (olderPosition.getTimestamp() < timestamp) {
                    timestamp = olderPosition.getTimestamp();
                }
            }
        }
        return timestamp;
    }

    /**
     * Timer start/stop listener updating the play-pause button.
     */
    private ITimeStartStopListener timeStartStopListener = new ITimeStartStopListener() {
        @Override
        public void stop() {
            // The timer callbacks post to activityHandler, so view and flag updates run on the
            // thread that built this manager.
            activityHandler.post(() -> {
                // mark paused
                timerPaused = true;
                // set tag
                buttonPlayPause.setTag(PlayState.PAUSE);
                // set the start button
                buttonPlayPause.setImageResource(R.drawable.ic_control_play);
            });
        }

        @Override
        public void start() {
            activityHandler.post(() -> {
                // mark not paused
                timerPaused = false;
                // set tag
                buttonPlayPause.setTag(PlayState.PLAY);
                // set the pause button
                buttonPlayPause.setImageResource(R.drawable.ic_control_pause);
            });
        }
    };

    /**
     * Timer mode change listener
     */
    private ITimeModeListener timerModeListener = new ITimeModeListener() {

        @Override
        public void setListenerFunction(String function) {
        }

        @Override
        public void timerModeChange(final int mode, Map<String, Object> content) {
            activityHandler.post(() -> {
                // timer mode 1 is live mode
                boolean live = mode == 1;
                Log.d(TAG, "timerModeChanged, live == " + live);

                // The speed text is reset to "1" on every mode change, live or not; the live flag
                // is only logged.
                textViewReplaySpeed.setText("1");
            });
        }
    };

    /**
     * Replay speed change listener updating the speed text.
     */
    private ApiTimer.IReplaySpeedChangedListener replaySpeedChangedListener = new ApiTimer.IReplaySpeedChangedListener() {
        @Override
        public void onReplaySpeedChanged(final int multiplier) {
            activityHandler.post(() -> {
                // timer mode 1 is live mode
                boolean live = timer.getTimerMode() == 1;

                // Live mode always shows 1 whatever multiplier is reported.
                if (live) {
                    textViewReplaySpeed.setText("1");
                } else {
                    textViewReplaySpeed.setText(String.format("%d", multiplier));
                }
            });
        }
    };

}
