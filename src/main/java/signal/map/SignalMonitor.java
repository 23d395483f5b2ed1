/*
 * Collects mobile signal readings from the SDK and keeps those that have a location and come from
 * the default data SIM. It turns them into aggregate map points and sends them in batches to
 * registered listeners. The constructor, the signal callback and the save callback all post their
 * work to one handler thread, so that work changes the pending list, the collected points and the
 * zone assignments on that thread. Accepted readings wait in pendingSignals until
 * flushPendingSignals converts them, passes each to ZoneManager and appends it to collectedPoints.
 * onDataSaved rebuilds the stored history and empties both in-memory lists. The subscription
 * helpers choose the SIM slot and ids used for filtering and fall back to Integer.MAX_VALUE when
 * none can be read.
 */
package signal.map;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;

import androidx.core.content.ContextCompat;

import com.pelmelix.sdk.M2Sdk;
import com.pelmelix.sdk.interfaces.listener.DataCollectionListener;
import com.pelmelix.sdk.interfaces.listener.NetworkInfoListener;
import com.pelmelix.sdk.utility.M2SdkLogger;
import com.pelmelix.sdk.vo.MobileNetworkSignalInfo;
import com.pelmelix.signalhistory.maps.utils.SignalHistoryAggregator;

import app.chart.HandlerThreads;
import app.signal.SignalDatabase;
import signal.listener.MonitorListener;
import model.AggregatePoint;
import model.SignalSample;
import signal.SignalRecord;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.ConcurrentModificationException;
import java.util.List;

public class SignalMonitor implements DataCollectionListener, NetworkInfoListener {
    /**
     * Set by the constructor before any posted work runs; a second construction throws, and
     * getInstance then returns this one.
     */
    private static SignalMonitor instance;
    public static boolean enabled = false;

    /**
     * Built on the handler thread by the constructor's posted task or by onDataSaved, and null
     * until one of them runs.
     */
    SignalHistoryAggregator historyStore;
    Context context;
    ArrayList<MonitorListener> listeners = new ArrayList<>( );
    /**
     * Raw readings accepted by signalStrengthChanged but not yet converted; both
     * flushPendingSignals and onDataSaved empty it.
     */
    private ArrayList<MobileNetworkSignalInfo> pendingSignals = new ArrayList<>( );
    private SubscriptionManager subscriptionManager = null;
    private SharedPreferences preferences;
    private Handler handler;
    /**
     * Converted points in arrival order since the last save; ZoneManager reads this list to fill
     * zones it loads or adds.
     */
    public ArrayList<SignalRecord> collectedPoints = new ArrayList<>( );

    /**
     * Uptime before which no new batch is sent; starting at -1 lets the first accepted reading go
     * out at once.
     */
    long lastEmitTime = -1;
    /**
     * Number of acquire calls not yet matched by release; batches reach listeners only while this
     * is above zero.
     */
    int activeRequests = 0;

    ZoneManager zoneManager;

    M2SdkLogger logger = M2SdkLogger.getLogger( );

    public SignalMonitor(Context context) throws Exception {
        if ( instance != null ) {
            throw new Exception( "This is a singleton.  Only one instance should be created." );
        }
        instance = this;
        this.context = context;
        preferences = PreferenceManager.getDefaultSharedPreferences( context );
        zoneManager = ZoneManager.getInstance( this.context );

        // One dedicated thread runs setup and every signal and save callback, in the order they
        // are posted.
        handler = HandlerThreads.newHandlerThread( "ApplicationThread" );

        // Setup runs on that thread, so the constructor returns before the SDK listener is
        // registered or the tables exist.
        handler.post( new Runnable( )
        {
            @Override
            public void run() {
                M2Sdk.registerListener( SignalMonitor.this );
                SignalDatabase database = SignalDatabase.getInstance( SignalMonitor.this.context );
                database.createAggregateTables( new int[]{ 3, 5, 7, 9, 11, 13, 15, 17, 19, 21, 22 } );
                database.onCreateHistoryTables( );
                database.createCustomTables( database.getWritableDatabase( ) );

                // Stores local midnight of the first launch day as initial_time, and does so only
                // once because the flag is saved with it.
                if ( !preferences.getBoolean( "first_run_complete", false ) ) {
                    SharedPreferences.Editor editor = preferences.edit( );

                    Calendar calendar = Calendar.getInstance( );
                    calendar.set( Calendar.HOUR_OF_DAY, 0 );
                    calendar.set( Calendar.MINUTE, 0 );
                    calendar.set( Calendar.SECOND, 0 );
                    calendar.set( Calendar.MILLISECOND, 0 );
                    editor.putBoolean( "first_run_complete", true );
                    editor.putLong( "initial_time", calendar.getTimeInMillis( ) );
                    editor.apply( );
                }
                // The aggregator is built after the tables are created so that updateHistory finds
                // them; listeners are told only after it finishes.
                historyStore = new SignalHistoryAggregator( SignalMonitor.this.context );
                historyStore.updateHistory( );
                notifyDataRefreshed( );
            }
        } );
    }

