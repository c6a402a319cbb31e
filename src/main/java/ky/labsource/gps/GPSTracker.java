package ky.labsource.gps;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Reads the last known fix of the GPS or network provider and looks up its address.
 */
public class GPSTracker {
	public static final String TAG = "GPSTracker";

	private final LocationManager mLocationManager;
	private Location mLocation = null;

	public GPSTracker(Context context) {
		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * The last known location, GPS first, then network; null when there is none.
	 */
	public Location getLocation() {
		mLocation = null;
		try {
			if (mLocationManager != null) {
				mLocation = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				if (mLocation == null)
					mLocation = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}
		} catch (SecurityException e) {
			Log.e(TAG, "no location permission: " + e);
		}
		return mLocation;
	}

	public double getLatitude() {
		return (mLocation != null) ? mLocation.getLatitude() : 0;
	}

	public double getLongitude() {
		return (mLocation != null) ? mLocation.getLongitude() : 0;
	}

	/**
	 * The address of the last location read, or null when it can't be looked up.
	 */
	public List<Address> getGeocoderAddress(Context context) {
		if (mLocation == null)
			return null;
		try {
			Geocoder geocoder = new Geocoder(context, Locale.getDefault());
			return geocoder.getFromLocation(mLocation.getLatitude(), mLocation.getLongitude(), 1);
		} catch (IOException | IllegalArgumentException e) {
			Log.e(TAG, "geocoder failed: " + e);
			return null;
		}
	}
}
