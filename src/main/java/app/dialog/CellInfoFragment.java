/*
 * Drives a pager page that shows one or two SIM cards, a network-type line and a list of cells,
 * reading and writing state on the SignalMonitor and CellInfoManager singletons. The order of
 * setup matters: onViewCreated finds the views, onActivityCreated creates the cards, onStart
 * labels them, and onResume rebinds the cards, refills the list and only then registers for
 * EventBus events, which onPause undoes. ViewConfigEvent and UpdateDataEvent rerun reloadCells or
 * refreshData, while UpdateCellAdapterViewCompatEvent only changes how the shared adapter shows
 * signal and extras. Tapping the SIM area flips appState.secondSim, which later decides whether
 * refreshData fills the list or empties it.
 */
package app.dialog;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.cellinfo.CellData;
import app.cellinfo.CellInfoUtils;
import app.cellinfo.CellSignalInfo;
import app.cellinfo.ui.CellInfoAdapter;
import app.location.model.SignalMonitor;
import app.monitor2.CellInfoManager;

import events.UpdateCellAdapterViewCompatEvent;
import events.UpdateDataEvent;
import events.ViewConfigEvent;

import com.melrotia.cellinfolite.R;
import com.melrotia.cellinfolite.utility.CellInfoCard;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Pager page showing SIM panels, a data-type line and a list of cells. The list is built into the
 * shared appState.cellInfoAdapter adapter.
 */
public class CellInfoFragment extends Fragment
{
    /**
     * Singleton state holder; fields such as secondSim, signalFlag and cellInfoAdapter are written
     * here and read back on later calls rather than being copied into this fragment.
     */
    SignalMonitor appState = SignalMonitor.getInstance();
    CellInfoManager helper = CellInfoManager.getInstance();

    ListView cellList;
    /**
     * Starts at 1 until onCreateView or onStart reads the real count; the second card is bound
     * only while this is above 1.
     */
    int simCount = 1; //SIMCOUNT
    boolean hideInPortrait = false;
    /**
     * Null until onActivityCreated, so refreshViews, reloadCells and onStart must not run before
     * it.
     */
    CellInfoCard primarySimView = null;
    /**
     * Stays null unless dualSim was already true when onActivityCreated ran, which is why every
     * use is null-checked.
     */
    CellInfoCard secondarySimView = null;
    LinearLayout simLayout;
    boolean visibleToUser;
    /**
     * True only when the device is multi-SIM and every enabled flag is set; only
     * updateDualSimState changes it.
     */
    boolean dualSim = false;
    LinearLayout dataLayout;
    ImageButton expandButton;
    TextView dataText;

    /**
     * Any secondSim other than 1 becomes 1, and 1 becomes 2. The cards are laid out again and
     * their band rows redrawn, but the cell list is only rebuilt or cleared on the next
     * refreshData.
     */
    private void toggleView()
    {
        if (appState.secondSim == 1)
        {
            appState.secondSim = 2;
        }
        else
        {
            appState.secondSim = 1;
        }
        refreshViews();
        this.primarySimView.updateBandRow();
        if (this.secondarySimView != null)
        {
            this.secondarySimView.updateBandRow();
        }
    }

    /**
     * With secondSim 1 the button shows and appState.wifiEnabled picks between showing the data
     * and SIM layouts with a collapse icon or hiding both with an expand icon; any other secondSim
     * hides the button and leaves the layouts as they were.
     */
    private void updateExpandButton()
    {
        if (appState.secondSim == 1)
        {
            expandButton.setVisibility(View.VISIBLE);
            if (appState.wifiEnabled)
            {
                this.dataLayout.setVisibility(View.VISIBLE);
                // simLayout is only assigned in onViewCreated, so it is checked before use.
                if (this.simLayout != null)
                {
                    this.simLayout.setVisibility(View.VISIBLE);
                }
                expandButton.setImageResource(R.drawable.ic_expand_less_white_24dp);
            }
            else
            {
                this.dataLayout.setVisibility(View.GONE);
                if (this.simLayout != null)
                {
                    this.simLayout.setVisibility(View.GONE);
                }
                expandButton.setImageResource(R.drawable.ic_expand_more_white_24dp);
            }
        }
        else
        {
            expandButton.setVisibility(View.GONE);
        }
    }

