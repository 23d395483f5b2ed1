package chart;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.melrotia.cellinfolite.R;

import java.util.ArrayList;
import java.util.List;

import app.cellinfo.CellSignalInfo;
import app.location.model.SignalMonitor;
import events.UpdateDataEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Pager page 1: a line chart of the serving cell's signal (dBm) of each SIM, one point per data
 * update for page 1. The pager keeps one instance and calls reset() instead of building a new one,
 * which empties the chart.
 */
public class ChartController extends Fragment {

    SignalMonitor state = SignalMonitor.getInstance();

    LineChart chart;
    /** Points of SIM 1 and SIM 2; they outlive the view, so a rebuilt view shows them again. */
    final ArrayList<Entry> primaryEntries = new ArrayList<>();
    final ArrayList<Entry> secondaryEntries = new ArrayList<>();
    int sampleCount = 0;

    public static ChartController create(Bundle args) {
        ChartController fragment = new ChartController();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Drops every plotted point, so the chart starts empty again.
     */
    public void reset() {
        primaryEntries.clear();
        secondaryEntries.clear();
        sampleCount = 0;
        showData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        chart = new LineChart(inflater.getContext());
        chart.setBackgroundColor(Color.BLACK);
        chart.setDescription(null);
        chart.setNoDataText("-");
        chart.getXAxis().setTextColor(Color.WHITE);
        chart.getAxisLeft().setTextColor(Color.WHITE);
        chart.getAxisRight().setEnabled(false);
        showData();
        return chart;
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        chart = null;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateDataEvent(UpdateDataEvent event) {
        if (!event.appliesTo(1)) {
            return;
        }
        addSample(primaryEntries, state.getPrimaryList(getContext()));
        addSample(secondaryEntries, state.getSecondaryList(getContext()));
        sampleCount++;
        showData();
    }

    /**
     * Adds the serving cell's dBm at the current sample number; a missing reading (-1000) or an
     * empty list adds nothing, which leaves a gap.
     */
    private void addSample(ArrayList<Entry> entries, List<CellSignalInfo> cells) {
        if (cells != null && cells.size() > 0 && cells.get(0).signalDbm != -1000) {
            entries.add(new Entry(sampleCount, cells.get(0).signalDbm));
        }
    }

    private void showData() {
        if (chart == null) {
            return;
        }
        if (primaryEntries.isEmpty() && secondaryEntries.isEmpty()) {
            chart.clear();
            return;
        }
        LineDataSet sim1 = new LineDataSet(new ArrayList<>(primaryEntries), getString(R.string.sim1));
        sim1.setColor(Color.rgb(0, 173, 17));
        sim1.setCircleColor(Color.rgb(0, 173, 17));
        LineDataSet sim2 = new LineDataSet(new ArrayList<>(secondaryEntries), getString(R.string.sim2));
        sim2.setColor(Color.rgb(12, 145, 255));
        sim2.setCircleColor(Color.rgb(12, 145, 255));
        LineData data = new LineData(sim1, sim2);
        data.setDrawValues(false);
        chart.setData(data);
    }
}
