/*
 * Describes whether the map is in normal or build mode, plus the facility type to build in build
 * mode. Only the type field is compared in isSameMode, so two build modes with different facility
 * types count as the same mode.
 */
package eu.obdalia.offgrid.ui.map.mode;

import eu.obdalia.offgrid.data.FacilityType;

public class MapMode {
    public static final int NORMAL = 0;
    public static final int BUILD = 1;

    int type;
    FacilityType buildFacilityType;

    public MapMode(int type, FacilityType buildFacilityType) {
        this.type = type;
        this.buildFacilityType = buildFacilityType;
    }

    public boolean isNormal() {
        return type == NORMAL;
    }

    public boolean isBuild() {
        return type == BUILD;
    }

    public FacilityType getBuildFacilityType() {
        return buildFacilityType;
    }

    /**
     * Returns a new instance on every call, with a null facility type.
     */
    static public MapMode getNormalMapMode() {
        return new MapMode(NORMAL, null);
    }

    @Override
    public String toString() {
        return "MapMode{" +
                "type=" + type +
                ", buildFacilityType=" + buildFacilityType +
                '}';
    }

    /**
     * other must not be null, because its type field is read directly.
     */
    public boolean isSameMode(MapMode other) {
        return type == other.type;
    }
}
