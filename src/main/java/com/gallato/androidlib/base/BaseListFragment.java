/*
 * Gives subclasses a list screen inflated from base_list, with its RecyclerView found in
 * onCreateView, and at most one progress dialog at a time that they can show and dismiss while
 * their data loads.
 */
package com.gallato.androidlib.base;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.gallato.androidlib.R;

/**
 * A fragment that shows one list. Subclasses fill {@link #recyclerView} once their data is ready.
 */
public abstract class BaseListFragment extends Fragment {

    /**
     * Null until onCreateView has run, so subclasses may only fill it after the view exists.
     */
    protected RecyclerView recyclerView;

    private ProgressDialog progressDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.base_list, container, false);
        recyclerView = view.findViewById(R.id.recyclerView);
        return view;
    }

    public void showProgressDialog(String msg, boolean indeterminate) {
        // Dismissing first keeps one dialog on screen; without it the earlier dialog would stay up
        // with no reference left to close it.
        dismissProgressDialog();
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage(msg);
        progressDialog.setIndeterminate(indeterminate);
        progressDialog.show();
    }

    public void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
}
