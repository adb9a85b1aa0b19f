/*
 * Builds a two-part performance table for one selected mark. The left table holds rank and short
 * name, and the right table holds name, gap, leg rank, leg time and, depending on event type,
 * speed and distance columns. Call setEventType, then initialize, then updateData, then
 * setCurrentControlIndex. Rows are inflated and measured on a new background thread and queued as
 * SpeedyViewObject items, which are added to the tables on the main thread. A final item carries
 * the widest value per column, which updateColumnWidths applies to headers and data. Touch-down
 * coordinates and row taps go to the hosting PerformanceTableActivity.
 */
package com.gallato.androidlib.performance.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.gallato.androidlib.App;
import com.gallato.androidlib.R;
import com.gallato.androidlib.api.ApiHelper;
import com.gallato.androidlib.competitorinfo.CompetitorDetailsActivity;
import com.gallato.androidlib.model.ClassSelectedAttachmentKey;
import com.gallato.androidlib.performance.PerformanceTableActivity;
import com.gallato.androidlib.performance.models.Mark;
import com.gallato.androidlib.performance.models.MarkPassing;
import com.gallato.model.lib.api.event.EventType;
import com.gallato.model.lib.api.event.ICompetitor;
import com.gallato.model.lib.api.event.ICompetitorClass;
import com.gallato.util.lib.api.image.IColor;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class PerformanceTableLayout extends LinearLayout {
    /**
     * Logged when setCurrentControlIndex has no marks or gets an index past the end of the list.
     */
    public static final String SELECT_MARK_NO_DATA_TO_DISPLAY_LOG_MSG = "setCurrentControlIndex() - no data to display!";

    private static final String CLASS_NAME = PerformanceTableLayout.class.getSimpleName();
    /**
     * These colours and arrows are resolved once, when the class loads, from the application
     * instance, so App.getInstance() must already be usable at that point.
     */
    private static final int GREEN_COLOR = ContextCompat.getColor(App.getInstance(), R.color.green);
    private static final int RED_COLOR = ContextCompat.getColor(App.getInstance(), R.color.red);
    private static final Drawable ARROW_DOWN = ContextCompat.getDrawable(App.getInstance(), R.drawable.ic_keyboard_arrow_down_red);
    private static final Drawable ARROW_UP = ContextCompat.getDrawable(App.getInstance(), R.drawable.ic_keyboard_arrow_up_green);

    private LayoutInflater _layoutInflater;
    private TableLayout leftTableData;
    private TableLayout rightTableData;
    private TableLayout leftTableHeader;
    private TableLayout rightTableHeader;
    /**
     * Cast from the view's context, so this view must be inflated by a PerformanceTableActivity;
     * it stays null in edit mode.
     */
    private PerformanceTableActivity parentActivity;
    private EventType eventType;

    private List<Mark> marks;
    private int currentControlIndex = 0;
    /**
     * Natural height of a left row, copied as minimum height onto right rows so both tables line
     * up; it is set once and kept across rebuilds.
     */
    private int rowHeight = 0;

    public PerformanceTableLayout(Context context) {
        super(context);

        setParentActivity(context);
    }

    public PerformanceTableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        setParentActivity(context);
    }

    /**
     * The cast is skipped in edit mode, where the layout preview's context is not the activity.
     */
    private void setParentActivity(Context context) {
        if (!isInEditMode()) {
            this.parentActivity = (PerformanceTableActivity) context;
        }
    }

    /**
     * Must run before setCurrentControlIndex, which uses the four tables looked up here, and after
     * setEventType, because it hides header columns by event type.
     */
    public void initialize() {
        _layoutInflater = ((Activity) getContext()).getLayoutInflater();

        leftTableData = findViewById(R.id.performance_left_table);
        rightTableData = findViewById(R.id.performance_right_table);

        leftTableData.removeAllViews();
        rightTableData.removeAllViews();

        leftTableHeader = findViewById(R.id.performance_left_table_header);
        rightTableHeader = findViewById(R.id.performance_right_table_header);

        // Speed, top speed and VMG only exist for sailing and offshore sailing, and route sport
        // also drops distance; addRightRow and updateColumnWidths follow the same rules.
        if (eventType != EventType.SAILING && eventType != EventType.OFFSHORESAILING) {
            rightTableHeader.findViewById(R.id.performance_table_right_row_sog).setVisibility(GONE);
            rightTableHeader.findViewById(R.id.performance_table_right_row_top_speed).setVisibility(GONE);
            rightTableHeader.findViewById(R.id.performance_table_right_row_vmg).setVisibility(GONE);
        }

        if (eventType == EventType.ROUTE_SPORT) {
            rightTableHeader.findViewById(R.id.performance_table_right_row_distance).setVisibility(GONE);
        }
    }

    /**
     * Records the touch-down position, relative to this layout, for the activity, then keeps the
     * default handling so the rows still receive their clicks.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            parentActivity.setClickX(event.getX());
            parentActivity.setClickY(event.getY());
        }
        return super.onInterceptTouchEvent(event);
    }

    public void setEventType(EventType eventType) {
        this.eventType = eventType;
    }

    /**
     * Stores the data and clamps the index without drawing anything. For example, with 5 marks an
     * index of 9 becomes 4 and -2 becomes 0; an empty list gives min(-1, i) and then 0.
     */
    public void updateData(List<Mark> marks, int markIndex) {
        this.marks = marks;
        currentControlIndex = Math.max(0, Math.min(marks.size() - 1, markIndex));
    }

    public int getCurrentControlIndex() {
        return currentControlIndex;
    }

    /**
     * Shows a progress dialog, clears both tables and rebuilds them for newIndex. The index is not
     * clamped here: a null list or an index past the end logs a warning and leaves the tables
     * empty.
     */
    public void setCurrentControlIndex(int newIndex) {
        parentActivity.showIndefiniteProgressDialog(R.string.map_loading);

        leftTableData.removeAllViews();
        rightTableData.removeAllViews();

        // Set on the calling thread, and set even when there is nothing to show.
        currentControlIndex = newIndex;

        // Emits a header pair for each selected class, then one left/right row pair per mark
        // passing of that class, and finally a single item with the column widths.
        Observable.create((Observable.OnSubscribe<SpeedyViewObject>) subscriber -> {
            if (marks == null || newIndex >= marks.size()) {
                Log.w(CLASS_NAME, SELECT_MARK_NO_DATA_TO_DISPLAY_LOG_MSG);
                subscriber.onCompleted();
                return;
            }

            Mark selectedMark = marks.get(newIndex);
            // One slot per column: 0 rank, 1 short name, 2 name, 3 gap, 4 leg rank, 5 leg time, 6
            // SOG, 7 VMG, 8 top speed, 9 distance.
            float[] maxColWidth = new float[10];
            for (UUID key : selectedMark.getClasses()) {
                ICompetitorClass competitorClass = App.getEventData().getCompetitorClassesMap().get(key);
                Boolean isClassSelected = competitorClass.getAttachment(ClassSelectedAttachmentKey.getInstance());
                // Classes whose selection attachment is false get no header and no rows.
                if (!isClassSelected) {
                    continue;
                }

                subscriber.onNext(new SpeedyViewObject(null, addLeftClassGroup(competitorClass), addRightClassGroup(competitorClass)));
                // Restarts for each class, so the stripe colours start over under each class
                // header.
                int counter = 0;
                for (MarkPassing markPassing : selectedMark.getClassMarkPassings(key)) {
                    // Java evaluates arguments left to right, so addLeftRow sets rowHeight before
                    // the first addRightRow reads it.
                    subscriber.onNext(new SpeedyViewObject(null, addLeftRow(markPassing, maxColWidth, counter), addRightRow(markPassing, maxColWidth, counter)));
                    counter++;
                }
            }
            // Sent after every row, so the rows are already in the tables when the widths are
            // applied.
            subscriber.onNext(new SpeedyViewObject(maxColWidth, null, null));
            subscriber.onCompleted();
        })
                .onBackpressureBuffer(10000)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<SpeedyViewObject>() {
                    // The progress dialog is dismissed here on completion and in onError on
                    // failure.
                    @Override
                    public void onCompleted() {
                        parentActivity.dismissIndefiniteProgressDialog();
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (e != null && e.getMessage() != null) {
                            Log.e("Performance", e.getMessage());
                        }

                        if (e != null) {
                            e.printStackTrace();
                        }
                        parentActivity.dismissIndefiniteProgressDialog();

                    }

                    @Override
                    public void onNext(SpeedyViewObject data) {
                        if (data.leftView != null && data.rightView != null) {
                            leftTableData.addView(data.leftView);
                            rightTableData.addView(data.rightView);
                        } else if (data.columnWidths != null) {
                            updateColumnWidths(data.columnWidths);
                        }
                    }
                });
    }

    private View addLeftClassGroup(ICompetitorClass competitorClass) {
        // Inflated with this view as the parent for layout params but not attached; the subscriber
        // adds it to the left table.
        View groupHeader = _layoutInflater.inflate(R.layout.performance_table_left_class_header, this, false);

        TextView className = groupHeader.findViewById(R.id.performance_table_left_class_name);
        className.setText(competitorClass.getName());

        return groupHeader;
    }

    private View addRightClassGroup(ICompetitorClass competitorClass) {
        View groupHeader = _layoutInflater.inflate(R.layout.performance_table_right_class_header, this, false);

        TextView className = groupHeader.findViewById(R.id.performance_table_right_class_name);
        className.setText(competitorClass.getName());

        return groupHeader;
    }

    /**
     * Fills rank and short name, records their widths in slots 0 and 1, and measures rowHeight
     * from the first row.
     */
    private View addLeftRow(MarkPassing markPassing, float[] maxColWidth, int counter) {
        String rank = String.valueOf(markPassing.getRank());
        CompetitorPositionChange competitorPositionChange = markPassing.getPositionChange();

        View leftRow = _layoutInflater.inflate(R.layout.performance_table_left_row, this, false);

        TableRow tr = leftRow.findViewById(R.id.performance_table_left_row_view);
        int rowColor = ContextCompat.getColor(tr.getContext(), R.color.rowEven);

        // A 0-based counter means the first, third and later rows get rowOdd, and the others keep
        // rowEven.
        if ((counter % 2) == 0) {
            rowColor = ContextCompat.getColor(tr.getContext(), R.color.rowOdd);
        }
        tr.setBackgroundColor(rowColor);

        tr.setTag(markPassing);
        tr.setOnClickListener(row -> {
            showCompetitorInfoActivity(row);
        });

        ImageView rankChange = leftRow.findViewById(R.id.performance_table_left_row_change);
        TextView rankText = leftRow.findViewById(R.id.performance_table_left_row_num);
        TextView rowShort = leftRow.findViewById(R.id.performance_table_left_row_short);

        rankText.setText(rank);
        // The arrow and green/red rank text apply only when no competitor is found below; a found
        // competitor overrides the text colour with black or white.
        if (competitorPositionChange != CompetitorPositionChange.NONE) {
            rankChange.setVisibility(View.VISIBLE);
            if (competitorPositionChange == CompetitorPositionChange.UP) {
                rankChange.setBackground(ARROW_UP);
                rankText.setTextColor(GREEN_COLOR);
            } else {
                rankChange.setBackground(ARROW_DOWN);
                rankText.setTextColor(RED_COLOR);
            }
        } else {
            rankChange.setVisibility(View.INVISIBLE);
            rankText.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
        }

        // Adds 13dp of padding to the text width; for example, at density 2 a 20px rank gives
        // 46px.
        float width = rankText.getPaint().measureText(rank, 0, rank.length()) + 13f * getContext().getResources().getDisplayMetrics().density;
        maxColWidth[0] = Math.max(maxColWidth[0], width);

        ICompetitor competitor = ApiHelper.getCompetitor(markPassing.getId());
        if (competitor != null) {
            IColor colorObj = competitor.getColor();
            int color = Color.rgb(colorObj.getRed(), colorObj.getGreen(), colorObj.getBlue());
            // Pure white is swapped for light grey (235, 235, 235).
            if (color == Color.WHITE) {
                color = Color.rgb(235, 235, 235);
            }

            // mutate() gives this row its own drawable state, so the colour filter does not tint
            // the badge on other rows.
            Drawable background = Objects.requireNonNull(ContextCompat.getDrawable(getContext(), R.drawable.bg_rank)).mutate();
            background.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            rankText.setBackground(background);

            int textColor = Color.BLACK;
            if (isColorDark(color)) {
                textColor = Color.WHITE;
            }
            rankText.setTextColor(textColor);
        }

        addColumnValue(markPassing.getShortName(), rowShort, 1, maxColWidth);

        // Taken from the first left row that measures a non-zero height.
        if (rowHeight == 0) {
            // The row is not laid out yet, so it is measured with no limits to get its natural
            // height.
            int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            tr.measure(unspecified, unspecified);
            rowHeight = tr.getMeasuredHeight();
        }

        return leftRow;
    }

    /**
     * Builds the right row with the same striping and tap handling and pads it to the left row's
     * height.
     */
    private View addRightRow(MarkPassing markPassing, float[] maxColWidth, int counter) {
        View rightRow = _layoutInflater.inflate(R.layout.performance_table_right_row, this, false);

        TableRow tr = rightRow.findViewById(R.id.performance_table_right_row_view);
        if ((counter % 2) == 0) {
            int rowOdd = ContextCompat.getColor(tr.getContext(), R.color.rowOdd);
            tr.setBackgroundColor(rowOdd);
        } else {
            int rowEven = ContextCompat.getColor(tr.getContext(), R.color.rowEven);
            tr.setBackgroundColor(rowEven);
        }

        tr.setTag(markPassing);
        tr.setOnClickListener(row -> {
            showCompetitorInfoActivity(row);
        });

        if (rowHeight > 0) {
            tr.setMinimumHeight(rowHeight);
        }

        TextView sog = rightRow.findViewById(R.id.performance_table_right_row_sog);
        TextView vmg = rightRow.findViewById(R.id.performance_table_right_row_vmg);
        TextView topSpeed = rightRow.findViewById(R.id.performance_table_right_row_top_speed);
        TextView rowName = rightRow.findViewById(R.id.performance_table_right_row_name);
        TextView rowAfter = rightRow.findViewById(R.id.performance_table_right_row_after);
        TextView rowLegRank = rightRow.findViewById(R.id.performance_table_right_row_leg_pos);
        TextView rowLegTime = rightRow.findViewById(R.id.performance_table_right_row_leg_time);
        TextView rowDistance = rightRow.findViewById(R.id.performance_table_right_row_distance);

        int color = ContextCompat.getColor(getContext(), R.color.textTertiery);
        sog.setTextColor(color);
        vmg.setTextColor(color);
        topSpeed.setTextColor(color);
        rowName.setTextColor(color);
        rowAfter.setTextColor(color);
        rowLegRank.setTextColor(color);
        rowLegTime.setTextColor(color);
        rowDistance.setTextColor(color);

        // Hides cells by the same event-type rules that initialize applies to the header.
        if (eventType != EventType.SAILING && eventType != EventType.OFFSHORESAILING) {
            sog.setVisibility(GONE);
            topSpeed.setVisibility(GONE);
            vmg.setVisibility(GONE);
        }

        if (eventType == EventType.ROUTE_SPORT) {
            rowDistance.setVisibility(GONE);
        }

        addColumnValue(markPassing.getName(), rowName, 2, maxColWidth);
        addColumnValue(markPassing.getFormattedAfter(), rowAfter, 3, maxColWidth);
        addColumnValue(markPassing.getFormattedLegRank(), rowLegRank, 4, maxColWidth);
        addColumnValue(markPassing.getFormattedLegTime(), rowLegTime, 5, maxColWidth);

        // Speed columns are only measured for sailing events, so their slots stay 0 otherwise.
        if (eventType == EventType.SAILING || eventType == EventType.OFFSHORESAILING) {
            addColumnValue(markPassing.getSOG(), sog, 6, maxColWidth);
            addColumnValue(markPassing.getVMG(), vmg, 7, maxColWidth);
            addColumnValue(markPassing.getMaxSpeed(), topSpeed, 8, maxColWidth);
        }

        if (eventType != EventType.ROUTE_SPORT) {
            addColumnValue(markPassing.getDistance(), rowDistance, 9, maxColWidth);
        }

        return rightRow;
    }

    /**
     * The row's tag holds its MarkPassing. Event extras are copied from the activity's own intent,
     * whose extras must be non-null. CLEAR_TOP reuses an existing details screen in the task and
     * drops activities above it.
     */
    private void showCompetitorInfoActivity(View row) {
        MarkPassing markPassing = (MarkPassing) row.getTag();

        Intent intent = new Intent(parentActivity, CompetitorDetailsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("COMPETITOR_ID", markPassing.getId());
        intent.putExtra("EVENT_DATABASE", parentActivity.getIntent().getExtras().getString("EVENT_DATABASE"));
        intent.putExtra("EVENT_NAME", parentActivity.getIntent().getExtras().getString("EVENT_NAME"));
        intent.putExtra("RACE_NAME", parentActivity.getIntent().getExtras().getString("RACE_NAME"));
        intent.putExtra("GALLATO_TITLE_BAR_FONT", parentActivity.getIntent().getStringExtra("GALLATO_TITLE_BAR_FONT"));

        parentActivity.startActivity(intent);
    }

    /**
     * A non-null value widens its column by its measured text width. For null, the view's current
     * width counts only if its text is empty; a view that has not been laid out yet reports 0, so
     * it adds nothing.
     */
    private void addColumnValue(String val, TextView rowElement, int column, float[] maxColWidth) {
        if (val != null) {
            float width = rowElement.getPaint().measureText(val, 0, val.length());
            maxColWidth[column] = Math.max(maxColWidth[column], width);
        } else {
            int width = rowElement.getWidth();
            if (TextUtils.isEmpty(rowElement.getText().toString())) {
                maxColWidth[column] = Math.max(maxColWidth[column], width);
            }
        }

        rowElement.setText(val);
    }

    /**
     * Applies widths only to the columns visible for the event type, using the same slot numbers
     * as the rows.
     */
    private void updateColumnWidths(float[] maxColWidth) {
        setColumnWidth(R.id.performance_table_left_row_num, leftTableHeader, leftTableData, maxColWidth, 0);
        setColumnWidth(R.id.performance_table_left_row_short, leftTableHeader, leftTableData, maxColWidth, 1);
        setColumnWidth(R.id.performance_table_right_row_name, rightTableHeader, rightTableData, maxColWidth, 2);
        setColumnWidth(R.id.performance_table_right_row_after, rightTableHeader, rightTableData, maxColWidth, 3);
        setColumnWidth(R.id.performance_table_right_row_leg_pos, rightTableHeader, rightTableData, maxColWidth, 4);
        setColumnWidth(R.id.performance_table_right_row_leg_time, rightTableHeader, rightTableData, maxColWidth, 5);
        if (eventType == EventType.SAILING || eventType == EventType.OFFSHORESAILING) {
            setColumnWidth(R.id.performance_table_right_row_sog, rightTableHeader, rightTableData, maxColWidth, 6);
            setColumnWidth(R.id.performance_table_right_row_vmg, rightTableHeader, rightTableData, maxColWidth, 7);
            setColumnWidth(R.id.performance_table_right_row_top_speed, rightTableHeader, rightTableData, maxColWidth, 8);
        }

        if (eventType != EventType.ROUTE_SPORT) {
            setColumnWidth(R.id.performance_table_right_row_distance, rightTableHeader, rightTableData, maxColWidth, 9);
        }
    }

    /**
     * findViewById returns the first cell with the id, and a TableLayout sizes each column to its
     * widest cell. Measured width plus 16dp is compared with the header. For example, 100px at
     * density 2 gives 132: a 150px header sets the data cell to 150, while a 120px header is
     * widened to 132.
     */
    private void setColumnWidth(int viewId, TableLayout headerTable, TableLayout dataTable, float[] maxColWidth, int column) {
        TextView headerElement = headerTable.findViewById(viewId);
        TextView dataElement = dataTable.findViewById(viewId);

        // Nothing is changed when a table has no view with this id.
        if (headerElement == null || dataElement == null) {
            return;
        }

        int headerWidth = headerElement.getWidth();
        int computedWidth = (int) maxColWidth[column] + (int) (16f * getContext().getResources().getDisplayMetrics().density);

        if (headerWidth > computedWidth) {
            dataElement.setWidth(headerWidth);
        } else {
            // Only the short-name cell is widened directly; other data columns are widened only in
            // the header.
            if (column == 1) {
                dataElement.setWidth(computedWidth);
            }
            headerElement.setWidth(computedWidth);
        }
    }

    /**
     * Weights the channels by perceived brightness. Pure red gives 1 - 0.299 = 0.701, so it counts
     * as dark and gets white text; grey 235 gives about 0.08, so it gets black text.
     */
    private boolean isColorDark(int color) {
        double darkness = 1 - (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return darkness >= 0.5;
    }

    /**
     * Carries either a left/right row pair or, in the final item, the column widths.
     */
    private class SpeedyViewObject {

        float[] columnWidths;
        View leftView;
        View rightView;

        SpeedyViewObject(float[] columnWidths, View leftView, View rightView) {
            this.columnWidths = columnWidths;
            this.leftView = leftView;
            this.rightView = rightView;
        }
    }
}
