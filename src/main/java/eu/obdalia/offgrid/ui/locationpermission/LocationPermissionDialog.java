/*
 * Shows a dialog about location use; every visible text comes from the application's localized
 * strings rather than the layout. Pressing enable dismisses the dialog and then asks the hosting
 * activity's launcher for fine and coarse location together. Pressing close only dismisses it.
 */
package eu.obdalia.offgrid.ui.locationpermission;

import android.Manifest;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import eu.obdalia.offgrid.MainActivity;
import eu.obdalia.offgrid.OffGridApplication;
import eu.obdalia.offgrid.R;
import eu.obdalia.offgrid.ui.OffGridDialog;

public class LocationPermissionDialog extends OffGridDialog {
    public static LocationPermissionDialog newInstance() {
        return new LocationPermissionDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle state) {
        OffGridApplication app = OffGridApplication.getInstance();
        View v = inflater.inflate(R.layout.dialog_location_permission, parent, false);

        // Enable and close are kept in locals because they also get click listeners below; the
        // other four views only receive text.
        TextView enable = v.findViewById(R.id.locationperm_enable);
        TextView close = v.findViewById(R.id.locationperm_close);

        ((TextView) v.findViewById(R.id.locationperm_title)).setText(app.getLocalizedString(R.string.locationPermTitle));
        ((TextView) v.findViewById(R.id.locationperm_text)).setText(app.getLocalizedString(R.string.locationPermInfo));
        ((TextView) v.findViewById(R.id.locationperm_background)).setText(
                app.getLocalizedString(R.string.locationPermBackground));
        ((TextView) v.findViewById(R.id.locationperm_logged)).setText(app.getLocalizedString(R.string.locationPermLogged));
        enable.setText(app.getLocalizedString(R.string.locationPermEnable));
        close.setText(app.getLocalizedString(R.string.locationPermNo));

        // getActivity is cast to MainActivity, so the dialog has to be shown from that activity
        // for the permission request to be reached.
        enable.setOnClickListener(val -> {
            this.dismiss();
            MainActivity activity = (MainActivity) getActivity();
            activity.locationPermissionRequest
                    .launch(new String[]{
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                    });
        });

        close.setOnClickListener(val -> {
            this.dismiss();
        });

        return v;
    }

}
