package speedtest;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.pelmelix.ndt.service.SpeedTestService;
import com.pelmelix.ndt.view.SpeedTestView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import events.LocationPermissionEvent;
import events.TestEndRequestEvent;

/**
 * The main screen's speed-test tab: shows a SpeedTestView and hands it the fragment's lifecycle
 * (receivers and test events while resumed). It ends the test service when the view asks to
 * (TestEndRequestEvent).
 */
public class SpeedTestFragment extends Fragment {

    SpeedTestView speedTestView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        speedTestView = new SpeedTestView(requireActivity(), getChildFragmentManager());
        return speedTestView.getView();
    }

    @Override
    public void onResume() {
        super.onResume();
        speedTestView.registerReceivers();
        speedTestView.updateNetworkLabel();
        // Picks up a test that ran on while the tab was away, and registers the view for events.
        speedTestView.syncWithLastEvent();
    }

    @Override
    public void onPause() {
        speedTestView.pause();
        speedTestView.unregisterEventBus();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        speedTestView.release();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTestEnd(TestEndRequestEvent event) {
        requireContext().stopService(new Intent(requireContext(), SpeedTestService.class));
    }

    /**
     * A newly granted permission can change what the network label shows.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPermissionsAccepted(LocationPermissionEvent event) {
        if (getView() != null) {
            speedTestView.updateNetworkLabel();
        }
    }
}
