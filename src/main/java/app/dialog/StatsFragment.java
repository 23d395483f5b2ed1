/*
 * Shows, for the shared SignalMonitor singleton, what percentage of samples fell on each network
 * generation with mobile data off and with it on. It shows these both as text fields and as a
 * side-by-side bar chart. onViewCreated binds the views, builds and styles the plot and fills the
 * text. onStart reads the SIM count before onResume calls refresh, which redraws the SIM label,
 * the numbers and the chart. The fragment listens for UpdateDataEvent only between onResume and
 * onPause. The two checkboxes add or remove each series on the live plot.
 */
package app.dialog;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.androidplot.Plot;
import com.androidplot.ui.SeriesRenderer;
import com.androidplot.ui.Size;
import com.androidplot.ui.SizeMode;
import com.androidplot.util.PixelUtils;
import com.androidplot.xy.BarFormatter;
import com.androidplot.xy.BarRenderer;
import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.SimpleXYSeries;
import com.androidplot.xy.StepMode;
import com.androidplot.xy.XYGraphWidget;
import com.androidplot.xy.XYLegendWidget;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;
import com.melrotia.cellinfolite.R;

import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Locale;

import app.cellinfo.CellInfoUtils;
import app.cellinfo.TelephonyInfo;
import app.location.model.SignalMonitor;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import events.UpdateDataEvent;
import events.ViewConfigEvent;

import org.greenrobot.eventbus.ThreadMode;

public class StatsFragment extends Fragment {

  boolean userVisible;

  TextView simLabel, dataOffLabel, dataOnLabel;
  TextView dataOff5G, dataOn5G,dataOff4G, dataOn4G, dataOff3G, dataOn3G, dataOff2G, dataOn2G;
  TextView samplesDataOff, samplesDataOn;
  Button resetButton;

  /**
   * The default of one SIM leaves the SIM label blank; simIndex 1 shows "SIM 1" and any other
   * value shows "SIM 2".
   */
  int simCount = 1;
  int simIndex = 1;

  SignalMonitor model = SignalMonitor.getInstance();

  /**
   * Filled by updateStats as a zero followed by each percentage and a zero after it. With four
   * percentages the list holds 9 values, so the real bars sit at x = 1, 3, 5 and 7, the positions
   * the bottom-axis formatter labels 2G to 5G.
   */
  ArrayList<Number> dataOffValues = new ArrayList<>();
  ArrayList<Number> dataOnValues = new ArrayList<>();

  private XYPlot plot;

  private CheckBox s1CheckBox;
  private CheckBox s2CheckBox;

  private XYSeries dataOffSeries;
  private XYSeries dataOnSeries;
  private SeriesBarFormatter dataOffFormatter;
  private SeriesBarFormatter dataOnFormatter;

  private void updateStats() {

    // Must run first, because the percentB/percentA arrays and the total counts read below come
    // from this computation.
    model.computePercentages();

    // update plot
    dataOffValues.clear();
    // The leading zero moves the first real bar off x = 0 onto x = 1.
    dataOffValues.add(0);
    for (int i=0; i < model.percentB.length; i++) {
      dataOffValues.add(model.percentB[i]);
      dataOffValues.add(0);
    }
    dataOnValues.clear();
    dataOnValues.add(0);
    for (int i=0; i < model.percentA.length; i++) {
      dataOnValues.add(model.percentA[i]);
      dataOnValues.add(0);
    }

    // Indexes 3 to 0 map to 5G, 4G, 3G and 2G; percentB fills the data-off column. Locale.US keeps
    // a dot as the decimal separator on every device, e.g. 42.25 shows as "42.2" or "42.3"
    // depending on rounding.
    dataOff5G.setText(String.format(Locale.US,"%.1f", model.percentB[3]) );
    dataOff4G.setText(String.format(Locale.US,"%.1f", model.percentB[2]) );
    dataOff3G.setText(String.format(Locale.US,"%.1f", model.percentB[1]) );
    dataOff2G.setText(String.format(Locale.US,"%.1f", model.percentB[0]) );

    dataOn5G.setText(String.format(Locale.US,"%.1f", model.percentA[3]) );
    dataOn4G.setText(String.format(Locale.US,"%.1f", model.percentA[2]) );
    dataOn3G.setText(String.format(Locale.US,"%.1f", model.percentA[1]) );
    dataOn2G.setText(String.format(Locale.US,"%.1f", model.percentA[0]) );
    // totalCountB is the data-off sample count and totalCountA the data-on count.
    samplesDataOff.setText(String.valueOf(model.totalCountB));
    samplesDataOn.setText(String.valueOf(model.totalCountA));

    // Falls back to id 1 when id 0 has no info; if both are null the screen is styled as data off.
    TelephonyInfo telephonyInfo = model.getCellInfoById(0);
    if (telephonyInfo == null) {
      telephonyInfo = model.getCellInfoById(1);
    }

    // Greens the label of the current data state and greys the other, so the user sees which
    // column is being added to.
    if (telephonyInfo != null && telephonyInfo.dataState == TelephonyManager.DATA_CONNECTED) {
      dataOnLabel.setTextColor(Color.GREEN);
      dataOffLabel.setTextColor(ContextCompat.getColor(getContext(), R.color.color_gray_titles));
    } else {
      dataOnLabel.setTextColor(ContextCompat.getColor(getContext(), R.color.color_gray_titles));
      dataOffLabel.setTextColor(Color.GREEN);
    }
    samplesDataOff.setTextColor(Color.WHITE);
    samplesDataOn.setTextColor(Color.WHITE);


  }

