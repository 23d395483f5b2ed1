/*
 * Runs a step-by-step permission request flow in a fragment: phone state, location, background
 * location, storage, then notifications. Arguments choose the wanted stages. requestNextPermission
 * skips stages that are not wanted or already granted, fills the shared views for the next stage,
 * and finishes the activity after the last stage. The action button asks for the stage's
 * permission, or sends the user to system settings after repeated denials. Results come back
 * through onPermissionsResult, which records denials in default SharedPreferences, posts grant
 * events and advances. The fields stage and preferences are shared by all of these paths.
 */
package permissionflow;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import app.chart.AnalyticsTracker;
import app.chart.EventKeys;

import events.LocationPermissionEvent;
import events.NotificationPermissionEvent;

import listeners.PermissionListener;

import com.melrotia.cellinfolite.R;

/**
 * One layout is reused for every stage, so each show method must set every view it depends on, or
 * it keeps the previous stage's state.
 */
public class PermissionFragment extends Fragment {


    private Context context;
    SharedPreferences preferences;
    private View rootView, overlayView;
    private TextView titleText, subtitleText, skipText, detailText, hintText, bodyText, cancelText;
    private LinearLayout contentLayout;
    private CardView card;
    private View headerView;
    private Button actionButton;
    private ImageView mainImage, secondaryImage, illustration;
    private PermissionListener listener = null;
    /**
     * Stage numbers give the order of visits, because requestNextPermission increments stage by
     * one each time.
     */
    private static int STAGE_PHONE_STATE = 1, STAGE_LOCATION = 2, STAGE_BACKGROUND_LOCATION = 3, STAGE_STORAGE = 4, STAGE_NOTIFICATION = 5;
    /**
     * Starts at 0, so the first requestNextPermission call moves to stage 1.
     */
    private int stage = 0;
    private boolean requestAll = false;
    /**
     * These flags decide which stages are shown; cancel and onPermissionsResult may clear
     * needsBackgroundLocation while the flow is running.
     */
    private boolean needsPhoneState = false,
            needsStorage = false, needsLocation = false,
            needsBackgroundLocation = false,
            needsNotification = false;
    private boolean dialogShown = false;
    Handler handler = new Handler();
    private int themeResId = 0;
    private TextView footerText;
    /**
     * Incremented for each stage whose screen is actually shown.
     */
    private int requestCount = 0;
    HorizontalScrollView scrollView;
    private AnalyticsTracker analytics;
    private int missingPermissionCount = 0;

