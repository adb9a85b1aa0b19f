/*
 * Shows either current-race rows or past-race rows, chosen once by the constructor flag. The flag
 * fixes the view type, which is a layout id that onCreateViewHolder inflates and pairs with the
 * matching holder. It also fixes the bind method, which casts each item to CurrentRaceData or
 * PastRace. Rows get alternating background colours, and each position reached for the first time
 * gets a fade-and-slide entrance animation.
 */
package com.gallato.androidlib.competitorinfo;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.gallato.androidlib.App;
import com.gallato.androidlib.R;
import com.gallato.androidlib.competitorinfo.models.CurrentRaceData;
import com.gallato.androidlib.competitorinfo.models.PastRace;

import java.util.List;

class CompetitorDetailsRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Items must all be CurrentRaceData when isOther is false and PastRace when it is true, or the
     * casts in the bind methods fail.
     */
    private List<?> items;
    /**
     * Highest position animated so far; starting at -1 lets position 0 animate.
     */
    private int mLastPosition = -1;
    private boolean isOther;

    CompetitorDetailsRecyclerAdapter(List<?> items,boolean other){
        this.items = items;
        this.isOther = other;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,int itemType) {
        View v;
        // The view type is the layout resource id itself, so it is inflated directly; any other id
        // gets the past-race holder.
        if(itemType == R.layout.competitor_info_current_race_item) {
            v = LayoutInflater.from(parent.getContext()).inflate(itemType, parent, false);
            return new CurrentRaceViewHolder(v);
        }

        v = LayoutInflater.from(parent.getContext()).inflate(itemType, parent, false);
        return new OtherRaceViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Position 0 and every other even position get rowOdd, and odd positions get rowEven.
        if(position % 2 == 0){
            holder.itemView.setBackgroundColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.rowOdd));
        }else{
            holder.itemView.setBackgroundColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.rowEven));
        }
        if(isOther){
            bindOtherRaces(holder, position);
        }else{
            bindCurrentRace(holder, position);
        }
        setAnimation(holder.itemView, position);
    }

    /**
     * Using the layout id as the view type means no separate table from type to layout is needed.
     */
    @Override
    public int getItemViewType(int position) {
        if(isOther){
            return R.layout.competitor_info_other_races_item;
        }else{
            return R.layout.competitor_info_current_race_item;
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    private void bindCurrentRace(RecyclerView.ViewHolder holder, int position) {
        CurrentRaceData item = (CurrentRaceData) items.get(position);
        CurrentRaceViewHolder vh = (CurrentRaceViewHolder) holder;
        vh.markName.setText(item.getMarkName());
        vh.legPosition.setText(item.getPosition());
        vh.legAfter.setText(item.getAfter());
        // isGate selects the gate icon, otherwise the mark icon is shown.
        if(item.isGate()) {
            vh.markImage.setImageDrawable(ContextCompat.getDrawable(App.getInstance(), R.drawable.ic_passing_gate));
        }else{
            vh.markImage.setImageDrawable(ContextCompat.getDrawable(App.getInstance(), R.drawable.ic_passing_mark));
        }
    }

    private void bindOtherRaces(RecyclerView.ViewHolder holder, int position) {
        PastRace item = (PastRace) items.get(position);
        OtherRaceViewHolder vh = (OtherRaceViewHolder) holder;
        vh.raceMonthDay.setText(item.getRaceMonthAndDay());
        vh.raceYear.setText(item.getRaceYear());
        // The race name is read from a field while the other texts come from formatting getters.
        vh.raceName.setText(item.RaceName);
        vh.legPosition.setText(item.getFormattedPosition());
        vh.legAfter.setText(item.getFormattedAfter());
    }

    /**
     * Only a position beyond the furthest one already animated is animated, so scrolling back
     * shows rows without animation. It waits for the pre-draw pass so the measured height is
     * known. The row then starts one row height lower at half opacity and over 300 ms slides to 0
     * and fades to full; e.g. a 120 px row moves from translationY 120 to 0.
     */
    private void setAnimation(final View viewToAnimate, int position){
        if (position > mLastPosition){
            viewToAnimate.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    // The listener removes itself so the animation starts once, not on every later
                    // draw.
                    viewToAnimate.getViewTreeObserver().removeOnPreDrawListener(this);
                    Animator[] animators = new Animator[2];
                    animators[0] = ObjectAnimator.ofFloat(viewToAnimate, "alpha",0.5f, 1.0f); //fade
                    animators[1] = ObjectAnimator.ofFloat(viewToAnimate, "translationY",viewToAnimate.getMeasuredHeight(), 0); //slide up
                    for(Animator a : animators){
                        a.setDuration(300).start();
                        a.setInterpolator(new DecelerateInterpolator());
                    }
                    // Returning true lets the current draw go ahead.
                    return true;
                }
            });
            mLastPosition = position;
        }
    }

    /**
     * Holder for current-race rows: mark icon, mark name, position and time after.
     */
    private class CurrentRaceViewHolder extends RecyclerView.ViewHolder{
        ImageView markImage;
        TextView markName;
        TextView legPosition;
        TextView legAfter;
        CurrentRaceViewHolder(View itemView) {
            super(itemView);
            markImage = (ImageView) itemView.findViewById(R.id.competitor_current_race_mark_img);
            markName = (TextView) itemView.findViewById(R.id.competitor_race_item_title);
            legPosition = (TextView) itemView.findViewById(R.id.competitor_race_leg_pos);
            legAfter = (TextView) itemView.findViewById(R.id.competitor_race_leg_after);
        }
    }

    /**
     * Holder for past-race rows; the title, position and after views use the same ids as in the
     * current-race holder.
     */
    private class OtherRaceViewHolder extends RecyclerView.ViewHolder{
        TextView raceMonthDay;
        TextView raceYear;
        TextView raceName;
        TextView legPosition;
        TextView legAfter;
        OtherRaceViewHolder(View itemView) {
            super(itemView);
            raceMonthDay = (TextView) itemView.findViewById(R.id.competitor_other_race_item_month_day);
            raceYear = (TextView) itemView.findViewById(R.id.competitor_other_race_item_year);
            raceName = (TextView) itemView.findViewById(R.id.competitor_race_item_title);
            legPosition = (TextView) itemView.findViewById(R.id.competitor_race_leg_pos);
            legAfter = (TextView) itemView.findViewById(R.id.competitor_race_leg_after);
        }
    }

}