  /**
   * Rebuilds both series from the value lists on every call. It reads the checkboxes and
   * formatters, so it must run only after setupPlot has assigned them.
   */
  private void updatePlot() {

    // clear plot
    plot.clear();

    // one domain step value per plotted value
    plot.setDomainStepValue(dataOffValues.size());

    // create plot series
    dataOffSeries = new SimpleXYSeries(dataOffValues, SimpleXYSeries.ArrayFormat.Y_VALS_ONLY, getString(R.string.data_off));
    // The series are new objects each time, and the checkbox handlers add or remove whichever
    // objects were built last.
    dataOnSeries = new SimpleXYSeries(dataOnValues, SimpleXYSeries.ArrayFormat.Y_VALS_ONLY, getString(R.string.data_on));

    // add series to plot
    if (s1CheckBox.isChecked())
      plot.addSeries(dataOffSeries, dataOffFormatter);
    if (s2CheckBox.isChecked())
      plot.addSeries(dataOnSeries, dataOnFormatter);

    // The null check covers the plot having no renderer of this class, and bar layout settings are
    // applied only when one exists.
    BarRenderer renderer = plot.getRenderer(SeriesBarRenderer.class);
    if(renderer != null) {
      renderer.setBarOrientation(BarRenderer.BarOrientation.SIDE_BY_SIDE);
      // fixed bar group width taken from resources
      renderer.setBarGroupWidth(
              BarRenderer.BarGroupWidthMode.FIXED_WIDTH, PixelUtils.dpToPix(getResources().getInteger(R.integer.bar_width_dp)));
    }

    plot.redraw();
  }

  private void releasePlot() {
    // onDestroy can run without onViewCreated having set the plot, so plot can still be null here.
    if(plot!=null) {
      plot.destroyDrawingCache();
      plot.clear();
    }
  }

  private void setDataOffSeriesShown(boolean isChecked) {
    if(isChecked) {
      plot.addSeries(dataOffSeries, dataOffFormatter);
    } else {
      plot.removeSeries(dataOffSeries);
    }
    plot.redraw();
  }

  private void setDataOnSeriesShown(boolean isChecked) {
    if(isChecked) {
      plot.addSeries(dataOnSeries, dataOnFormatter);
    } else {
      plot.removeSeries(dataOnSeries);
    }
    plot.redraw();
  }


  @Override
  public void onDestroy() {
    super.onDestroy();
    releasePlot();
    dataOffFormatter = null;
    dataOnFormatter = null;
  }

  @Override
  public void onPause() {
    super.onPause();
    // Matches the register in onResume, so events are delivered only while the fragment is
    // resumed.
    EventBus.getDefault().unregister(this);
  }

  @Override
  public void onResume() {
    super.onResume();
    // Refreshing before registering brings the display up to date before any event-driven refresh
    // can arrive.
    refresh();
    EventBus.getDefault().register(this);
  }