    /**
     * Copies the list under the lock so callbacks run without holding it and can add or remove
     * listeners while being notified.
     */
    private ArrayList<MonitorListener> snapshotListeners() {
        synchronized ( listeners ) {
            return new ArrayList<>( listeners );
        }
    }

    private void notifyDataRefreshed() {
        for ( MonitorListener listener : snapshotListeners( ) ) {
            listener.onDataRefreshed( );
        }
    }

    private void notifyPointsAdded(ArrayList<SignalRecord> signalSamples) {
        for ( MonitorListener listener : snapshotListeners( ) ) {
            listener.onPointsAdded( signalSamples );
        }
    }

    public static SignalMonitor getInstance(Context context) {
        if ( instance == null ) {
            try {
                instance = new SignalMonitor( context );
            } catch ( Exception e ) {
                e.printStackTrace( );
            }
        }
        return instance;
    }

    // Start of the time window for the given period; period 3 has no lower bound
    public static long getPeriodStartMillis(int period) {
        // Any period other than 0 to 3 changes no field and returns the current time.
        Calendar calendar = Calendar.getInstance( );
        if ( period == 2 ) {
            calendar.set( Calendar.DAY_OF_MONTH, 1 );
            calendar.set( Calendar.HOUR_OF_DAY, 0 );
            calendar.set( Calendar.MINUTE, 0 );
            calendar.set( Calendar.SECOND, 0 );
            calendar.set( Calendar.MILLISECOND, 0 );
            // Goes back to the first of this month and then five months earlier, a six-month
            // window that includes the current month.
            calendar.add( Calendar.MONTH, -5 );
        } else if ( period == 3 ) {
            return 0;
        } else if ( period == 1 ) {

            // Setting Sunday as the first day before setting DAY_OF_WEEK to 1 moves to the Sunday
            // that starts the current week, whatever the locale; seven weeks back gives eight
            // weeks in all.
            calendar.setFirstDayOfWeek( Calendar.SUNDAY );
            calendar.set( Calendar.DAY_OF_WEEK, 1 );
            calendar.set( Calendar.HOUR_OF_DAY, 0 );
            calendar.set( Calendar.MINUTE, 0 );
            calendar.set( Calendar.SECOND, 0 );
            calendar.set( Calendar.MILLISECOND, 0 );
            calendar.add( Calendar.WEEK_OF_YEAR, -7 );
        } else if ( period == 0 ) {
            calendar.set( Calendar.HOUR_OF_DAY, 0 );
            calendar.set( Calendar.MINUTE, 0 );
            calendar.set( Calendar.SECOND, 0 );
            calendar.set( Calendar.MILLISECOND, 0 );
            // Midnight six days ago gives seven calendar days including today; run on a Friday
            // afternoon, this yields the start of the previous Saturday.
            calendar.add( Calendar.DAY_OF_YEAR, -6 );
        }
        return calendar.getTimeInMillis( );
    }

    public static SubscriptionInfo[] getActiveSubscriptions(Context context, SubscriptionManager subscriptionManager) {
        // Stays null, and is never an empty array, when there is no manager, the permission is
        // missing, the API level is below 22, the list is empty or the list changes while it is
        // read.
        SubscriptionInfo[] activeSubscriptions = null;

        if ( subscriptionManager != null && ContextCompat.checkSelfPermission( context, android.Manifest.permission.READ_PHONE_STATE )
                == PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= 22 ) {

            try {
                List activeSubscriptionList = subscriptionManager.getActiveSubscriptionInfoList( );
                if ( activeSubscriptionList != null && activeSubscriptionList.size( ) > 0 ) {
                    activeSubscriptions = ( SubscriptionInfo[] ) activeSubscriptionList
                            .toArray( new SubscriptionInfo[activeSubscriptionList.size( )] );
                }
            } catch ( ConcurrentModificationException ex ) {
                ex.printStackTrace( );
            }
        }

        return activeSubscriptions;
    }

