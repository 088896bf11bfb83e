/*
 * Builds PreferenceSlider.SavedState objects for Android's Parcelable machinery: createFromParcel
 * reads one state through the Parcel constructor, and newArray makes a typed array of the
 * requested size.
 */
package valrarix._engine30;

import android.os.Parcel;
import android.os.Parcelable;

class SliderSavedStateCreator implements Parcelable.Creator<PreferenceSlider.SavedState> {

	public PreferenceSlider.SavedState readSavedState (Parcel source) {
		return new PreferenceSlider.SavedState(source);
	}

	public PreferenceSlider.SavedState[] newSavedStateArray (int size) {
		return new PreferenceSlider.SavedState[size];
	}

	@Override
	public  PreferenceSlider.SavedState createFromParcel(Parcel source) {
		return readSavedState(source);
	}

	@Override
	public PreferenceSlider.SavedState[] newArray (int size) {
		return newSavedStateArray(size);
	}
};
