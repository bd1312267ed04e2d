/*
 * Supplies the settings screen's version line: getVersion inserts a fixed version text into the
 * localized settingsVersion string.
 */
package eu.obdalia.offgrid.ui.settings;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;

import eu.obdalia.offgrid.OffGridApplication;
import eu.obdalia.offgrid.R;
import eu.obdalia.offgrid.data.Db;
import eu.obdalia.offgrid.data.GameRoundData;

public class SettingsViewModel extends AndroidViewModel {
    private GameRoundData db = Db.getInstance().getGameRoundData();

    public SettingsViewModel(Application app) {
        super(app);
    }

    String getVersion() {
        OffGridApplication app = OffGridApplication.getInstance();
        return app.getLocalizedString(R.string.settingsVersion, "1.1.44 (199)");
    }
}
