/*
 * Models one link between two facilities, identified by their ids, with a type code that is either
 * PLANNED or a built kind such as a cable or conveyor belt. The end positions are copied from
 * FacilityDb when the object is built, so a facility missing there makes loading fail with
 * FacNotFoundException. The class also maps type codes to icons and localized names, serializes to
 * JSON and to a Parcel, and answers the end-matching, length and power questions that ConnectionDb
 * builds on.
 */
package eu.obdalia.offgrid.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

import eu.obdalia.lib.geoutil.GeoUtil;
import eu.obdalia.offgrid.OffGridApplication;
import eu.obdalia.offgrid.R;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Facility connections.
 */
public class Connection implements Parcelable {
    /**
     * PLANNED is negative, apart from the positive built types; ConnectionTo treats 0 as no
     * upgrade target.
     */
    public static final int PLANNED = -1;
    public static final int CABLE = 1;
    public static final int CONVEYOR_BELT = 2;
    public static final int HIGH_CAPACITY_CABLE = 3;

    LatLng startPos;
    LatLng endPos;
    int type;
    int id;
    /**
     * Facility ids of the two ends; for conveyor belts, ConnectionDb.adjustDirectionIfNeeded flips
     * them so start is the exporting side and end the importing side.
     */
    int start;
    int end;
    /**
     * Material code carried; 0 when the JSON has no "ma" entry.
     */
    int materialType;
    boolean enabled = true;

    /**
     * Which material is transferred.
     */
    Material transferMaterial;

    /**
     * Newly created connection
     */
    public Connection(int type, int start, int end, FacilityDb facDb) {
        this.type = type;
        this.start = start;
        this.end = end;

        // Both facilities must already be in facDb, since their positions are read right away.
        updatePos(facDb);
    }

    /**
     * Loading constructor.
     * @param version DB version.
     * @param json data
     * @param facdb Facility database that contains all facilities for the current game round.
     */
    public Connection(int version, JSONObject json, FacilityDb facdb) throws JSONException, FacNotFoundException {
        id = json.getInt("i");
        type = json.getInt("ty");
        start = json.getInt("st");
        end = json.getInt("en");
        materialType = json.optInt("ma", 0);
        this.enabled = json.optBoolean("on", true);

        // updatePos reads pos from each lookup, so a null lookup result shows up as a
        // NullPointerException and is reported as FacNotFoundException, which lets ConnectionDb
        // drop the entry.
        try {
            updatePos(facdb);
        }
        catch (NullPointerException npe) {
            throw new FacNotFoundException(npe);
        }
    }

    /**
     * Thrown when a connection is constructed and a facility is missing from DB.
     */
    public class FacNotFoundException extends Exception {
        public FacNotFoundException(Throwable e) {
            super(e);
        }
    }


    ///// Helper functions and calculated values

    private void updatePos(FacilityDb facdb) {
        Facility start = facdb.get(this.start);
        this.startPos = start.pos;

        Facility end = facdb.get(this.end);
        this.endPos = end.pos;
    }

    /**
     * Get image for this connection.
     * @return image id
     */
    public int getImage() {
        return getImage(type);
    }

    public static int getImage(int type) {
        switch (type) {
            case PLANNED:
                return R.drawable.ic_cable_planned;
            case CABLE:
                return Material.getImage(Material.CABLE);
            case CONVEYOR_BELT:
                return Material.getImage(Material.CONVEYOR_BELT);
            case HIGH_CAPACITY_CABLE:
                return Material.getImage(Material.HIGH_CAPACITY_CABLE);
            // Unknown type codes fall back to a generic icon instead of failing.
            default:
                return R.drawable.ic_unknown_black_24dp;
        }
    }

    public int getType() {
        return type;
    }

    public static CharSequence getTypeName(int type) {
        OffGridApplication app = OffGridApplication.getInstance();
        switch (type) {
            case PLANNED:
                // The planned name joins the planned label and the cable label with a space.
                return app.getLocalizedString(R.string.facPlanned) + " " + app.getLocalizedString(R.string.connectionTypeCable);
            case CABLE:
                return app.getLocalizedString(R.string.connectionTypeCable);
            case CONVEYOR_BELT:
                return app.getLocalizedString(R.string.connectionTypeConveyorBelt);
            case HIGH_CAPACITY_CABLE:
                return app.getLocalizedString(R.string.connectionTypeCableHighCapacity);
            default:
                return app.getLocalizedString(R.string.generalUnknown);
        }
    }

