/*
 * Builds the launcher screen from the howto layout: it fills in the name, and the wallpaper and
 * store buttons start activities when clicked. openStorePage is shared with BaseUpsellActivity, so
 * both screens open the same store page.
 */
package valrarix._engine30;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * The launcher screen: the app's name, how to set the wallpaper, a button to the system's
 * live-wallpaper chooser and, in the free version, one to the full version's store page. The
 * subclass sets the fields before calling onCreate.
 */
public class BaseHowToActivity extends Activity {
	protected String appPackage;
	protected boolean isFree;
	protected int appNameId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.howto);
		((TextView) findViewById(R.id.app_name)).setText(appNameId);
		// Opens the system's live-wallpaper picker; picking this wallpaper there is left to the
		// user.
		findViewById(R.id.set_wallpaper).setOnClickListener(v -> startActivity(new Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER)));

		View getFull = findViewById(R.id.get_full);
		// GONE takes up no layout space, so in the full version the button leaves no gap.
		getFull.setVisibility(isFree ? View.VISIBLE : View.GONE);
		// appPackage is read when the button is clicked, not when the screen is created.
		getFull.setOnClickListener(v -> openStorePage(this, appPackage));
	}

	static void openStorePage(Activity activity, String appPackage) {
		// The market: scheme opens the store's page for appPackage; startActivity throws
		// ActivityNotFoundException when no app handles it.
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackage)));
	}
}