    // Moves pending signals into collected points, skipping samples whose network type is 1 or 2 (unknown, IWLAN)
    public int flushPendingSignals() {
        int c = 0;
        for ( MobileNetworkSignalInfo in : pendingSignals ) {
            SignalSample sample    = SignalHistoryAggregator.toMobileSample( in );
            if ( sample.getNetworkType( ) != 2
                    && sample.getNetworkType( ) != 1 ) {
                c++;
                AggregatePoint point = SignalHistoryAggregator.toHistoryBucket( sample );
                collectedPoints.add( point );
                zoneManager.assignPoint( point );
            }
        }
        pendingSignals.clear( );
        return c;
    }


    /**
     * On API 24 and above, returns the slot of the active SIM whose id equals the default data
     * subscription; below 24, only a single active SIM gives an answer. Integer.MAX_VALUE means
     * unknown, and no reading's slot matches it.
     */
    public int getDefaultSimSlot() {
        if ( Build.VERSION.SDK_INT >= 22 && ContextCompat.checkSelfPermission( context, android.Manifest.permission.READ_PHONE_STATE )
                == PackageManager.PERMISSION_GRANTED ) {
            SubscriptionManager subscriptionManager = getSubscriptionManager( context );

            SubscriptionInfo[] activeSubscriptions = getActiveSubscriptions( context, subscriptionManager );

            if ( activeSubscriptions != null ) {
                if ( Build.VERSION.SDK_INT >= 24 ) {

                    int systemDefaultDataSubscriptionId = SubscriptionManager.getDefaultDataSubscriptionId( );
                    for ( SubscriptionInfo s : activeSubscriptions ) {
                        if ( s.getSubscriptionId( ) == systemDefaultDataSubscriptionId ) {
                            return s.getSimSlotIndex( );
                        }
                    }
                }else if(activeSubscriptions.length == 1){
                    return  activeSubscriptions[0].getSimSlotIndex( );
                }
            }
        }
        return Integer.MAX_VALUE;
    }

    public int getDefaultSubscriptionId() {
        // On API 24 and above the system default is used as is, and -1 falls through to
        // Integer.MAX_VALUE without checking active SIMs; on 22 and 23 the first active
        // subscription is taken.
        if ( Build.VERSION.SDK_INT >= 24 ) {
            int systemDefaultDataSubscriptionId = SubscriptionManager.getDefaultDataSubscriptionId( );
            if ( systemDefaultDataSubscriptionId != -1 ) {
                return systemDefaultDataSubscriptionId;
            }
        } else if ( Build.VERSION.SDK_INT >= 22 && ContextCompat.checkSelfPermission( context, android.Manifest.permission.READ_PHONE_STATE )
                == PackageManager.PERMISSION_GRANTED ) {
            SubscriptionManager subscriptionManager = getSubscriptionManager( context );

            SubscriptionInfo[] activeSubscriptions = getActiveSubscriptions( context, subscriptionManager );

            if ( activeSubscriptions != null && activeSubscriptions.length > 0 ) {
                return activeSubscriptions[0].getSubscriptionId( );
            }
        }
        return Integer.MAX_VALUE;
    }

    public SubscriptionManager getSubscriptionManager(Context context) {
        // Cached after the first successful lookup; below API 22 it stays null, which callers
        // treat as no subscription data.
        if ( subscriptionManager == null ) {
            if ( Build.VERSION.SDK_INT >= 22 ) {
                subscriptionManager = ( SubscriptionManager ) context.getApplicationContext( ).getSystemService( "telephony_subscription_service" );
                // Falls back to SubscriptionManager.from when the lookup by service name gives
                // null.
                if ( subscriptionManager == null ) {
                    subscriptionManager =
                            SubscriptionManager.from( context.getApplicationContext( ) );
                }
            }
        }
        return subscriptionManager;
    }

    @Override
    public void onDataCollected(int i) {

    }

    @Override
    public void onDataSaved() {
        // A save can arrive before the constructor's posted task has built the aggregator.
        if ( historyStore == null ) {
            historyStore = new SignalHistoryAggregator( context );
        }

        // Once history is rebuilt from saved data, the in-memory points are no longer needed, so
        // both lists are emptied and zones are reloaded before listeners refresh.
        handler.post( new Runnable( ) {
            @Override
            public void run() {
                historyStore.updateHistory( );
                pendingSignals.clear( );
                collectedPoints.clear( );
                zoneManager.loadZones( );
                notifyDataRefreshed( );
            }
        } );
    }

