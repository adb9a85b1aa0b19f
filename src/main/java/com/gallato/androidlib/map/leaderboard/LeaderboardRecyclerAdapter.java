/*
 * Feeds a sectioned RecyclerView leaderboard where each section is one competitor class, with an
 * optional header and one row for each competitor the class currently holds. Rows are bound from
 * LeaderboardCompetitor data: alternating colours, an HTML data line chosen by event type, a
 * subscription bell, a selection heart and an image, all reflecting the CompetitorMarkerManager's
 * selection state. Taps on a row's selector or a header heart change marker selection in that
 * manager. Section collapse state is read from and written to per-race SharedPreferences.
 * refreshAndSort and filter change class contents and then mark every section as changed, and
 * onDestroy drops the class list so no other method may be called after it.
 */
package com.gallato.androidlib.map.leaderboard;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.gallato.androidlib.App;
import com.gallato.androidlib.R;
import com.gallato.androidlib.map.drawables.competitor.CompetitorMarker;
import com.gallato.androidlib.map.drawables.competitor.CompetitorMarkerManager;
import com.gallato.androidlib.map.drawables.competitor.SelectionType;
import com.gallato.androidlib.map.leaderboard.models.ILeaderboardItem;
import com.gallato.androidlib.map.leaderboard.models.LeaderboardClass;
import com.gallato.androidlib.map.leaderboard.models.LeaderboardCompetitor;
import com.gallato.androidlib.stickyheaders.SectioningAdapter;
import com.gallato.androidlib.utils.OnRowClickListener;
import com.gallato.model.lib.api.event.EventType;
import com.gallato.model.lib.api.event.ICompetitor;
import com.gallato.model.lib.api.event.RaceCompetitorStatusType;
import com.gallato.util.lib.api.image.IColor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class LeaderboardRecyclerAdapter extends SectioningAdapter {

    /**
     * Private copy of the classes passed to the constructor; section index i is classesAll.get(i),
     * so this list's order fixes the section order.
     */
    private List<LeaderboardClass> classesAll;
    private OnRowClickListener rowClickListener;
    /**
     * Reads the sort field and direction from leaderboardManager on every comparison, so a changed
     * sort setting takes effect at the next refreshAndSort.
     */
    private LeaderboardSort competitorComparator;

    /**
     * Colours are resolved once, when the adapter is created; colorPrimary tints the header
     * toggles and header hearts, and the two row colours alternate by item index.
     */
    private int colorPrimary = ContextCompat.getColor(App.getInstance(), R.color.textQuartiery);
    private int colorRowOdd = ContextCompat.getColor(App.getInstance(), R.color.rowOdd);
    private int colorRowEven = ContextCompat.getColor(App.getInstance(), R.color.rowEven);
    private int colorTextTertiary = ContextCompat.getColor(App.getInstance(), R.color.textTertiery);

    private LeaderboardManager leaderboardManager;
    private CompetitorMarkerManager competitorMarkerManager;

    private boolean showNotificationSubscription;
    private EventType eventType;
    /**
     * Tinted toggle arrows created once in the constructor and shared by every header.
     */
    private Drawable toggleExpanded;
    private Drawable toggleContracted;
    /**
     * Maps a competitor id string to an image URI; a competitor with no entry falls back to a
     * country flag.
     */
    private Map<String, String> imageMap;

    private String raceId;

    LeaderboardRecyclerAdapter(Collection<LeaderboardClass> competitors, OnRowClickListener clickListener, LeaderboardManager leaderboardManager, boolean showNotificationSubscription, Map<String, String> imageMap, String raceId) {
        this.leaderboardManager = leaderboardManager;
        competitorMarkerManager = leaderboardManager.getCompetitorMarkerManager();
        classesAll = new ArrayList<>(competitors);
        rowClickListener = clickListener;
        competitorComparator = new LeaderboardSort(leaderboardManager);
        this.showNotificationSubscription = showNotificationSubscription;
        this.imageMap = imageMap;
        eventType = App.getEventData().getEventType();

        toggleExpanded = ContextCompat.getDrawable(App.getInstance(), R.drawable.ic_class_expanded);
        // mutate gives this drawable its own state, so the colour filter does not tint other users
        // of the same resource.
        toggleExpanded.mutate();
        toggleExpanded.setColorFilter(colorPrimary, PorterDuff.Mode.SRC_ATOP);

        toggleContracted = ContextCompat.getDrawable(App.getInstance(), R.drawable.ic_class_contraction);
        toggleContracted.mutate();
        toggleContracted.setColorFilter(colorPrimary, PorterDuff.Mode.SRC_ATOP);

        // the race id is part of the preferences name used by getClassState
        this.raceId = raceId;

        // A section starts collapsed only when false was stored for its class name; with nothing
        // stored getClassState returns true, so new classes start expanded. raceId must already be
        // assigned for this to read the right preferences file.
        for (int i = 0; i < classesAll.size(); i++) {
            setSectionIsCollapsed(i, !getClassState(classesAll.get(i)));
        }
    }

    /**
     * After this call classesAll is null, and any adapter method that reads it would throw
     * NullPointerException.
     */
    void onDestroy()
    {
        classesAll = null;
    }

    @Override
    public int getNumberOfSections() {
        return classesAll.size();
    }

    @Override
    public int getNumberOfItemsInSection(int sectionIndex) {
        return classesAll.get(sectionIndex).size();
    }

    @Override
    public boolean doesSectionHaveHeader(int sectionIndex) {
        // TextUtils.isEmpty is true for both null and "", so a class with no name gets no header.
        return !TextUtils.isEmpty(classesAll.get(sectionIndex).getCompetitorClass().getName());
    }

    @Override
    public ItemViewHolder onCreateItemViewHolder(ViewGroup parent, int itemType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.leaderboard_list_item, null, false);
        return new ItemViewHolder(v);
    }

    @Override
    public HeaderViewHolder onCreateHeaderViewHolder(ViewGroup parent, int headerType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.leaderboard_header_item, null, false);
        return new HeaderViewHolder(v);
    }

    @Override
    public GhostHeaderViewHolder onCreateGhostHeaderViewHolder(ViewGroup parent) {
        // The ghost header is an empty view of full width and wrap-content height.
        View v = new View(parent.getContext());
        v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new GhostHeaderViewHolder(v);
    }

    @Override
    public void onBindItemViewHolder(SectioningAdapter.ItemViewHolder viewHolder, int sectionIndex, int itemIndex, int itemType) {
        // Guards against an item index past the class's current size; the holder is then left
        // unchanged.
        if (itemIndex >= classesAll.get(sectionIndex).size())
            return;

        final LeaderboardCompetitor competitor = classesAll.get(sectionIndex).get(itemIndex);
        final ItemViewHolder holder = (ItemViewHolder) viewHolder;

        // Mutating once here means the tint below affects only this row's crop drawable.
        holder.crop.getDrawable().mutate();

        // Rows alternate by index within the section: indexes 0, 2, 4 get colorRowOdd and 1, 3, 5
        // get colorRowEven, and the crop overlay takes the same colour so it blends with the row.
        if (itemIndex % 2 == 0) {
            holder.itemView.setBackgroundColor(colorRowOdd);
            holder.crop.getDrawable().setColorFilter(colorRowOdd, PorterDuff.Mode.SRC_ATOP);
        } else {
            holder.itemView.setBackgroundColor(colorRowEven);
            holder.crop.getDrawable().setColorFilter(colorRowEven, PorterDuff.Mode.SRC_ATOP);
        }

        holder.itemView.setTag(competitor);
        holder.shortName.setText(competitor.getName());
        holder.longName.setText(competitor.getShortName());
        holder.rank.setText(competitor.getRacePosition());

        IColor col = competitor.getCompetitor().getColor();
        // Color.rgb always sets alpha to 255, so a pure white competitor colour (255, 255, 255)
        // gives -1; below, -1 is replaced by light grey (235, 235, 235) for the heart.
        int checkedColor = Color.rgb(col.getRed(), col.getGreen(), col.getBlue());

        // Built as HTML for Html.fromHtml, with small bold labels and plain values.
        String data = "";

        // For sailing with a handicap the line reads "Handicap: data1 DTL: data2 DTF: data4 SOG:
        // data3", and without one the Handicap part is left out; event types not listed here get
        // an empty data line.
        if (EventType.OFFSHORESAILING == eventType || EventType.SAILING == eventType) {
            if (leaderboardManager.hasHandicap()) {
                data += "<small>" + "<strong>Handicap:</strong>" + "</small> ";
                data += competitor.getData1() + " ";
            }

            data += "<small>" + "<strong>DTL:</strong>" + "</small> ";
            data += competitor.getData2();
            data += " <small>" + "<strong>DTF:</strong>" + "</small> ";
            data += competitor.getData4();
            data += " <small>" + "<strong>SOG:</strong>" + "</small> ";
            data += competitor.getData3();
        } else if (EventType.ORIENTEERING == eventType) {
            data += "<small>" + "<strong>Speed:</strong>" + "</small> ";
            data += competitor.getData2();
        } else if (EventType.ROUTE_SPORT == eventType) {
            data += "<small>" + "<strong>Speed:</strong>" + "</small> ";
            data += competitor.getData2();
            data += " <small>" + "<strong>Distance:</strong>" + "</small> ";
            data += competitor.getData3();
        }

        holder.select.setEnabled(true);

        // The flags overload of Html.fromHtml exists only from API 24 (N), so older versions use
        // the single-argument form.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            holder.dataLine.setText(Html.fromHtml(data));
        } else {
            holder.dataLine.setText(Html.fromHtml(data, Html.FROM_HTML_MODE_COMPACT));
        }

        //Get subscriptions from sharedPreferences
        SharedPreferences prefs = App.getInstance().getSharedPreferences(
                App.getInstance().getResources().getString(R.string.pref_subscriptions),
                Context.MODE_PRIVATE);

        // The subscriptions file maps a competitor id to a subscription id, and any stored value
        // counts as subscribed.
        String subscriptionId = prefs.getString(competitor.getResultItem().getCompetitor().getId().toString(), null);

        //Change image based on subscription status
        if (subscriptionId != null) {
            holder.subscription.setImageResource(R.drawable.ic_notifications_black_24dp);
            holder.subscription.getDrawable().setColorFilter(ContextCompat.getColor(App.getInstance(), R.color.progressColor), PorterDuff.Mode.SRC_ATOP);
        } else {
            holder.subscription.setImageResource(R.drawable.ic_notifications_off_black_24dp);
            holder.subscription.getDrawable().setColorFilter(colorTextTertiary, PorterDuff.Mode.SRC_ATOP);
        }

        // The bell shows only when event data exists, its timer reports live and the adapter was
        // built with showNotificationSubscription true; otherwise GONE also removes it from the
        // layout.
        if (App.getEventData() != null &&  App.getEventData().getTimer().isLive() && showNotificationSubscription) {
            holder.subscription.setVisibility(View.VISIBLE);
        } else {
            holder.subscription.setVisibility(View.GONE);
        }

        // A fresh heart drawable for each bind; it is mutated before any tint so the colour stays
        // on this row.
        Drawable heart = ContextCompat.getDrawable(App.getInstance(), R.drawable.ic_heart);
        // Null when the manager has no marker for this competitor; the dimming and the checked
        // state below are then skipped.
        final CompetitorMarker competitorMarker = competitorMarkerManager.getCompetitorMarker(competitor.getCompetitor());
        // Three cases in order: lagging competitors get disabled selection and tertiary text but
        // keep the current button drawable; competitors neither racing nor finish-confirmed also
        // get their status label, such as DSQ, in place of the data line; all others get an
        // enabled heart in their own colour.
        if (competitor.isLagging()) {
            holder.select.setEnabled(false);
            holder.shortName.setTextColor(colorTextTertiary);
            holder.longName.setTextColor(colorTextTertiary);
            holder.dataLine.setTextColor(colorTextTertiary);
        } else if (competitor.getResultItem().getRaceStatus() != RaceCompetitorStatusType.RACING &&
                competitor.getResultItem().getRaceStatus() != RaceCompetitorStatusType.FINISH_CONFIRMED) {
            holder.select.setEnabled(false);
            holder.shortName.setTextColor(colorTextTertiary);
            holder.longName.setTextColor(colorTextTertiary);
            holder.dataLine.setTextColor(colorTextTertiary);
            holder.dataLine.setText(getEntryStatusName(competitor.getResultItem().getRaceStatus()));
            heart.mutate();
            heart.setColorFilter((checkedColor == -1 ? Color.rgb(235,235,235) : checkedColor), PorterDuff.Mode.SRC_ATOP);
            holder.select.setButtonDrawable(heart);
        } else {
            holder.select.setEnabled(true);
            heart.mutate();
            heart.setColorFilter((checkedColor == -1 ? Color.rgb(235,235,235) : checkedColor), PorterDuff.Mode.SRC_ATOP);
            holder.select.setButtonDrawable(heart);
        }
        // An existing but unselected marker dims the row to 35% opacity and greys the heart,
        // overriding the heart colour chosen above.
        if (competitorMarker != null && !competitorMarker.isSelected()) {
            holder.shortName.setAlpha(35 / 100f);
            holder.longName.setAlpha(35 / 100f);
            holder.dataLine.setAlpha(35 / 100f);
            holder.image.setAlpha(35 / 100f);
            holder.rank.setAlpha(35 / 100f);
            heart.mutate();
            heart.setColorFilter((Color.rgb(235,235,235)), PorterDuff.Mode.SRC_ATOP);
            holder.select.setButtonDrawable(heart);
        } else {
            holder.shortName.setAlpha(1f);
            holder.longName.setAlpha(1f);
            holder.dataLine.setAlpha(1f);
            holder.image.setAlpha(1f);
            holder.rank.setAlpha(1f);
        }

        // Toggles the marker's selection in the manager, copies the result to the competitor, and
        // restyles this row directly with the same alpha and heart rules as binding, without
        // rebinding the adapter.
        holder.selectionContainer.setOnClickListener(v -> {
            boolean selected = competitorMarkerManager.toggleCompetitorSelected(competitor.getCompetitor());
            competitor.setSelected(selected);

            if (!selected) {
                holder.shortName.setAlpha(35 / 100f);
                holder.longName.setAlpha(35 / 100f);
                holder.dataLine.setAlpha(35 / 100f);
                holder.image.setAlpha(35 / 100f);
                holder.rank.setAlpha(35 / 100f);
                heart.mutate();
                heart.setColorFilter((Color.rgb(235,235,235)), PorterDuff.Mode.SRC_ATOP);
                holder.select.setButtonDrawable(heart);
            } else {
                holder.shortName.setAlpha(1f);
                holder.longName.setAlpha(1f);
                holder.dataLine.setAlpha(1f);
                holder.image.setAlpha(1f);
                holder.rank.setAlpha(1f);
                heart.mutate();
                heart.setColorFilter((checkedColor == -1 ? Color.rgb(235,235,235) : checkedColor), PorterDuff.Mode.SRC_ATOP);
                holder.select.setButtonDrawable(heart);
            }
        });

        // The checked state is set only when a marker exists.
        if (competitorMarker != null) {
            holder.select.setChecked(competitorMarker.isSelected());
        }

        // Bell taps go to the row click listener with the competitor and the bell view.
        holder.subscription.setOnClickListener(v -> {
            rowClickListener.onRowClick(competitor, v);

        });

        // Only flips the competitor's expanded flag; nothing here rebinds the row.
        holder.itemView.setOnClickListener(v -> competitor.expanded = !competitor.expanded);

        // A tap on the image acts as a tap on the selection checkbox.
        holder.image.setOnClickListener(v -> holder.select.performClick());

        String id = competitor.getResultItem().getCompetitor().getId().toString();

        // The image map takes priority; otherwise a flag image is built from the upper-cased
        // country code, so "se" becomes "SE.png", and with neither no load is started. Locale.ROOT
        // keeps the upper-casing independent of the device language.
        if (imageMap.get(id) != null) {
            Uri imageUri = Uri.parse(imageMap.get(id));
            // Glide caches the source image on disk, shows ic_avtr until loading ends, and scales
            // the result to a 100x100 centre crop with a cross-fade.
            Glide.with(holder.image.getContext())
                    .load(imageUri)
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .placeholder(R.drawable.ic_avtr)
                    .override(100, 100)
                    .crossFade()
                    .centerCrop()
                    .into(holder.image);
        } else {
            if(competitor.getCountry() != null) {
                Uri imageUri = Uri.parse("https://assets.example/viewer/images/flags-svg-1x1/"
                        + competitor.getCountry().toUpperCase(Locale.ROOT) + ".png");
                Glide.with(holder.image.getContext())
                         .load(imageUri)
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .placeholder(R.drawable.ic_avtr)
                    .override(100, 100)
                    .crossFade()
                        .centerCrop()
                         .into(holder.image);
            }

        }
    }

    @Override
    public void onBindHeaderViewHolder(SectioningAdapter.HeaderViewHolder viewHolder, final int sectionIndex, int headerType) {
        final LeaderboardClass leaderboardClass = classesAll.get(sectionIndex);
        final HeaderViewHolder holder = (HeaderViewHolder) viewHolder;

        // Trimmed so spaces around the class name do not show.
        holder.raceHeaderText.setText(leaderboardClass.getCompetitorClass().getName().trim());

        // A collapsed section shows the contracted arrow and an expanded one shows the expanded
        // arrow.
        holder.raceHeaderToggle.setImageDrawable(isSectionCollapsed(sectionIndex) ? toggleContracted : toggleExpanded);

        // The steps run in this order so the arrow and the saved value both reflect the new state;
        // the stored value is true for expanded.
        holder.raceHeaderToggle.setOnClickListener(v -> {
            // 1. Reverse section state
            setSectionIsCollapsed(sectionIndex, !isSectionCollapsed(sectionIndex));
            // 2. Change arrow direction (up / down)
            holder.raceHeaderToggle.setImageDrawable(isSectionCollapsed(sectionIndex) ? toggleContracted : toggleExpanded);
            // 3. Save to SharedPreferences
            saveClassState(leaderboardClass, !isSectionCollapsed(sectionIndex));
        });

        // The tag holds the state computed at bind time; the click handler reads it instead of
        // recomputing, and it is renewed on the next bind.
        Selected currentSelections = getCurrentSelections(leaderboardClass);
        holder.raceHeaderHeart.setTag(currentSelections);
        holder.raceHeaderHeart.setImageDrawable(getHeartFor(currentSelections));

        // header heart click
        holder.raceHeaderHeart.setOnClickListener(v -> {
            switch ((Selected) holder.raceHeaderHeart.getTag()) {
                case Some:
                case All:
                    // we have some or all of them, deselect them
                    setSelection(leaderboardClass, false);
                    break;
                case None:
                default:
                    // we have none of them, select all
                    setSelection(leaderboardClass, true);
                    break;
            }

            // refresh and sort the leaderboard
            refreshAndSort();
        });
    }

    /**
     * Preferences file is raceId + "gallato_leaderboard", and the key is the class name. This
     * keeps the state separate per race.
     */
    private void saveClassState(LeaderboardClass leaderboardClass, boolean expanded) {
        SharedPreferences prefs = App.getInstance().getSharedPreferences(raceId + "gallato_leaderboard", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(leaderboardClass.getCompetitorClass().getName(), expanded);
        // apply writes to disk in the background, but the in-memory preferences change at once, so
        // a later getClassState in this process sees the new value.
        editor.apply();
    }

    /**
     * Returns true, meaning expanded, when nothing was stored for the class name.
     */
    private boolean getClassState(LeaderboardClass leaderboardClass) {
        SharedPreferences prefs = App.getInstance().getSharedPreferences(raceId + "gallato_leaderboard", Context.MODE_PRIVATE);
        return prefs.getBoolean(leaderboardClass.getCompetitorClass().getName(), true);
    }

    /**
     * Each call creates a new mutated drawable: an empty heart for None, a half heart for Some,
     * and a full heart for All or any other value, each tinted colorPrimary.
     */
    private Drawable getHeartFor(Selected state) {
        Drawable heart;

        switch (state) {
            case None:
                heart = ContextCompat.getDrawable(App.getInstance(), R.drawable.ic_heart_no);
                heart.mutate();
                heart.setColorFilter(colorPrimary, PorterDuff.Mode.SRC_ATOP);
                return heart;
            case Some:
                heart = ContextCompat.getDrawable(App.getInstance(), R.drawable.ic_heart_half);
                heart.mutate();
                heart.setColorFilter(colorPrimary, PorterDuff.Mode.SRC_ATOP);
                return heart;
            case All:
            default:
                heart = ContextCompat.getDrawable(App.getInstance(), R.drawable.ic_heart);
                heart.mutate();
                heart.setColorFilter(colorPrimary, PorterDuff.Mode.SRC_ATOP);
                return heart;
        }
    }

    /**
     * Compares each competitor's marker selection with the first competitor's, skipping pairs
     * where either marker is missing. Example: selections true, false, true give Some; true, true,
     * true give All; false, false give None. An empty class gives None, and so does an all-equal
     * class whose first competitor has no marker.
     */
    private Selected getCurrentSelections(LeaderboardClass leaderboardClass) {
        boolean allEqual = true;
        for (ICompetitor competitor : leaderboardClass.getCompetitorClass().getCompetitors()) {
            CompetitorMarker m = competitorMarkerManager.getCompetitorMarker(competitor);
            CompetitorMarker m2 = competitorMarkerManager.getCompetitorMarker(leaderboardClass.getCompetitorClass().getCompetitors().get(0));
            if (m != null && m2 != null) {
                if (m.isSelected() != m2.isSelected()) {
                    allEqual = false;
                }
            }
        }

        if (allEqual) {
            if (leaderboardClass.getCompetitorClass().getCompetitors().size() > 0
                    && leaderboardClass.getCompetitorClass().getCompetitors().get(0) != null) {
                CompetitorMarker first = competitorMarkerManager.getCompetitorMarker(leaderboardClass.getCompetitorClass().getCompetitors().get(0));
                if (first != null && first.isSelected()) {
                    return Selected.All;
                } else {
                    return Selected.None;
                }
            } else {
                return Selected.None;
            }

        } else {
            return Selected.Some;
        }
    }

    /**
     * Three-way selection state of a class, shown by the header heart and kept in its tag.
     */
    enum Selected {
        None, Some, All
    }

    /**
     * Walks the full competitor list from getCompetitorClass, sets each competitor in the marker
     * manager, then records the choice on the class.
     */
    private void setSelection(LeaderboardClass leaderboardClass, boolean selected) {
        //Select or unselect only the current class competitors
        if (selected) {
            for (ICompetitor competitor : leaderboardClass.getCompetitorClass().getCompetitors()) {
                competitorMarkerManager.setCompetitorSelected(competitor, true);
            }
            // When selecting, the preferences file named raceId plus the class id is emptied;
            // nothing is cleared when deselecting.
            SharedPreferences prefs = competitorMarkerManager.getMapActivity().getSharedPreferences(raceId
                    + leaderboardClass.getCompetitorClass().getId().toString(), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.clear();
            editor.apply();
        } else {
            for (ICompetitor competitor : leaderboardClass.getCompetitorClass().getCompetitors()) {
                competitorMarkerManager.setCompetitorSelected(competitor, false);
            }
        }

        leaderboardClass.setSelection(selected);
    }

    /**
     * The visibility mode is applied first so that refreshing and sorting run over the competitors
     * each class now shows; only after that is every section marked as changed.
     */
    void refreshAndSort() {
        try {
            //First refresh all competitors
            for (LeaderboardClass lbClass : classesAll) {
                // The manager's selection type decides which competitors each class shows; any
                // type other than the two checked here shows all of them.
                SelectionType type = competitorMarkerManager.getSelectionType();
                if (type == SelectionType.ONLY_SELECTED) {
                    lbClass.showSelected();
                } else if (type == SelectionType.ONLY_TOP_AND_SELECTED) {
                    lbClass.showTopAndSelected();
                } else {
                    lbClass.showAll();
                }

                for (int i = 0; i < lbClass.size(); i++) {
                    ILeaderboardItem leaderboardItem = lbClass.get(i);
                    // Only items that report canRefresh are refreshed.
                    if (leaderboardItem.canRefresh()) {
                        leaderboardItem.refresh();
                    }
                }
            }

            //Sort
            for (LeaderboardClass lbClass : classesAll) {
                lbClass.sort(competitorComparator);
            }

            notifyAllSectionsDataSetChanged();
        } catch (IllegalArgumentException i) {
            i.printStackTrace();
        }
    }

    /**
     * Each class filters on a new background thread with the query lower-cased using the app's
     * default locale; the change notification is delivered on the main thread, where adapter
     * changes have to happen.
     */
    public void filter(final String query) {
        Observable.<Integer>create(subscriber -> {
            String queryLowercase = query.toLowerCase(App.DEFAULT_LOCALE);

            for (LeaderboardClass lbClass : classesAll) {
                lbClass.filter(queryLowercase);
            }

            // The emitted value is never read; onNext only signals that filtering finished.
            subscriber.onNext(null);
            subscriber.onCompleted();
        })
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Integer>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Errors without a message are dropped without logging.
                        if (e != null && e.getMessage() != null) {
                            Log.e("FilterError", e.getMessage());
                        }
                    }

                    @Override
                    public void onNext(Integer integer) {
                        finishedFiltering();
                    }
                });
    }

    private void finishedFiltering() {
        super.notifyAllSectionsDataSetChanged();
    }

    /**
     * Gives short labels for statuses that are not racing; any other status maps to "", which
     * leaves the data line blank.
     */
    private String getEntryStatusName(RaceCompetitorStatusType status) {
        switch (status) {
            case DISQUALIFIED:
                return "DSQ";
            case DONT_RACE:
                return "DNS";
            case ABANDONED:
            case RETIRED:
                return "Abandoned";
            default:
                return "";
        }
    }

    /**
     * Looks up the row's views once per holder so later binds do not search the view tree again.
     */
    class ItemViewHolder extends SectioningAdapter.ItemViewHolder {
        TextView shortName, longName, rank, dataLine;
        ImageView subscription, uselessSwipeIcon;
        AppCompatCheckBox select;
        ImageView image, crop;
        RelativeLayout selectionContainer;

        ItemViewHolder(View itemView) {
            super(itemView);
            shortName = (TextView) itemView.findViewById(R.id.leaderboardCompetitorShortName);
            longName = (TextView) itemView.findViewById(R.id.leaderboardCompetitorName);
            rank = (TextView) itemView.findViewById(R.id.leaderboardCompetitorRank);
            dataLine = (TextView) itemView.findViewById(R.id.leaderboardCompetitorData);
            subscription = (ImageView) itemView.findViewById(R.id.leaderboardListItemSubscription);
            select = (AppCompatCheckBox) itemView.findViewById(R.id.leaderboardCompetitorSelection);
            image = (ImageView) itemView.findViewById(R.id.competitor_image);
            crop = (ImageView) itemView.findViewById(R.id.competitor_image_crop);
            selectionContainer = (RelativeLayout) itemView.findViewById(R.id.competitorSelector);
            uselessSwipeIcon = (ImageView) itemView.findViewById(R.id.leaderboardUselessSwipeIcon);
        }
    }

    /**
     * Holds a class header's heart, title and collapse toggle.
     */
    private class HeaderViewHolder extends SectioningAdapter.HeaderViewHolder {
        ImageView raceHeaderHeart;
        TextView raceHeaderText;
        ImageView raceHeaderToggle;

        HeaderViewHolder(View itemView) {
            super(itemView);
            raceHeaderHeart = (ImageView) itemView.findViewById(R.id.leaderboard_header_heart);
            raceHeaderText = (TextView) itemView.findViewById(R.id.leaderboard_header_text);
            raceHeaderToggle = (ImageView) itemView.findViewById(R.id.leaderboard_header_toggle);
        }
    }
}
