/*
 * Shows the stored colour as hex in the dialog's text field and parses the text when OK is
 * pressed; on success it stores the int and redraws the icon. The first value comes from the
 * persisted int or from the XML default. While the dialog is open across a configuration change,
 * SavedState carries the unsaved text, which is put back once the dialog reappears.
 */
package valrarix._engine30;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ShapeDrawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

/**
 * A colour, typed as #RRGGBB or #AARRGGBB in a dialog and stored as an int; its icon shows it. Text
 * that is no colour leaves the colour as it was.
 */
public class PreferenceColor extends DialogPreference {
	private int color;
	private EditText editor;

	public PreferenceColor(Context context, AttributeSet attrs) {
		super(context, attrs);
		setDialogLayoutResource(R.layout.pref_color);
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		editor = (EditText) view.findViewById(R.id.color);
		// %08X writes all eight hex digits, alpha first, so opaque red shows as #FFFF0000.
		editor.setText(String.format("#%08X", color));
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if( !positiveResult )
			return;
		try {
			// parseColor takes #RRGGBB, #AARRGGBB or a known colour name, and throws
			// IllegalArgumentException on anything else.
			int newColor = Color.parseColor(editor.getText().toString().trim());
			// A listener that returns false vetoes the change, leaving the colour and icon as they
			// were.
			if( callChangeListener(newColor) )
				setColor(newColor);
		} catch( IllegalArgumentException e ) {
			Log2.error("PreferenceColor: not a colour: " + editor.getText());
		}
	}

	private void setColor(int newColor) {
		color = newColor;
		persistInt(newColor);

		// A blank 32 by 32 shape serves as the swatch, tinted below with the colour.
		ShapeDrawable square = new ShapeDrawable();
		square.setIntrinsicWidth(32);
		square.setIntrinsicHeight(32);
		TintedBitmapDrawable swatch = new TintedBitmapDrawable(square);
		// SRC_ATOP paints the colour over the swatch's own pixels, keeping their alpha.
		swatch.setColorFilter(newColor, PorterDuff.Mode.SRC_ATOP);
		setIcon(swatch);
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// Black when the XML gives no default colour.
		return a.getColor(index, Color.BLACK);
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		// getPersistedInt falls back to the field when nothing is stored, and the field is 0
		// before any value is set.
		setColor(restorePersistedValue ? getPersistedInt(color) : (Integer) defaultValue);
	}

	// While the dialog shows, the typed text is kept
	@Override
	protected Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		// Outside the dialog nothing extra is saved, because the colour is already persisted.
		if( getDialog() == null || !getDialog().isShowing() )
			return superState;
		SavedState state = new SavedState(superState);
		// Saved as raw, unparsed text, so a half-typed value survives.
		state.text = editor.getText().toString();
		return state;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		if( !(state instanceof SavedState) ) {
			super.onRestoreInstanceState(state);
			return;
		}
		SavedState saved = (SavedState) state;
		// Shows the dialog again, which binds editor
		super.onRestoreInstanceState(saved.getSuperState());
		// Null when the dialog did not reappear; the text is then dropped.
		if( editor != null )
			editor.setText(saved.text);
	}

	public static class SavedState extends BaseSavedState {
		/**
		 * Parcelable needs this static field to rebuild the state from a Parcel.
		 */
		public static final Parcelable.Creator<SavedState> CREATOR = new ColorSavedStateCreator();
		String text;

		SavedState(Parcelable superState) {
			super(superState);
		}

		public SavedState(Parcel source) {
			super(source);
			text = source.readString();
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);
			// Written after the parent's state, in the same order the Parcel constructor reads it
			// back.
			dest.writeString(text);
		}
	}
}