    /**
     * Returns 1 when the count cannot be read, which makes signalStrengthChanged accept readings
     * from any slot.
     */
    public int getSubscriptionCount() {
        SubscriptionManager subscriptionManager = getSubscriptionManager( context );

        if ( subscriptionManager != null && ContextCompat.checkSelfPermission( context, android.Manifest.permission.READ_PHONE_STATE ) == PackageManager.PERMISSION_GRANTED ) {
            SubscriptionInfo[] activeSubscriptions = getActiveSubscriptions( context, subscriptionManager );
            if ( activeSubscriptions == null ) {
                return 1;
            } else {
                return activeSubscriptions.length;
            }
        }
        return 1;
    }

    public int[] getSubscriptionIds() {
        SubscriptionManager subscriptionManager = getSubscriptionManager( context );
        if ( subscriptionManager != null && ContextCompat.checkSelfPermission( context, android.Manifest.permission.READ_PHONE_STATE ) == PackageManager.PERMISSION_GRANTED ) {

            SubscriptionInfo[] activeSubscriptions = getActiveSubscriptions( context, subscriptionManager );

            if ( activeSubscriptions != null ) {
                int[] subscriptionIds = new int[activeSubscriptions.length];
                for ( int i = 0; i < activeSubscriptions.length; i++ ) {
                    subscriptionIds[i] = activeSubscriptions[i].getSubscriptionId( );
                }
                return subscriptionIds;
            }
        } else if ( Build.VERSION.SDK_INT >= 24 ) {
            int systemDefaultDataSubscriptionId = SubscriptionManager.getDefaultDataSubscriptionId( );
            if ( systemDefaultDataSubscriptionId != -1 ) {
                return new int[]{ systemDefaultDataSubscriptionId };
            }
        }
        return new int[]{ Integer.MAX_VALUE };
    }

    @Override
    public void signalStrengthChanged(final MobileNetworkSignalInfo signal) {
        logger.d( "NetworkMonitoringController", "SignalHistory " );
        // Posting puts readings in order with the flushes and clears on the same thread.
        handler.post( new Runnable( ) {
            public void run() {
                if ( signal == null ) {
                    return;
                }

                // Readings without a position are dropped; when more than one SIM is active, only
                // readings from the default data slot are kept.
                if ( signal.latitude != null && signal.longitude != null
                        && ( getSubscriptionCount( ) == 1 || getDefaultSimSlot( ) == signal.simSlot ) ) {
                    pendingSignals.add( signal );
                    // Notify listeners at most once every five seconds while someone is listening
                    if ( activeRequests > 0 ) {
                        // Example: a batch sent at uptime 10000 sets the limit to 15000, readings
                        // at 12000 only queue, and the first reading after 15000 flushes every
                        // queued one together. Readings that arrive while no request is held stay
                        // queued until a later flush or onDataSaved.
                        if ( lastEmitTime < SystemClock.uptimeMillis( ) ) {
                            int pointCount = flushPendingSignals( );

                            ArrayList<SignalRecord> latestSamples = takeLastPoints( pointCount );
                            notifyPointsAdded( latestSamples );
                            lastEmitTime = SystemClock.uptimeMillis( ) + 5000;
                        }
                    }
                }
            }
        } );
    }

    /**
     * flushPendingSignals appends its points at the end, so the last pointCount entries are the
     * new ones; with 10 points and a count of 3, this copies indices 7 to 9. The copy means
     * listeners do not see later changes to collectedPoints.
     */
    private ArrayList<SignalRecord> takeLastPoints(int pointCount) {
        return new ArrayList<>( collectedPoints.subList( collectedPoints.size( )
                - pointCount, collectedPoints.size( ) ) );
    }

    public void addListener(MonitorListener listener) {
        synchronized ( listeners ) {
            listeners.add( listener );
        }
    }

    /**
     * Pair each call with release; the count has no floor, so an extra release leaves it at zero
     * or below and stops batches.
     */
    public void acquire() {
        activeRequests++;
    }

    public void removeListener(MonitorListener listener) {
        synchronized ( listeners ) {
            listeners.remove( listener );
        }
    }

    public void release() {
        activeRequests--;
    }
}
