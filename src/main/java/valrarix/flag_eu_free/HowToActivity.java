/*
 * Help screen setup: sets the package name and free flag, picks the matching app-name string, then
 * defers to the base activity.
 */
package valrarix.flag_eu_free;

import android.os.Bundle;

import valrarix._engine30.BaseHowToActivity;

public class HowToActivity extends BaseHowToActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Edit these to match your package name.
        appPackage = "valrarix.flag_eu";
        isFree = true;

        // isFree is set just above, so this branch picks R.string.app_name.
        if(isFree)
        	appNameId = R.string.app_name;
        else
        	appNameId = R.string.app_name_paid;
        
        super.onCreate(savedInstanceState);
    }	
}
