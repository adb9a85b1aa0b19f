/*
 * Base activity that tracks its own lifecycle to decide when dialogs may appear. onCreate builds a
 * handler on the main looper that showDialogFromAnyThread hands its work to. running is true only
 * between onResume and onPause and gates the alert in showDialog, while destroyed, set last in
 * onDestroy, makes both dialog methods refuse further work. onResume checks Google Play services,
 * the Maps classes and the network, each failure raising a dialog. At most one progress dialog is
 * held at a time, and onStop removes the last queued alert runner.
 */
package com.gallato.androidlib;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.gallato.androidlib.utils.Helper;

/**
 * Base activity that contains reusable methods for notifying the user with dialogs and progress dialogs
 */
public abstract class AbstractTracActivity extends AppCompatActivity {
    
    // @formatter:off

    private final String instanceName = getClass().getSimpleName();
    private final String instanceNameLifecycle = getClass().getSimpleName() + " Lifecycle";

    private ProgressDialog progressDialog;
    private Handler handlerUI;
    private boolean running;
    private boolean destroyed = false;
    private Runnable dialogRunner;

    // @formatter:on

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must exist before any showDialogFromAnyThread call, which hands its runner to this
        // handler.
        handlerUI = new Handler(getMainLooper());
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        // A failed check raises a dialog whose OK button finishes the activity.
        int errorCheck = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        if (errorCheck != ConnectionResult.SUCCESS) {
            showDialogFromAnyThread(R.string.exception_initializing_google_maps, R.string.exception_google_maps_api_not_found, true);
        }
        // Set before ensureGoogleMapsApiExists so a dialog it raises passes showDialog's running
        // check.
        running = true;
        ensureGoogleMapsApiExists();

        if (!isNetworkAvailable()) {
            // Non-cancelable, so the user must choose: open wireless settings or retry.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.common_error_no_connection)).setCancelable(false).setPositiveButton(getString(R.string.common_no_connection_settings), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    startActivity(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS));
                }
            }).setNegativeButton(getString(R.string.common_no_connection_retry), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    // Retry restarts this activity with its own intent; the zero transitions and
                    // NO_ANIMATION flag make the finish and relaunch show no animation.
                    Intent intent = getIntent();
                    overridePendingTransition(0, 0);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    finish();
                    overridePendingTransition(0, 0);
                    startActivity(intent);
                }
            });

            AlertDialog alert = builder.create();
            alert.show();
        }

        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.i(instanceNameLifecycle, "onSaveInstanceState()");
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        Log.i(instanceNameLifecycle, "onRestoreInstanceState()");
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onPause() {
        Log.i(instanceNameLifecycle, "onPause()");
        running = false;
        super.onPause();
    }

    @Override
    protected void onStop() {
        Log.i(instanceNameLifecycle, "onStop()");
        super.onStop();
        // Drops the queued alert runner so it cannot fire after the activity stops; only the most
        // recent runner is referenced.
        handlerUI.removeCallbacks(this.dialogRunner);
    }

    @Override
    protected void onRestart() {
        Log.i(instanceNameLifecycle, "onRestart()");
        super.onRestart();
    }

    @Override
    protected void onDestroy() {
        Log.i(instanceNameLifecycle, "onDestroy()");
        // Dismissed before destruction so the dialog is not left attached to a destroyed activity;
        // destroyed is set last, after which the dialog methods only log.
        dismissIndefiniteProgressDialog();
        super.onDestroy();
        destroyed = true;
    }

    @Override
    public void onLowMemory() {
        Log.i(instanceNameLifecycle, "onLowMemory()");
        super.onLowMemory();
    }

    private void ensureGoogleMapsApiExists() {
        try {
            // Probing the Maps class by name detects a device without the Maps API; failure shows
            // a dialog that finishes the activity.
            Class.forName("com.google.android.gms.maps.GoogleMap");
        } catch (ClassNotFoundException exception) {
            Log.e(instanceName, "Google maps API V2 does not exist on this device. Exiting activity.");
            showDialogFromAnyThread(R.string.exception_initializing_google_maps, R.string.exception_google_maps_api_not_found, true);
        }
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // False when there is no active network (null) or it is not connected.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public void showDialogFromAnyThread(final int titleResId, final int messageResId, final boolean finishActivityOnDismiss) {
        if (destroyed == true) {
            Log.i(instanceName, String.format("Unable to show dialog because the activity is destroyed. Dialog title: %1$s %n dialog message: %2$s", getString(titleResId), getString(messageResId)));
            return;
        }
        // Any progress dialog is closed first, so it never stays up alongside the alert.
        dismissIndefiniteProgressDialog();
        // Kept in a field so onStop can remove it from handlerUI; a newer call overwrites it.
        dialogRunner = () -> showDialog(titleResId, messageResId, finishActivityOnDismiss);
        Helper.EnsureRunOnUIThread(handlerUI, dialogRunner);
    }

    private void showDialog(final int titleResId, final int messageResId, final boolean finishActivityOnDismiss) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(titleResId));
        // Not cancelable: the dialog closes only via OK, which finishes the activity when
        // finishActivityOnDismiss is set.
        builder.setMessage(getString(messageResId)).setCancelable(false).setPositiveButton(getString(R.string.common_ok), (dialog, which) -> {
                    dialog.dismiss();
                    if (finishActivityOnDismiss) {
                        AbstractTracActivity.this.finish();
                    }
                }
        );
        try {
            // Outside the onResume–onPause window the alert is silently dropped; exceptions from
            // create or show are only logged.
            if (this.running) {
                AlertDialog alert = builder.create();
                alert.show();
            }
        } catch (Exception e) {
            Log.w(instanceName, "Unable to show dialog", e);
        }
    }

    public void showIndefiniteProgressDialog(int messageId) {
        // Closing the old dialog first keeps one in the field; it runs even after destruction, so
        // a stale dialog is still cleared.
        dismissIndefiniteProgressDialog();
        if (destroyed == true) {
            Log.i(instanceName, String.format("Unable to show progress dialog because the activity is destroyed. Dialog message: %s", getString(messageId)));
            return;
        }

        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(null);
        progressDialog.setMessage(getString(messageId));
        // Back press or a touch outside cancels it, but progressDialog keeps the reference until
        // dismissIndefiniteProgressDialog runs.
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(true);
        progressDialog.setIndeterminate(true);
        // non-modal, undimmed dialog while the map is loading
        if (messageId == R.string.map_loading) {
            Window dialogWindow = progressDialog.getWindow();
            // NOT_TOUCH_MODAL sends touches outside the dialog's bounds to the windows behind it.
            dialogWindow.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
            dialogWindow.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        progressDialog.show();
    }

    public void dismissIndefiniteProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            // Nulling the field makes repeated calls no-ops.
            progressDialog = null;
        }
    }

}
