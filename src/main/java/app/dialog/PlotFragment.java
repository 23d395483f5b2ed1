/*
 * Shows cell signal data from the shared SignalMonitor singleton in two androidplot charts: a line
 * chart of signal history over time and a bar chart of current levels. When the view is created it
 * binds the widgets, attaches series objects owned by SignalMonitor and styles both plots. onStart
 * loads the sampling settings. onResume redraws and registers on the EventBus, and onPause
 * unregisters. A page-4 UpdateDataEvent triggers a redraw, while a page-4 ViewConfigEvent swaps in
 * the current series first. Range bounds and step are copied from SignalMonitor by syncRangeValues
 * during each redraw.
 */
package app.dialog;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.androidplot.Plot;
import com.androidplot.ui.Size;
import com.androidplot.ui.SizeMode;
import com.androidplot.util.PixelUtils;
import com.androidplot.xy.BarFormatter;
import com.androidplot.xy.BarRenderer;
import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.StepMode;
import com.androidplot.xy.XYGraphWidget;
import com.androidplot.xy.XYLegendItem;
import com.androidplot.xy.XYLegendWidget;
import com.androidplot.xy.XYPlot;
import com.melrotia.cellinfolite.R;

import app.cellinfo.CellSignalInfo;
import app.location.model.SignalMonitor;
import events.UpdateDataEvent;
import events.ViewConfigEvent;

