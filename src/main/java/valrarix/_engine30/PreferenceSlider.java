/*
 * Moves the stored number between a string preference and a SeekBar: the dialog opens at the
 * stored value, and OK stores the bar's position and shows it as the summary. The first value
 * comes from the persisted string or from the XML default string. While the dialog is open across
 * a configuration change, SavedState keeps the bar's unsaved position, which is set again once the
 * dialog is rebuilt.
 */
package valrarix._engine30;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

/**
 * A whole number from 0 to android:max (default 10), picked on a SeekBar in a dialog and stored as
 * a string, so that readers can parse it as they like.
 */
public class PreferenceSlider extends DialogPreference {
	/**
	 * android:max is read under this namespace straight from the raw attribute set.
	 */
	private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

	private final int max;
	private int value;
	private SeekBar seekBar;

	public PreferenceSlider(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Read once; when the XML has no max, it is 10.
		max = attrs.getAttributeIntValue(ANDROID_NS, "max", 10);
		setDialogLayoutResource(R.layout.pref_slider);
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		seekBar = (SeekBar) view.findViewById(R.id.slider);
		seekBar.setMax(max);
		seekBar.setProgress(value);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		// The listener sees the new value as a string, the form that is stored, and can veto it.
		if( positiveResult && callChangeListener(Integer.toString(seekBar.getProgress())) )
			setValue(seekBar.getProgress());
	}

	private void setValue(int newValue) {
		value = newValue;
		// For position 7, both the stored and the shown text are "7".
		persistString(Integer.toString(newValue));
		setSummary(Integer.toString(newValue));
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// Kept as the raw string; onSetInitialValue parses it.
		return a.getString(index);
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		// With no persisted value the fallback is "0"; a null default, or one that is not a whole
		// number, makes parseInt throw NumberFormatException.
		setValue(Integer.parseInt(restorePersistedValue ? getPersistedString("0") : (String) defaultValue));
	}

	// While the dialog shows, the slider's unsaved position is kept
	@Override
	protected Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		if( getDialog() == null || !getDialog().isShowing() )
			return superState;
		SavedState state = new SavedState(superState);
		// The stored value changes only through onDialogClosed, so this position is still unsaved.
		state.value = seekBar.getProgress();
		return state;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		if( !(state instanceof SavedState) ) {
			super.onRestoreInstanceState(state);
			return;
		}
		SavedState saved = (SavedState) state;
		// Shows the dialog again, which binds seekBar
		super.onRestoreInstanceState(saved.getSuperState());
		// Null when the dialog did not reappear; the position is then dropped.
		if( seekBar != null )
			seekBar.setProgress(saved.value);
	}

	public static class SavedState extends BaseSavedState {
		/**
		 * Parcelable needs this static field to rebuild the state from a Parcel.
		 */
		public static final Parcelable.Creator<SavedState> CREATOR = new SliderSavedStateCreator();
		int value;

		SavedState(Parcelable superState) {
			super(superState);
		}

		public SavedState(Parcel source) {
			super(source);
			value = source.readInt();
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);
			// Follows the parent's state, in the same order the Parcel constructor reads it.
			dest.writeInt(value);
		}
	}
}
