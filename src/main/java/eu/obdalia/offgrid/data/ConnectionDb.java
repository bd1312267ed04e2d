/*
 * Stores the connections of a game round in two lists, built ones and planned ones, and answers
 * the lookups, counts and checks the rest of the game runs on them. Most queries look only at
 * built connections; planned ones have their own add, remove and search methods. New connections
 * take ids from connCounter, which replace moves past the highest loaded id. Changes are announced
 * by triggerUpdated, which also sets isDirty, and the JSON form writes both lists into one array
 * that the loading constructor splits again by type.
 */
package eu.obdalia.offgrid.data;

import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.android.gms.maps.model.LatLngBounds;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class ConnectionDb {

    /**
     * Next id to hand out; starts at 1 so no connection gets id 0.
     */
    private int connCounter;

    /**
     * True if any modification done.
     */
    boolean isDirty = false;

    /**
     * Fires when database is changed.
     */
    private MutableLiveData<Long> updated = new MutableLiveData<>();

    /**
     * Copy-on-write lists let callers iterate while connections are added or removed, each
     * iterator working on a snapshot.
     */
    private CopyOnWriteArrayList<Connection> connections;
    private CopyOnWriteArrayList<Connection> plannedConnections;

    ConnectionDb() {
        connections = new CopyOnWriteArrayList<>();
        plannedConnections = new CopyOnWriteArrayList<>();
        connCounter = 1;
    }

    ConnectionDb(int version, JSONArray data, FacilityDb facdb) throws JSONException {
        connections = new CopyOnWriteArrayList<>();
        plannedConnections = new CopyOnWriteArrayList<>();
        // The counter is left at 1 here; ids come from the JSON, and replace later advances the
        // counter past them.
        connCounter = 1;

        for(int i = 0; i < data.length(); i++){
            try {
                Connection c = new Connection(version, data.getJSONObject(i), facdb);
                if(c.isPlanned()) {
                    this.plannedConnections.add(c);
                }
                else {
                    this.connections.add(c);
                }
            }
            catch (Connection.FacNotFoundException e) {
                Log.d("DEBUG", "Dropping a connection without facility. This exist due to a bug in the planned connections, when fac was removed, the user must be able to start the game without crashing.");
            }
        }
    }

    JSONArray toJSON() throws JSONException {
        JSONArray connL = new JSONArray();
        int connCount = 0;
        for(Connection c : this.connections){
            connL.put(connCount, c.toJSON());
            ++connCount;
        }

        // Planned connections follow the built ones in the same array; the loader tells them apart
        // by their PLANNED type.
        for(Connection c : this.plannedConnections){
            connL.put(connCount, c.toJSON());
            ++connCount;
        }

        return connL;
    }

    void calcChecksum(int version, MessageDigest md) {
        // Only built connections feed the checksum, so planned ones can change without affecting
        // it.
        for(Connection c : this.connections){
            c.calcChecksum(version, md);
        }
    }

    /**
     * Flips conveyor belts whose start facility may not export, or whose end facility
     * may not import, the transferred material.
     */
    void adjustDirectionIfNeeded(FacilityDb facdb) {
        for (Connection c : this.connections) {
            if(c.getType() != Connection.CONVEYOR_BELT) {
                continue;
            }

            Facility from = facdb.get(c.getStart());

            Facility to = facdb.get(c.getEnd());

            // A belt is flipped when its start may not export or its end may not import the
            // material; the flipped direction is not checked again.
            if(!from.getType().mayExport(c.materialType) || !to.getType().mayImportMaterial(c.materialType)) {
                c.flipDirection();
            }
        }
    }

    // Admin
    public LiveData<Long> getUpdated() {
        return updated;
    }

    public void triggerUpdated() {
        isDirty = true;

        // postValue allows calls from any thread; observers receive the time of the change.
        updated.postValue(System.currentTimeMillis());
    }

    private void add(Connection c) {
        // The id is consumed for planned connections too, so built and planned ids drawn from one
        // counter never repeat.
        c.setId(connCounter++);
        if(c.isPlanned()) {
            plannedConnections.add(c);
        }
        else {
            connections.add(c);
        }
    }

    // Only User or system created connections
    public boolean addConnection(int connectionType, int start, int end, FacilityDb facilities) {
        // Zero ids and self-links are rejected, and a duplicate is looked for in either direction
        // among built connections only.
        if(start == 0 || end == 0 || start == end) {
            return false;
        }

        final Connection conn = getConnectionBetween(start, end);
        if (conn != null) {
            // Already connected
            return false;
        }

        add(new Connection(connectionType, start, end, facilities));
        facilities.clearCountCaches();
        return true;
    }

    /**
     * The match ignores direction, so asking for (3, 7) finds a connection stored as 7-3.
     */
    Connection getConnectionBetween(int start, int end) {
        for(Connection c : this.connections) {
            if((c.start == start && c.end == end) ||
               (c.start == end && c.end == start)) {
                return c;
            }
        }
        return null;
    }

    /**
     * Only built connections are searched; a planned connection's id returns null.
     */
    public Connection get(int id) {
        for(Connection c : this.connections) {
            if (c.getId() == id) {
                return c;
            }
        }
        return null;
    }

    void replace(ConnectionDb other) {
        // The lists are taken over by reference, so both databases share them afterwards.
        this.connections = other.connections;
        this.plannedConnections = other.plannedConnections;
        this.triggerUpdated();

        // Advance connection counter past the loaded ids
        for (Connection c : this.connections) {
            if (c.id >= this.connCounter) {
                this.connCounter = c.id + 1;
            }
        }
        for (Connection c : this.plannedConnections) {
            if (c.id >= this.connCounter) {
                this.connCounter = c.id + 1;
            }
        }

    }

    /**
     * Get all connections (also partially) in map bounds.
     * @return connections with at least one end inside the bounds
     */
    public List<Connection> getAllIn(LatLngBounds bounds) {
        List<Connection> r = new ArrayList<>();

        if(bounds == null) {
            return r;
        }
        else {
            for (Connection c : this.connections) {
                // A connection crossing the bounds with both ends outside is not returned.
                if (bounds.contains(c.getStartPos()) || bounds.contains(c.getEndPos())) {
                    r.add(c);
                }
            }
        }

        return r;
    }

    public List<Connection> getAllPlannedIn(LatLngBounds bounds) {
        List<Connection> r = new ArrayList<>();

        if(bounds == null) {
            return r;
        }
        else {
            for (Connection c : this.plannedConnections) {
                if (bounds.contains(c.getStartPos()) || bounds.contains(c.getEndPos())) {
                    r.add(c);
                }
            }
        }

        return r;
    }

    /**
     * Get all directly connected facilities.
     * @param facid facility id
     * @return ids of the facilities at the other end of each connection
     */
    public List<Integer> getAllFacilityIdsConnectedToFacility(int facid) {
        List<Integer> r = new ArrayList<>();
        // Facility id 0 is never a valid end, so the result is empty at once.
        if(facid == 0) {
            return r;
        }

        for (Connection c : this.connections) {
            if (c.start == facid) {
                r.add(c.end);
            }
            else if (c.end == facid) {
                r.add(c.start);
            }
        }
        return r;
    }

    public List<Connection> getAllOnFacility(int facid) {
        List<Connection> r = new ArrayList<>();
        if(facid == 0) {
            return r;
        }

        for (Connection c : this.connections) {
            if (c.start == facid || c.end == facid) {
                r.add(c);
            }
        }
        return r;
    }

    public List<Connection> getAllPlannedOnFacility(int facid) {
        List<Connection> r = new ArrayList<>();
        if(facid == 0) {
            return r;
        }

        for (Connection c : this.plannedConnections) {
            if (c.start == facid || c.end == facid) {
                r.add(c);
            }
        }
        return r;
    }

    public List<Connection> getConnectedOfType(int facid, int connectionType) {
        List<Connection> r = new ArrayList<>();
        if(facid == 0) {
            return r;
        }

        for (Connection c : this.connections) {
            if((c.start == facid || c.end == facid)
                    && c.type == connectionType) {
                r.add(c);
            }
        }
        return r;
    }

    /**
     * Whether the facility has an enabled conveyor belt carrying the material.
     * @param facid Facility id to search
     * @param materialType Material carried by the Connection
     */
    public boolean hasActiveConveyorOfMaterial(int facid, int materialType) {
        if(facid == 0) {
            return false;
        }

        // A disabled belt does not count, even when it carries the material.
        for (Connection c : this.connections) {
            if(c.getMaterialType() == materialType
                    && c.getType() == Connection.CONVEYOR_BELT
                    && c.enabled
                    && (c.start == facid || c.end == facid)) {
                return true;
            }
        }
        return false;
    }

    public boolean facilityHasConnection(int facid) {
        for(Connection c : this.connections) {
            if(c.start == facid || c.end == facid) {
                return true;
            }
        }
        return false;
    }

    void clear() {
        // Only built connections are cleared; planned ones stay.
        this.connections.clear();
    }

    public int getCount() {
        return connections.size();
    }

    public int getCountType(int type) {
        int count = 0;
        for (Connection c : this.connections) {
            if(c.getType() == type) {
                ++count;
            }
        }
        return count;
    }

    public int getCountLength() {
        float length = 0;
        for (Connection c : this.connections) {
            length += c.getLength();
        }
        // Lengths are summed as float and truncated once at the end, e.g. 2.6 + 2.6 gives 5, not
        // 4.
        return (int)length;
    }

    /**
     * connectionType is compared with the connection type code.
     */
    public int getCountLength(int connectionType) {
        float length = 0;
        for (Connection c : this.connections) {
            if(c.getType() == connectionType) {
                length += c.getLength();
            }
        }
        return (int)length;
    }

    ArrayList<Connection> getAllEnabledOnFacilityWithMaterialType(int facId, int materialType) {
        ArrayList<Connection> r = new ArrayList<>();
        if(facId == 0) {
            return r;
        }

        for (Connection c : this.connections) {
            if(!c.isEnabled()) {
                continue;
            }
            else if((c.start == facId || c.end == facId)) {
                if(c.materialType == materialType) {
                    r.add(c);
                }
            }
        }
        return r;
    }

    public void remove(Connection c) {
        // Only the built list is affected; planned connections go through removePlannedConnection.
        this.connections.remove(c);
    }

    ArrayList<Connection> getAllOfType(int connectionType) {
        ArrayList<Connection> r = new ArrayList<>();
        for (Connection c : this.connections) {
            if(c.getType() == connectionType) {
                r.add(c);
            }
        }
        return r;
    }

    ArrayList<Connection> getAllOfTypeInGrid(int connectionType, int gridNumber, FacilityDb facdb) {
        ArrayList<Connection> r = new ArrayList<>();
        for (Connection c : this.connections) {
            // The grid is taken from the start facility only.
            Facility fac = facdb.get(c.getStart());
            if(c.getType() == connectionType &&
                    fac.getInGrid() == gridNumber) {
                r.add(c);
            }
        }
        return r;
    }

    public int getChainedConnections(FacilityDb facdb) {
        ArrayList<Connection> belts = this.getAllOfType(Connection.CONVEYOR_BELT);

        // Zero or one belt returns its count directly, so the overall result is 0, 1 or 2.
        if(belts.size() < 2) {
            return belts.size();
        }

        for (int i = 0; i < belts.size() - 1; i++) {
            Connection l1 = belts.get(i);

            for (int k = i + 1; k < belts.size(); k++) {
                Connection l2 = belts.get(k);

                // Belts chain when they share a facility, carry different materials and that
                // facility produces one of them, e.g. belt 3-5 carrying material A and belt 5-8
                // carrying B, where facility 5 produces B, gives 2.
                int endFacilityId = l1.getMatchingEnd(l2);
                if(endFacilityId <= 0) {
                    continue;
                }
                else if (l1.getMaterialType() != l2.getMaterialType()) {
                    Facility endFacility = facdb.get(endFacilityId);

                    // Pairs carrying the same material never count as chained.
                    if(endFacility.getType().getProducedMaterial().isAnyTypeOf(l1.getMaterialType(), l2.getMaterialType())) {
                        return 2;
                    }
                }
            }
        }

        // No chained belts found.
        return 1;
    }

    /**
     * Whether any connection joins two non-planned facilities that are suitable for a conveyor.
     *
     * @param facdb facility database
     */
    public boolean hasConnectMineAndFactory(FacilityDb facdb) {
        if(this.connections.size() == 0) {
            return false;
        }

        // Each link is tested once, with its start facility as the receiver of
        // isSuitableForConveyor; links touching a planned-only facility are skipped.
        for (int i = 0; i < this.connections.size(); i++) {
            Connection c1 = this.connections.get(i);

            Facility f1 = facdb.get(c1.getStart());
            Facility f2 = facdb.get(c1.getEnd());

            if(f1.isPlannedOnly() || f2.isPlannedOnly()) {
                continue;
            }

            if(f1.isSuitableForConveyor(f2)) {
                return true;
            }
        }

        return false;
    }

    public boolean hasPlannedConnection(int facid) {
        for (Connection c : this.plannedConnections) {
            if(c.getStart() == facid || c.getEnd() == facid) {
                return true;
            }
        }
        return false;
    }

    public boolean hasPlannedConnection(int facid1, int facid2) {
        for (Connection c : this.plannedConnections) {
            if((c.getStart() == facid1 && c.getEnd() == facid2) ||
              (c.getStart() == facid2 && c.getEnd() == facid1) ) {
                return true;
            }
        }
        return false;
    }

    public boolean hasConnection(int facid1, int facid2) {
        for (Connection c : this.connections) {
            if((c.getStart() == facid1 && c.getEnd() == facid2) ||
               (c.getStart() == facid2 && c.getEnd() == facid1) ) {
                return true;
            }
        }
        return false;
    }

    public boolean addPlannedConnection(int facid1, int facid2, GameRoundData gamedata) {
        // Duplicates are checked in either direction among planned connections only.
        if(!hasPlannedConnection(facid1, facid2)) {
            // Positions come from gamedata.facilityDb, so both facilities must already be there.
            add(new Connection(Connection.PLANNED, facid1, facid2, gamedata.facilityDb));
            return true;
        }

        return false;
    }

    public void removePlannedConnection(int facid1, int facid2) {
        Connection r = null;
        Iterator<Connection> it = this.plannedConnections.iterator();
        // Only the first matching planned connection is removed.
        while (it.hasNext()) {
            Connection c = it.next();
            if((c.getStart() == facid1 && c.getEnd() == facid2) ||
               (c.getStart() == facid2 && c.getEnd() == facid1) ) {
                r = c;
                break;
            }
        }

        if(r != null) {
            this.plannedConnections.remove(r);
        }
    }

    public int getOutGoingEnabledOnFacilityCount(int facid, int materialType) {
        int count = 0;
        for (Connection c : this.connections) {
            // Outgoing means the facility is the belt's start, incoming that it is its end, so
            // belt direction decides which count a belt falls into.
            if(c.getStart() == facid
               && c.getType() == Connection.CONVEYOR_BELT
               && c.getMaterialType() == materialType) {
                ++count;
            }
        }
        return count;
    }

    public int getInComingEnabledOnFacilityCount(int facid, int materialType) {
        int count = 0;
        for (Connection c : this.connections) {
            if(c.getEnd() == facid
                    && c.getType() == Connection.CONVEYOR_BELT
                    && c.getMaterialType() == materialType) {
                ++count;
            }
        }
        return count;
    }
}