    /**
     * Needs primarySimView, so it is only valid after onActivityCreated; it always ends by syncing
     * the expand button with secondSim.
     */
    private void refreshViews()
    {
        this.primarySimView.updateLayout();
        if (this.secondarySimView != null)
        {
            this.secondarySimView.updateLayout();
        }
        updateExpandButton();
    }

    private void bindAdapter()
    {
        // Skipped when findViewById found no list in the inflated layout.
        if (this.cellList != null)
        {
            this.cellList.setAdapter(appState.cellInfoAdapter);
        }
    }

    /**
     * Does nothing unless appState.gpsFlag is set. On a reset event it is called with the current
     * signalFlag, so the stored flag keeps its value and only the adapter is pushed and redrawn.
     */
    private void updateAdapterState(boolean showSignal)
    {
        boolean enabled = appState.gpsFlag;
        if (enabled)
        {
            appState.signalFlag = showSignal;
            appState.cellInfoAdapter.setSignalVisibility(enabled, showSignal);
            appState.cellInfoAdapter.notifyDataSetChanged();
        }
    }

    /**
     * First refreshes dualSim and, only when it changed, shows or hides the second card.
     * appState.firstSim then picks which list feeds the first card: 1 keeps the primary list
     * first, any other value swaps the lists together with their counters.
     */
    private void refreshData()
    {
        if (updateDualSimState())
        {
            if (this.secondarySimView != null)
            {
                this.secondarySimView.getView().setVisibility(dualSim ? View.VISIBLE : View.GONE);
            }
        }
        if (appState.firstSim == 1)
        {
            updateDataDisplay(appState.getPrimaryList(getContext()), appState.getSecondaryList(getContext()), appState.getConnectivityManager(getContext()));
            if (appState.secondSim == 1)
            {
                // The first list's pollCount becomes its start offset and slotCounter its row
                // limit; errorCount and channelCount play the same roles for the second list.
                buildCellItems(getContext(), appState.cellInfoAdapter, appState.getPrimaryList(getContext()), appState.pollCount, appState.slotCounter, appState.getSecondaryList(getContext()), appState.errorCount, appState.channelCount, appState.maxCells, appState.updatePending, appState.graphVisible);
            }
            else
            {
                appState.cellInfoAdapter.clear();
            }
        }
        else
        {
            updateDataDisplay(appState.getSecondaryList(getContext()), appState.getPrimaryList(getContext()), appState.getConnectivityManager(getContext()));
            if (appState.secondSim == 1)
            {
                // Here the secondary list and its errorCount and channelCount take the first-list
                // roles, and the primary list with pollCount and slotCounter takes the second.
                buildCellItems(getContext(), appState.cellInfoAdapter, appState.getSecondaryList(getContext()), appState.errorCount, appState.channelCount, appState.getPrimaryList(getContext()), appState.pollCount, appState.slotCounter, appState.maxCells, appState.updatePending, appState.graphVisible);
            }
            else
            {
                appState.cellInfoAdapter.clear();
            }
        }
    }

    /**
     * Empties the shared adapter at the end, so the list stays empty until refreshData rebuilds
     * it; onResume therefore calls refreshData right after this.
     */
    public void reloadCells() {
        refreshViews();
        updateExpandButton();
        int[] slots = getSimIndices();
        this.primarySimView.bindSim(simCount, slots[0]);
        this.primarySimView.updateBandRow();
        // Without a second SIM or with dualSim off, the second card keeps whatever it was bound to
        // before.
        if (simCount > 1 && dualSim)
        {
            if (this.secondarySimView != null)
            {
                this.secondarySimView.bindSim(simCount, slots[1]);
                this.secondarySimView.updateBandRow();
            }
        }
        appState.cellInfoAdapter.clear();
    }

