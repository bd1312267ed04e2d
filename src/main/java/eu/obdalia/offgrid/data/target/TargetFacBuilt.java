/*
 * A goal to build facilities of one or more given types. The type ids are stored once and used
 * three ways: joined into a comma-separated title argument, passed to the facility database to
 * count progress, and counted themselves for the maximum. getDescription looks only at the first
 * listed type. It picks one of four text layouts, trying the special time machine and research lab
 * cases first, then raw-material producers, then production plants, and falls back to an empty
 * builder when none apply.
 */
package eu.obdalia.offgrid.data.target;

import android.text.SpannableStringBuilder;

import eu.obdalia.offgrid.OffGridApplication;
import eu.obdalia.offgrid.R;
import eu.obdalia.offgrid.data.Facility;
import eu.obdalia.offgrid.data.FacilityType;
import eu.obdalia.offgrid.data.GameRoundData;
import eu.obdalia.offgrid.data.Material;

public class TargetFacBuilt extends Target {
    /**
     * Boxed Integer ids, because the array is handed as-is to facilityDb.getCountHasTypes. It must
     * hold at least one entry, since getDescription reads facTypes[0].
     */
    Integer[] facTypes;

    public TargetFacBuilt(int id, int openAtLevel, int[] prerequisiteTargets, int facType) {
        // Wraps the single type in a one-element array so that both constructors share the same
        // state and title selection.
        this(id, openAtLevel, prerequisiteTargets, new Integer[] { facType });
    }

    public TargetFacBuilt(int id, int openAtLevel, int[] prerequisiteTargets, Integer[] facTypes) {
        super(id, openAtLevel, prerequisiteTargets, R.drawable.ic_factory, R.string.targetBuildFacilitiesX);
        this.facTypes = facTypes;
        // With exactly one type, the title resource is swapped for the singular wording; otherwise
        // the plural targetBuildFacilitiesX set in the super call stays.
        if (facTypes.length == 1)
            title = R.string.targetBuildOneFacilityX;
    }


    Object[] getTitleParameters() {
        // Type names are joined with ", " only between entries. For types named A, B and C the
        // single title argument is "A, B, C", and for one type it is just that name.
        StringBuilder facTypeNames = new StringBuilder();
        for (Integer facType : facTypes) {
            if (facTypeNames.length() > 0) {
                facTypeNames.append(", ");
            }
            facTypeNames.append(FacilityType.getTypeName(facType));
        }
        return new Object[]{ facTypeNames };
    }

    public int getProgress(GameRoundData data, Facility selectedFacility) {
        // Progress is whatever getCountHasTypes reports for the whole array. The maximum below is
        // the array length, so with three types the bar runs from 0 to 3.
        return data.facilityDb.getCountHasTypes(facTypes);
    }

    public int getMaxProgress(GameRoundData data) {
        return facTypes.length;
    }

    public CharSequence getDescription() {
        SpannableStringBuilder result = new SpannableStringBuilder();
        OffGridApplication app = OffGridApplication.getInstance();
        // Only the first type decides the description; additional types in the array do not change
        // the text.
        FacilityType facilityType = FacilityType.getInstance(facTypes[0]);
        // The produced material is fetched up front but read only in the raw-material and
        // production-plant branches.
        Material material = facilityType.getProducedMaterial();

        // Types FacilityType.TIME_MACHINE and FacilityType.RESEARCH_LAB are checked before the
        // generic categories, so their own text wins.
        if (facilityType.getId() == FacilityType.TIME_MACHINE) {
            result.append(app.getLocalizedString(R.string.targetFacilitySpecial,
                    FacilityType.getTypeName(FacilityType.TIME_MACHINE)));
            result.append("\n\n").append(app.getLocalizedString(R.string.targetFacilityTMTip));
            return result;
        }

        if (facilityType.getId() == FacilityType.RESEARCH_LAB) {
            result.append(app.getLocalizedString(R.string.targetFacilityResearchLab,
                    FacilityType.getTypeName(FacilityType.RESEARCH_LAB),
                    Material.getMaterialName(Material.RESEARCH)));
            result.append("\n\n").append(app.getLocalizedString(R.string.targetBuildHowSelectX,
                    FacilityType.getTypeName(FacilityType.RESEARCH_LAB)));
            result.append("\n\n").append(app.getLocalizedString(R.string.targetBuildHowOccupied));
            result.append("\n\n").append(app.getLocalizedString(R.string.targetBuildHowWalk));
            result.append("\n\n").append(app.getLocalizedString(R.string.targetBuildHowClickMap));
            return result;
        }

        // Raw-material producers get the quality hint appended to the walk paragraph, which
        // production plants do not get.
        if (facilityType.isRawMaterialProducer()) {
            result.append(app.getLocalizedString(R.string.targetFacilityXIsMiningY,
                    facilityType.getTitle(), material.getTitle()));
            result.append("\n\n").append(app.getLocalizedString(R.string.targetBuildHowSelectX,
                    facilityType.getTitle()));
            result.append("\n\n").append(app.getLocalizedString(R.string.targetBuildHowOccupied));
            result.append("\n\n").append(app.getLocalizedString(R.string.targetBuildHowWalk))
                    .append(" ").append(app.getLocalizedString(R.string.targetBuildHowQuality));
            result.append("\n\n").append(app.getLocalizedString(R.string.targetBuildHowClickMap));
            result.append("\n\n").append(app.getLocalizedString(R.string.targetFacilityProdNeedEnergy));
            return result;
        }

        if (facilityType.isProductionPlant()) {
            result.append(app.getLocalizedString(R.string.targetFacilityXIsProducingY,
                    facilityType.getTitle(), material.getTitle()));
            result.append("\n\n").append(app.getLocalizedString(R.string.targetBuildHowSelectX,
                    facilityType.getTitle()));
            result.append("\n\n").append(app.getLocalizedString(R.string.targetBuildHowOccupied));
            result.append("\n\n").append(app.getLocalizedString(R.string.targetBuildHowWalk));
            result.append("\n\n").append(app.getLocalizedString(R.string.targetBuildHowClickMap));
            result.append("\n\n").append(app.getLocalizedString(R.string.targetFacilityProdNeedEnergy));
            return result;
        }
        // Reached when the first type is neither special nor a producer or plant; the description
        // is then empty.
        return result;
    }
}
