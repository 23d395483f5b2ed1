package com.pelmelix.signalhistory.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.melrotia.cellinfolite.R;
import com.pelmelix.activity.PermissionRequestActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.history.ui.HistoryListFragment;
import app.history.ui.SignalMapFragment;
import app.history.ui.SummaryFragment;
import events.PermissionRequestEvent;
import signal.map.ZoneManager;

/**
 * Host of the signal-history screens, under a toolbar whose area icon the coverage map uses. The
 * "whichFragment" extra picks the screen: "Custom Area Item" the summary of the area ZoneManager
 * has selected, "Custom Area List" the saved areas, anything else the coverage map. The other
 * extras (action_bar, isCsiLayerAllowed, "saved area") go to the fragment as its arguments, with
 * the history theme as theme_id.
 */
public class FragmentHolderActivity extends AppCompatActivity {

    public static final String CUSTOM_AREA_ITEM = "Custom Area Item";
    public static final String CUSTOM_AREA_LIST = "Custom Area List";

    Fragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.default_theme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_holder);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        final ImageView areaIcon = toolbar.findViewById(R.id.toolbar_area_icon);

        Bundle args = new Bundle();
        if (getIntent().getExtras() != null) {
            args.putAll(getIntent().getExtras());
        }
        args.putInt("theme_id", R.style.default_theme);

        String which = getIntent().getStringExtra("whichFragment");
        if (CUSTOM_AREA_ITEM.equals(which)) {
            fragment = new SummaryFragment();
            setTitle(ZoneManager.getInstance(this).getSelectedZone().name);
            areaIcon.setVisibility(View.GONE);
        } else if (CUSTOM_AREA_LIST.equals(which)) {
            fragment = new HistoryListFragment();
            setTitle(R.string.saved_areas_title);
            areaIcon.setVisibility(View.GONE);
        } else {
            fragment = new SignalMapFragment();
            setTitle(R.string.coverage_map_title);
            // The map's tutorial replaces this while it runs; afterwards the icon starts drawing.
            areaIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((SignalMapFragment) fragment).enterDrawingMode();
                }
            });
        }
        fragment.setArguments(args);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commit();
        } else {
            fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        }

        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * The fragments ask for location permissions through the app's permission flow; the event
     * names the flow's extra ("PERMISSION_ACCESS_LOCATION", "PERMISSION_ACCESS_LOCATION_BACKGROUND").
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPermissionRequest(PermissionRequestEvent event) {
        Intent intent = new Intent(this, PermissionRequestActivity.class);
        intent.putExtra(event.permission, true);
        startActivity(intent);
    }
}
