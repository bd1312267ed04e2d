/*
 * Extends the shared message class with a type code and an optional integer, and turns the type
 * into a click action. Level-up opens the targets dialog, client upgrade the upgrade dialog,
 * date-time the system date settings, and phase-up the phase dialog with the extra value. Default
 * and unknown types fall back to the base action.
 */
package eu.obdalia.offgrid.data;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import eu.obdalia.lib.message.Message;
import eu.obdalia.offgrid.ui.appupgrade.AppUpgradeDialog;
import eu.obdalia.offgrid.ui.phase.PhaseDialog;
import eu.obdalia.offgrid.ui.target.TargetsDialog;

public class OGMessage extends Message {
    public static final int TYPE_DEFAULT = 1;
    public static final int TYPE_LEVEL_UP = 2;
    public static final int TYPE_CLIENT_UPGRADE_NEEDED = 3;
    public static final int TYPE_DATETIME = 4;
    public static final int TYPE_PHASE_UP = 5;
    int type = TYPE_DEFAULT;

    public OGMessage(CharSequence text) {
        super(text);
    }

    public OGMessage(CharSequence text, int duration) {
        super(text, duration);
    }

    /**
     * Stays Integer.MIN_VALUE until setExtraInt is called; only the phase-up action reads it.
     */
    int extraInt = Integer.MIN_VALUE;

    /**
     * Setters return this so type and extra can be chained on a new message.
     */
    public OGMessage setExtraInt(int extraInt) {
        this.extraInt = extraInt;
        return this;
    }

    public int getExtraInt() {
        return extraInt;
    }

    public int getType() {
        return type;
    }

    public OGMessage setType(int type) {
        this.type = type;
        return this;
    }

    @Override
    public View.OnClickListener getAction(FragmentActivity context) {
        switch (type) {
            case TYPE_LEVEL_UP:
                return view -> TargetsDialog.newInstance().show(context.getSupportFragmentManager(), TargetsDialog.class.getName());
            case TYPE_CLIENT_UPGRADE_NEEDED:
                return view -> AppUpgradeDialog.newInstance().show(context.getSupportFragmentManager(), AppUpgradeDialog.class.getName());
            case TYPE_DATETIME:
                // Starts the system date settings screen with request code 0.
                return view -> context.startActivityForResult(new Intent(Settings.ACTION_DATE_SETTINGS), 0);
            case TYPE_PHASE_UP:
                return view -> PhaseDialog.newInstance(getExtraInt()).show(context.getSupportFragmentManager(), PhaseDialog.class.getName());
        }
        return super.getAction(context);
    }

}