  @Override
  public void onStart() {
    super.onStart();
    // Without an activity, the previous SIM count and index are kept.
    if (getActivity() != null) {
      simCount = model.getSimCount(getActivity());
      simIndex =  model.firstSim;
    }

    if (simCount>1) {
      if (simIndex == 1)
        simLabel.setText(getString(R.string.sim1));
      else
        simLabel.setText(getString(R.string.sim2));
    } else {
      simLabel.setText("");
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onChangeViewConfigEvent(ViewConfigEvent event) {
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onUpdateDataEvent(UpdateDataEvent event) {

    // Events whose appliesTo(6) is false leave the screen untouched.
    if (!event.appliesTo(6))
      return;

    refresh();
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    bindViews(view);
    setupPlot(view);
    // setupPlot has already drawn the plot from the value lists, which are still empty on first
    // creation. The chart therefore shows bars only after the next refresh, at the latest in
    // onResume.
    updateStats();
  }

  @Override
  public void setUserVisibleHint(boolean isVisibleToUser) {
    super.setUserVisibleHint(isVisibleToUser);
    if (isVisibleToUser) {
      userVisible = true;

      // Lets the activity rebuild its options menu when this page becomes the visible one.
      if (getActivity() != null)
        getActivity().invalidateOptionsMenu();

    } else {
      userVisible = false;
    }
  }

  void bindViews(View view) {
    simLabel = (TextView) view.findViewById(R.id.sim_label_stats);
    dataOff5G = (TextView) view.findViewById(R.id.data_off_5G);
    dataOff4G = (TextView) view.findViewById(R.id.data_off_4G);
    dataOff3G = (TextView) view.findViewById(R.id.data_off_3G);
    dataOff2G = (TextView) view.findViewById(R.id.data_off_2G);
    dataOn5G = (TextView) view.findViewById(R.id.data_on_5G);
    dataOn4G = (TextView) view.findViewById(R.id.data_on_4G);
    dataOn3G = (TextView) view.findViewById(R.id.data_on_3G);
    dataOn2G = (TextView) view.findViewById(R.id.data_on_2G);
    samplesDataOff = (TextView) view.findViewById(R.id.samples_data_off);
    samplesDataOn = (TextView) view.findViewById(R.id.samples_data_on);
    dataOffLabel = (TextView) view.findViewById(R.id.data_off_label);
    dataOnLabel = (TextView) view.findViewById(R.id.data_on_label);

    // setup button 
    resetButton = (Button) view.findViewById(R.id.reset_stats_btn);
    resetButton.setOnClickListener(new View.OnClickListener() {
                                      public void onClick(View v) {
                                        // Only clears the counters; the numbers on screen change
                                        // at the next refresh, from an update event or from
                                        // onResume.
                                        model.resetCounters();
                                      }
                                    });

  }
  
  public void setupPlot(View view) {
    // initialize our XYPlot reference:
    plot = (XYPlot) view.findViewById(R.id.myBarStatsPlot);

    // setup formatter for data off series
    int fillColor = Color.argb(200, 255, 255, 0);
    // Data off uses a yellow fill with alpha 200 of 255, and data on uses a blue fill; both use
    // stroke color 0.
    dataOffFormatter = new SeriesBarFormatter(fillColor, 0);
    // setup formatter for data on series
    int fillColor2 = Color.argb(200, 0, 38, 255);
    dataOnFormatter = new SeriesBarFormatter(fillColor2, 0);

    // a range label every 3 lines
    plot.setLinesPerRangeLabel(3);
    // The later setRangeBoundaries(0, 100) and setLinesPerRangeLabel(1) calls replace these
    // settings, since percentages always span 0 to 100.
    plot.setRangeLowerBoundary(0, BoundaryMode.FIXED);

    plot.setLinesPerDomainLabel(1);

    // setup checkboxes
    s1CheckBox = (CheckBox) view.findViewById(R.id.s1CheckBox);
    s1CheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        setDataOffSeriesShown(b);
      }
    });

    s2CheckBox = (CheckBox) view.findViewById(R.id.s2CheckBox);
    s2CheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        setDataOnSeriesShown(b);
      }
    });

    // set X labels
    plot.getGraph().getLineLabelStyle(XYGraphWidget.Edge.BOTTOM).setFormat(new NumberFormat() {
      @Override
      public StringBuffer format(double value, StringBuffer buffer, FieldPosition field) {
        String myString;
        // A tolerance of 0.01 absorbs floating-point drift in the domain values. Positions 1, 3, 5
        // and 7 get generation names, and the zero spacer positions get an empty label.
        if (CellInfoUtils.abs(value - 1.0) < 0.01) {
          myString = "2G";
        } else if (CellInfoUtils.abs(value - 3.0) < 0.01) {
          myString = "3G";
        } else if (CellInfoUtils.abs(value - 5.0) < 0.01) {
          myString = "4G";
        } else if (CellInfoUtils.abs(value - 7.0) < 0.01) {
          myString = "5G";
        } else {
          myString = "";
        }
        return new StringBuffer(myString);
      }

      @Override
      public StringBuffer format(long l, StringBuffer stringBuffer, FieldPosition fieldPosition) {
        throw new UnsupportedOperationException("Not yet implemented.");
      }

      @Override
      public Number parse(String s, ParsePosition parsePosition) {
        throw new UnsupportedOperationException("Not yet implemented.");
      }
    });

    // Y axis
    plot.setRangeBoundaries(0, 100, BoundaryMode.FIXED);
    // Steps of 20 put grid lines at 0, 20, 40, 60, 80 and 100, with a label on each line.
    plot.setRangeStep(StepMode.INCREMENT_BY_VAL, 20);
    plot.setLinesPerRangeLabel(1);
    plot.getGraph().getLineLabelStyle(XYGraphWidget.Edge.LEFT).setFormat(new DecimalFormat("#"));

    stylePlot();
    updatePlot();
  }

  public void refresh() {

    // show SIM
    if (simCount>1) {
      if (simIndex == 1)
        simLabel.setText(getString(R.string.sim1));
      else
        simLabel.setText(getString(R.string.sim2));
    } else {
      simLabel.setText("");
    }

    updateStats();
    updatePlot();
  }

  /**
   * Each formatter reports SeriesBarRenderer as its renderer class. Both series then share one
   * renderer, which updatePlot looks up by that class to set side-by-side bars.
   */
  class SeriesBarFormatter extends BarFormatter {
    public SeriesBarFormatter(int fillColor, int strokeColor) {
      super(fillColor, strokeColor);
    }

    @Override
    public SeriesRenderer getRendererInstance(XYPlot plot) {
      return new SeriesBarRenderer(plot);
    }

    @Override
    public Class<? extends SeriesRenderer> getRendererClass() {
      return SeriesBarRenderer.class;
    }
  }

  class SeriesBarRenderer extends BarRenderer<SeriesBarFormatter> {

    public SeriesBarRenderer(XYPlot plot) {
      super(plot);
    }
  }

  public void stylePlot() {

    // Removes the border, hides the domain grid lines and makes every background transparent, so
    // only dark-gray range lines and white labels remain on the fragment's background.
    plot.setBorderStyle(Plot.BorderStyle.NONE, null, null);

    // transparent domain lines, dark gray range lines
    plot.getGraph().getDomainGridLinePaint().setColor(Color.TRANSPARENT);
    plot.getGraph().getDomainOriginLinePaint().setColor(Color.TRANSPARENT);
    plot.getGraph().getRangeGridLinePaint().setColor(Color.DKGRAY);
    plot.getGraph().getRangeOriginLinePaint().setColor(Color.DKGRAY);

    // remove margins and paddings
    plot.setPlotMargins(0,0,0,0);
    plot.setPlotPadding(0,0,0,0);

    // make canvas and grid background transparent
    plot.getBackgroundPaint().setColor(Color.TRANSPARENT);
    plot.setBackgroundColor(Color.TRANSPARENT);
    plot.getGraph().getBackgroundPaint().setColor(Color.TRANSPARENT);
    plot.getGraph().getGridBackgroundPaint().setColor(Color.TRANSPARENT);

    // set the line label color and font size
    plot.getGraph().getLineLabelStyle(XYGraphWidget.Edge.BOTTOM).getPaint().setColor(Color.WHITE);
    plot.getGraph().getLineLabelStyle(XYGraphWidget.Edge.BOTTOM).getPaint().setTextSize(getResources().getDimension(R.dimen.bar_domain_tick_label_font_size));
    plot.getGraph().getLineLabelStyle(XYGraphWidget.Edge.LEFT).getPaint().setColor(Color.WHITE);
    plot.getGraph().getLineLabelStyle(XYGraphWidget.Edge.LEFT).getPaint().setTextSize(getResources().getDimension(R.dimen.bar_range_tick_label_font_size));
    // Bottom labels stay horizontal, and sizes come from dimension resources.
    plot.getGraph().getLineLabelStyle(XYGraphWidget.Edge.BOTTOM).setRotation(0);

    // style legend
    XYLegendWidget legend = plot.getLegend();
    legend.setPadding(0,0,0,0);
    // Keeps the legend 25 dp tall with 15 dp square color icons.
    legend.setHeight(PixelUtils.dpToPix(25));
    legend.setIconSize(new Size(PixelUtils.dpToPix(15), SizeMode.ABSOLUTE, PixelUtils.dpToPix(15), SizeMode.ABSOLUTE));
    legend.getTextPaint().setTextSize(getResources().getDimension(R.dimen.legend_text_font_size));

  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.pager_stats, container, false);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
  }

  @Override
  public void onStop() {
    super.onStop();
  }
}
