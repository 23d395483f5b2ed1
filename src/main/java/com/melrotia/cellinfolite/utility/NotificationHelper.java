/*
 * Builds and posts one status notification that shows the current network type as an icon, with a
 * text summary for one or two SIMs. updateNotification passes the first cell of each list to
 * updateSignalNotification. That method decides whether to post, picks the icon through
 * getIconIndex and mapNetworkType, and stores the labels in the SignalMonitor singleton.
 * configureNotification then sets the builder's flags, and postNotification writes the title and
 * text and calls notify. The builders, the labels and the channel-created flag live in that shared
 * singleton. The channel and builder are made lazily, once, by buildNotificationBuilder. Separate
 * helpers register channels for push messages and for CleverTap.
 */
package com.melrotia.cellinfolite.utility;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyDisplayInfo;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import app.cellinfo.CellInfoUtils;
import app.cellinfo.CellSignalInfo;
import app.location.model.SignalMonitor;
import app.monitor2.CellInfoManager;
import com.clevertap.android.sdk.CleverTapAPI;
import com.melrotia.cellinfolite.R;
import com.melrotia.cellinfolite.Arxikh;
import com.melrotia.cellinfolite.app.Global1;

import java.util.List;

public class NotificationHelper {
    /**
     * Shared state read and written by every method here: the two builders,
     * notificationChannelCreated, cellTag and tagText, and the notification id.
     */
    SignalMonitor appState = SignalMonitor.getInstance();
    CellInfoManager telephonyHelper = CellInfoManager.getInstance();
    /**
     * On API 26 and later, registers a default-importance channel under
     * appState.firebaseChannelId; below 26 it does nothing.
     */
    public void createChannel(Context context, NotificationManager notificationManager) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel.
            String name = context.getString(R.string.firebase_notification_channel_name);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel;
            // The push service posts on this same id (SignalMonitor.firebaseChannelId).
            mChannel = new NotificationChannel(appState.firebaseChannelId, name, importance);
            notificationManager.createNotificationChannel(mChannel);
        }

    }
    /**
     * Neither list may be null. Only element 0 of each list is used, and every branch passes
     * forcePost true, so a post is not held back by the change flags.
     */
    public void updateNotification(Context context, List<CellSignalInfo> primaryCells, List<CellSignalInfo> secondaryCells) {
        // Both lists empty: nothing is posted, and the labels keep their last values.
        if (primaryCells.size() == 0 && secondaryCells.size() == 0) {

        } else if (primaryCells.size() > 0) {

            if (secondaryCells.size() > 0) {
                // update first and second
                updateSignalNotification(context, primaryCells.get(0), true, true, true,
                                         secondaryCells.get(0), true, true, true, true);
            } else {    // update first only
                updateSignalNotification(context, primaryCells.get(0), true, true, true,
                        null, false, false, false, true);
            }

        } else {  // update second only
            updateSignalNotification(context, null, false, false, false, secondaryCells.get(0),
                    true, true, true, true);
        }
    }
    /**
     * API 26 and later only: removes the two channels named by the notification_channel1 string
     * resources, with and without sound.
     */
    public void deleteChannels(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String id = context.getString(R.string.notification_channel1);

            appState.getNotificationManager(context.getApplicationContext()).deleteNotificationChannel(id);


            String id0 = context.getString(R.string.notification_channel1_nosound);

            appState.getNotificationManager(context.getApplicationContext()).deleteNotificationChannel(id0);
        }
    }
    /**
     * Errors from the notification manager are swallowed, so cancelling an id that was never
     * posted is harmless.
     */
    public void cancelNotification(Context context, int notificationID) {
        try {
            if (appState.getNotificationManager(context.getApplicationContext()) != null)
                appState.getNotificationManager(context.getApplicationContext()).cancel(notificationID);
        } catch (Exception ignored) {
        }
    }
    /**
     * On API 26 and later, it deletes the old channels, then creates "NetworkCellChannel1" at high
     * importance with the raw warning sound and no lights or vibration, and builds a
     * Notification.Builder on it. Below 26 it builds a NotificationCompat.Builder titled with the
     * app name. Both attach a tap intent that opens Arxikh as the launcher activity.
     */
    public void buildNotificationBuilder(Context context, NotificationManager notificationManager) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            deleteChannels(context);
            // Create the NotificationChannel, but only on API 26+ because
            // the NotificationChannel class is new and not in the support library
            CharSequence name = context.getString(R.string.signal_state_channel_title);

            @SuppressLint("WrongConstant") NotificationChannel channel = new NotificationChannel("NetworkCellChannel1", name, NotificationManager.IMPORTANCE_HIGH);

            AudioAttributes attributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();
            // The sound URI is made from the package_name string resource and the id of the raw
            // warning resource.
            channel.setSound(Uri.parse("android.resource://" + context.getString(R.string.package_name) + "/"+ R.raw.warning), attributes);
            channel.enableLights(false);
            channel.enableVibration(false);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            notificationManager.createNotificationChannel(channel);

            // This id must equal the channel created above, or posts go to a channel that does not
            // exist.
            appState.legacyNotificationBuilder = new Notification.Builder(context, "NetworkCellChannel1");
            Intent notificationIntent = new Intent(context, Arxikh.class);
            notificationIntent.setAction(Intent.ACTION_MAIN);
            notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);

            // The same request code and intent on each call match the same PendingIntent, so
            // rebuilding the builder does not add new ones.
            int requestCode = 0;
            int flags = PendingIntent.FLAG_IMMUTABLE;

            PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, notificationIntent, flags);

            if (appState.legacyNotificationBuilder != null && pendingIntent != null) {
                appState.legacyNotificationBuilder.setContentIntent(pendingIntent);
            }
        } else {
            try {
                // If building on the application context throws, this retries on the given
                // context. If both fail, a toast is shown and notificationBuilder is left as it
                // was.
                appState.notificationBuilder = new NotificationCompat.Builder(context.getApplicationContext())
                        .setContentTitle(context.getString(R.string.app_name));
            } catch (Exception e) {
                try {
                    appState.notificationBuilder = new NotificationCompat.Builder(context)
                            .setContentTitle(context.getString(R.string.app_name));
                } catch (Exception ignored) {
                    telephonyHelper.showToast(context, R.string.notification_problem, Toast.LENGTH_LONG);
                }
            }
            Intent notificationIntent = new Intent(context, Arxikh.class);
            notificationIntent.setAction(Intent.ACTION_MAIN);
            notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);

            int requestCode = 0;
            int flags = PendingIntent.FLAG_IMMUTABLE;

            PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, notificationIntent, flags);

            if (appState.notificationBuilder != null && pendingIntent != null) {
                appState.notificationBuilder.setContentIntent(pendingIntent);
            }
        }
    }
    /**
     * cellSignalInfo0 is the primary cell and cellSignalInfoA the secondary, and either may be
     * null. Nothing happens while the notification is switched off. Otherwise a post needs a change flag or
     * forcePost.
     */
    public void updateSignalNotification(Context context, CellSignalInfo cellSignalInfo0, boolean changeFlag0, boolean tagFlag0, boolean levelFlag0, CellSignalInfo cellSignalInfoA, boolean changeFlag1, boolean tagFlag1, boolean levelFlag1, boolean forcePost) {
        // Starts as the secondary cell, so the secondary-only case already has the right cell when
        // cellSignalInfo0 is null.
        CellSignalInfo cellSignalInfo = cellSignalInfoA;

        if (!appState.notificationsEnabled) return;
        // The channel and builders are made once, before the first post.
        if (!appState.notificationChannelCreated) {
            buildNotificationBuilder(context, appState.getNotificationManager(context.getApplicationContext()));
            appState.notificationChannelCreated = true;
        }
        int simCount = 2;

        // Both cells null: it posts only if a change flag is set. The icon follows the device's
        // SIM count, and both labels become the no_network text. Either way it returns here.
        if (cellSignalInfo0 == null && cellSignalInfoA == null) {
            if (changeFlag0 || changeFlag1) {
                if (appState.getSimCount(context) == 1) {
                    simCount = 1;
                }
                int iconIndex = simCount == 1 ? R.mipmap.ic_qg : R.mipmap.ic_qg_qg;
                String noNetwork = context.getString(R.string.no_network);
                appState.cellTag = noNetwork;
                appState.tagText = noNetwork;
                // The small icon is replaced only when a tag or level flag is set or forcePost is
                // true.
                configureNotification(context, iconIndex, simCount, false, tagFlag0 || levelFlag0 || tagFlag1 || levelFlag1 || forcePost);
            }
            return;
        }
        if (!forcePost && !changeFlag0 && !changeFlag1) return;

        boolean isDualSim;
        // With both cells present it is dual SIM. With one, simCount becomes 1 and cellSignalInfo
        // refers to whichever cell exists.
        if (cellSignalInfo0 != null) {
            cellSignalInfo = cellSignalInfo0;
            if (cellSignalInfoA != null) {
                isDualSim = true;
            } else {
                simCount = 1;
                isDualSim = false;
            }
        } else {
            // 1 signal only
            simCount = 1;
            isDualSim = false;
        }
        int iconIndex;
        if (simCount == 1) {
            // mapNetworkType returns 0 to 8, used directly as the index. Indexes 7 and 8 both give
            // ic_5g.
            int netType = getIconIndex(cellSignalInfo.networkType, cellSignalInfo.technology, cellSignalInfo.displayInfo);
            int[] resGridR = {R.mipmap.ic_qg, R.mipmap.ic_2g, R.mipmap.ic_2p5g, R.mipmap.ic_3g, R.mipmap.ic_3p5g, R.mipmap.ic_4g, R.mipmap.ic_4gplus, R.mipmap.ic_5g, R.mipmap.ic_5g};
            iconIndex = resGridR[netType];
        } else {
            // 9 x 9 grid: primary network row, secondary network column
            int index = getIconIndex(cellSignalInfo.networkType, cellSignalInfo.technology, cellSignalInfo.displayInfo) * 9
                    + getIconIndex(cellSignalInfoA.networkType, cellSignalInfoA.technology, cellSignalInfoA.displayInfo);
            int[] resGrid2R = {R.mipmap.ic_qg_qg, R.mipmap.ic_qg_2g, R.mipmap.ic_qg_2p5g, R.mipmap.ic_qg_3g, R.mipmap.ic_qg_3p5g, R.mipmap.ic_qg_4g, R.mipmap.ic_qg_4gplus, R.mipmap.ic_qg_5g, R.mipmap.ic_qg_5g,
                    R.mipmap.ic_2g_qg, R.mipmap.ic_2g_2g, R.mipmap.ic_2g_2p5g, R.mipmap.ic_2g_3g, R.mipmap.ic_2g_3p5g, R.mipmap.ic_2g_4g, R.mipmap.ic_2g_4gplus, R.mipmap.ic_2g_5g, R.mipmap.ic_2g_5g,
                    R.mipmap.ic_2p5g_qg, R.mipmap.ic_2p5g_2g, R.mipmap.ic_2p5g_2p5g, R.mipmap.ic_2p5g_3g, R.mipmap.ic_2p5g_3p5g, R.mipmap.ic_2p5g_4g, R.mipmap.ic_2p5g_4gplus, R.mipmap.ic_2p5g_5g, R.mipmap.ic_2p5g_5g,
                    R.mipmap.ic_3g_qg, R.mipmap.ic_3g_2g, R.mipmap.ic_3g_2p5g, R.mipmap.ic_3g_3g, R.mipmap.ic_3g_3p5g, R.mipmap.ic_3g_4g, R.mipmap.ic_3g_4gplus, R.mipmap.ic_3g_5g, R.mipmap.ic_3g_5g,
                    R.mipmap.ic_3p5g_qg, R.mipmap.ic_3p5g_2g, R.mipmap.ic_3p5g_2p5g, R.mipmap.ic_3p5g_3g, R.mipmap.ic_3p5g_3p5g, R.mipmap.ic_3p5g_4g, R.mipmap.ic_3p5g_4gplus, R.mipmap.ic_3p5g_5g, R.mipmap.ic_3p5g_5g,
                    R.mipmap.ic_4g_qg, R.mipmap.ic_4g_2g, R.mipmap.ic_4g_2p5g, R.mipmap.ic_4g_3g, R.mipmap.ic_4g_3p5g, R.mipmap.ic_4g_4g, R.mipmap.ic_4g_4gplus, R.mipmap.ic_4g_5g, R.mipmap.ic_4g_5g,
                    R.mipmap.ic_4gplus_qg, R.mipmap.ic_4gplus_2g, R.mipmap.ic_4gplus_2p5g, R.mipmap.ic_4gplus_3g, R.mipmap.ic_4gplus_3p5g, R.mipmap.ic_4gplus_4g, R.mipmap.ic_4gplus_4gplus, R.mipmap.ic_4gplus_5g, R.mipmap.ic_4gplus_5g,
                    R.mipmap.ic_5g_qg, R.mipmap.ic_5g_2g, R.mipmap.ic_5g_2p5g, R.mipmap.ic_5g_3g, R.mipmap.ic_5g_3p5g, R.mipmap.ic_5g_4g, R.mipmap.ic_5g_4gplus, R.mipmap.ic_5g_5g, R.mipmap.ic_5g_5g,
                    R.mipmap.ic_5g_qg, R.mipmap.ic_5g_2g, R.mipmap.ic_5g_2p5g, R.mipmap.ic_5g_3g, R.mipmap.ic_5g_3p5g, R.mipmap.ic_5g_4g, R.mipmap.ic_5g_4gplus, R.mipmap.ic_5g_5g, R.mipmap.ic_5g_5g
            };
            iconIndex = resGrid2R[index];
        }
        String radio0Sim;
        // A scanned cell shows "--" instead of its summary.
        if (cellSignalInfo.scanned) {
            radio0Sim = "--";
        } else {
            radio0Sim = cellSignalInfo.getSummary();
        }
        // Dual SIM keeps "--" when the secondary cell is scanned. Single SIM sets null, which
        // postNotification ignores because it then shows only cellTag.
        String radio1Sim = "--";
        if (isDualSim) {
            if (!cellSignalInfoA.scanned) {
                radio1Sim = cellSignalInfoA.getSummary();
            }
        } else {
            radio1Sim = null;
        }
        // Skip reposting when both labels are unchanged
        if (radio0Sim.equals(appState.cellTag) && isDualSim
                && radio1Sim.equals(appState.tagText) && !forcePost) {
            return;
        }
        if (appState.eventMillis > 580L) {
            CellInfoUtils.checkReleaseFile(context.getAssets(), context.getResources());
        }

        // Stored before posting, because postNotification reads the text from appState.cellTag and
        // tagText, not from these locals.
        appState.cellTag = radio0Sim;
        appState.tagText = radio1Sim;

        // msgFlag false makes the notification not ongoing, so the user can swipe it away.
        configureNotification(context, iconIndex, simCount, false, tagFlag0 || levelFlag0 || tagFlag1 || levelFlag1 || forcePost);
    }

    /**
     * msgFlag sets whether the notification is ongoing. The small icon changes only when forcePost
     * is true. Exceptions are swallowed, so a failed post never reaches the caller. The builder is
     * picked by appState.isOreoOrLater here, but by SDK_INT in postNotification. Both must pick the
     * same builder or nothing is posted.
     */
    public void configureNotification(Context context, int iconIndex, int simCount, boolean msgFlag, boolean forcePost) {


        if (appState.isOreoOrLater) {
            try {
                if (appState.legacyNotificationBuilder != null) {
                    appState.legacyNotificationBuilder.setOngoing(msgFlag);

                    if (forcePost) {
                        appState.legacyNotificationBuilder.setSmallIcon(iconIndex);
                    }
                    postNotification(context, simCount);
                }

            } catch (Exception ignored) {
            }
        } else {
            try {
                if (appState.notificationBuilder != null) {
                    appState.notificationBuilder.setOngoing(msgFlag);
                    // Priority is set only on the pre-O builder; on API 26 and later the channel's
                    // importance takes its place.
                    appState.notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
                    if (forcePost) {
                        appState.notificationBuilder.setSmallIcon(iconIndex);
                    }
                    postNotification(context, simCount);
                }

            } catch (Exception ignored) {
            }
        }


    }
    /**
     * Single SIM shows the app name and cellTag with no style. Dual SIM puts one slot in the title
     * and the other in the text, also as BigTextStyle. Every post uses id appState.notificationIdPrimary, so
     * it replaces the previous notification.
     */
    public void postNotification(Context context, int simCount) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (appState.legacyNotificationBuilder != null) {
                if (simCount ==1) {
                    String title = context.getString(R.string.app_name);
                    appState.legacyNotificationBuilder.setContentTitle(title);
                    appState.legacyNotificationBuilder.setContentText(appState.cellTag);
                    appState.legacyNotificationBuilder.setStyle(null);
                } else {
                    // Dual Sim
                    String sim1 = context.getString(R.string.sim) + appState.firstSim + " :: ";
                    // The other slot is 3 − firstSim: if firstSim is 1 the second label reads 2,
                    // and if it is 2 it reads 1.
                    String sim2 = context.getString(R.string.sim) + (3 - appState.firstSim) + " :: ";
                    // Long Text
                    Notification.BigTextStyle bigText = new Notification.BigTextStyle();
                    if(appState.lowSignalFlag) {
                        String lowSignalTag0;
                        lowSignalTag0 = appState.cellTag + "";
                        String lowSignalTag1;
                        lowSignalTag1 = appState.tagText + "";
                        appState.legacyNotificationBuilder.setContentTitle(sim1 + lowSignalTag0);
                        appState.legacyNotificationBuilder.setContentText(sim2 + lowSignalTag1);
                        bigText.setBigContentTitle(sim1 + lowSignalTag0);
                        bigText.bigText(sim2 + lowSignalTag1);
                    } else {
                        appState.legacyNotificationBuilder.setContentTitle(sim1 + appState.cellTag);
                        appState.legacyNotificationBuilder.setContentText(sim2 + appState.tagText);
                        bigText.setBigContentTitle(sim1 + appState.cellTag);
                        bigText.bigText(sim2 + appState.tagText);
                    }
                    appState.legacyNotificationBuilder.setStyle(bigText);
                }
                // A failure in build or notify is swallowed, so the previous notification stays as
                // it was.
                if (appState.getNotificationManager(context.getApplicationContext()) != null) {
                    try {
                        appState.getNotificationManager(context.getApplicationContext()).notify(appState.notificationIdPrimary, appState.legacyNotificationBuilder.build());
                    } catch (Exception ignored) {
                    }
                }

            }
        } else {
            if (appState.notificationBuilder != null) {
                if (simCount ==1) {
                    String title = context.getString(R.string.app_name);
                    appState.notificationBuilder.setContentTitle(title);
                    appState.notificationBuilder.setContentText(appState.cellTag);
                    appState.notificationBuilder.setStyle(null);
                } else {
                    // Dual Sim
                    String sim1 = context.getString(R.string.sim) + appState.firstSim + " :: ";
                    String sim2 = context.getString(R.string.sim) + (3 - appState.firstSim) + " :: ";
                    // Long Text
                    NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();
                    if(appState.lowSignalFlag) {
                        String lowSignalTag0;
                        lowSignalTag0 = appState.cellTag + "";
                        String lowSignalTag1;
                        lowSignalTag1 = appState.tagText + "";
                        appState.notificationBuilder.setContentTitle(sim1 + lowSignalTag0);
                        appState.notificationBuilder.setContentText(sim2 + lowSignalTag1);
                        bigText.setBigContentTitle(sim1 + lowSignalTag0);
                        bigText.bigText(sim2 + lowSignalTag1);
                    } else {
                        appState.notificationBuilder.setContentTitle(sim1 + appState.cellTag);
                        appState.notificationBuilder.setContentText(sim2 + appState.tagText);
                        bigText.setBigContentTitle(sim1 + appState.cellTag);
                        bigText.bigText(sim2 + appState.tagText);
                    }
                    appState.notificationBuilder.setStyle(bigText);
                }
                if (appState.getNotificationManager(context.getApplicationContext()) != null) {
                    try {
                        appState.getNotificationManager(context.getApplicationContext()).notify(appState.notificationIdPrimary, appState.notificationBuilder.build());
                    } catch (Exception ignored) {
                    }
                }

            }
        }
    }

    @SuppressWarnings("ConstantConditions")
    public static int getIconIndex(int networkType, String radio, TelephonyDisplayInfo tbi) {
        return (mapNetworkType(networkType, radio, CellInfoManager.isNrOverride(tbi),
                CellInfoManager.isNrNetwork(tbi) && CellInfoManager.isNrOverride(tbi)));
    }

    /**
     * Returns 0 to 8, the index into the icon arrays: 0 is qg, 1 is 2g, 2 is 2p5g, 3 is 3g, 4 is
     * 3p5g, 5 is 4g, 6 is 4gplus, and 7 and 8 are 5g. Example: LTE with useNetOverride true and
     * useNrRadioOverride false gives 6; with both true it gives 7.
     */
    public static int mapNetworkType(int networkType, String radio, boolean useNetOverride, boolean useNrRadioOverride) {
        switch (networkType) {
            // An unknown type falls back on the radio string. A null or unmatched radio gives 0.
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                if (radio == null) return 0;
                // 5G(SA) type is not available in TelephonyManager
                switch (radio) {
                    case "GSM":
                        return 1;
                    case "UMTS":
                        return 3;
                    case "LTE":
                    case "LTECDMA":
                        // useNrRadioOverride wins over useNetOverride: whenever it is true the
                        // result is 7, whatever the other flag says.
                        if (useNetOverride) return (useNrRadioOverride ? 7 : 6);
                        else return (useNrRadioOverride ? 7 : 5);
                    case "CDMA":
                        return 3;
                    case "5G(SA)":
                        return 8;
                }
                break;
            case TelephonyManager.NETWORK_TYPE_NR:
                return 8;
            case 19:    // LTE carrier aggregation (hidden constant)
                return 6;
            case TelephonyManager.NETWORK_TYPE_LTE:
                if (useNetOverride) return (useNrRadioOverride ? 7 : 6);
                else return (useNrRadioOverride ? 7 : 5);
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_HSPA:
                return 4;
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                return 4;
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                return 4;
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                return 4;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                return 3;
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
                return 2;
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return 2;
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return 3;
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return 1;
        }
        return 0;
    }
    /**
     * Registers "clevertap_channel_id" at max importance with a badge through CleverTap's static
     * helper. The name and description come from string resources.
     */
    public void createClevertapChannel(Context context, CleverTapAPI cleverTapAPI) {
        String channelId = "clevertap_channel_id";
        String channelName = context.getString(R.string.clevertab_notification_channel_name);
        String channelDescription = context.getString(R.string.clevertab_notification_channel_desc);

        int importance = NotificationManager.IMPORTANCE_MAX;
        boolean showBadge = true;

        CleverTapAPI.createNotificationChannel(context, channelId, channelName, channelDescription, importance, showBadge);
    }
}
