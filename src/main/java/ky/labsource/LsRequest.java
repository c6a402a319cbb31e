package ky.labsource;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Runtime permission requests and system settings screens; results come back to the activity's
 * onRequestPermissionsResult and onActivityResult under the given request code.
 */
public class LsRequest {
	/**
	 * True when every permission is held. Otherwise the whole list is requested, so the results
	 * arrive in the order given, and false is returned.
	 */
	public static boolean permissionsIf(Activity activity, String[] permissions, int requestCode) {
		for (String permission : permissions) {
			if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(activity, permissions, requestCode);
				return false;
			}
		}
		return true;
	}

	public static class Permission {
		public static boolean ACCESS_FINE_LOCATION_IF(Activity activity, int requestCode) {
			return permissionsIf(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, requestCode);
		}
	}

	public static class Action {
		public static void SETTINGS_LOCATION_SOURCE(Activity activity, int requestCode) {
			activity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), requestCode);
		}
	}
}