    public CharSequence getTypeName() {
        return getTypeName(this.type);
    }

    /**
     * Only type and material change; id, ends and positions stay, so the connection keeps its
     * identity in ConnectionDb.
     */
    public void upgradeConnection(int toConnectionType, int newMaterialType) {
        this.type = toConnectionType;
        this.materialType = newMaterialType;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public LatLng getStartPos() {
        return startPos;
    }

    public LatLng getEndPos() {
        return endPos;
    }

    public float getLength() {
        return GeoUtil.distance(startPos, endPos);
    }

    public Material getTransferMaterial() {
        return transferMaterial;
    }

    public void setTransferMaterial(Material transferMaterial) {
        this.transferMaterial = transferMaterial;
    }

    public int getMaterialType() {
        return materialType;
    }

    JSONObject toJSON() throws JSONException {
        JSONObject r = new JSONObject();
        r.put("i", this.id);
        r.put("ty", this.type);
        r.put("st", this.start);
        r.put("en", this.end);
        r.put("ma", this.materialType);

        // enabled is written only when false; the loader's optBoolean default of true restores
        // every other case.
        if(!this.enabled) {
            r.put("on", false);
        }

        return r;
    }

    public void calcChecksum(int version, MessageDigest md) {
        final byte[] buffer = new byte[Integer.BYTES];

        md.update(ByteBuffer.wrap(buffer).putInt(id));
        md.update(ByteBuffer.wrap(buffer).putInt(type));
        md.update(ByteBuffer.wrap(buffer).putInt(start));
        md.update(ByteBuffer.wrap(buffer).putInt(end));
    }


    // Override functions
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only type, start and end travel through the Parcel, and the Parcel constructor must read
        // them back in this same order.
        dest.writeInt(this.type);
        dest.writeInt(this.start);
        dest.writeInt(this.end);
    }

    protected Connection(Parcel in) {
        this.type = in.readInt();
        this.start = in.readInt();
        this.end = in.readInt();
    }

    public static final Parcelable.Creator<Connection> CREATOR = new Parcelable.Creator<Connection>() {
        @Override
        public Connection createFromParcel(Parcel source) {
            return new Connection(source);
        }

        @Override
        public Connection[] newArray(int size) {
            return new Connection[size];
        }
    };

    // Operations
    public int getOtherEnd(int from) {
        // Any id that is not start yields start, e.g. with start 3 and end 7, from 3 gives 7, from
        // 7 gives 3, and from 9 also gives 3.
        if(start == from) {
            return end;
        }
        else {
            return start;
        }
    }

    public LatLng getOtherEndPos(int from) {
        if(start == from) {
            return endPos;
        }
        else {
            return startPos;
        }
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    /**
     * Pick the end shared with the other connection, checking start first.
     * @param other connection to compare with
     * @return int start/end fac id, or 0 if no end is shared.
     */
    public int getMatchingEnd(Connection other) {
        int first;
        // Start is checked before end, e.g. this 3-7 against other 7-3 returns 3; 0 means no
        // shared end, which relies on facility ids never being 0.
        if(start == other.start || start == other.end) {
            first = this.start;
        }
        else if(end == other.start || end == other.end) {
            first = this.end;
        }
        else {
            return 0;
        }

        return first;
    }

    public int getPowerUsage() {
        if(this.enabled && this.type == CONVEYOR_BELT) {
            // One power unit per 10 of length, truncated, with a minimum of 1: length 35 gives 3
            // and length 4 gives 1; disabled or non-belt connections use none.
            return Math.max(1, (int)(getLength() / 10));
        }
        else {
            return 0;
        }
    }

    boolean isConnectedTo(int facid) {
        return facid == this.start || facid == this.end;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isPlanned() {
        return type == PLANNED;
    }

    /**
     * Swap end and start position.
     */
    public void flipDirection() {
        // Ids and positions are swapped together so startPos keeps matching start.
        int tmp = this.end;
        this.end = this.start;
        this.start = tmp;

        LatLng tmppos = this.endPos;
        this.endPos = this.startPos;
        this.startPos = tmppos;
    }
}
