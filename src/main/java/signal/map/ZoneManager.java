/*
 * Keeps the user-drawn areas read from the database and records which collected signal points fall
 * inside each polygon. The zone list stays null until getZones or loadZones reads it. Loading a
 * list or adding a zone runs every point SignalMonitor has collected through the polygon test, and
 * SignalMonitor calls assignPoint for each newly flushed point. Additions, removals and reloads
 * are reported to ItemListener instances, and a stored index picks the zone that getSelectedZone
 * returns.
 */
package signal.map;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;

import app.signal.SignalDatabase;
import geo.PolygonUtils;
import signal.listener.ItemListener;
import model.AggregatePoint;
import model.CustomArea;
import signal.SignalRecord;

import java.util.ArrayList;

public class ZoneManager {
    Context context;
    SignalDatabase database;
    /**
     * Null until loaded, or when the database returns none; assignPoint does nothing in that
     * state.
     */
    private ArrayList<CustomArea> zones = null;
    /**
     * Index into zones used by getSelectedZone; selectLast moves it to the newest zone.
     */
    private int selectedIndex = 0;
    private static ZoneManager instance;

    private ArrayList<ItemListener> listeners = new ArrayList<>( );

    public ZoneManager(Context context) throws Exception {
        if ( instance != null ) {
            throw new Exception( "This is a singleton.  Only one instance should be created." );
        }
        this.context = context;
        this.database = SignalDatabase.getInstance( this.context );
        instance = this;
    }

    public static ZoneManager getInstance(Context context) {
        if ( instance == null ) {
            try {
                instance = new ZoneManager( context );
            } catch ( Exception e ) {
                e.printStackTrace( );
            }
        }
        return instance;
    }

    public void addZone(ArrayList<LatLng> points, String name) {
        // Loads the stored zones first, so the new one is added to the list once.
        getZones( );
        int zoneId = database.saveCustomArea( points, name );

        CustomArea zone = database.getCustomArea( zoneId );

        // Fills the new zone with every point collected since the last save before listeners are
        // told about it.
        for ( SignalRecord r : SignalMonitor.getInstance( context ).collectedPoints ) {
            assignPointToZone( ( AggregatePoint ) r, zone );
        }

        this.zones.add( zone );
        notifyZoneAdded( zone );
    }

    public void assignPoint(AggregatePoint aggregateFixedPoint) {
        if ( zones == null ) {
            return;
        }
        for ( CustomArea rec : zones ) {
            assignPointToZone( aggregateFixedPoint, rec );
        }
    }

    public void notifyZoneAdded(CustomArea zone) {
        for ( ItemListener l : listeners ) {
            l.onZoneAdded( zone );
        }
    }

    public void notifyRefresh() {
        for ( ItemListener l : listeners ) {
            l.onZonesChanged( );
        }
    }

    public void notifyZoneRemoved(CustomArea zone) {
        for ( ItemListener l : listeners ) {
            l.onZoneRemoved( zone );
        }
    }

    /**
     * A point inside the polygon is passed to the zone twice, once through addRecentSample and
     * once through addSample.
     */
    public void assignPointToZone(AggregatePoint aggregateFixedPoint, CustomArea rec) {
        if ( PolygonUtils.containsLatLng(
                new LatLng( aggregateFixedPoint.getLatitude( ), aggregateFixedPoint.getLongitude( ) ),
                rec.points, true ) ) {
            rec.addRecentSample( aggregateFixedPoint, 0, 0 );
            rec.addSample( aggregateFixedPoint );
        }
    }

    /**
     * Listeners learn of the removal while the zone is still in the list, then get a general
     * refresh after it is deleted and dropped.
     */
    public void removeZone(CustomArea zone) {
        notifyZoneRemoved( zone );
        database.deleteCustomArea( zone.id );
        zones.remove( zone );
        notifyRefresh( );
    }

    public ArrayList<CustomArea> getZones() {
        if ( zones == null ) {
            loadZones( );
        }
        return zones;
    }

    public void selectLast() {
        if ( zones != null ) {
            if ( zones.size( ) > 0 ) {
                selectedIndex = zones.size( ) - 1;
            }
        }
    }

    /**
     * Replaces the list with a fresh read, so samples added earlier are discarded and all
     * collected points are assigned again.
     */
    synchronized public void loadZones() {
        this.zones = SignalDatabase.getInstance( context ).getCustomAreas( );
        if ( this.zones == null ) {
            return;
        }

        for ( SignalRecord point : SignalMonitor.getInstance( context ).collectedPoints ) {
            assignPoint( ( AggregatePoint ) point );
        }
    }

    public void addListener(ItemListener itemListener) {
        listeners.add( itemListener );
    }

    public CustomArea getSelectedZone() {
        return zones.get( selectedIndex );
    }

    public void removeListener(ItemListener zoneItemListener) {
        listeners.remove( zoneItemListener );
    }

    public void setSelectedIndex(int selectedZoneIndex) {
        this.selectedIndex = selectedZoneIndex;
    }
}
