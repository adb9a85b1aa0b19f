package com.gallato.androidlib.utils;

import android.os.AsyncTask;

/**
 * An AsyncTask whose background work may throw. On the UI thread it then hands the result to the
 * success listener, or what was thrown to the failure listener.
 */
public abstract class ThrowableAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    public interface OnExecutionSuccessListener<T> {
        void onExecutionSuccess(T result);
    }

    public interface OnExecutionFailedListener {
        void onExecutionFailed(Throwable e);
    }

    private OnExecutionSuccessListener<Result> onExecutionSuccessListener;
    private OnExecutionFailedListener onExecutionFailedListener;
    private Throwable throwable;

    /**
     * The background work; what it throws goes to the failure listener.
     */
    protected abstract Result doInBackgroundThrowable(Params... params) throws Exception;

    @SafeVarargs
    @Override
    protected final Result doInBackground(Params... params) {
        try {
            return doInBackgroundThrowable(params);
        } catch (Exception e) {
            throwable = e;
            return null;
        }
    }

    @Override
    protected void onPostExecute(Result result) {
        if (throwable != null) {
            if (onExecutionFailedListener != null) {
                onExecutionFailedListener.onExecutionFailed(throwable);
            }
        } else if (onExecutionSuccessListener != null) {
            onExecutionSuccessListener.onExecutionSuccess(result);
        }
    }

    public void setOnExecutionSuccessListener(OnExecutionSuccessListener<Result> listener) {
        this.onExecutionSuccessListener = listener;
    }

    public void setOnExecutionFailedListener(OnExecutionFailedListener listener) {
        this.onExecutionFailedListener = listener;
    }
}
