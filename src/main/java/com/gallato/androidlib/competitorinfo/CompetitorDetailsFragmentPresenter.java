/*
 * Produces the two competitor lists for the fragment. For the current race it pairs the
 * competitor's mark passings from the PerformanceTable with the controls on the route of its
 * result item, all on the caller's thread. For other races it builds an API URL, downloads and
 * parses JSON with OkHttp and Gson on a new thread, and delivers the list on the main thread. The
 * database and id of that request are kept so pause can cancel the subscription and resume can
 * send the same request again.
 */
package com.gallato.androidlib.competitorinfo;

import android.util.Log;

import com.google.gson.Gson;
import com.gallato.androidlib.App;
import com.gallato.androidlib.R;
import com.gallato.androidlib.api.ApiHelper;
import com.gallato.androidlib.base.BaseInterface;
import com.gallato.androidlib.base.BasePresenter;
import com.gallato.androidlib.competitorinfo.models.CurrentRaceData;
import com.gallato.androidlib.competitorinfo.models.PastRace;
import com.gallato.androidlib.competitorinfo.models.PastRaces;
import com.gallato.androidlib.performance.models.MarkPassing;
import com.gallato.androidlib.performance.models.PerformanceTable;
import com.gallato.androidlib.utils.Helper;
import com.gallato.calculation.lib.api.data.IMovingControl;
import com.gallato.calculation.lib.api.data.IResultItem;
import com.gallato.model.lib.api.event.ICompetitor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

class CompetitorDetailsFragmentPresenter extends BasePresenter {

    private static final String TAG = CompetitorDetailsFragmentPresenter.class.getSimpleName();
    /**
     * Set by initialize; every callback here expects initialize to have run first.
     */
    private ViewInterface mView;
    private Subscription mOtherRacesSubscription;
    /**
     * Arguments of the last past-races request, reused by resume.
     */
    private String mOtherRacesDb;
    private UUID mOtherRacesId;
    /**
     * Set by a pause that cancelled a live request and cleared by the next resume.
     */
    private boolean mOtherRacesInterrupted;

    @Override
    public <A extends BaseInterface> void initialize(A view) {
        this.mView = (ViewInterface) view;
    }

    interface ViewInterface extends BaseInterface{
        void currentListReady(List<CurrentRaceData> list);
        void otherListReady(List<PastRace> list);
        void openProgressDialog(String msg, boolean indeterminant);
        void hideProgressDialog();
        void otherListFailed();
    }

    /**
     * The two checks exclude each other, so one list at most is built; a null type builds none.
     */
    void fillList(CompetitorDetailsFragment.ListType listType,String db,UUID id) {
        if (listType == CompetitorDetailsFragment.ListType.CURRENT) {
            getCurrentRaceData(id);
        }
        if (listType == CompetitorDetailsFragment.ListType.OTHER) {
            getOtherRaces(db, id);
        }
    }

    /**
     * Builds one row per mark passing, matched by index to the route's controls. For example, 5
     * passings and 4 controls give 4 rows. With no result item, or a route without controls, it
     * returns before any callback.
     */
    private void getCurrentRaceData(UUID id) {
        List<MarkPassing> performances = getThisRaceMarksPassData(id);
        ICompetitor competitor = ApiHelper.getCompetitor(id);
        // Class size is the divisor in the "#rank/size" text: rank 3 in a class of 12 gives
        // "#3/12", and with no class it gives "#3/0".
        int competitorClassSize = competitor.getCompetitorClass() != null ? competitor.getCompetitorClass().getCompetitors().size() : 0;
        IResultItem resultItem = ApiHelper.findResultItem(competitor);
        List<IMovingControl> controls = null;
        if (resultItem != null) {
            UUID routeId = resultItem.getCompetitor().getRoute().getId();
            controls = App.getEventData().getRaceData().getRoute(routeId).getControls();
        }
        if(controls==null || controls.size()==0){
            return;
        }
        List<CurrentRaceData> list = new ArrayList<>();
        for (int i = 0; i < performances.size(); i++) {
            if(i<controls.size()) {
                IMovingControl control = controls.get(i);
                MarkPassing markPassing = performances.get(i);
                String position = String.format(App.DEFAULT_LOCALE, "#%d/%d", markPassing.getRank(), competitorClassSize);
                // The first mark has no time behind to show, so it displays a dash.
                String after = markPassing.isFirstMark() ? "-" : Helper.formatAfter(markPassing.getAfter());
                CurrentRaceData item = new CurrentRaceData(control.isMultiple(), control.getName(), position, after);
                list.add(item);
            }
        }
        mView.currentListReady(list);
    }

