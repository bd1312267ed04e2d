/*
 * Shows an upgrade prompt with two choices: one saves pending game round data through the
 * activity-scoped AppUpgradeViewModel and then opens this app's own store listing, and the other
 * just dismisses the dialog. The store link is built from the running package name, so it follows
 * whatever application id the build uses.
 */
package eu.obdalia.offgrid.ui.appupgrade;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.lifecycle.ViewModelProvider;

import eu.obdalia.offgrid.R;
import eu.obdalia.offgrid.ui.OffGridDialog;

public class AppUpgradeDialog extends OffGridDialog {
    private AppUpgradeViewModel upgradeViewModel;

    public static AppUpgradeDialog newInstance() {
        return new AppUpgradeDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The ViewModel is scoped to the parent activity
        upgradeViewModel = new ViewModelProvider(getActivity()).get(AppUpgradeViewModel.class);

        View v = inflater.inflate(R.layout.dialog_upgrade, container, false);
        final View googlePlay = v.findViewById(R.id.upgrade_google_play);
        final Button cancel = v.findViewById(R.id.upgrade_cancel);

        googlePlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Data is saved before the store is opened, because the next step moves the user
                // into another app's activity.
                upgradeViewModel.saveData();
                final String appPackageName = getActivity().getPackageName();
                try {
                    // The market scheme is handled by an installed store app; if no activity
                    // resolves it, the catch opens the same listing as a Google Play web page
                    // instead.
                    getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (ActivityNotFoundException anfe) {
                    getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        return v;
    }
}
