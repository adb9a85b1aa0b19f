package com.gallato.androidlib.performance;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ScrollView;

import androidx.appcompat.widget.Toolbar;

import com.gallato.androidlib.AbstractTracActivity;
import com.gallato.androidlib.App;
import com.gallato.androidlib.R;
import com.gallato.androidlib.api.ApiHelper;
import com.gallato.androidlib.performance.models.PerformanceTable;
import com.gallato.androidlib.performance.views.PerformanceProgressLayout;
import com.gallato.androidlib.performance.views.PerformanceTableLayout;
import com.gallato.calculation.lib.api.data.IEventData;

/**
 * The performance table of the race open on the map: for one mark at a time, the passings of the
 * selected classes. Previous and next in the toolbar and a tap on a mark of the strip change the
 * mark. The left (rank, short name) and right tables scroll vertically together: their scroll
 * views hand every touch to this activity, which moves both.
 * Started from the map with the extras EVENT_DATABASE, EVENT_NAME, RACE_NAME and optionally
 * GALLATO_TITLE_BAR_FONT, which a tap on a row passes on to the competitor's details.
 */
public class PerformanceTableActivity extends AbstractTracActivity {

    private PerformanceTableLayout tableLayout;
    private PerformanceProgressLayout progressLayout;
    private ScrollView leftScroll;
    private ScrollView rightScroll;

    private float clickX;
    private float clickY;
    /**
     * The last vertical position of the drag being followed; NaN until a new touch has moved.
     */
    private float lastDragY = Float.NaN;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.GallaToAppTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.performance_table_activity);

        Toolbar toolbar = findViewById(R.id.performance_toolbar);
        toolbar.setTitle(getIntent().getStringExtra("RACE_NAME"));
        toolbar.setSubtitle(getIntent().getStringExtra("EVENT_NAME"));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        tableLayout = findViewById(R.id.performance_table_layout);
        progressLayout = findViewById(R.id.performance_progress_layout);
        leftScroll = findViewById(R.id.performance_left_scroll);
        rightScroll = findViewById(R.id.performance_right_scroll);

        IEventData eventData = App.getEventData();
        PerformanceTable table = PerformanceTable.getInstance();
        table.refresh();

        tableLayout.setEventType(eventData.getEventType());
        tableLayout.initialize();
        // Opens at the mark the leader passed last.
        tableLayout.updateData(table, ApiHelper.getCurrentLegIndex());

        progressLayout.initializeMarks(eventData.getRaceData().getDefaultRoute(), tableLayout.getCurrentControlIndex());
        ViewGroup marks = findViewById(R.id.performance_table_progress_group);
        for (int i = 0; i < marks.getChildCount(); i++) {
            int index = i;
            marks.getChildAt(i).setOnClickListener(v -> {
                if (progressLayout.selectGate(index)) {
                    showMark(index);
                }
            });
        }
        showMark(progressLayout.getCurrentGateIndex());
    }

    private void showMark(int index) {
        tableLayout.setCurrentControlIndex(index);
        leftScroll.scrollTo(0, 0);
        rightScroll.scrollTo(0, 0);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.performance_table, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        } else if (item.getItemId() == R.id.performance_previous_mark) {
            showMark(progressLayout.selectPreviousGate());
        } else if (item.getItemId() == R.id.performance_next_mark) {
            showMark(progressLayout.selectNextGate());
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Where the current touch went down; a new touch starts a new drag.
     */
    public void setClickX(float clickX) {
        this.clickX = clickX;
    }

    public void setClickY(float clickY) {
        this.clickY = clickY;
        lastDragY = Float.NaN;
    }

    /**
     * Scrolls both tables by the finger's vertical movement. Screen coordinates are used, since the
     * events come from several views.
     */
    public void processVerticalScrollOnTouchEvent(MotionEvent event) {
        if (event.getActionMasked() != MotionEvent.ACTION_MOVE) {
            lastDragY = Float.NaN;
            return;
        }
        float y = event.getRawY();
        if (!Float.isNaN(lastDragY)) {
            int dy = Math.round(lastDragY - y);
            leftScroll.scrollBy(0, dy);
            rightScroll.scrollBy(0, dy);
        }
        lastDragY = y;
    }
}
