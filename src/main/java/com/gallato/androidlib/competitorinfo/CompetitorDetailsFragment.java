/*
 * One fragment class serves both tabs, with its list type, competitor id and database name passed
 * as arguments by newInstance. When its view exists it asks a presenter, built on first use, to
 * fill the list. The presenter answers through the ViewInterface callbacks, which install a new
 * RecyclerView adapter, show or hide a progress dialog, or show a toast. Pause and resume are
 * forwarded so an unfinished past-races download can be cancelled and later restarted.
 */
package com.gallato.androidlib.competitorinfo;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.gallato.androidlib.R;
import com.gallato.androidlib.base.BaseListFragment;
import com.gallato.androidlib.competitorinfo.models.CurrentRaceData;
import com.gallato.androidlib.competitorinfo.models.PastRace;

import java.util.List;
import java.util.UUID;

public class CompetitorDetailsFragment extends BaseListFragment implements CompetitorDetailsFragmentPresenter.ViewInterface{

    /**
     * Argument key for the ListType.
     */
    private static final String LIST_TYPE = "listType";
    private UUID competitorId;
    private String dbName;
    private ListType listType;
    private CompetitorDetailsFragmentPresenter presenter;
    /**
     * CURRENT lists this race's mark passings and OTHER lists the competitor's past races.
     */
    enum ListType{
        CURRENT,OTHER
    }

    /**
     * Values go into the arguments Bundle rather than fields so they survive the system recreating
     * the fragment.
     */
    static CompetitorDetailsFragment newInstance(ListType type, UUID competitor,String db){
        CompetitorDetailsFragment fragment = new CompetitorDetailsFragment();
        Bundle args = new Bundle();
        args.putSerializable(LIST_TYPE,type);
        args.putSerializable("COMPETITOR_ID",competitor);
        args.putString("EVENT_DATABASE",db);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Called after super.onViewCreated so the list view is ready, since for CURRENT the
        // presenter calls back during this call.
        getPresenter().fillList(getListType(),getDbName(),getCompetitorId());
    }

    /**
     * Each getter reads its argument once and caches it in a field.
     */
    private ListType getListType() {
        if(listType==null) {
            listType = (ListType) getArguments().getSerializable(LIST_TYPE);
        }
        return listType;
    }

    private String getDbName() {
        if(dbName==null) {
            dbName = getArguments().getString("EVENT_DATABASE");
        }
        return dbName;
    }

    private UUID getCompetitorId(){
        if(competitorId==null) {
            competitorId = (UUID) getArguments().getSerializable("COMPETITOR_ID");
        }
        return competitorId;
    }

    /**
     * Built on first use, from onViewCreated or an earlier onResume, and bound to this fragment as
     * its view.
     */
    private CompetitorDetailsFragmentPresenter getPresenter() {
        if(presenter==null){
            presenter = new CompetitorDetailsFragmentPresenter();
            presenter.initialize(this);
        }
        return presenter;
    }

    @Override
    public void currentListReady(List<CurrentRaceData> list) {
        // Each callback builds a new adapter and layout manager; false selects the current-race
        // row layout.
        CompetitorDetailsRecyclerAdapter adapter = new CompetitorDetailsRecyclerAdapter(list,false);
        LinearLayoutManager llm = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(llm);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void otherListReady(List<PastRace> list) {
        // true selects the past-race row layout.
        CompetitorDetailsRecyclerAdapter adapter = new CompetitorDetailsRecyclerAdapter(list, true);
        LinearLayoutManager llm = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(llm);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void openProgressDialog(String msg, boolean indeterminant) {
        showProgressDialog(msg,indeterminant);
    }

    @Override
    public void hideProgressDialog() {
        dismissProgressDialog();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Lets the presenter cancel a download still in progress; onResume then restarts it.
        getPresenter().pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        getPresenter().resume();
    }

    @Override
    public void otherListFailed() {
        // Shown when the past-races request fails; the list is left as it was.
        Toast.makeText(getContext(), R.string.competitor_other_races_failed, Toast.LENGTH_LONG).show();
    }
}
