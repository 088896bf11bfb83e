/*
 * Fills six text views of the upsell layout, in order, from six fields. The buy button goes to the
 * store page through BaseHowToActivity.openStorePage.
 */
package valrarix._engine30;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

// What the full version offers, and a button to its store page; the subclass sets the fields first
public class BaseUpsellActivity extends Activity {
	protected String appPackage;
	protected String upsellText1;
	protected String upsellText2;
	protected String upsellText3;
	protected String upsellText4;
	protected String upsellText5;
	protected String upsellText6;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.upsell);

		// ids and texts are paired by index, so both lists must keep the same order; a null text
		// leaves its view empty.
		int ids[] = {R.id.upsell_text1, R.id.upsell_text2, R.id.upsell_text3, R.id.upsell_text4, R.id.upsell_text5, R.id.upsell_text6};
		String texts[] = {upsellText1, upsellText2, upsellText3, upsellText4, upsellText5, upsellText6};
		for( int i = 0; i < ids.length; i++ )
			((TextView) findViewById(ids[i])).setText(texts[i]);

		// appPackage is read when the button is clicked, after onCreate has run.
		findViewById(R.id.buy).setOnClickListener(v -> BaseHowToActivity.openStorePage(this, appPackage));
	}
}
