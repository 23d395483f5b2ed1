package com.pelmelix.signalhistory.maps.views;

import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.OnLifecycleEvent;

import com.melrotia.cellinfolite.R;

import org.greenrobot.eventbus.EventBus;

import events.BottomSheetStateEvent;
import model.AggregatePoint;
import model.SignalSample;
import signal.SignalRecord;

/**
 * Sheet at the bottom of the map that tells about the signal picked on the map. States follow the
 * usual bottom-sheet numbers: 1 dragging, 3 expanded (the picked signal's details), 4 collapsed
 * (a one-line peek) and 5 hidden; 0 means it was never shown. Each change posts a
 * BottomSheetStateEvent.
 */
public class SignalBottomExpandView {

    public static final int STATE_NONE = 0;
    public static final int STATE_DRAGGING = 1;
    public static final int STATE_EXPANDED = 3;
    public static final int STATE_COLLAPSED = 4;
    public static final int STATE_HIDDEN = 5;

    ContextThemeWrapper context;
    LinearLayout sheet;
    TextView titleText;
    TextView detailText;
    int state = STATE_NONE;
    SignalRecord selected;
    Handler handler = new Handler(Looper.getMainLooper());

    public SignalBottomExpandView(ContextThemeWrapper context) {
        this.context = context;
    }

    /**
     * Adds the sheet to the bottom of the layout. Pending shows are dropped when the owner is
     * destroyed.
     */
    public void attachTo(CoordinatorLayout layout, LifecycleOwner owner) {
        sheet = new LinearLayout(context);
        sheet.setOrientation(LinearLayout.VERTICAL);
        sheet.setBackgroundColor(ContextCompat.getColor(context, R.color.sheet_background));
        int padding = context.getResources().getDimensionPixelSize(R.dimen.sheet_padding);
        sheet.setPadding(padding, padding, padding, padding);

        titleText = new TextView(context);
        titleText.setTextColor(ContextCompat.getColor(context, R.color.text_enabled));
        detailText = new TextView(context);
        detailText.setTextColor(ContextCompat.getColor(context, R.color.text_enabled));
        sheet.addView(titleText);
        sheet.addView(detailText);

        CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.BOTTOM;
        sheet.setVisibility(View.GONE);
        layout.addView(sheet, params);

        owner.getLifecycle().addObserver(new LifecycleObserver() {
            @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
            void onDestroy() {
                handler.removeCallbacksAndMessages(null);
            }
        });
    }

    /**
     * Drops the picked signal and goes back to the peek.
     */
    public void reset() {
        selected = null;
        handler.removeCallbacksAndMessages(null);
        bind();
        setState(STATE_COLLAPSED);
    }

    public int getState() {
        return state;
    }

    public void hide() {
        handler.removeCallbacksAndMessages(null);
        setState(STATE_HIDDEN);
    }

    /**
     * Opens the sheet on the picked signal after delayMs.
     */
    public void show(int delayMs) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                bind();
                setState(STATE_EXPANDED);
            }
        }, delayMs);
    }

    /**
     * Ends in the expanded state when expanded is true, else in the peek.
     */
    public void settle(boolean expanded) {
        setState(expanded ? STATE_EXPANDED : STATE_COLLAPSED);
    }

    public boolean isExpanded() {
        return state == STATE_EXPANDED;
    }

    public boolean isPeeking() {
        return state == STATE_COLLAPSED;
    }

    public boolean isDragging() {
        return state == STATE_DRAGGING;
    }

    /**
     * The signal to tell about, or null for none; shown on the next show.
     */
    public void setSelectedSignal(SignalRecord record) {
        selected = record;
    }

    private void bind() {
        if (sheet == null) return;
        if (selected == null) {
            titleText.setText(context.getString(R.string.sheet_no_selection));
            detailText.setText("");
            return;
        }
        titleText.setText(context.getString(R.string.sheet_location_format, selected.getLatitude(), selected.getLongitude()));

        StringBuilder detail = new StringBuilder();
        if (selected instanceof SignalSample) {
            SignalSample sample = (SignalSample) selected;
            int type = sample.getNetworkType();
            detail.append(SignalRecord.SIGNAL_TYPES[type]);
            if (type != 0) detail.append(context.getString(R.string.signal_average_format, Math.round(sample.getAverage(type))));
        } else if (selected instanceof AggregatePoint) {
            AggregatePoint point = (AggregatePoint) selected;
            int[] averages = point.getAverages();
            for (int type : new int[]{6, 5, 4, 3, 0}) {
                int count = point.getCount(type);
                if (count <= 0) continue;
                if (detail.length() > 0) detail.append('\n');
                detail.append(SignalRecord.SIGNAL_TYPES[type]).append(": ").append(count);
                if (type != 0) detail.append(context.getString(R.string.signal_average_format, averages[type]));
            }
        }
        detailText.setText(detail);
    }

    private void setState(int newState) {
        if (sheet != null) {
            sheet.setVisibility(newState == STATE_HIDDEN ? View.GONE : View.VISIBLE);
            detailText.setVisibility(newState == STATE_EXPANDED ? View.VISIBLE : View.GONE);
        }
        if (state != newState) {
            state = newState;
            EventBus.getDefault().post(new BottomSheetStateEvent());
        }
    }
}