    /**
     * The table is refreshed only when empty. find is then asked for the competitor at each index
     * from 0 to size minus one, null results are skipped, and the rows keep table order.
     */
    private List<MarkPassing>getThisRaceMarksPassData(UUID competitorId) {
        List<MarkPassing> list = new ArrayList<>();
        PerformanceTable table = PerformanceTable.getInstance();
        if (table.size() == 0) {
            table.refresh();
        }
        for(int i = 0; i < table.size();i++){
            MarkPassing row = table.find(competitorId, i);
            if(row!=null){
                list.add(row);
            }
        }
        return list;
    }


    /**
     * The progress dialog opens before the request starts and is closed in both onError and
     * onNext.
     */
    private void getOtherRaces(String db,UUID competitorId) {
        mView.openProgressDialog(App.getInstance().getResources().getString(R.string.races_refreshing), true);
        String eventHost;
        // The host comes from the event's "host" parameter URL when there is one, else a fixed
        // default host.
        if(App.getEventData() != null && App.getEventData().getParameters().isParameter("host")) {
            eventHost = App.getEventData().getParameters().getParameterURL("host").getHost();
        } else {
            eventHost = "em.event.maker.example";
        }
        String url;
        String urlTemplate = App.getInstance().getResources().getString(R.string.trac_api_past_races);
        // Hosts outside the default domain use the older URL template; either template gets the
        // host, database name and competitor id in that order.
        if(!eventHost.endsWith("maker.example")){
            urlTemplate = App.getInstance().getResources().getString(R.string.trac_api_past_races_old);
        }
        url = String.format(urlTemplate, eventHost, db,competitorId);
        mOtherRacesDb = db;
        mOtherRacesId = competitorId;
        // The subscription is stored so pause can cancel it. The download runs on a new thread and
        // the subscriber is observed on the main thread, so the view callbacks run on the UI
        // thread.
        mOtherRacesSubscription = Observable.create(new Observable.OnSubscribe<List<PastRace>>() {
            @Override
            public void call(Subscriber<? super List<PastRace>> subscriber) {
                OkHttpClient client = new OkHttpClient();
                Request request = new Request.Builder()
                        .url(url)
                        .build();
                try {
                    Response response = client.newCall(request).execute();
                    // A non-success status closes the response and reports an IOException carrying
                    // the response text.
                    if (!response.isSuccessful()) {
                        response.close();
                        subscriber.onError(new IOException("Unexpected code " + response));
                        return;
                    }
                    String json = response.body().string();
                    Gson gson = new Gson();
                    PastRaces pr = gson.fromJson(json,PastRaces.class);
                    // The parsed races array is wrapped in a new ArrayList before it is emitted.
                    subscriber.onNext(new ArrayList<>(Arrays.asList(pr.races)));
                    subscriber.onCompleted();
                } catch (IOException e) {
                    subscriber.onError(e);
                }
            }
        }).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<List<PastRace>>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                // Exceptions without a message are not logged, but the view is still told about
                // the failure.
                if(e.getMessage()!=null) {
                    Log.e(TAG, e.getMessage());
                }
                mView.hideProgressDialog();
                mView.otherListFailed();
            }

            @Override
            public void onNext(List<PastRace> pastRaces) {
                mView.hideProgressDialog();
                mView.otherListReady(pastRaces);

            }
        });
    }

    /**
     * Only a request still subscribed counts as interrupted; one that already finished or failed
     * is not restarted.
     */
    @Override
    public void pause() {
        if (mOtherRacesSubscription != null && !mOtherRacesSubscription.isUnsubscribed()) {
            mOtherRacesSubscription.unsubscribe();
            mOtherRacesInterrupted = true;
            mView.hideProgressDialog();
        }
    }

    @Override
    public void resume() {
        // The flag is cleared before restarting, so a second resume without a pause does nothing.
        if (mOtherRacesInterrupted) {
            mOtherRacesInterrupted = false;
            getOtherRaces(mOtherRacesDb, mOtherRacesId);
        }
    }
}
