/*
 * Robolectric tests of the how-to and upsell screens. Each test builds the activity through its
 * lifecycle, checks the texts shown, clicks buttons and checks the intent that each click starts.
 */
package valrarix.flag_eu_free;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import valrarix._engine30.R;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest
{
    /**
     * Robolectric's shadow records the activities a click starts; this returns the next one, or
     * null when the click started none.
     */
    static Intent click(Activity activity, int button)
    {
        activity.findViewById(button).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    static void assertStorePage(Intent intent)
    {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // Both store buttons must open the same store page with ACTION_VIEW.
        assertEquals("market://details?id=valrarix.flag_eu", intent.getDataString());
    }

    @Test
    public void howToShowsTheNameAndOpensTheChooserAndTheStore()
    {
        HowToActivity howTo = Robolectric.buildActivity(HowToActivity.class).setup().get();
        // The view ids come from the engine's R while app_name is the app's own string, so the
        // screen must show the app's name.
        assertEquals(howTo.getString(valrarix.flag_eu_free.R.string.app_name), ((TextView) howTo.findViewById(R.id.app_name)).getText().toString());
        assertEquals(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER, click(howTo, R.id.set_wallpaper).getAction());
        // The get_full button is expected to be visible.
        assertEquals(View.VISIBLE, howTo.findViewById(R.id.get_full).getVisibility());
        assertStorePage(click(howTo, R.id.get_full));
    }

    @Test
    public void upsellShowsSixTextsAndOpensTheStore()
    {
        UpsellActivity upsell = Robolectric.buildActivity(UpsellActivity.class).setup().get();
        int[] views = {R.id.upsell_text1, R.id.upsell_text2, R.id.upsell_text3, R.id.upsell_text4, R.id.upsell_text5, R.id.upsell_text6};
        int[] texts = {R.string.upsell_text1, R.string.upsell_text2, R.string.upsell_text3, R.string.upsell_text4, R.string.upsell_text5, R.string.upsell_text6};
        // Each of the six text views must show the string with the same index.
        for (int i = 0; i < views.length; i++)
            assertEquals(upsell.getString(texts[i]), ((TextView) upsell.findViewById(views[i])).getText().toString());
        assertStorePage(click(upsell, R.id.buy));
    }
}