import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Comparator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PlotFragment extends Fragment
{
    /**
     * Holds the singleton itself rather than copies of its values, so every refresh reads the
     * current settings.
     */
    public PlotFragment()
    {
        settings = SignalMonitor.getInstance();
    }

    Handler handler = new Handler();

    TextView headerPlot, simLabel, headerPlot2, headerPlot3, plotInfo;

    private XYPlot simplePlot, levelsPlot;
    /**
     * secondsPerSample is multiplied straight into milliseconds when labels are formatted, so the
     * fallback of 1000 spaces samples one second apart; sampleCount fixes the domain width and
     * domainStep the domain label step.
     */
    int secondsPerSample, sampleCount, domainStep;
    /**
     * A null rangeMin marks that the range has not yet been taken from the settings;
     * syncRangeValues relies on it.
     */
    Number rangeMin, rangeMax;
    double rangeStep;
    boolean userVisible;

    SignalMonitor settings;
    Time       time;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.pager_plot, container, false);
        return rootView;
    }

    /**
     * Must run before setupPlots, because the styling code dereferences both plots without null
     * checks.
     */
    void bindViews(View view)
    {
        plotInfo = view.findViewById(R.id.plot_info);
        headerPlot = view.findViewById(R.id.header_plot);
        headerPlot2 = view.findViewById(R.id.header_plot2);
        headerPlot3 = view.findViewById(R.id.header_plot3);
        simLabel = view.findViewById(R.id.sim_label);
        simplePlot = view.findViewById(R.id.mySimpleXYPlot);
        levelsPlot = view.findViewById(R.id.myLevelsPlot);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);
        setupPlots();

        // Created before any redraw can happen, since updatePlots only runs from onResume or
        // events, both after the view exists.
        time = new Time();
    }

    /**
     * Series are added before styling so the bar series has produced a BarRenderer by the time
     * styleLevelsPlot asks for it.
     */
    private void setupPlots()
    {
        addSimpleSeries();
        styleSimplePlot();
        addLevelSeries();
        styleLevelsPlot();
    }

    public void styleSimplePlot() {
        // the basics
        simplePlot.setBorderStyle(Plot.BorderStyle.NONE, null, null);
        simplePlot.getGraph().getDomainGridLinePaint().setColor(Color.DKGRAY);
        simplePlot.getGraph().getDomainOriginLinePaint().setColor(Color.DKGRAY);
        simplePlot.getGraph().getRangeGridLinePaint().setColor(Color.DKGRAY);
        simplePlot.getGraph().getRangeOriginLinePaint().setColor(Color.DKGRAY);
        simplePlot.setPlotMargins(0, 0, 0, 0);
        simplePlot.setPlotPadding(0, 0, 0, 0);
        simplePlot.getBackgroundPaint().setColor(Color.TRANSPARENT);
        simplePlot.setBackgroundColor(Color.TRANSPARENT);
        simplePlot.getGraph().getBackgroundPaint().setColor(Color.TRANSPARENT);
        simplePlot.getGraph().getGridBackgroundPaint().setColor(Color.TRANSPARENT);

        simplePlot.getGraph().getLineLabelStyle(XYGraphWidget.Edge.BOTTOM).getPaint().setColor(Color.WHITE);
        simplePlot.getGraph().getLineLabelStyle(XYGraphWidget.Edge.BOTTOM).getPaint().setTextSize(getResources().getDimension(R.dimen.domain_tick_label_font_size));
        simplePlot.getGraph().getLineLabelStyle(XYGraphWidget.Edge.LEFT).getPaint().setColor(Color.WHITE);
        simplePlot.getGraph().getLineLabelStyle(XYGraphWidget.Edge.LEFT).getPaint().setTextSize(getResources().getDimension(R.dimen.range_tick_label_font_size));

        simplePlot.getGraph().getLineLabelStyle(XYGraphWidget.Edge.BOTTOM).setRotation(0);

        // Adjust legend
        XYLegendWidget xyLegendWidget = simplePlot.getLegend();
        xyLegendWidget.setPadding(0, 0, 0, 0);
        xyLegendWidget.setHeight(PixelUtils.dpToPix(25));
        xyLegendWidget.setIconSize(new Size(PixelUtils.dpToPix(12), SizeMode.ABSOLUTE, PixelUtils.dpToPix(12), SizeMode.ABSOLUTE));
        xyLegendWidget.getTextPaint().setTextSize(getResources().getDimension(R.dimen.legend_text_font_size));
        // Every comparison answers 1, so the legend order does not depend on any property of the
        // items.
        xyLegendWidget.setLegendItemComparator(new Comparator<XYLegendItem>()
        {
            @Override
            public int compare(XYLegendItem t, XYLegendItem t2)
            {
                return 1;
            }
        });
    }

    public void onDestroy()
    {
        super.onDestroy();
        // Detaches all series from both plots; the view references themselves are kept.
        releasePlots();
    }

    /**
     * Removes all possible reference to graphics assets.
     */
    private void releasePlots()
    {
        clearPlots();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Pairs with the register in onResume so the fragment is registered at most once; EventBus
        // throws on a second registration.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Draws the current data first, so the plots are filled before any event arrives.
        refreshSignals();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdatePlotEvent(UpdateDataEvent event)
    {
        // Events name the page they target; this fragment only reacts to page 4.
        if (!event.appliesTo(4))
            return;

        refreshSignals();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChangeViewConfigEvent(ViewConfigEvent event)
    {
        // Page 4's view settings changed (the series were rebuilt for a new sample count): the
        // plots drop the old series and take the current ones.
        if (!event.appliesTo(4))
            return;

        // Clearing first keeps the new series from being added alongside the old ones; settings
        // are reloaded before the redraw so the domain uses the new sample count.
        clearPlots();
        addSimpleSeries();
        addLevelSeries();
        loadSettings();
        refreshSignals();
    }

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Runs before onResume, so the first refreshSignals already has the sampling values.
        loadSettings();
    }

    public void loadSettings()
    {
        // Without an activity the defaults apply: 121 samples give a domain of 0 to 120, labelled
        // every 5, and rangeMax is left unchanged.
        if (getActivity() != null)
        {
            secondsPerSample = settings.minInterval;

            sampleCount = settings.dataState;
            domainStep = settings.lastLevel;
            // This sets rangeMax one below minLimit; once rangeMin is set, the next
            // syncRangeValues sees, for minLimit -40, that -41 differs from -40 and copies all
            // three range values again.
            rangeMax = settings.minLimit - 1;
        }
        else
        {
            secondsPerSample = 1000;
            sampleCount = 121;
            domainStep = 5;
        }

        if (simplePlot != null)
            simplePlot.setDomainStepValue(domainStep);

        if (simLabel != null)
        {
            // The SIM label appears only with more than one SIM; firstSim chooses its text here
            // and the data list in refreshSignals.
            if (settings.getSimCount(getActivity()) > 1)
            {
                simLabel.setVisibility(View.VISIBLE);
                if (settings.firstSim == 1)
                    simLabel.setText(getString(R.string.sim1));
                else
                    simLabel.setText(getString(R.string.sim2));

            }
            else
                simLabel.setVisibility(View.GONE);
        }


    }

    public void refreshSignals()
    {
        if (settings.firstSim == 1)
            updatePlots(settings.getPrimaryList(getContext()));
        else
            updatePlots(settings.getSecondaryList(getContext()));
    }

    public void onStop()
    {
        super.onStop();
    }

    /**
     * Both plots get the same increment so their range grid lines line up.
     */
    void applyRangeStep()
    {
        levelsPlot.setRangeStep(StepMode.INCREMENT_BY_VAL, rangeStep);
        simplePlot.setRangeStep(StepMode.INCREMENT_BY_VAL, rangeStep);
    }

    /**
     * Returns false with no activity, or when no range has been taken yet and settings.mode is 0,
     * so a zero increment is never applied; otherwise true, even when nothing changed. Example:
     * first call with mode 10, maxLimit -120 and minLimit -40 gives rangeStep 10, rangeMin -120,
     * rangeMax -40 and true.
     */
    boolean syncRangeValues()
    {
        if (getActivity() == null)
            return false;

        if (rangeMin != null)
        {
            if (rangeStep != settings.mode ||
                    rangeMin.intValue() != settings.maxLimit ||
                    rangeMax.intValue() != settings.minLimit)
            {
                rangeStep = settings.mode;
                rangeMin = settings.maxLimit;
                rangeMax = settings.minLimit;
            }
        }
        else
        {
            if (settings.mode == 0)
                return false;

            rangeStep = settings.mode;
            rangeMin = settings.maxLimit;
            rangeMax = settings.minLimit;
        }
        return true;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);
        // Rebuilds the options menu when this page becomes the visible one.
        if (isVisibleToUser) {
            userVisible = true;

            if (getActivity() != null)
                getActivity().invalidateOptionsMenu();
        }
        else {
            userVisible = false;
        }
    }

    public void clearPlots()
    {
        if (simplePlot != null) {
            // Drops the cached bitmap, then clear removes all series; both are null-guarded
            // because this runs from onDestroy and event handlers.
            simplePlot.destroyDrawingCache();
            simplePlot.clear();
        }
        if (levelsPlot != null) {
            levelsPlot.destroyDrawingCache();
            levelsPlot.clear();
        }
    }

    public void updatePlots(List<CellSignalInfo> cellList)
    {
        // Skips all work when plotting is off or the views are not bound yet.
        if (!settings.plotEnabled)
            return;

        if (simplePlot == null || levelsPlot == null)
            return;

        // Message priority: the reset message first, then Signal_Null for an empty list or a first
        // entry at -1000 dBm, otherwise blank. Because && binds tighter than ||, get(0) is only
        // reached on a non-empty list.
        if (settings.resetFlag)
            plotInfo.setText(getString(R.string.Neighbour_RSCP));

        else if (cellList.size() > 0 && cellList.get(0).signalDbm == -1000 || cellList.size() == 0)
            plotInfo.setText(getString(R.string.Signal_Null));
        else
            plotInfo.setText("");

        headerPlot.setText(settings.operatorName);
        headerPlot2.setText(settings.cellText);
        headerPlot3.setText(settings.neighbourText);
        simplePlot.setRangeLabel("");
        simplePlot.getRangeTitle().pack();

        // With lastSim at -1 the header text is still updated, but bounds, labels and the redraw
        // are skipped.
        if (settings.lastSim == -1)
            return;

        levelsPlot.setRangeLabel(settings.unitLabel);
        levelsPlot.getRangeTitle().pack();

        time.setToNow();
        // Captured once and final so every label in this pass counts back from the same instant.
        final long nowMillis = time.toMillis(true);
        boolean sync = syncRangeValues();

        levelsPlot.setRangeBoundaries(rangeMin, rangeMax, BoundaryMode.FIXED);
        simplePlot.setRangeBoundaries(rangeMin, rangeMax, BoundaryMode.FIXED);

        // X values are sample indices, so 121 samples span 0 to 120.
        simplePlot.setDomainBoundaries(0, sampleCount - 1, BoundaryMode.FIXED);

        // domain labels show the wall-clock time of each sample, counted back from now
        simplePlot.getGraph().getLineLabelStyle(XYGraphWidget.Edge.BOTTOM).setFormat(new NumberFormat()
        {
            @Override
            public StringBuffer format(double arg0, StringBuffer arg1, FieldPosition arg2)
            {
                // Example: sampleCount 121 and secondsPerSample 1000 put index 120 at now minus
                // 1000 ms and index 0 at now minus 121000 ms.
                long timestamp = nowMillis - (long) ((sampleCount - arg0) * secondsPerSample);
                time.set(timestamp);
                arg1.append(time.format("%H:%M:%S"));
                return arg1;
            }

            @Override
            public StringBuffer format(long arg0, StringBuffer arg1, FieldPosition arg2)
            {
                return null;
            }

            @Override
            public Number parse(String arg0, ParsePosition arg1)
            {
                return null;
            }
        });

        // When sync is false the previous range step is kept.
        if (sync)
            applyRangeStep();
        simplePlot.redraw();
        levelsPlot.redraw();
    }


    public void addLevelSeries()
    {
        if (levelsPlot == null)
            return;

        // Five bar series added in a fixed order, with fills grey, red, orange, yellow and green,
        // all sharing a dark green border.
        levelsPlot.addSeries(settings.graphSeriesA, new BarFormatter(
                Color.GRAY, Color.rgb(0, 80, 0)));

        levelsPlot.addSeries(settings.graphSeriesB, new BarFormatter(
                Color.rgb(255, 0, 0), Color.rgb(0, 80, 0)));

        levelsPlot.addSeries(settings.graphSeriesC, new BarFormatter(
                Color.rgb(255, 155, 0), Color.rgb(0, 80, 0)));

        levelsPlot.addSeries(settings.graphSeriesD, new BarFormatter(
                Color.rgb(255, 255, 0), Color.rgb(0, 80, 0)));

        levelsPlot.addSeries(settings.graphSeriesE, new BarFormatter(
                Color.rgb(00, 167, 0), Color.rgb(0, 80, 0)));
    }


    public void addSimpleSeries()
    {
        if (simplePlot == null)
            return;

        LineAndPointFormatter series1Format = new LineAndPointFormatter();
        // Needs an attached activity; calls come from onViewCreated and from events received only
        // while resumed.
        series1Format.configure(getActivity().getApplicationContext(), R.xml.line_point_formatter_with_plf1);

        simplePlot.addSeries(settings.seriesPrimary, series1Format);
        // The secondary series is drawn with a blue line only; vertex, fill and point labels are
        // null.
        simplePlot.addSeries(settings.seriesSecondary, new LineAndPointFormatter(Color.rgb(12, 145, 255), null, null, null));
    }

    void styleLevelsPlot()
    {
        levelsPlot.setBorderStyle(Plot.BorderStyle.NONE, null, null);
        levelsPlot.getGraph().getDomainGridLinePaint().setColor(Color.TRANSPARENT);
        levelsPlot.getGraph().getDomainOriginLinePaint().setColor(Color.TRANSPARENT);
        levelsPlot.getGraph().getRangeGridLinePaint().setColor(Color.TRANSPARENT);
        levelsPlot.getGraph().getRangeOriginLinePaint().setColor(Color.TRANSPARENT);
        levelsPlot.setPlotMargins(0, 0, 0, 0);
        levelsPlot.setPlotPadding(0, 0, 0, 0);
        levelsPlot.getBackgroundPaint().setColor(Color.BLACK);
        levelsPlot.setBackgroundColor(Color.BLACK);
        levelsPlot.getGraph().getBackgroundPaint().setColor(Color.BLACK);
        levelsPlot.getGraph().getGridBackgroundPaint().setColor(Color.BLACK);

        // Domain labels are made transparent, so they are hidden while keeping their text size.
        levelsPlot.getGraph().getLineLabelStyle(XYGraphWidget.Edge.BOTTOM).getPaint().setColor(Color.TRANSPARENT);
        levelsPlot.getGraph().getLineLabelStyle(XYGraphWidget.Edge.BOTTOM).getPaint().setTextSize(getResources().getDimension(R.dimen.domain_tick_label_font_size));
        levelsPlot.getGraph().getLineLabelStyle(XYGraphWidget.Edge.LEFT).getPaint().setColor(Color.WHITE);
        levelsPlot.getGraph().getLineLabelStyle(XYGraphWidget.Edge.LEFT).getPaint().setTextSize(getResources().getDimension(R.dimen.range_tick_label_font_size));

        levelsPlot.getGraph().getLineLabelStyle(XYGraphWidget.Edge.BOTTOM).setRotation(0);

        // Adjust legend
        XYLegendWidget xyLegendWidget = levelsPlot.getLegend();
        xyLegendWidget.setPadding(0, 0, 0, 0);
        xyLegendWidget.setHeight(PixelUtils.dpToPix(25));
        xyLegendWidget.setIconSize(new Size(PixelUtils.dpToPix(15), SizeMode.ABSOLUTE, PixelUtils.dpToPix(15), SizeMode.ABSOLUTE));
        xyLegendWidget.getTextPaint().setTextSize(getResources().getDimension(R.dimen.legend_text_font_size));


        // A fixed domain of -1 to 1 keeps the single bar group centred at 0, and the renderer
        // below draws it 15 dp wide.
        levelsPlot.setDomainBoundaries(-1, 1, BoundaryMode.FIXED);
        // Range labels are formatted as whole numbers.
        levelsPlot.getGraph().getLineLabelStyle(XYGraphWidget.Edge.LEFT).setFormat(new DecimalFormat("#"));
        BarRenderer instance = levelsPlot.getRenderer(BarRenderer.class);

        if (instance != null)
            instance.setBarGroupWidth(BarRenderer.BarGroupWidthMode.FIXED_WIDTH, PixelUtils.dpToPix(15));
    }
}
