/*
 * Runs the speed-test screen: it inflates a gauge with result texts, starts SpeedTestService when
 * the user confirms, and mirrors the SDK's test events onto the UI. Test events reach the EventBus
 * subscribers on the main thread and pass through dispatchEvent. dispatchEvent keeps only events
 * whose testID matches the event stored in Global1.testEvent, then routes each to a phase,
 * stage-result or test-end handler. syncWithLastEvent replays the SDK's last event to rebuild the
 * UI for a test already in progress, then registers on the bus. Location and connectivity
 * receivers add or remove blocking messages, which grey the gauge and disable the start button.
 * Only buildView assigns the view fields, so getView has to run before registerReceivers,
 * syncWithLastEvent or any event arrives.
 */
package com.pelmelix.ndt.view;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import app.chart.AnalyticsTracker;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.pelmelix.ndt.service.SpeedTestService;
import com.pelmelix.sdk.M2SdkInterface;
import com.pelmelix.sdk.events.LatencyUpdateEvent;
import com.pelmelix.sdk.events.TestBaseEvent;
import com.pelmelix.sdk.events.TestBeginEvent;
import com.pelmelix.sdk.events.TestEndEvent;
import com.pelmelix.sdk.events.TestErrorEvent;
import com.pelmelix.sdk.events.TestSnifferEvent;
import com.pelmelix.sdk.events.TestStageBeginEvent;
import com.pelmelix.sdk.events.TestStageEndEvent;
import com.pelmelix.sdk.events.ThroughputUpdateEvent;
import com.pelmelix.sdk.utility.M2SdkLogger;
import com.pelmelix.sdk.vo.BandwidthTestResults;
import com.pelmelix.sdk.vo.LatencyTestResults;
import com.pelmelix.sdk.vo.NetworkDiagnosticTestResults;
import com.melrotia.cellinfolite.R;
import com.melrotia.cellinfolite.app.Global1;

import dialog.NdtWarningDialog;

import java.text.DecimalFormat;
import java.text.Format;

import model.ErrorMessage;
import events.TestEndRequestEvent;

import org.greenrobot.eventbus.ThreadMode;

import app.location.model.SignalMonitor;

import app.timing.TimeMarker;
import app.timing.TimeSpan;
import app.timing.TimedLabel;

import util.BandwidthFormatter;

import events.NdtDataWarningResult;

public class SpeedTestView {
  /**
   * These codes are passed as the second argument of the ErrorMessage objects built in buildView.
   * That is what tells testErrorMessage and timeoutMessage apart, since both share the same first
   * argument, text and button.
   */
  public static int LOCATION_REQUEST_CODE = 201;
  public static int NO_DATA_REQUEST_CODE = 202;
  public static int TIMEOUT_REQUEST_CODE = 203;
  public static int ERROR_REQUEST_CODE = 204;
  /**
   * The preference is read with a default of true, so the data warning dialog appears on every
   * start until false is stored under this key.
   */
  public static String WARNING_PREF_KEY = "ndt_data_warning_pref";
  // Network test views
  TextView progressText;
  TextView networkLabel;
  NetworkTestGauge speedGauge;
  Button startTestButton;
  ErrorMessagePanel messageHolder;
  LinearLayout messageHolderLayout;
  View stateHolder;
  TextView rightMessageText;
  TextView leftMessageText;
  TextView leftTitleText;
  TextView rightTitleText;
  ErrorMessage noLocationMessage;
  ErrorMessage noDataMessage;
  ErrorMessage testErrorMessage;
  ErrorMessage timeoutMessage;
  Activity activity;
  LayoutInflater layoutInflater;
  View rootView = null;
  /**
   * Singleton whose per-SIM checks (slots 0 and 1) choose the mobile network label in
   * updateNetworkLabel.
   */
  SignalMonitor networkTypeHelper = SignalMonitor.getInstance();
  NetworkInfo activeNetworkInfo;
  ConnectivityManager connectivityManager = null;
  /**
   * Formats with at most one decimal digit, so 23.46 shows as "23.5" and 12.0 shows as "12".
   */
  Format decimalFormat = new DecimalFormat("#.#");
  /**
   * Holds the last sticky TimeSpan. syncWithLastEvent compares its timestamp with an event's
   * testID so that a test which already timed out is not replayed.
   */
  TimeSpan timeoutEvent = null;
  private AnalyticsTracker analyticsTracker;
  /**
   * The receivers are null whenever they are not registered, which lets the unregister methods
   * skip them safely.
   */
  ConnectivityReceiver connectivityReceiver = null;
  LocationStateReceiver locationReceiver = null;
  /**
   * Created lazily. A phase method either starts a new one or reuses the running one and only
   * swaps its update listener.
   */
  ValueAnimator pulseAnimator = null;
  boolean autoStart = true;
  SharedPreferences preferences;
  FragmentManager fragmentManager;

  /**
   * Seeded in the constructor from the SDK's current results object, when one exists.
   */
  int latencyAverage = 0;
  int jitterValue = 0;
  double downloadAverage = 0;
  double uploadAverage = 0;
  int maxGaugeValue = 150;

