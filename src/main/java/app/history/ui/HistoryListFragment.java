/*
 * Shows the zones held by the ZoneManager singleton as a vertical RecyclerView list, and keeps
 * that list current by listening to both the zone store and the SignalMonitor. onCreate fetches
 * both singletons and registers with the monitor. onCreateView inflates and scales the layout,
 * builds the adapter over the store's zone list, and only then registers with the store. Every
 * adapter refresh is posted to a main-looper Handler, so view updates run on the UI thread
 * whichever thread delivers a callback. onResume and onPause acquire and release the monitor, and
 * onDestroy unregisters from both sources.
 */
package app.history.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.location.ViewScaler;
import com.melrotia.cellinfolite.R;

import adapters.HistoryAdapter;
import signal.SignalRecord;
import signal.listener.ItemListener;
import signal.listener.MonitorListener;
import model.CustomArea;
import signal.map.SignalMonitor;
import signal.map.ZoneManager;

import java.util.ArrayList;

public class HistoryListFragment extends Fragment implements ItemListener, MonitorListener {
    HistoryAdapter adapter;
    RecyclerView recyclerView;
    ZoneManager dataStore;
    SignalMonitor recordManager;
    View rootView;
    /**
     * Bound to the main looper; every listener callback below routes its adapter update through
     * this Handler.
     */
    Handler handler = new Handler(Looper.getMainLooper());

    private void setupRecyclerView() {

        // The adapter wraps the store's current zone list, and onZoneRemoved later edits whatever
        // list the adapter's getZones returns.
        adapter = new HistoryAdapter(dataStore.getZones(), getActivity());
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onZoneRemoved(CustomArea item) {
        // The item leaves the adapter's list at once, on the calling thread; only the change
        // notification waits for the main thread.
        adapter.getZones().remove(item);
        handler.post(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        dataStore = ZoneManager.getInstance(getActivity());
        recordManager = SignalMonitor.getInstance(getActivity());
        // Registering here, before onCreateView has built the adapter, is why onPointsAdded and
        // onDataRefreshed check adapter for null.
        recordManager.addListener(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.fragment_history_list, container, false);
        ViewScaler.scaleViewToScreen(getActivity(), rootView);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.history_list);
        setupRecyclerView();

        // Registered only after setupRecyclerView, so zone callbacks, which use adapter without a
        // null check, find it already set.
        dataStore.addListener(this);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        dataStore.removeListener(this);
        recordManager.removeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Each acquire in onResume is matched by this release, so the fragment holds the monitor
        // only while resumed.
        recordManager.release();
    }

    @Override
    public void onResume() {
        super.onResume();
        recordManager.acquire();
    }

    @Override
    public void onZonesChanged() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onPointsAdded(ArrayList<SignalRecord> records) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (adapter != null) {
                    // A points update carries no zones, so the adapter is handed the store's full
                    // zone list again.
                    adapter.setZones(dataStore.getZones());
                }
            }
        });
    }

    @Override
    public void onDataRefreshed() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (adapter != null) {
                    adapter.setZones(dataStore.getZones());
                }
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onZoneAdded(CustomArea item) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });
    }
}