    /**
     * Requires arguments to be set, since data is dereferenced directly. It reads which stages to
     * run and counts how many of the wanted permissions are not yet granted.
     */
    private void readPermissionArguments() {
        Bundle data = getArguments();
        requestAll = data.getBoolean("PERMISSION_GET_ALL_SDK", false);
        // With the request-all flag, only phone state and location are enabled; storage,
        // background location and notifications stay false.
        if (requestAll) {
            needsPhoneState = needsLocation = true;
        } else {
            needsPhoneState = data.getBoolean("PERMISSION_READ_PHONE_STATE");
            needsStorage = data.getBoolean("PERMISSION_WRITE_EXTERNAL_STORAGE");
            needsLocation = data.getBoolean("PERMISSION_ACCESS_LOCATION");
            needsBackgroundLocation = data.getBoolean("PERMISSION_ACCESS_LOCATION_BACKGROUND");
            needsNotification = data.getBoolean("PERMISSION_NOTIFICATION");
        }
        if (needsPhoneState && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
            ++missingPermissionCount;
        if (needsStorage && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            ++missingPermissionCount;
        // Because of the else, background location adds to the count only when fine location was
        // not counted.
        if (needsLocation && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            ++missingPermissionCount;
        else if (needsBackgroundLocation && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED)
            ++missingPermissionCount;
        if (needsNotification && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
            ++missingPermissionCount;
    }

    /**
     * From Android N the flagged overload is used; older versions fall back to the single-argument
     * form.
     */
    private void setHtmlText(TextView tView, int resId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            tView.setText(Html.fromHtml(getString(resId), Html.FROM_HTML_MODE_COMPACT | Html.FROM_HTML_MODE_LEGACY));
        } else {
            tView.setText(Html.fromHtml(getString(resId)));
        }
    }

    /**
     * Unlike the storage screen, this screen does not reset mainImage visibility or the subtitle.
     */
    private void showBackgroundLocationScreen() {
        analytics.logEvent(EventKeys.BACKGROUND_LOCATION_SCREEN_SHOWN, null);
        mainImage.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_allow_access, context.getTheme()));
        actionButton.setText(getString(R.string.select_page_btn_1));
        titleText.setText(getString(R.string.title_allow_allow_background_location));
        bodyText.setText(R.string.page_background_location_1);
        detailText.setText(R.string.page_background_location_2);
        footerText.setText(R.string.page_background_location_3);
        Picasso.get().load(R.drawable.loc_perm_all_time).into(illustration);
        detailText.setVisibility(View.VISIBLE);
        footerText.setVisibility(View.VISIBLE);
        hintText.setVisibility(View.GONE);
        skipText.setText(getString(R.string.page_allow_phone_state_3));
        cancelText.setVisibility(View.GONE);
    }

    private void showLocationScreen() {
        analytics.logEvent(EventKeys.LOCATION_SCREEN_SHOWN, null);
        mainImage.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_enable_gps, context.getTheme()));
        actionButton.setText(getString(R.string.select_page_btn_1));
        hintText.setVisibility(View.GONE);
        detailText.setVisibility(View.VISIBLE);
        footerText.setVisibility(View.GONE);
        titleText.setText(getString(R.string.title_allow_location));
        Picasso.get().load(R.drawable.loc_perm_while_use).into(illustration);
        bodyText.setText(R.string.page_while_using_location_1);
        detailText.setText(R.string.page_while_using_location_2);
        skipText.setText(getString(R.string.page_allow_phone_state_3));
        cancelText.setVisibility(View.GONE);
    }

    /**
     * On Android N and lower the main image is hidden. From Q the secondary icon changes, and from
     * R the overlay is hidden. The illustration is cleared so a previous stage's picture does not
     * remain.
     */
    private void showStorageScreen() {
        analytics.logEvent(EventKeys.STORAGE_SCREEN_SHOWN, null);
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N) {
            mainImage.setVisibility(View.GONE);
        } else {
            mainImage.setImageResource(R.drawable.ic_photos_photo_storage);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            secondaryImage.setImageResource(R.drawable.ic_camera);
        } else {
            secondaryImage.setImageResource(R.drawable.ic_videos_media_files);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            overlayView.setVisibility(View.GONE);
        }
        subtitleText.setText(getString(R.string.permission_storage));
        actionButton.setText(getString(R.string.page_request_docsmedia_1));
        titleText.setText(getString(R.string.title_allow_storage));
        setHtmlText(bodyText, R.string.page_request_docsmedia_2);
        detailText.setVisibility(View.GONE);
        footerText.setVisibility(View.GONE);
        illustration.setImageDrawable(null);
        skipText.setText(getString(R.string.page_allow_phone_state_3));
        cancelText.setVisibility(View.GONE);
    }

    /**
     * Advances stage by one and either shows that stage's screen or recurses to the following
     * stage. Each call moves stage forward, so recursion is at most five deep before stage passes
     * STAGE_NOTIFICATION and the activity finishes.
     */
    private void requestNextPermission() {
        if (++stage > STAGE_NOTIFICATION) {
            getActivity().finish();
        } else if (stage == STAGE_PHONE_STATE && needsPhoneState) {
            // A permission that is already granted is passed over without showing its screen.
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                requestNextPermission();
            } else {
                ++requestCount;
                showPhoneStateScreen();
            }
        } else if (stage == STAGE_STORAGE && needsStorage) {
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                requestNextPermission();
            } else {
                ++requestCount;
                showStorageScreen();
            }
        } else if (stage == STAGE_LOCATION && needsLocation) {
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                requestNextPermission();
            } else {
                ++requestCount;
                showLocationScreen();
            }
        } else if (stage == STAGE_BACKGROUND_LOCATION && needsBackgroundLocation) {
            // Background location is skipped both when it is already granted and when coarse
            // location has not been granted.
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                requestNextPermission();
            } else {

                ++requestCount;
                showBackgroundLocationScreen();
            }
        } else if (stage == STAGE_NOTIFICATION && needsNotification) {
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                requestNextPermission();
            } else {
                ++requestCount;
                showNotificationScreen();
            }
        } else try {
            // Reached for stage values not requested by the flags, for example stage 3 after
            // cancel cleared needsBackgroundLocation, so the flow moves on.
            requestNextPermission();
        } catch (Throwable th) {
            throw th;
        }
    }

    private void showNotificationScreen() {
        analytics.logEvent(EventKeys.NOTIFICATION_SCREEN_SHOWN, null);
        mainImage.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_allow_notifications, context.getTheme()));
        actionButton.setText(getString(R.string.select_page_btn_1));
        titleText.setText(getString(R.string.title_allow_notification));
        bodyText.setText(R.string.page_notification_1);
        detailText.setText(R.string.page_notification_2);
        Picasso.get().load(R.drawable.notification_perm).into(illustration);
        detailText.setVisibility(View.VISIBLE);
        footerText.setVisibility(View.GONE);
        hintText.setVisibility(View.GONE);
        skipText.setText(getString(R.string.page_allow_phone_state_3));
        cancelText.setVisibility(View.GONE);
    }

    private void showPhoneStateScreen() {
        analytics.logEvent(EventKeys.PHONE_STATE_SCREEN_SHOWN, null);
        mainImage.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_call_mobile, context.getTheme()));
        actionButton.setText(getString(R.string.select_page_btn_1));
        hintText.setVisibility(View.GONE);
        detailText.setVisibility(View.VISIBLE);
        footerText.setVisibility(View.VISIBLE);
        Picasso.get().load(R.drawable.call_permission).into(illustration);
        titleText.setText(getString(R.string.title_allow_phone_state));
        bodyText.setText(Html.fromHtml(getString(R.string.page_allow_phone_state_1)));
        detailText.setText(Html.fromHtml(getString(R.string.page_allow_phone_state_2)));
        footerText.setText(Html.fromHtml(getString(R.string.page_allow_phone_state_4)));
        skipText.setText(getString(R.string.page_allow_phone_state_3));
        cancelText.setVisibility(View.GONE);
    }

    /**
     * Binds the layout's views and wires the action, skip and cancel handlers. It must run before
     * requestNextPermission, because every show method writes into these views.
     */
    private void initViews() {
        headerView = rootView.findViewById(R.id.header);
        titleText = rootView.findViewById(R.id.title);
        skipText = rootView.findViewById(R.id.skip);
        cancelText = rootView.findViewById(R.id.cancel);
        card = rootView.findViewById(R.id.card);
        overlayView = rootView.findViewById(R.id.overlay);
        contentLayout = rootView.findViewById(R.id.frame);
        scrollView = rootView.findViewById(R.id.horizontalScrollView);
        bodyText = rootView.findViewById(R.id.body);
        detailText = rootView.findViewById(R.id.body2);
        footerText = rootView.findViewById(R.id.body3);
        hintText = rootView.findViewById(R.id.note);
        illustration = rootView.findViewById(R.id.illustration);
        // Sizing needs measured widths, so it waits for the first layout pass.
        contentLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removing the listener first makes this block run once, not after every later
                // layout.
                contentLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // Card and overlay take the content width, so one scroll of that width moves
                // exactly one panel.
                card.getLayoutParams().width = PermissionFragment.this.contentLayout.getWidth();
                overlayView.getLayoutParams().width = PermissionFragment.this.contentLayout.getWidth();
                overlayView.setVisibility(View.GONE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // On Android R and later, only the location stages get the scroll animation,
                    // based on the stage current at the first layout pass.
                    if (stage == STAGE_LOCATION || stage == STAGE_BACKGROUND_LOCATION) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                overlayView.setVisibility(View.VISIBLE);
                                // Animates scrollX from its current value to one content width
                                // further over 1000 ms, starting 500 ms after layout. For example,
                                // from 0 with width 720 it scrolls to 720.
                                ValueAnimator scrollAnim = ValueAnimator.ofInt(PermissionFragment.this.scrollView.getScrollX(), PermissionFragment.this.scrollView.getScrollX() + contentLayout.getWidth());
                                scrollAnim.setDuration(1000);
                                scrollAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                    @Override
                                    public void onAnimationUpdate(ValueAnimator animation) {
                                        int scrollX = (Integer) animation.getAnimatedValue();
                                        scrollView.scrollTo(scrollX, 0);
                                    }
                                });
                                scrollAnim.start();
                            }
                        }, 500);
                    }
                }
            }
        });
        mainImage = rootView.findViewById(R.id.icon);
        secondaryImage = rootView.findViewById(R.id.icon2);
        subtitleText = rootView.findViewById(R.id.passcodeTitle);
        actionButton = rootView.findViewById(R.id.proceedButton);
        // Reads colorPrimaryDark from the activity theme, falling back to the app color resource
        // when the attribute gives 0.
        TypedArray a = getActivity().getTheme().obtainStyledAttributes(new int[]{R.attr.colorPrimaryDark});
        int attributeResourceId = a.getResourceId(0, R.color.colorPrimaryDark);
        a.recycle();
        if (attributeResourceId != 0) {
            this.themeResId = attributeResourceId;
        } else {
            this.themeResId = R.color.colorPrimaryDark;
        }
        // Logs the stage, then asks for that stage's single permission. When
        // requestPermissionsOrOpenSettings returns false, no result will come back, so the
        // listener is told the permission name under MESSAGE_HANDLE and the flow advances here
        // instead. When it returns true, the flow waits for onPermissionsResult.
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle = new Bundle();
                bundle.putInt(EventKeys.PERMISSION_STAGE, stage);
                analytics.logEvent(EventKeys.ACTION_BUTTON_CLICKED, bundle);
                List<String> requestList = new ArrayList<>();
                if (stage == STAGE_PHONE_STATE) {
                    requestList.add(Manifest.permission.READ_PHONE_STATE);
                    if (!requestPermissionsOrOpenSettings(getActivity(), requestList, 12341)) {
                        Bundle data = new Bundle();
                        data.putString("MESSAGE_HANDLE", Manifest.permission.READ_PHONE_STATE);
                        if (listener != null) listener.onPermissionEvent(data);
                        requestNextPermission();
                    }
                } else if (stage == STAGE_STORAGE) {
                    // If storage is already granted, the click does nothing and the stage stays on
                    // screen.
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        requestList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        if (!requestPermissionsOrOpenSettings(getActivity(), requestList, 45721)) {
                            Bundle data = new Bundle();
                            data.putString("MESSAGE_HANDLE", Manifest.permission.WRITE_EXTERNAL_STORAGE);
                            if (listener != null) listener.onPermissionEvent(data);
                            requestNextPermission();
                        }
                    }
                } else if (stage == STAGE_LOCATION) {
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        requestList.add(Manifest.permission.ACCESS_FINE_LOCATION);
                        if (!requestPermissionsOrOpenSettings(getActivity(), requestList, 87634)) {
                            Bundle data = new Bundle();
                            data.putString("MESSAGE_HANDLE", Manifest.permission.ACCESS_FINE_LOCATION);
                            if (listener != null) listener.onPermissionEvent(data);
                            requestNextPermission();
                        }
                    }
                } else if (stage == STAGE_BACKGROUND_LOCATION) {
                    // Below Q nothing is requested, so a click leaves this stage unchanged; the
                    // same holds for notifications below TIRAMISU.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        requestList.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
                        if (!requestPermissionsOrOpenSettings(getActivity(), requestList, 97531)) {
                            Bundle data = new Bundle();
                            data.putString("MESSAGE_HANDLE", Manifest.permission.ACCESS_BACKGROUND_LOCATION);
                            if (listener != null) listener.onPermissionEvent(data);
                            requestNextPermission();
                        }
                    }
                } else if (stage == STAGE_NOTIFICATION) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        requestList.add(Manifest.permission.POST_NOTIFICATIONS);
                        if (!requestPermissionsOrOpenSettings(getActivity(), requestList, 108642)) {
                            Bundle data = new Bundle();
                            data.putString("MESSAGE_HANDLE", Manifest.permission.POST_NOTIFICATIONS);
                            if (listener != null) listener.onPermissionEvent(data);
                            requestNextPermission();
                        }
                    }
                }
            }
        });
        // Skip advances without requesting anything or recording a denial.
        skipText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                analytics.logEvent(EventKeys.SKIP_CLICKED, null);
                requestNextPermission();
            }
        });
        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                analytics.logEvent(EventKeys.CANCEL_CLICKED, null);
                // Cancelling at the location stage also drops the background location stage that
                // depends on it.
                if (stage == STAGE_LOCATION) needsBackgroundLocation = false;
                requestNextPermission();
            }
        });
        titleText.setVisibility(View.VISIBLE);
        skipText.setVisibility(View.VISIBLE);
        skipText.setVisibility(View.VISIBLE);
    }

    /**
     * The host must forward the permission result while stage still equals the stage that made the
     * request. Denials are counted in preferences for requestPermissionsOrOpenSettings, grants other
     * than notifications are posted as a LocationPermissionEvent, and the flow always advances
     * afterwards.
     */
    public void onPermissionsResult(String[] permissions, int[] grantResults) {
        // All preference changes in this call go through one editor applied at the end.
        SharedPreferences.Editor editor = preferences.edit();
        // The two-permission location case: a denied first entry counts a location denial; a
        // granted first entry with a denied second entry drops the background stage.
        if (permissions.length > 1 && stage == STAGE_LOCATION) {
            if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                editor.putInt("LOCATION_REQUEST_DENIAL_COUNT", preferences.getInt("LOCATION_REQUEST_DENIAL_COUNT", 0) + 1);
            } else if (grantResults.length > 1 && grantResults[1] == PackageManager.PERMISSION_DENIED) {
                needsBackgroundLocation = false;
            }
        } else {
            // The two-permission storage case only posts the storage grant event and records no
            // denial.
            if (permissions.length > 1 && stage == STAGE_STORAGE) {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    EventBus.getDefault().post(new LocationPermissionEvent(3));
            } else if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                // Denial counters are per stage and are read back by
                // requestPermissionsOrOpenSettings to decide when to send the user to settings.
                if (stage == STAGE_PHONE_STATE) {
                    editor.putInt("PHONE_STATE_REQUEST_DENIAL_COUNT", preferences.getInt("PHONE_STATE_REQUEST_DENIAL_COUNT", 0) + 1);
                } else if (stage == STAGE_LOCATION) {
                    editor.putInt("LOCATION_REQUEST_DENIAL_COUNT", preferences.getInt("LOCATION_REQUEST_DENIAL_COUNT", 0) + 1);
                } else if (stage == STAGE_BACKGROUND_LOCATION) {
                    editor.putInt("BACKGROUND_LOCATION_COUNT", preferences.getInt("BACKGROUND_LOCATION_COUNT", 0) + 1);
                } else if (stage == STAGE_STORAGE) {
                    editor.putInt("EXTERNAL_STORAGE_REQUEST_DENIAL_COUNT", preferences.getInt("EXTERNAL_STORAGE_REQUEST_DENIAL_COUNT", 0) + 1);
                } else if (stage == STAGE_NOTIFICATION) {
                    editor.putInt("NOTIFICATION_COUNT", preferences.getInt("NOTIFICATION_COUNT", 0) + 1);
                }
            } else if (stage != STAGE_NOTIFICATION) {
                // A grant is announced to the subscribers by type: 2 phone state, 0 location while
                // in use, 1 location all the time, 3 storage.
                EventBus.getDefault().post(new LocationPermissionEvent(stage == STAGE_PHONE_STATE ? 2 : stage == STAGE_LOCATION ? 0 : stage == STAGE_BACKGROUND_LOCATION ? 1 : 3));
            }
        }
        editor.apply();
        // Always advances, whether the result was a grant or a denial.
        requestNextPermission();
    }

    /**
     * Returns true when a system request was made or nothing was needed, and false when the user
     * was sent to a settings screen. Only the first permission in the list is checked; if it is
     * granted, the method returns true without requesting anything.
     */
    public boolean requestPermissionsOrOpenSettings(Activity activity, List<String> permissions, int requestCode) {
        int permissionCheck = ContextCompat.checkSelfPermission(context, permissions.get(0));
        List<String> permissionsLeftToProcess = new ArrayList<>();
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) permissionsLeftToProcess.addAll(permissions);
        if (permissionsLeftToProcess.size() > 0) {
            // No rationale means either a first request or a request the system will no longer
            // show; first-run flags and denial counts tell the two apart.
            boolean canShowRequest = ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions.get(0));
            if (!canShowRequest) {
                int permissionRequestDenialCount = 0;
                boolean isPermissionFirstTime = false;
                // Reassigns the shared preferences field, which onPermissionsResult later uses.
                preferences = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor editor = preferences.edit();
                // The request code selects which first-run flag and denial counter apply; the
                // first-run flag is cleared on every visit.
                if (requestCode == 12341) {
                    isPermissionFirstTime = preferences.getBoolean("PHONE_STATE_FIRST", true);
                    permissionRequestDenialCount = preferences.getInt("PHONE_STATE_REQUEST_DENIAL_COUNT", 0);
                    editor.putBoolean("PHONE_STATE_FIRST", false);
                    // From Q one extra denial is assumed, so one stored denial is enough to reach
                    // settings.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                        ++permissionRequestDenialCount;
                } else if (requestCode == 45721) {
                    isPermissionFirstTime = preferences.getBoolean("READ_EXTERNAL_STORAGE_FIRST", true);
                    permissionRequestDenialCount = preferences.getInt("EXTERNAL_STORAGE_REQUEST_DENIAL_COUNT", 0);
                    editor.putBoolean("READ_EXTERNAL_STORAGE_FIRST", false);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                        ++permissionRequestDenialCount;
                } else if (requestCode == 87634) {
                    isPermissionFirstTime = preferences.getBoolean("ACCESS_LOCATION_FIRST", true);
                    permissionRequestDenialCount = preferences.getInt("LOCATION_REQUEST_DENIAL_COUNT", 0);
                    editor.putBoolean("ACCESS_LOCATION_FIRST", false);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                        ++permissionRequestDenialCount;
                } else if (requestCode == 97531) {
                    isPermissionFirstTime = preferences.getBoolean("ACCESS_BACKGROUND_LOCATION_FIRST", true);
                    permissionRequestDenialCount = preferences.getInt("BACKGROUND_LOCATION_COUNT", 0);
                    editor.putBoolean("ACCESS_BACKGROUND_LOCATION_FIRST", false);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                        ++permissionRequestDenialCount;
                } else if (requestCode == 108642) {
                    isPermissionFirstTime = preferences.getBoolean("ACCESS_NOTIFICATION_FIRST", true);
                    permissionRequestDenialCount = preferences.getInt("NOTIFICATION_COUNT", 0);
                    editor.putBoolean("ACCESS_NOTIFICATION_FIRST", false);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                        ++permissionRequestDenialCount;
                }
                editor.apply();
                // Example: on Q with one stored denial, count becomes 2 and the flag is already
                // false, so settings open. Below Q the same state gives 1, and the request is
                // shown again.
                if (!isPermissionFirstTime && permissionRequestDenialCount > 1) {
                    try {
                        PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        // The app details screen is opened through a package: URI built from the
                        // installed package name; if the lookup fails, the general applications
                        // settings screen opens instead.
                        String p = "package:" + info.packageName;
                        Uri uri = Uri.parse(p);
                        intent.setData(uri);
                        activity.startActivity(intent);
                    } catch (PackageManager.NameNotFoundException e) {
                        activity.startActivity(new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS));
                        AnalyticsTracker.getInstance(getContext()).logException(e, null);
                    }
                    // False tells the click handler to notify the listener and advance itself.
                    return false;
                }
                // Notification requests post an event before the system dialog is shown.
                if (requestCode == 108642) {
                    EventBus.getDefault().post(new NotificationPermissionEvent());
                }
                activity.requestPermissions(permissionsLeftToProcess.toArray(new String[0]), requestCode);
                return true;
            } else {
                // When a rationale can be shown, the request is made directly. For notifications
                // the app notification settings screen is also opened and false is returned, so
                // the click handler advances as well.
                activity.requestPermissions(permissionsLeftToProcess.toArray(new String[0]), requestCode);
                if (requestCode == 108642) {
                    Log.v("jdoe", "count:" + preferences.getInt("NOTIFICATION_COUNT", 0));
                    try {
                        PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                        activity.startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                .putExtra(Settings.EXTRA_APP_PACKAGE, info.packageName));
                    } catch (PackageManager.NameNotFoundException e) {
                        activity.startActivity(new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS));
                        AnalyticsTracker.getInstance(getContext()).logException(e, null);
                    }
                    return false;
                }
            }
        }
        // Also reached when the first permission is already granted; the caller then waits for a
        // result.
        return true;
    }

    /**
     * Sets up analytics before any screen logs to it. The host activity becomes the listener when
     * it implements PermissionListener; otherwise the exception is logged and listener stays null,
     * which every use checks.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        analytics = AnalyticsTracker.getInstance(getContext());
        try {
            listener = (PermissionListener) activity;
        } catch (ClassCastException e) {
            e.printStackTrace();
            AnalyticsTracker.getInstance(getContext()).logException(e, null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Order matters: context and preferences are needed by readPermissionArguments and the
        // result handling, the flags must be read before views are filled, and views must exist
        // before requestNextPermission shows the first stage.
        rootView = inflater.inflate(R.layout.permission_frame, container, false);
        context = getActivity();
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        readPermissionArguments();
        initViews();
        requestNextPermission();
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
    }
}