  /**
   * Bound to the Looper of the constructing thread, so the delayed runnable in showTestDone runs
   * on that thread.
   */
  Handler uiHandler = new Handler();

  /**
   * The constructor only reads state. Download and upload averages are read only inside the
   * latency check, so they stay 0 whenever latencyResults is null, and avg is assumed non-null
   * once its results object exists.
   */
  public SpeedTestView(final Activity activity, FragmentManager fragmentManager) {
    this.activity = activity;
    layoutInflater =
        (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    analyticsTracker = AnalyticsTracker.getInstance(activity.getApplicationContext());
    NetworkDiagnosticTestResults results = M2SdkInterface.getCurrentNDTTestObject();
    if (results != null && results.latencyResults != null) {
      if (results.latencyResults.average != null) {
        latencyAverage = results.latencyResults.average.intValue();
      }
      if (results.latencyResults.jitter != null) {
        jitterValue = results.latencyResults.jitter.intValue();
      }
      if (results.downloadTestResults != null) {
        downloadAverage = results.downloadTestResults.avg.floatValue();
      }
      if (results.uploadTestResults != null) {
        uploadAverage = results.uploadTestResults.avg.floatValue();
      }
    }

    ConnectivityManager manager =
        (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
    // This may be null when there is no network. It is only cached here; the UI is not touched
    // because no views exist yet.
    activeNetworkInfo = manager.getActiveNetworkInfo();

    preferences = PreferenceManager.getDefaultSharedPreferences(activity);

    this.fragmentManager = fragmentManager;
  }

  /**
   * On the tracked test's begin, the start button is swapped for the progress area.
   */
  private void showTestBegin(final TestBeginEvent testBeginEvent) {
    // Begin Test Event
    M2SdkLogger.getLogger().d("SPEED_TEST",
        "Utility: expected testId " + currentTestId() + "\n" + testBeginEvent.toString());
    if (!isCurrentTest(testBeginEvent)) {
      return;
    }
    startTestButton.setVisibility(View.INVISIBLE);
    stateHolder.setVisibility(View.VISIBLE);
  }

  /**
   * testType 1, 2 and 3 select the ping, download and upload phases. Any other value leaves the UI
   * unchanged.
   */
  private void handleStageBegin(TestStageBeginEvent mStageBeginTestEvent) {
    M2SdkLogger.getLogger().d("SPEED_TEST", "Utility: expected testId " + currentTestId() +
        "\n" + mStageBeginTestEvent.toString());
    if (!isCurrentTest(mStageBeginTestEvent)) {
      return;
    }
    if (mStageBeginTestEvent.testType == 1) {
      showPingPhase();
    } else if (mStageBeginTestEvent.testType == 2) {
      showDownloadPhase();
    } else if (mStageBeginTestEvent.testType == 3) {
      showUploadPhase();
    }
  }

  /**
   * This method does no test-ID check of its own; it relies on dispatchEvent or syncWithLastEvent
   * for that. Only download (2) and upload (3) updates move the gauge.
   */
  private void handleThroughputUpdate(ThroughputUpdateEvent mThroughputUpdateEvent) {
    M2SdkLogger.getLogger().d("SPEED_TEST", "Utility: expected testId " + currentTestId()
        + "\n" + mThroughputUpdateEvent.toString());
    if (mThroughputUpdateEvent.testType == 2 ||
        mThroughputUpdateEvent.testType == 3) {
      // Convert the running average to megabits
      Log.d("SpeedTestView", "Update, " + mThroughputUpdateEvent.testType + ", " +
          mThroughputUpdateEvent.runningAverage + "," +
          (mThroughputUpdateEvent.runningAverage / 1024.0 / 1024.0 * 8.0));
      // runningAverage is divided by 1024 twice and multiplied by 8. For example, 1,310,720
      // becomes 1.25 and then 10.0 on the gauge.
      speedGauge.setValue(mThroughputUpdateEvent.runningAverage / 1024.0 / 1024 * 8);
      updateSpeedGauge(mThroughputUpdateEvent.currentCalculation, false);
    }
  }

  /**
   * Returns the screen to idle: the range is 0 to 300, all values are zero, the texts show "--" in
   * white, the progress area is hidden and the start button is shown. buildView, stopAnimations
   * and a test-ID mismatch in isCurrentTest all call it.
   */
  private void resetUi() {
    leftTitleText.setText(activity.getResources().getString(R.string.ndt_download));
    leftMessageText.setText("--");
    rightTitleText.setText(activity.getResources().getString(R.string.ndt_upload));
    rightMessageText.setText("--");
    speedGauge.setRange(0, 300);
    speedGauge.setData(0, 0, 0);
    speedGauge.setTexts(activity.getResources().getString(R.string.ndt_download),
        activity.getResources().getString(R.string.ndt_mb),
        activity.getResources().getString(R.string.ndt_ping),
        activity.getResources().getString(R.string.ndt_jitter));
    resetTextColors();
    stateHolder.setVisibility(View.GONE);
    startTestButton.setVisibility(View.VISIBLE);
  }

  /**
   * Finishes the test on screen. delayAndStop=true keeps the done state visible for 5000 ms;
   * replays pass false so the runnable runs on the Handler's next pass.
   */
  private void showTestDone(final boolean delayAndStop) {
    progressText.setText(activity.getResources().getString(R.string.ndt_test_done));
    speedGauge.setValue(0);

    speedGauge.setTexts(activity.getResources().getString(R.string.ndt_download),
        activity.getResources().getString(R.string.ndt_mb),
        activity.getResources().getString(R.string.ndt_ping),
        activity.getResources().getString(R.string.ndt_jitter));

    // The animator is created if missing so that end() and removeAllUpdateListeners below never
    // act on null.
    if (pulseAnimator == null) {
      pulseAnimator = createPulseAnimator();
    }
    pulseAnimator.end();

    // Listeners are removed after end() so that the final frame's color change cannot outlive this
    // method. resetTextColors at the end then sets every text to white.
    pulseAnimator.removeAllUpdateListeners();

    uiHandler.postDelayed(new Runnable() {
      @Override
      public void run() {
        startTestButton.setVisibility(View.VISIBLE);
        stateHolder.setVisibility(View.INVISIBLE);
        // The TestEndRequestEvent is posted only after the delay, together with the switch back to
        // the start button.
        EventBus.getDefault().post(new TestEndRequestEvent());
      }
    }, delayAndStop ? 5000 : 0);
    resetTextColors();
  }

  private void registerLocationReceiver() {
    locationReceiver = new LocationStateReceiver();
    IntentFilter filter = new IntentFilter();
    filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
    activity.registerReceiver(locationReceiver, filter);
    // PROVIDERS_CHANGED is not sticky: the current setting is read right away, as for connectivity.
    locationReceiver.onReceive(activity, null);
  }

  private void registerConnectivityReceiver() {
    connectivityReceiver = new ConnectivityReceiver();
    IntentFilter filter = new IntentFilter();
    filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
    // CONNECTIVITY_ACTION is a sticky broadcast, so registering also delivers the current state to
    // ConnectivityReceiver, which updates the network label.
    activity.registerReceiver(connectivityReceiver, filter);
    connectivityManager =
        (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
    activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
    // This check is stricter than updateNetworkLabel: a network that exists but is not connected
    // also shows the no-data message here.
    if (activeNetworkInfo == null || !activeNetworkInfo.isConnected()) {
      showMessage(noDataMessage);
    } else {
      hideMessage(noDataMessage);
    }
  }

  private void buildView() {
    // The layout is inflated without a parent. The caller of getView has to attach rootView
    // itself.
    rootView = layoutInflater.inflate(R.layout.ndt_speed_test_guage, null);
    speedGauge = (NetworkTestGauge) rootView.findViewById(R.id.speedtest_gauge);
    speedGauge.useNormalPalette();

    noLocationMessage = new ErrorMessage(0, LOCATION_REQUEST_CODE,
        activity.getResources().getString(R.string.ndt_no_location_message),
        activity.getResources().getString(R.string.enable), new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
      }
    });

    noDataMessage = new ErrorMessage(1, NO_DATA_REQUEST_CODE,
        activity.getResources().getString(R.string.ndt_no_data_network_message),
        activity.getResources().getString(R.string.enable), new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // In airplane mode the user is sent to airplane settings. Otherwise the data-usage screen
        // is opened by its explicit component. Either way, if the target activity is missing,
        // general Settings opens instead.
        if (isAirplaneModeOn(activity)) {
          try {
            Intent intent = new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
          } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Settings.ACTION_SETTINGS));
          }
        } else {
          try {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName("com.android.settings",
                "com.android.settings.Settings$DataUsageSummaryActivity"));
            activity.startActivity(intent);
          } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Settings.ACTION_SETTINGS));
          }
        }
      }
    });

    // This is a separate instance from timeoutMessage, so each OK button removes only its own
    // entry.
    testErrorMessage = new ErrorMessage(2,
        ERROR_REQUEST_CODE,
        activity.getResources().getString(R.string.ndt_test_incomplete_message),
        activity.getResources().getString(R.string.ok),
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            hideMessage(testErrorMessage);
          }
        });

    timeoutMessage = new ErrorMessage(2,
        TIMEOUT_REQUEST_CODE,
        activity.getResources().getString(R.string.ndt_test_incomplete_message),
        activity.getResources().getString(R.string.ok),
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            hideMessage(timeoutMessage);
          }
        });



    networkLabel = (TextView) rootView.findViewById(R.id.network_tv);

    leftTitleText = (TextView) rootView.findViewById(R.id.left_title_tv);
    rightTitleText = (TextView) rootView.findViewById(R.id.right_title_tv);

    leftMessageText = (TextView) rootView.findViewById(R.id.left_message_tv);
    rightMessageText = (TextView) rootView.findViewById(R.id.right_message_tv);

    messageHolder = new ErrorMessagePanel(activity);
    messageHolderLayout = (LinearLayout) rootView.findViewById(R.id.message_holder);
    // The panel's view is added once here. The layout stays hidden until showMessage makes it
    // visible.
    messageHolderLayout.addView(messageHolder.ensureView());
    messageHolderLayout.setVisibility(View.GONE);

    // Start test button
    startTestButton = (Button) rootView.findViewById(R.id.startTestButton);
    startTestButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        getAnalyticsTracker(SpeedTestView.this).logEvent("tab_speed_test_start", null);

        // With the warning enabled, the click only shows NdtWarningDialog. The test starts later,
        // when onNdtDataWarningResult receives an accepted result.
        boolean displayDataWarning = preferences.getBoolean(WARNING_PREF_KEY, true);
        if (displayDataWarning) {
          // Show the warning dialog.
          NdtWarningDialog dialog = new NdtWarningDialog();
          // No dialog is added while the activity is finishing. commitAllowingStateLoss lets the
          // commit go through even after the activity's state has been saved.
          if (!activity.isFinishing()) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(dialog, "ndtWarningDialog");
            transaction.commitAllowingStateLoss();
          }
        } else {
          startSpeedTestFromView(SpeedTestView.this);
        }
      }
    });

    // Tests in progress
    stateHolder = rootView.findViewById(R.id.state_holder);
    // resetUi needs the text views, stateHolder and startTestButton that are assigned above, so it
    // has to stay after them. It does not use progressText.
    resetUi();
    progressText = (TextView) rootView.findViewById(R.id.progress_tv);
  }

  /**
   * The animator runs 0→3→0 without end over 1200 ms per leg. The listeners color the text by the
   * parity of the value, so the text flips between white and the LCD color on each integer step.
   */
  private ValueAnimator createPulseAnimator() {
    ValueAnimator animator = new ValueAnimator();
    animator.setIntValues(0, 3);
    animator.setRepeatCount(Animation.INFINITE);
    animator.setRepeatMode(Animation.REVERSE);
    animator.setDuration(1200);
    return animator;
  }

  /**
   * Returns -1 when no test is tracked. It is used only in log lines.
   */
  private long currentTestId() {
    if (((Global1) activity.getApplication()).testEvent == null) {
      return -1;
    }
    return ((Global1) activity.getApplication()).testEvent.testID;
  }

  /**
   * Shows the initializing state before the service starts. The test event handlers take over the
   * UI from there.
   */
  private void startSpeedTest() {
    startTestButton.setVisibility(View.INVISIBLE);
    stateHolder.setVisibility(View.VISIBLE);
    progressText.setText(activity.getResources().getString(R.string.ndt_initializing));
    Intent intent = new Intent(activity, SpeedTestService.class);
    activity.startService(intent);
  }

  /**
   * Nothing changes unless the event belongs to the tracked test and the SDK has a current results
   * object. Only testType 0 leads to the done state; other end events just reset the text colors.
   */
  public void handleTestEnd(final TestEndEvent testEndEvent, final boolean delayAndStop) {
    M2SdkLogger.getLogger().d("SPEED_TEST", "Utility: expected testId " + currentTestId() +
        "\n" + testEndEvent.toString());
    if (!isCurrentTest(testEndEvent)) {
      return;
    }
    NetworkDiagnosticTestResults testResults = M2SdkInterface.getCurrentNDTTestObject();
    if (testResults == null) {
      return;
    }
    resetTextColors();
    // Actual test end event
    if (testEndEvent.testType == 0) {
      showTestDone(delayAndStop);
    }
  }

  public void stopAnimations() {
    // Passing null clears Global1.testEvent. Later events of the same test then fail isCurrentTest
    // until a new trigger-1 TestBeginEvent is stored.
    isCurrentTest(null);
    if (pulseAnimator != null) {
      pulseAnimator.end();
    }
    resetUi();
  }

  /**
   * Each stage end writes its results. Ping (1) puts the average and jitter on the gauge sides,
   * truncated so that 23.8 becomes 23. Download (2) fills the left text. Upload (3) rewrites both
   * texts, but only when both result objects exist.
   */
  public void handleStageEnd(TestStageEndEvent mStageEndTestEvent) {
    M2SdkLogger.getLogger().d("SPEED_TEST", "Utility: expected testId " + currentTestId() +
        "\n" + mStageEndTestEvent.toString());
    if (!isCurrentTest(mStageEndTestEvent)) {
      return;
    }
    NetworkDiagnosticTestResults testResults = M2SdkInterface.getCurrentNDTTestObject();
    if (testResults == null) {
      return;
    }
    if (mStageEndTestEvent.testType == 1) {
      if (testResults.latencyResults != null) {
        speedGauge.setLeftValue((int) testResults.latencyResults.average.floatValue());
        speedGauge.setRightValue((int) testResults.latencyResults.jitter.floatValue());
      }
    }
    if (mStageEndTestEvent.testType == 2) {
      if (testResults.downloadTestResults != null) {
        leftMessageText
            .setText(BandwidthFormatter.format(activity, testResults.downloadTestResults.avg.floatValue()));
      }
    }
    if (mStageEndTestEvent.testType == 3) {
      if (testResults.downloadTestResults != null && testResults.uploadTestResults != null) {
        leftMessageText
            .setText(BandwidthFormatter.format(activity, testResults.downloadTestResults.avg.floatValue()));
        rightMessageText
            .setText(BandwidthFormatter.format(activity, testResults.uploadTestResults.avg.floatValue()));
      }
    }
  }

  /**
   * Only the broadcast receivers are removed here. The EventBus registration stays until
   * unregisterEventBus.
   */
  public void pause() {
    unregisterLocationReceiver();
    unregisterConnectivityReceiver();
  }

  public void showDownloadPhase() {
    progressText.setText(activity.getResources().getString(R.string.ndt_running_download_test));
    leftTitleText.setText(activity.getResources().getString(R.string.ndt_download));
    leftMessageText.setText("--");
    speedGauge.setTexts(activity.getResources().getString(R.string.ndt_download),
        activity.getResources().getString(R.string.ndt_mb),
        activity.getResources().getString(R.string.ndt_ping),
        activity.getResources().getString(R.string.ndt_jitter));

    // An animator left running by the ping phase is reused and not restarted. Only a newly created
    // one is started here.
    if (pulseAnimator == null) {
      pulseAnimator = createPulseAnimator();
      pulseAnimator.start();
    }

    // The ping listener is swapped for one that blinks only the left pair. resetTextColors right
    // below makes the right pair white again.
    pulseAnimator.removeAllUpdateListeners();
    pulseAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator valueAnimator) {
        int color;
        int timeFraction = (Integer) valueAnimator.getAnimatedValue();
        if (timeFraction % 2 == 0) {
          color = R.color.white;
        } else {
          color = R.color.lcd_text_color_default;
        }
        if (activity != null) {
          leftTitleText.setTextColor(activity.getResources().getColor(color));
          leftMessageText.setTextColor(activity.getResources().getColor(color));
        }
      }
    });
    resetTextColors();
    rightTitleText.setText(activity.getResources().getString(R.string.ndt_upload));
    rightMessageText.setText("--");
    stateHolder.setVisibility(View.VISIBLE);
    startTestButton.setVisibility(View.GONE);
  }

  public void showPingPhase() {
    progressText.setText(activity.getResources().getString(R.string.ndt_starting_test));
    speedGauge.setData(0, 0, 0);
    leftTitleText.setText(activity.getResources().getString(R.string.ndt_ping));
    leftMessageText.setText("--");

    // Every ping phase builds a new animator, whose listener blinks all four texts.
    pulseAnimator = createPulseAnimator();
    pulseAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator valueAnimator) {
        int color;
        // The modulo is taken before the float conversion, so the value is always 0 or 1.
        float timeFraction = (Integer) valueAnimator.getAnimatedValue() % 2;
        if (timeFraction == 0) {
          color = R.color.white;
        } else {
          color = R.color.lcd_text_color_default;
        }
        if (activity != null) {
          leftTitleText.setTextColor(activity.getResources().getColor(color));
          leftMessageText.setTextColor(activity.getResources().getColor(color));
          rightTitleText.setTextColor(activity.getResources().getColor(color));
          rightMessageText.setTextColor(activity.getResources().getColor(color));
        }
      }
    });
    pulseAnimator.start();
    rightTitleText.setText(activity.getResources().getString(R.string.ndt_jitter));
    rightMessageText.setText("--");

    stateHolder.setVisibility(View.VISIBLE);
    startTestButton.setVisibility(View.GONE);
  }

  /**
   * With no active network the method returns early and leaves the upload phase UI unchanged.
   */
  public void showUploadPhase() {
    if (!hasActiveNetwork())
      return;

    progressText.setText(activity.getResources().getString(R.string.ndt_running_upload_test));
    leftTitleText.setText(activity.getResources().getString(R.string.ndt_download));
    rightTitleText.setText(activity.getResources().getString(R.string.ndt_upload));

    speedGauge.setTexts(activity.getResources().getString(R.string.ndt_upload),
        activity.getResources().getString(R.string.ndt_mb),
        activity.getResources().getString(R.string.ndt_ping),
        activity.getResources().getString(R.string.ndt_jitter));
    if (pulseAnimator == null) {
      pulseAnimator = createPulseAnimator();
      pulseAnimator.start();
    }
    // The listener now blinks only the right pair, which holds the upload figure; the download
    // result stays steady on the left.
    pulseAnimator.removeAllUpdateListeners();
    pulseAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator valueAnimator) {
        int color;
        int timeFraction = (Integer) valueAnimator.getAnimatedValue();
        if (timeFraction % 2 == 0) {
          color = R.color.white;
        } else {
          color = R.color.lcd_text_color_default;
        }
        if (activity != null) {
          rightTitleText.setTextColor(activity.getResources().getColor(color));
          rightMessageText.setTextColor(activity.getResources().getColor(color));
        }
      }
    });
    resetTextColors();
    stateHolder.setVisibility(View.VISIBLE);
    startTestButton.setVisibility(View.GONE);
  }

  /**
   * Every call adds the message and disables the start button. Only hideMessage can enable it
   * again, once the panel is empty.
   */
  public void showMessage(ErrorMessage errorMessage) {
    messageHolder.addMessage(errorMessage);
    speedGauge.useDisabledPalette();
    messageHolderLayout.setVisibility(View.VISIBLE);
    startTestButton.setEnabled(false);
  }

  /**
   * The test-ID filter runs before routing. TestErrorEvent is not routed here; onTestError
   * receives it directly.
   */
  public void dispatchEvent(TestBaseEvent event) {
    if (!isCurrentTest(event)) {
      return;
    }
    if (event instanceof LatencyUpdateEvent) {
      showLatencyUpdate((LatencyUpdateEvent) event);
    } else if (event instanceof TestBeginEvent) {
      showTestBegin((TestBeginEvent) event);
    } else if (event instanceof TestStageBeginEvent) {
      handleStageBegin((TestStageBeginEvent) event);
    } else if (event instanceof TestStageEndEvent) {
      handleStageEnd((TestStageEndEvent) event);
    } else if (event instanceof TestEndEvent) {
      handleTestEnd((TestEndEvent) event, true);
    } else if (event instanceof ThroughputUpdateEvent) {
      handleThroughputUpdate((ThroughputUpdateEvent) event);
    }
  }

  public View getView() {
    if (rootView == null) {
      buildView();
    }
    return rootView;
  }

  public void resetTextColors() {
    int color = activity.getResources().getColor(R.color.white);
    leftTitleText.setTextColor(color);
    leftMessageText.setTextColor(color);
    rightTitleText.setTextColor(color);
    rightMessageText.setTextColor(color);
  }

  /**
   * Counts any non-null network as active, even one that is not yet connected. It also refreshes
   * the cached fields.
   */
  public boolean hasActiveNetwork() {
    connectivityManager =
        (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
    activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
    return activeNetworkInfo != null;
  }

  /**
   * Shows the running values as they come, with no test-ID check of its own, so callers must
   * filter first.
   */
  public void showLatencyUpdate(LatencyUpdateEvent ev) {
    leftMessageText.setText(decimalFormat.format(ev.runningAverage));
    rightMessageText.setText(decimalFormat.format(ev.runningJitter));
  }

  public class LocationStateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // If the setting cannot be read, the default LOCATION_MODE_OFF applies, which shows the
      // no-location message.
      int mode = Settings.Secure.getInt(context.getContentResolver(),
          Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
      if (mode == Settings.Secure.LOCATION_MODE_OFF) {
        showMessage(noLocationMessage);
      } else {
        hideMessage(noLocationMessage);
      }
    }
  }

  public class ConnectivityReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      updateNetworkLabel();
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onNdtDataWarningResult(NdtDataWarningResult result) {
    if (result.isAccepted()) {
      startSpeedTest();
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onSniffUpdate(TestSnifferEvent mSniffUpdateEvent) {
    if (!isCurrentTest(mSniffUpdateEvent)) {
      return;
    }
    updateSpeedGauge(mSniffUpdateEvent.getDownloadEstimatedSpeed().floatValue(), true);
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onTestBegin(TestBeginEvent testEvent) {
    // Only a user-triggered begin (trigger 1) becomes the tracked test. Any other begin fails
    // isCurrentTest inside dispatchEvent, which also clears the tracked test.
    if (testEvent.testTrigger == 1) {
      ((Global1) activity.getApplication()).testEvent = testEvent;
    }
    dispatchEvent(testEvent);
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onTestError(TestErrorEvent testEvent) {
    // Errors from other triggers are ignored. The test ID is not compared, so any trigger-1 error
    // shows the message.
    if (testEvent.testTrigger != 1) {
      return;
    }

    M2SdkLogger.getLogger().d("SPEED_TEST",
        "Utility: onTestError, " + testEvent.errorCode + ", " + testEvent.testID + ", " +
            testEvent.testType + ", " + testEvent.reason + ", " + testEvent.currentStage + ", " +
            testEvent.numberOfStages);

    // The details string has the form "Error Code: 5\nID: 42\nType: 2\nReason: ...\nStage: 2/3".
    String errorDetails = "Error Code: " + testEvent.errorCode +
        "\nID: " + testEvent.testID +
        "\nType: " + testEvent.testType +
        "\nReason: " + testEvent.reason +
        "\nStage: " + testEvent.currentStage + "/" + testEvent.numberOfStages;

    testErrorMessage.details = errorDetails;
    showMessage(testErrorMessage);

    // This clears the tracked test and resets the UI. The error message is added before this and
    // stays up, because resetUi does not touch the panel.
    stopAnimations();
  }

  @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
  public void onTestErrorTimeoutEvent(TimeSpan timeEvent) {
    timeoutEvent = timeEvent;
    // The sticky event is removed so it is handled once and not delivered again on the next
    // registration.
    EventBus.getDefault().removeStickyEvent(TimeSpan.class);

    M2SdkLogger.getLogger().d("SPEED_TEST",
        "Utility: expected testId " + currentTestId() + "\n Timeout " + timeEvent.timestamp);

    showMessage(timeoutMessage);
    stopAnimations();
  }

  public void updateSpeedGauge(double speed, boolean download) {
  }

  /**
   * Most methods use activity without a null check, so release must come after pause and
   * unregisterEventBus.
   */
  public void release() {
    if (pulseAnimator != null) {
      pulseAnimator.end();
    }
    activity = null;
  }

  /**
   * Rules: a null event or one with a trigger other than 1 clears the tracked test and returns
   * false. With no tracked test the result is false. A differing ID clears the tracked test and
   * resets the UI; for example, tracked 7 and incoming 8 gives false. A match stores this newer
   * event and returns true.
   */
  public boolean isCurrentTest(TestBaseEvent event) {
    if (event == null) {
      ((Global1) activity.getApplication()).testEvent = null;
      return false;
    }
    if (event.testTrigger != 1) {
      ((Global1) activity.getApplication()).testEvent = null;
      return false;
    }
    long id = event.testID;
    if (((Global1) activity.getApplication()).testEvent == null) {
      return false;
    }
    if (((Global1) activity.getApplication()).testEvent.testID != id) {
      ((Global1) activity.getApplication()).testEvent = null;
      resetUi();
      return false;
    }
    ((Global1) activity.getApplication()).testEvent = event;
    return true;
  }

  /**
   * Brings the UI in line with the SDK's last event, then makes sure this view is registered on
   * the bus.
   */
  public void syncWithLastEvent() {
    TestBaseEvent event = M2SdkInterface.getLastNDTEvent();
    TestBaseEvent thisEvent = null;
    if (activity != null) {
      thisEvent = ((Global1) activity.getApplication()).testEvent;
    }

    // Replay happens only when the event is a different object from the stored one, was triggered
    // by the user and does not belong to the timed-out test. Calling this again with no new event
    // therefore does nothing.
    if (event != null && thisEvent != event &&
        event.testTrigger == 1 && (timeoutEvent == null ||
        event.testID != timeoutEvent.timestamp)) {
      // The event is stored before routing, so the handlers' own isCurrentTest checks succeed for
      // it.
      if (activity != null) {
        ((Global1) activity.getApplication()).testEvent = event;
      }
      if (event instanceof LatencyUpdateEvent) {
        showPingPhase();
        showLatencyUpdate((LatencyUpdateEvent) event);
      } else if (event instanceof TestBeginEvent) {
        showTestBegin((TestBeginEvent) event);
      } else if (event instanceof TestStageBeginEvent) {
        handleStageBegin((TestStageBeginEvent) event);
      } else if (event instanceof TestStageEndEvent) {
        handleStageEnd((TestStageEndEvent) event);
      } else if (event instanceof TestErrorEvent) {
        onTestError((TestErrorEvent) event);
      } else if (event instanceof TestEndEvent) {
        NetworkDiagnosticTestResults results = M2SdkInterface.getCurrentNDTTestObject();
        if (activity != null && results != null) {
          if (results.downloadTestResults != null && results.uploadTestResults != null) {
            leftMessageText
                .setText(BandwidthFormatter.format(activity, results.downloadTestResults.avg.floatValue()));
            rightMessageText
                .setText(BandwidthFormatter.format(activity, results.uploadTestResults.avg.floatValue()));
          }
        }
        // The final averages are written first. Passing false makes showTestDone switch back at
        // once, without the 5 s pause.
        handleTestEnd((TestEndEvent) event, false);
      } else if (event instanceof ThroughputUpdateEvent) {
        NetworkDiagnosticTestResults results = M2SdkInterface.getCurrentNDTTestObject();
        ThroughputUpdateEvent throughputUpdateEvent = (ThroughputUpdateEvent) event;
        // Upload (3) restores the download result and the upload phase; any other type restores
        // the download phase. The ping results then go back on the gauge, and the throughput value
        // is applied last.
        if (throughputUpdateEvent.testType == 3) {
          if (activity != null && results != null && results.downloadTestResults != null) {
            leftMessageText
                .setText(BandwidthFormatter.format(activity, results.downloadTestResults.avg.floatValue()));
          }
          showUploadPhase();
        } else {
          showDownloadPhase();
        }
        if (speedGauge != null && results != null && results.latencyResults != null) {
          speedGauge.setLeftValue((int) results.latencyResults.average.floatValue());
          speedGauge.setRightValue((int) results.latencyResults.jitter.floatValue());
        }
        handleThroughputUpdate(throughputUpdateEvent);
      }
    } else if (event != null && event.testTrigger == 0) {
      if (thisEvent != null &&
          M2SdkInterface.getNetworkDiagnosticTestResults(thisEvent.testID) != null) {
        showTestDone(false);
      } else if (thisEvent != null && thisEvent.testTrigger == 1) {
        showMessage(timeoutMessage);
        stopAnimations();
      }
      if (activity != null) {
        ((Global1) activity.getApplication()).testEvent = null;
      }
    }

    // Registration comes after the replay, so sticky TimeSpan and TimeMarker events are delivered
    // only once the UI has been restored.
    if (!EventBus.getDefault().isRegistered(this)) {
      EventBus.getDefault().register(this);
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onLatencyUpdate(LatencyUpdateEvent mLatencyUpdateEvent) {
    dispatchEvent(mLatencyUpdateEvent);
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onNDTAutomatedTestEvent(TimedLabel timedLabel) {
    // The label is shown as given, with no test-ID check.
    progressText.setText(timedLabel.label);
  }

  @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
  public void onTestBeginFromService(final TimeMarker ev) {
    M2SdkLogger.getLogger().d("SPEED_TEST",
        "Utility: expected testId " + currentTestId() + "\n Begin" + ev.timestamp);
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onTestEnd(TestEndEvent testEndEvent) {
    dispatchEvent(testEndEvent);
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onTestStageBegin(TestStageBeginEvent testStageBeginEvent) {
    dispatchEvent(testStageBeginEvent);
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onTestStageEnd(TestStageEndEvent testStageEndEvent) {
    dispatchEvent(testStageEndEvent);
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onUpdate(ThroughputUpdateEvent throughputUpdateEvent) {
    dispatchEvent(throughputUpdateEvent);
  }

  /**
   * Both registrations immediately show or hide messages, so the views must already be built.
   */
  public void registerReceivers() {
    registerLocationReceiver();
    registerConnectivityReceiver();
  }

  public void unregisterLocationReceiver() {
    if (locationReceiver != null) {
      activity.unregisterReceiver(locationReceiver);
      locationReceiver = null;
    }
  }

  /**
   * The state is recomputed from the messages that remain, so removing one message does not enable
   * the start button while another is still showing.
   */
  public void hideMessage(ErrorMessage errorMessage) {
    messageHolder.removeMessage(errorMessage);
    if (messageHolder.getMessageCount() > 0) {
      startTestButton.setEnabled(false);
      speedGauge.useDisabledPalette();
      messageHolderLayout.setVisibility(View.VISIBLE);
    } else {
      startTestButton.setEnabled(true);
      speedGauge.useNormalPalette();
      messageHolderLayout.setVisibility(View.GONE);
    }
  }

  public void unregisterConnectivityReceiver() {
    if (connectivityReceiver != null) {
      activity.unregisterReceiver(connectivityReceiver);
      connectivityReceiver = null;
    }
  }

  public void unregisterEventBus() {
    EventBus.getDefault().unregister(this);
  }

  /**
   * No network gives the no-data message. Wi-Fi gives its own label. Otherwise the subtype name is
   * used, replaced by "5G(NSA)" if either SIM slot passes isSimConnected, or by "LTE+" if either
   * passes isSimDataOnly. For example, "LTE" with neither check passing becomes the mobile string
   * plus " LTE".
   */
  public void updateNetworkLabel() {
    connectivityManager =
        (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
    activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
    if (activeNetworkInfo == null) {
      showMessage(noDataMessage);
      networkLabel.setText(activity.getResources().getString(R.string.no_network));
    } else {
      hideMessage(noDataMessage);
      if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
        networkLabel.setText(activity.getResources().getString(R.string.wifi));
      } else {
        String networkType = activeNetworkInfo.getSubtypeName();
        if (networkTypeHelper.isSimConnected(activity, 0) ||
            networkTypeHelper.isSimConnected(activity, 1)) {
          networkType = "5G(NSA)";
        } else if (networkTypeHelper.isSimDataOnly(activity, 0) ||
            networkTypeHelper.isSimDataOnly(activity, 1)) {
          networkType = "LTE+";
        }
        networkLabel.setText(
            activity.getResources().getString(R.string.mobile) + " " + networkType);
      }
    }
  }

  /**
   * This static accessor lets the start button's anonymous listener reach the tracker.
   */
  static AnalyticsTracker getAnalyticsTracker(SpeedTestView speedTestView) {
    return speedTestView.analyticsTracker;
  }

  static void startSpeedTestFromView(SpeedTestView speedTestView) {
    speedTestView.startSpeedTest();
  }

  static boolean isAirplaneModeOn(Context context) {
    return readAirplaneModeSetting(context);
  }

  /**
   * Any non-zero AIRPLANE_MODE_ON counts as on. A missing setting reads as 0, which is off.
   */
  private static boolean readAirplaneModeSetting(Context context) {
    return Settings.System.getInt(context.getContentResolver(),
        Settings.System.AIRPLANE_MODE_ON, 0) != 0;
  }
}