    /**
     * Fills the adapter with a row built from entry 0 of each list whose first entry is not
     * scanned, then neighbour rows from index mc onward for up to min(cc, maxCells) steps.
     * Example: mcpri 1, ccpri 4, maxCells 3 and a five-entry list give steps 0 to 2 over indices
     * 1, 2 and 3. Rows whose asu is 0 are left out unless updatePending is set.
     */
    public void buildCellItems(Context context, CellInfoAdapter settingsHolder, List<CellSignalInfo> nwsPri, int mcpri, int ccpri, List<CellSignalInfo> nwsSec, int mcsec, int ccsec, int maxCells, boolean updatePending, boolean graphVisible)
    {
        boolean carrierCfg = false;
        // Both lists must be non-null, since their sizes are read before any check.
        int pCount = nwsPri.size();
        int sCount = nwsSec.size();
        // nothing to show when the active SIM slots have no cells
        if (appState.getSimCount(getActivity()) == 1 && pCount == 0
                || appState.getSimCount(getActivity()) > 1 && pCount == 0 && sCount == 0)
        {
            // Returning here keeps the adapter's previous rows, because the clear below only runs
            // once there is something to show.
            return;
        }

        String servingCell = context.getString(R.string.serving);
        String dCell = context.getString(R.string.dcell);
        String nbCell = context.getString(R.string.neighbor);

        settingsHolder.clear();

        boolean priFlag = false;
        boolean secFlag = false;
        boolean missingCellPri = false;

        // A list counts only when its first entry's scanned flag is false; that single test gates
        // both its header row and its neighbour rows.
        if (pCount > 0)
        {
            priFlag = !nwsPri.get(0).scanned;
        }
        if (sCount > 0)
        {
            secFlag = !nwsSec.get(0).scanned;
        }

        int maxPri = Math.min(ccpri, maxCells);
        int maxSec = Math.min(ccsec, maxCells);

        // Connection state of slot indexes 0 and 1, passed into each neighbour row of the matching
        // list.
        boolean cpri = appState.isSimConnected(getActivity(), 0);
        boolean csec = appState.isSimConnected(getActivity(), 1);

        if (priFlag)
        {
            settingsHolder.add(new CellData(nwsPri.get(0), ccpri, servingCell, dCell, nbCell));        //SIM
        }

        // With signalFlag off the second SIM's header row comes straight after the first SIM's
        // header, before any first-SIM neighbours; with it on, the matching block after the first
        // SIM's loop adds it there instead. A registered entry gets the normal row, otherwise a
        // row with index 0, the no_serving text and csec.
        if (!appState.signalFlag && secFlag && appState.isMultiSim(getActivity()))
        {
            settingsHolder.add(
                    (nwsSec.get(0).registered) ?
                            new CellData(nwsSec.get(0), ccsec, servingCell, dCell, nbCell) :
                            new CellData(
                                    0
                                    , nwsSec.get(0)
                                    , 0
                                    , servingCell
                                    , dCell
                                    , context.getString(R.string.no_serving)
                                    , csec
                            )
            );
        }

        if (priFlag)
        {
            // Only the first loop step reads missingCellPri.
            if (helper.isMissingCells(nwsPri, nwsSec, 1))
            {
                missingCellPri = true;
            }

            for(int i = 0; i < maxPri; i++) {
                // carrierCfg compares this entry's techCode with the one before it. With mcpri 0
                // it is never recomputed here, and whenever the index runs past the list it keeps
                // its value from the previous step.
                if (mcpri > 0)
                {
                    // network type changed against the previous cell
                    if ((i+mcpri) < nwsPri.size())
                    {
                        carrierCfg = nwsPri.get(i+mcpri).techCode != nwsPri.get(i+mcpri-1).techCode;
                    }
                }

                if (i == 0)
                {
                    // On the first step the flag is also set when missingCellPri holds and the
                    // entry's techCode is 1.
                    if ((i+mcpri) < nwsPri.size())
                    {
                        carrierCfg = carrierCfg || (missingCellPri && nwsPri.get(i+mcpri).techCode == 1);
                    }
                }

                // Steps past the end of the list add nothing, so fewer than maxPri rows can
                // result.
                if ((i+mcpri) < nwsPri.size())
                {
                    if (updatePending || nwsPri.get(i+mcpri).asu != 0)
                    {
                        settingsHolder.add(new CellData(i+mcpri, nwsPri.get(i+mcpri), servingCell, dCell, nbCell, cpri, carrierCfg));
                    }
                }
            }
        }

        if (appState.signalFlag && secFlag && appState.isMultiSim(getActivity()))
        {
            settingsHolder.add(
                    (nwsSec.get(0).registered) ?
                            new CellData(nwsSec.get(0), ccsec, servingCell, dCell, nbCell) :
                            new CellData(
                                    0
                                    , nwsSec.get(0)
                                    , 0
                                    , servingCell
                                    , dCell
                                    , context.getString(R.string.no_serving)
                                    , csec
                            )
            );
        }

        // The second list's neighbours need both an unscanned first entry and a multi-SIM device;
        // isMissingCells is called with 2 before the loop.
        if (secFlag && appState.isMultiSim(getActivity()))
        {
            helper.isMissingCells(nwsPri, nwsSec, 2);

            for(int i = 0; i < maxSec; i++) {
                if ((i+mcsec) < nwsSec.size())
                {
                    if (updatePending || nwsSec.get(i+mcsec).asu != 0)
                    {
                        // carrierCfg here is whatever value the first SIM's loop left, false if
                        // that loop never ran.
                        settingsHolder.add(new CellData(i+mcsec, nwsSec.get(i+mcsec), servingCell, dCell, nbCell, csec, carrierCfg));
                    }
                }
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Relies on onViewCreated having set simLayout, and on dualSim having been set in
        // onCreateView to decide whether a second card is made.
        this.primarySimView = new CellInfoCard(getContext());
        this.simLayout.addView(primarySimView.getView());

        if (dualSim)
        {
            this.secondarySimView = new CellInfoCard(getContext());
            simLayout.addView(secondarySimView.getView());
        }

        refreshViews();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChangeViewConfigEvent(ViewConfigEvent event)
    {
        // Only events for which appliesTo(3) holds go through.
        if (!event.appliesTo(3))
        {
            return;
        }

        // reloadCells also empties the list, which stays empty until the next refreshData.
        reloadCells();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // SIM count and dualSim are read before inflation so onActivityCreated knows whether to
        // build the second card; both are skipped while detached.
        if (getActivity() != null)
        {
            this.simCount = appState.getSimCount(getActivity());
            updateDualSimState();
        }
        View cellInfoView = inflater.inflate(R.layout.pager_cellinfo, container, false);
        return cellInfoView;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Mirrors the registration in onResume, so events reach this fragment only while it is
        // resumed.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        reloadCells();
        refreshData();
        // Registration comes last, after the cards and list have been rebuilt for the current
        // state.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Labels are 1-based slot numbers: with firstSim 2 the first card reads 2 and the second
        // reads 1.
        this.simCount = appState.getSimCount(getActivity());
        int[] simIndices = getSimIndices();
        this.primarySimView.setSimLabel(simIndices[0] + 1);
        if (this.secondarySimView != null)
        {
            this.secondarySimView.setSimLabel(1 + simIndices[1]);
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateCellAdapterViewCompatEvent(UpdateCellAdapterViewCompatEvent event)
    {
        if (appState.cellInfoAdapter != null)
        {
            // A reset reapplies the current signalFlag through updateAdapterState, which needs
            // gpsFlag; otherwise the event's showSignal and the current signalFlag go to the
            // adapter directly.
            if (event.reset)
            {
                updateAdapterState(appState.signalFlag);
            }
            else
            {
                updateCellAdapter(event.showSignal, appState.signalFlag);
            }
            // Extras follow the event's showSignal in both cases, as long as the adapter exists.
            appState.cellInfoAdapter.setShowExtras(event.showSignal);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateDataEvent(UpdateDataEvent event)
    {
        if (!event.appliesTo(3))
        {
            return;
        }

        refreshData();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        this.dataLayout = (LinearLayout) view.findViewById(R.id.linearLayout_dataetc);
        this.simLayout = (LinearLayout) view.findViewById(R.id.cellinfo_sim);
        // A tap anywhere on the SIM area flips secondSim through handleSimClick.
        this.simLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                handleSimClick(CellInfoFragment.this);
            }
        });
        this.expandButton = (ImageButton) view.findViewById(R.id.imageButton_expand);
        this.dataText = (TextView) view.findViewById(R.id.data);
        this.cellList = (ListView) view.findViewById(R.id.cellinfo_list);
        bindAdapter();
    }

    @Override
    public void setUserVisibleHint(boolean aVisibleToUser)
    {
        super.setUserVisibleHint(aVisibleToUser);
        // Kept so the page knows whether it is currently shown; the options menu is rebuilt only
        // when it becomes visible while attached.
        visibleToUser = aVisibleToUser;
        if (aVisibleToUser && getActivity() != null)
        {
            getActivity().invalidateOptionsMenu();
        }
    }

    /**
     * Returns true only when dualSim actually changed, so callers can skip re-showing the second
     * card. Example: a multi-SIM device with flags {true, false} gives false; an empty flag array
     * on a multi-SIM device leaves it true.
     */
    public boolean updateDualSimState() {
        boolean bothEnabled = true;
        boolean[] availability = appState.getSimEnabledFlags(getActivity());
        
        if (!appState.isMultiSim(getActivity()))
        {
            bothEnabled = false;
        }

        for (int i = 0; i < availability.length; i++) {
            if (!availability[i])
            {
                bothEnabled = false;
            }
        }

        if (dualSim != bothEnabled)
        {
            dualSim = bothEnabled;
            return true;
        }
        return false;
    }

    /**
     * Unlike updateAdapterState it neither checks gpsFlag nor writes signalFlag; both values go to
     * the adapter unchanged.
     */
    public void updateCellAdapter(boolean showSignal, boolean signalFlag)
    {
        appState.cellInfoAdapter.setSignalVisibility(showSignal, signalFlag);
        appState.cellInfoAdapter.notifyDataSetChanged();
    }

    public void updateDataDisplay(List<CellSignalInfo> primaryList, List<CellSignalInfo> secondaryList, ConnectivityManager connectivityManager)
    {
        int[] simIndices = getSimIndices();
        this.primarySimView.bindCells(primaryList, this.simCount, simIndices[0]);
        // The second card only gets its list when more than one SIM is reported, dualSim holds and
        // the card exists.
        if (simCount > 1 && dualSim)
        {
            if (this.secondarySimView != null)
            {
                this.secondarySimView.bindCells(secondaryList, this.simCount, simIndices[1]);
            }
        }

        // The data line shows the network type read from the given ConnectivityManager.
        String networkType = CellInfoUtils.getNetworkType(connectivityManager);
        this.dataText.setText(networkType);
    }

    /**
     * Static entry used by the SIM area's click listener; it only forwards to toggleView.
     */
    static void handleSimClick(CellInfoFragment cellInfoFragment)
    {
        cellInfoFragment.toggleView();
    }

    private int[] getSimIndices()
    {
        int primary;
        int secondary;
        // firstSim 2 gives {1, 0}; any other value, including 1, gives {0, 1}.
        if (appState.firstSim == 2)
        {
            primary = 1;
            secondary = 0;
        }
        else
        {
            primary = 0;
            secondary = 1;
        }
        return new int[]{primary, secondary};
    }

    @Override
    public void onCreate(Bundle saveInstanceState)
    {
        super.onCreate(saveInstanceState);
    }
}
