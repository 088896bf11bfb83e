/*
 * Upsell screen setup: stores the package name and six texts from resources, then hands off to the
 * base activity's onCreate.
 */
package valrarix.flag_eu_free;

import android.os.Bundle;

import valrarix._engine30.BaseUpsellActivity;

public class UpsellActivity extends BaseUpsellActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {   
        // This names "valrarix.flag_eu", not this package, valrarix.flag_eu_free.
        appPackage = "valrarix.flag_eu";
        upsellText1 = getBaseContext().getString(R.string.upsell_text1);
        upsellText2 = getBaseContext().getString(R.string.upsell_text2);
        upsellText3 = getBaseContext().getString(R.string.upsell_text3);
        upsellText4 = getBaseContext().getString(R.string.upsell_text4);
        upsellText5 = getBaseContext().getString(R.string.upsell_text5);
        upsellText6 = getBaseContext().getString(R.string.upsell_text6);
        // Every field is assigned before super.onCreate, so all of them are already set when the
        // base onCreate runs.
        super.onCreate(savedInstanceState);
    }
}
