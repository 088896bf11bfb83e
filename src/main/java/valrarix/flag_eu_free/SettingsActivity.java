/*
 * Shows the settings screen from R.xml.settings. It names the shared preferences file first, so
 * the preferences read and write that file instead of the default one.
 */
package valrarix.flag_eu_free;

import android.os.Bundle;
import android.preference.PreferenceActivity;

// The wallpaper's settings, in the preferences file that FlagWallpaperRenderer reads
public class SettingsActivity extends PreferenceActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        getPreferenceManager().setSharedPreferencesName("WallpaperPrefs");
        addPreferencesFromResource(R.xml.settings);
    }
}
