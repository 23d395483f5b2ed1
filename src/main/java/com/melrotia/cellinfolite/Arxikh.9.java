package com.melrotia.cellinfolite;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.Notification;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.telephony.CellInfo;
import android.telephony.CellLocation;
import android.telephony.NeighboringCellInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.SpannableString;
import android.view.Menu;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.fragment.app.FragmentActivity;
import app.cellinfo.CellInfoUtils;

import compat.telephony.multisim.PhoneListenerCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class Arxikh extends FragmentActivity
        implements ActivityCompat.OnRequestPermissionsResultCallback, SharedPreferences.OnSharedPreferenceChangeListener, CollectTask.Callbacks.CellUpdateListener {

    public static int dataVersion = 29;

    public boolean hasTelephony;
    public TelephonyManager telephonyManager;
    public PhoneListenerCompat adHelper;
    boolean isCdma;
    SubscriptionManager subscriptionManager;
    int sdkVersion;

    private ConnectivityManager connectivityManager;

    private com.google.android.gms.location.FusedLocationProviderClient locationClient;

    boolean reflectionSysinfoEnabled;
    boolean cellApiEnabled;
    public boolean notificationBar;

    private NotificationCompat.Builder compatBuilder;

    public String carrierName;

    private Notification.Builder notificationBuilder;

    public List<CellInfo> cellInfoList;
    public List<CellInfo> cellInfoListSecondary;
    boolean sim1Active;
    boolean sim2Active;
    boolean hasVpn;
    int simCount;
    boolean dialogShown;
    public boolean showDetails;
    public CellInfoReader primaryCell;
    public CellInfoReader secondaryCell;
    public List<CellInfoReader> cellList;
    CellLocation cellLocation;
    CellLocation cellLocation2;
    List<NeighboringCellInfo> neighboringCells;
    ArrayList<CellRecord> primaryCells;
    ArrayList<CellRecord> secondaryCells;
    boolean hasLocation;
    boolean hasCdmaSlot;
    ArrayList<String> cellIds;
    String lastSim1Text;
    String lastSim2Text;
    ArrayList<CellEntry> cellHistory;
    ArrayList<CellEvent> cellEntries;
    long historyTimestamp;
    int historyLimit;
    boolean isBuilding;
    boolean isTaskCancelled;
    public ArrayList<SimSlot> simInfos;
    long assetVersion;
    public boolean hasPhoneStatePermission;
    boolean hasLocationPermission;
    String removeAdsSku;

    /**
     * message and title are static, so every instance shows the text of the most recent
     * newInstance call. That includes a dialog recreated after a configuration change.
     */
    public static class MessageDialog extends DialogFragment {

        static MessageDialog newInstance(String message, String title) {
            MessageDialog f = new MessageDialog();
            Arxikh.MessageDialog.message = message;
            Arxikh.MessageDialog.title = title;
            return f;
        }

        static String message;
        static String title;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(title).setMessage(message)
            .setNegativeButton(getString(R.string.ok_button), new OkListener(this))
            .setPositiveButton(getString(R.string.feedback), new FeedbackListener(this));
            return builder.create();
        }

        @Override
        public void show(FragmentManager manager, String tag) {
            try {
                FragmentTransaction ft = manager.beginTransaction();
                ft.add(this, tag);
                // commitAllowingStateLoss lets the dialog be added after the activity has saved
                // its state. Any failure is swallowed and the dialog simply does not appear.
                ft.commitAllowingStateLoss();
            } catch (Exception e) {
            }
        }
    }

    void updateNotification(CellRecord primaryCell, boolean primaryInService, boolean primaryDataConn, boolean primaryDataActivity, CellRecord secondaryCell, boolean secondaryInService, boolean secondaryDataConn, boolean secondaryDataActivity, boolean updateText) {

        if (!notificationBar) {
            return;
        }

        int smallImage;
        String cell1Text = null;
        String cell2Text = null;

        // With no cell records the notification changes only if a SIM reports service. The saved
        // texts are set to the no-network string so the next real signal text differs and is not
        // skipped as unchanged.
        if (primaryCell == null && secondaryCell == null) {

            if (primaryInService || secondaryInService) {

                int slots = 2;
                if (simCount == 1) {
                    slots = 1;
                }

                if (slots == 1) smallImage = R.mipmap.ic_qg;
                else smallImage = R.mipmap.ic_qg_qg;

                lastSim1Text = getString(R.string.no_network);
                lastSim2Text = lastSim1Text;

                showNotification(smallImage, slots, false, (primaryDataConn || primaryDataActivity || secondaryDataConn || secondaryDataActivity || updateText));
            }

            return;
        }

        if (updateText || primaryInService || secondaryInService) {

            // This local shadows the field simCount, which the both-null branch above uses. From
            // here on simCount counts how many of the two records are non-null, not how many SIMs
            // the device has.
            int simCount = 2;
            CellRecord cell1 = null, cell2 = null;

            // short cut for one SIM
            if (primaryCell != null) {
                // When only the second record exists it is shown as cell1 with a single-SIM icon,
                // so slot order is not kept in the icon.
                if (secondaryCell != null) {
                    cell1 = primaryCell;
                    cell2 = secondaryCell;
                } else {
                    cell1 = primaryCell;
                    simCount = 1;
                }
            } else {
                cell1 = secondaryCell;
                simCount = 1;
            }

            if (simCount == 1) {
                int network_gen = getNetworkGeneration(cell1.networkType, cell1.technology);
                switch (network_gen) {
                    case 0:
                        smallImage = R.mipmap.ic_qg;
                        break;
                    case 1:
                        smallImage = R.mipmap.ic_2g;
                        break;
                    case 2:
                        smallImage = R.mipmap.ic_2p5g;
                        break;
                    case 3:
                        smallImage = R.mipmap.ic_3g;
                        break;
                    case 4:
                        smallImage = R.mipmap.ic_3p5g;
                        break;
                    case 5:
                        smallImage = R.mipmap.ic_4g;
                        break;
                    case 6:
                        smallImage = R.mipmap.ic_4gplus;
                        break;
                    default:
                        smallImage = R.mipmap.ic_qg;
                        break;
                }
            } else {
                // one icon for each pair of generations: first SIM * 7 + second SIM
                switch (getNetworkGeneration(cell1.networkType, cell1.technology) * 7 + getNetworkGeneration(cell2.networkType, cell2.technology)) {
                    // Each generation is 0 to 6, so the index runs from 0 to 48 with no two pairs
                    // colliding. For example, LTE on the first SIM with UMTS on the second gives 5
                    // * 7 + 3 = 38, which is ic_4g_3g. Any change to the generation range must
                    // change the multiplier and this table together.
                    case 0:
                        smallImage = R.mipmap.ic_qg_qg;
                        break;
                    case 1:
                        smallImage = R.mipmap.ic_qg_2g;
                        break;
                    case 2:
                        smallImage = R.mipmap.ic_qg_2p5g;
                        break;
                    case 3:
                        smallImage = R.mipmap.ic_qg_3g;
                        break;
                    case 4:
                        smallImage = R.mipmap.ic_qg_3p5g;
                        break;
                    case 5:
                        smallImage = R.mipmap.ic_qg_4g;
                        break;
                    case 6:
                        smallImage = R.mipmap.ic_qg_4gplus;
                        break;
                    case 7:
                        smallImage = R.mipmap.ic_2g_qg;
                        break;
                    case 8:
                        smallImage = R.mipmap.ic_2g_2g;
                        break;
                    case 9:
                        smallImage = R.mipmap.ic_2g_2p5g;
                        break;
                    case 10:
                        smallImage = R.mipmap.ic_2g_3g;
                        break;
                    case 11:
                        smallImage = R.mipmap.ic_2g_3p5g;
                        break;
                    case 12:
                        smallImage = R.mipmap.ic_2g_4g;
                        break;
                    case 13:
                        smallImage = R.mipmap.ic_2g_4gplus;
                        break;
                    case 14:
                        smallImage = R.mipmap.ic_2p5g_qg;
                        break;
                    case 15:
                        smallImage = R.mipmap.ic_2p5g_2g;
                        break;
                    case 16:
                        smallImage = R.mipmap.ic_2p5g_2p5g;
                        break;
                    case 17:
                        smallImage = R.mipmap.ic_2p5g_3g;
                        break;
                    case 18:
                        smallImage = R.mipmap.ic_2p5g_3p5g;
                        break;
                    case 19:
                        smallImage = R.mipmap.ic_2p5g_4g;
                        break;
                    case 20:
                        smallImage = R.mipmap.ic_2p5g_4gplus;
                        break;
                    case 21:
                        smallImage = R.mipmap.ic_3g_qg;
                        break;
                    case 22:
                        smallImage = R.mipmap.ic_3g_2g;
                        break;
                    case 23:
                        smallImage = R.mipmap.ic_3g_2p5g;
                        break;
                    case 24:
                        smallImage = R.mipmap.ic_3g_3g;
                        break;
                    case 25:
                        smallImage = R.mipmap.ic_3g_3p5g;
                        break;
                    case 26:
                        smallImage = R.mipmap.ic_3g_4g;
                        break;
                    case 27:
                        smallImage = R.mipmap.ic_3g_4gplus;
                        break;
                    case 28:
                        smallImage = R.mipmap.ic_3p5g_qg;
                        break;
                    case 29:
                        smallImage = R.mipmap.ic_3p5g_2g;
                        break;
                    case 30:
                        smallImage = R.mipmap.ic_3p5g_2p5g;
                        break;
                    case 31:
                        smallImage = R.mipmap.ic_3p5g_3g;
                        break;
                    case 32:
                        smallImage = R.mipmap.ic_3p5g_3p5g;
                        break;
                    case 33:
                        smallImage = R.mipmap.ic_3p5g_4g;
                        break;
                    case 34:
                        smallImage = R.mipmap.ic_3p5g_4gplus;
                        break;
                    case 35:
                        smallImage = R.mipmap.ic_4g_qg;
                        break;
                    case 36:
                        smallImage = R.mipmap.ic_4g_2g;
                        break;
                    case 37:
                        smallImage = R.mipmap.ic_4g_2p5g;
                        break;
                    case 38:
                        smallImage = R.mipmap.ic_4g_3g;
                        break;
                    case 39:
                        smallImage = R.mipmap.ic_4g_3p5g;
                        break;
                    case 40:
                        smallImage = R.mipmap.ic_4g_4g;
                        break;
                    case 41:
                        smallImage = R.mipmap.ic_4g_4gplus;
                        break;
                    case 42:
                        smallImage = R.mipmap.ic_4gplus_qg;
                        break;
                    case 43:
                        smallImage = R.mipmap.ic_4gplus_2g;
                        break;
                    case 44:
                        smallImage = R.mipmap.ic_4gplus_2p5g;
                        break;
                    case 45:
                        smallImage = R.mipmap.ic_4gplus_3g;
                        break;
                    case 46:
                        smallImage = R.mipmap.ic_4gplus_3p5g;
                        break;
                    case 47:
                        smallImage = R.mipmap.ic_4gplus_4g;
                        break;
                    case 48:
                        smallImage = R.mipmap.ic_4gplus_4gplus;
                        break;
                    default:
                        smallImage = R.mipmap.ic_qg_qg;
                        break;
                }
            }

            if (!cell1.noSignal) {
                cell1Text = cell1.getSignalText();
            } else {
                cell1Text = "--";
            }
            if (simCount == 2) {
                if (!cell2.noSignal) {
                    cell2Text = cell2.getSignalText();
                } else {
                    cell2Text = "--";
                }
            }

            // short cut for no UI update
            if (cell1Text.equals(lastSim1Text)) {
                // The early return needs two SIMs, both texts unchanged from the last shown
                // values, and updateText false. cell2Text is null when only one record is present,
                // and the simCount test keeps it from being dereferenced.
                if (simCount == 2 && cell2Text.equals(lastSim2Text)) {
                    if (updateText == false) {
                        return;
                    }
                }
            }

            if (assetVersion > 580) {
                CellInfoUtils.checkReleaseFile(getAssets(), getResources());
            }

            // These are stored only after the skip test, so the next comparison is made against
            // the text last sent to the notification.
            lastSim1Text = cell1Text;
            lastSim2Text = cell2Text;

            // The small icon is replaced only on data connection, data activity or a forced text
            // update. Otherwise the icon set earlier stays in place.
            showNotification(smallImage, simCount, false, (primaryDataConn || primaryDataActivity || secondaryDataConn || secondaryDataActivity || updateText));
        }
    }

    /**
     * hasCdmaSlot picks the framework builder or the compat builder. If that builder is still null
     * nothing happens. Any exception is swallowed so that a notification failure cannot end the
     * update that called this.
     */
    private void showNotification(int smallImage, int simCount, boolean ongoing, boolean showSmallImage) {

        if (hasCdmaSlot) {
            try {
                if (notificationBuilder != null) {
                    notificationBuilder.setOngoing(ongoing);
                    if (showSmallImage) {
                        notificationBuilder.setSmallIcon(smallImage);
                    }
                    refreshNotification(simCount);
                }
            } catch (Exception e) {
            }
        } else {
            try {
                if (compatBuilder != null) {
                    compatBuilder.setOngoing(ongoing);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        // 2 is the maximum notification priority. Older platforms do not support
                        // the priority call.
                        compatBuilder.setPriority(2);
                    }
                    if (showSmallImage) {
                        compatBuilder.setSmallIcon(smallImage);
                    }
                    refreshNotification(simCount);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Always returns 0 to 6, and updateNotification relies on that range to pack two generations
     * into one switch index. 0 means unknown, 5 means LTE and 6 means carrier aggregation.
     */
    public static int getNetworkGeneration(int networkType, String technology) {
        int network_gen;

        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                // The technology string is read only when the reported network type is UNKNOWN.
                // Null or an unlisted string gives 0.
                if (technology == null) {
                    network_gen = 0;
                } else {
                    switch (technology) {
                        case "GSM":
                            network_gen = 1;
                            break;
                        case "UMTS":
                            network_gen = 3;
                            break;
                        case "LTE":
                            network_gen = 5;
                            break;
                        case "LTECDMA":
                            network_gen = 5;
                            break;
                        case "CDMA":
                            network_gen = 3;
                            break;
                        default:
                            network_gen = 0;
                            break;
                    }
                }
                break;

            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                network_gen = 2;
                break;

            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                network_gen = 3;
                break;

            // Plain CDMA and GSM rank 1, below GPRS, EDGE and 1xRTT at 2, so they get a different
            // icon.
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_GSM:
                network_gen = 1;
                break;

            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                network_gen = 4;
                break;

            case TelephonyManager.NETWORK_TYPE_LTE:
                network_gen = 5;
                break;

            case 19: // LTE carrier aggregation
                network_gen = 6;
                break;

            default:
                network_gen = 0;
                break;
        }

        return network_gen;
    }

    /**
     * Only the first record of each list is used, and two empty lists change nothing. All service
     * and data flags are passed as true, so the icon and text are always refreshed.
     */
    public void updateFromCellLists(ArrayList<CellRecord> p, ArrayList<CellRecord> s) {

        if (p.size() == 0 && s.size() == 0) {
            return;
        }
        if (p.size() > 0) {
            if (s.size() > 0) { // 2 SIMs
                updateNotification(p.get(0), true, true, true, s.get(0), true, true, true, true);
            } else {
                updateNotification(p.get(0), true, true, true, null, false, false, false, true);
            }
        } else {
            updateNotification(null, false, false, false, s.get(0), true, true, true, true);
        }
    }

    /**
     * Both target lists are replaced, not appended to, keeping only the newest entries. For
     * example, 120 history entries with hL = 100 copy indices 20 to 119. A limit of zero or less
     * copies nothing. hL2 is only stored here.
     */
    public void updateHistory(ArrayList<CellEntry> cH, int hL, ArrayList<CellEvent> cEs, int eL, long hT, int hL2) {

        cellHistory.clear();
        cellEntries.clear();

        int cH_start = 0;
        if (cH.size() > hL) {
            cH_start = cH.size()-hL;
        }
        for (int i = cH_start; i < cH.size();i++) {
            cellHistory.add(cH.get(i));
        }

        int cE_start = 0;
        if (cEs.size() > eL) {
            cE_start = cEs.size() - eL;
        }
        for (int i = cE_start; i < cEs.size(); i++) {
            cellEntries.add(cEs.get(i));
        }

        historyTimestamp = hT;
        historyLimit = hL2;
    }

    public void showToast(int messageId, int length) {
        if (getApplicationContext() != null) {
            Toast.makeText(getApplicationContext(), messageId, length).show();
        }
    }

    /**
     * Detects the menu type by comparing its runtime class name with a string resource, not by
     * instanceof.
     */
    boolean isContextMenu(Menu menu) {
        return menu.getClass().getSimpleName().equals(getString(R.string.menu_builder));
    }

    /**
     * Shows an error dialog and writes nothing if the folder cannot be created. mkdir creates only
     * the last path element, so the parent must already exist.
     */
    public void writeReadme(File outdir) {

        String[] readmeContent = DeviceUtils.getReadmeLines();

        boolean folderCreated = true;

        if (!outdir.exists()) {
            folderCreated = outdir.mkdir();
        }

        if (!folderCreated) {
            InfoDialog.newInstance(getString(R.string.error_folder_creation) + getString(R.string.emailaddress), getString(R.string.problem), true).show(getFragmentManager(), "dPP");
            return;
        }

        // create rest of filepath
        String filename = getString(R.string.readme_filename);
        // create/recreate file
        File file = new File(outdir, filename);
        // Deleting first makes the file hold only the new lines and none of the old content.
        if (file.exists()) file.delete();

        DeviceUtils.writeLines(file, readmeContent);

        // Tell the media scanner about the new file so that it is
        // immediately available to the user.
        sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", Uri.fromFile(file)));
    }

    /**
     * Returns false on any exception, and the file may then be partly written. The parcel is
     * recycled in both cases, and it must not be used after this returns.
     */
    public boolean saveBundle(Bundle bundle, String filename) {

        Parcel parcel = Parcel.obtain();

        try {
            FileOutputStream fo = openFileOutput(filename, Context.MODE_PRIVATE);
            bundle.writeToParcel(parcel, 0);
            byte[] bytes = parcel.marshall();
            fo.write(bytes);
            fo.flush();
            fo.close();
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            parcel.recycle();
        }
    }

    /**
     * Returns false both when the file is absent and when deleting fails, so callers cannot tell
     * the two apart.
     */
    public boolean deleteInternalFile(String filename) {
        try {
            File dir = getApplicationContext().getFilesDir();
            File file = new File(dir.getAbsolutePath(), filename);
            if (file.exists()) {
                return file.delete();
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * Mode 1 reports only the first slot's type name. Any other mode adds the type code and the
     * second slot if there is one. With no SIM info the text falls back to "Phone Type : null".
     * The manager is used only when the device has no telephony feature.
     */
    public String getPhoneTypeInfo(TelephonyManager manager, int mode) {
        int size = simInfos.size();
        String info;
        if (mode == 1) {
            if (size > 0) {
                info = "Phone Type : " + simInfos.get(0).phoneTypeName;
            } else {
                info = "";
            }
        } else {
            if (size > 0) {
                info = "Current Phone Type 1: " + simInfos.get(0).phoneTypeName + " (" + simInfos.get(0).phoneTypeCode + ")";
            } else {
                info = "";
            }
            if (size > 1) {
                info = info + "\nCurrent Phone Type 2: " + simInfos.get(1).phoneTypeName + " (" + simInfos.get(1).phoneTypeCode + ")";
            }
        }
        if (info.equals("")) {
            info = "Phone Type : null";
        }
        if (size > 0) {
            if (hasPhoneStatePermission) {
                info = info + "\nWorld phone : " + simInfos.get(0).worldPhone;
            } else {
                info = info + "\nWorld phone : no READ_PHONE_STATE permission";
            }
        }
        String result;
        if (hasTelephony) {
            result = info + "\nTelephony: Yes";
        } else {
            String noTelephony = info + "\nTelephony: No";
            if (hasPhoneStatePermission) {
                // Without telephony, a non-null device id or SIM serial is taken as a sign of a
                // SIM. A SecurityException here is reported in the text rather than thrown.
                try {
                    result = manager.getDeviceId() == null && manager.getSimSerialNumber() == null ? noTelephony
                            : noTelephony + " / has SIM: true";
                } catch (SecurityException e) {
                    result = noTelephony + " / Exception";
                }
            } else {
                result = noTelephony + " / READ_PHONE_STATE not granted";
            }
        }
        return result;
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener yes, DialogInterface.OnClickListener no, boolean canCancel) {
        new AlertDialog.Builder(this).setCancelable(canCancel)
                .setMessage(message)
                .setPositiveButton(getString(R.string.ok_button), yes)
                .setNegativeButton(getString(R.string.cancel_button), no)
                .create().show();
    }

    private void showReleaseNotes(AlertDialog.Builder ad) {
        ad.setTitle(getString(R.string.release_notes_title));
        String message = getString(R.string.release_notes_content, "4.21.1");
        // The two-argument HTML call needs API level 24. Older devices use the single-argument
        // form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            ad.setMessage(Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY));
        } else {
            ad.setMessage(Html.fromHtml(message));
        }
        ad.setPositiveButton(R.string.ok_button, new ReleaseNotesOkListener(this));
        ad.setNeutralButton("Get Full Version", new FullVersionListener(this));
        ad.setOnCancelListener(new ReleaseNotesCancelListener(this));
        ad.setCancelable(true);
        ad.show();
    }

    /**
     * Null and finished tasks are left alone. cancel(true) may interrupt a running background
     * step.
     */
    private void cancelCellInfoTask(CellInfoTask task) {
        if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
            task.cancel(true);
        }
    }

    private void cancelSystemInfoTask(SystemInfoTask task) {
        if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
            task.cancel(true);
        }
    }

    /**
     * True only on an exact match between the identifier and the encoded SKU. A null identifier
     * yields false.
     */
    boolean matchesSubscription(CollectTask.SubscriptionState s) {
        String ret = s.getIdentifier();
        String compString = encodeBase64(removeAdsSku);
        if (compString.equals(ret)) {
            return true;
        } else {
            return false;
        }
    }

    private void prepareExtras() {
    }

    private int getDefaultSlot() {
        return 1;
    }

    private void restoreState(Bundle sis) {
    }

    public boolean hasCellInfoSupport() {
        return false;
    }

    public static class ChoiceDialog extends DialogFragment {

        static ChoiceDialog newInstance(String title, String message, String[] items, int selection) {
            ChoiceDialog f = new ChoiceDialog();

            f.setStyle(DialogFragment.STYLE_NORMAL, 0);

            // Static like MessageDialog, so a newer call overwrites what an instance still on
            // screen will show when it is rebuilt.
            Arxikh.ChoiceDialog.title = title;
            Arxikh.ChoiceDialog.message = new SpannableString(message);
            Arxikh.ChoiceDialog.items = items;
            Arxikh.ChoiceDialog.selection = selection;

            return f;
        }

        static String title;
        static SpannableString message;
        static String[] items;
        static int selection;

        /**
         * Dismissing after detach is skipped, so a late dismiss has no effect.
         */
        @Override
        public void dismissAllowingStateLoss() {
            if (getActivity() != null) {
                super.dismissAllowingStateLoss();
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(getString(R.string.ok_button), new ChoiceOkListener(this))
                    .setNegativeButton(getString(R.string.cancel_button), new ChoiceCancelListener(this));
            return builder.create();
        }
    }

    // Builds the system info text in the background and shows it in a dialog.
    private class SystemInfoTask extends AsyncTask<Void, Void, Void> {
        String systemInfo;

        public SystemInfoTask() {
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Checked before the long build so a task started after cancellation does no work.
            // isBuilding is cleared again in onPostExecute or onCancelled.
            if (isTaskCancelled) {
                cancel(true);
                return null;
            }
            isBuilding = true;
            systemInfo = buildDebugInfo(cellInfoList, cellInfoListSecondary, cellLocation, cellLocation2, neighboringCells, primaryCells, secondaryCells, cellIds, primaryCell, secondaryCell, cellList, reflectionSysinfoEnabled);
            if (reflectionSysinfoEnabled)
                systemInfo += buildReport();
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showToast(R.string.system_info_preparing, Toast.LENGTH_SHORT);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Checked again here because cancellation may have been requested while the text was
            // being built. In that case no dialog is shown.
            if (isTaskCancelled) {
                cancel(true);
                return;
            }
            String title = getResources().getString(R.string.system_info);
            MessageDialog.newInstance(systemInfo, title).show(getFragmentManager(), "dq39");
            isBuilding = false;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            isBuilding = false;
        }

        @Override
        protected void onCancelled(Void aVoid) {
            super.onCancelled(aVoid);
            isBuilding = false;
        }
    }

    // Checks in the background whether a VPN is active.
    private class ConnectivityCheckTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // hasVpn keeps its previous value when there is no connectivity manager. It is set to
            // false if the check throws.
            if (connectivityManager != null) {
                try {
                    hasVpn = ConnectivityUtils.isVpnActive(connectivityManager);
                } catch (Exception e) {
                    hasVpn = false;
                }
            }
            return null;
        }
    }

    // Refreshes the SIM info of the slot given as the first parameter (0 = first SIM).
    private class SimUpdateTask extends AsyncTask<Integer, Void, Void> {
        int slot;
        int sim1State = -1;
        int sim2State = -1;

        @Override
        protected Void doInBackground(Integer... params) {
            // Slot 0 refreshes the first SIM. Any other value refreshes the second, and only when
            // more than one SIM is counted and two entries exist. A null or missing parameter
            // throws here.
            slot = params[0];
            int size = simInfos.size();
            // sim1State and sim2State keep the state read before the update and stay -1 for the
            // slot that was not touched.
            if (slot == 0) {
                if (size > 0) {
                    sim1State = simInfos.get(0).simState;
                    SimSlot simSlot = simInfos.get(0);
                    simSlot.update(getResources(), telephonyManager, adHelper, subscriptionManager, primaryCell, sim1Active, carrierName, cellApiEnabled);
                }
            } else {
                if (simCount > 1 && size > 1) {
                    sim2State = simInfos.get(1).simState;
                    SimSlot simSlot = simInfos.get(1);
                    simSlot.update(getResources(), telephonyManager, adHelper, subscriptionManager, secondaryCell, sim2Active, carrierName, cellApiEnabled);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }
    }

    private class CellInfoTask extends AsyncTask<Void, Void, Void> {
        /**
         * Returns null without location permission, so callers must handle a null list.
         */
        private List<CellInfo> getCellInfo() {
            return hasLocationPermission ? CellInfoCompat.getAllCellInfo(telephonyManager) : null;
        }
    }
}
