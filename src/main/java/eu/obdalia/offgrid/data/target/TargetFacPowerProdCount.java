/*
 * A goal to build a given number of facilities of one power-producing type. Progress is the count
 * of that type, measured against amount. The title switches to singular wording when amount is 1,
 * and the title arguments change to match. getDescription explains either an upgrade path, when
 * the type upgrades from another, or building from scratch, with extra lines for the first solar
 * panel type.
 */
package eu.obdalia.offgrid.data.target;

import android.text.SpannableStringBuilder;

import eu.obdalia.offgrid.OffGridApplication;
import eu.obdalia.offgrid.R;
import eu.obdalia.offgrid.data.Facility;
import eu.obdalia.offgrid.data.FacilityType;
import eu.obdalia.offgrid.data.GameRoundData;

public class TargetFacPowerProdCount extends Target {
    int amount;
    int facType;

    public TargetFacPowerProdCount(int id, int openAtLevel, int[] prerequisiteTargets, int facType, int amount) {
        super(id, openAtLevel, prerequisiteTargets,
                FacilityType.getImage(facType),
                R.string.targetBuildNFacilitiesX);
        this.amount = amount;
        this.facType = facType;
        // The singular title is chosen here, and getTitleParameters checks amount == 1 the same
        // way. The two must stay in step, because the singular format takes only the type name.
        if (amount == 1)
            title = R.string.targetBuildOneFacilityX;
    }

    Object[] getTitleParameters() {

        if (amount == 1) {
            return new Object[]{FacilityType.getTypeName(facType)};
        }
        // For the plural title the order is amount then type name; for amount 3 the arguments are
        // {3, name}.
        return new Object[]{amount, FacilityType.getTypeName(facType)};
    }

    public int getProgress(GameRoundData data, Facility selectedFacility) {
        // A one-element array is built so that the multi-type counting query can serve a single
        // type.
        return data.facilityDb.getCountTypes(new int[]{facType});
    }

    public int getMaxProgress(GameRoundData data) {
        return amount;
    }

    public CharSequence getDescription() {
        SpannableStringBuilder result = new SpannableStringBuilder();
        OffGridApplication app = OffGridApplication.getInstance();
        FacilityType facilityType = FacilityType.getInstance(facType);
        facilityType.getProducedMaterial();

        result.append(app.getLocalizedString(R.string.targetFacilityXIsPowerPlant,
                FacilityType.getTypeName(facType)));

        FacilityType oldFacilityType = facilityType.upgradeFrom();
        // When upgradeFrom returns a facility type, the text describes upgrading that facility via
        // the upgrade button, whose label is formatted with the new type's title. The
        // build-from-scratch steps are then skipped entirely.
        if (oldFacilityType != null) {
            result.append("\n\n").append(app.getLocalizedString(R.string.targetFacUpgradeFrom,
                    oldFacilityType.getTitle()));
            result.append("\n\n").append(app.getLocalizedString(R.string.targetFacTopRightBars));
            result.append("\n\n").append(app.getLocalizedString(R.string.targetHowSelectX,
                    app.getLocalizedString(R.string.facUpgradeButton, facilityType.getTitle())));
        } else {
            result.append("\n\n").append(app.getLocalizedString(R.string.targetBuildHowSelectX,
                    FacilityType.getTypeName(facType)));
            // The occupied-spot hint is skipped only when building a single
            // FacilityType.SOLAR_PANEL1 facility.
            if (amount > 1 || facType != FacilityType.SOLAR_PANEL1)
                result.append("\n\n").append(app.getLocalizedString(R.string.targetBuildHowOccupied));
            result.append("\n\n").append(app.getLocalizedString(R.string.targetBuildHowWalk))
                    .append(" ").append(app.getLocalizedString(R.string.targetBuildHowQuality));
            // Type FacilityType.SOLAR_PANEL1 also gets the line saying it can be built for free.
            if (facType == FacilityType.SOLAR_PANEL1)
                result.append("\n\n").append(app.getLocalizedString(R.string.targetBuildFree,
                        FacilityType.getTypeName(facType)));
            result.append("\n\n").append(app.getLocalizedString(R.string.targetBuildHowClickMap));
            result.append("\n\n").append(app.getLocalizedString(R.string.targetBuildHowStop));
        }

        return result;
    }
}
