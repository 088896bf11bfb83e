/*
 * Builds PreferenceColor.SavedState objects for Android's Parcelable machinery: createFromParcel
 * reads one state through the Parcel constructor, and newArray makes a typed array of the
 * requested size.
 */
package valrarix._engine30;

import android.os.Parcel;
import android.os.Parcelable;

class ColorSavedStateCreator implements Parcelable.Creator<PreferenceColor.SavedState> {

	public PreferenceColor.SavedState readSavedState (Parcel source) {
		return new PreferenceColor.SavedState(source);
	}

	public PreferenceColor.SavedState[] newSavedStateArray (int size) {
		return new PreferenceColor.SavedState[size];
	}

	@Override
	public PreferenceColor.SavedState createFromParcel(Parcel source) {
		return readSavedState(source);
	}

	@Override
	public PreferenceColor.SavedState[] newArray (int size) {
		return newSavedStateArray(size);
	}
};
