/*
 * onCreate either goes straight to getGps when a location permission is already held, or asks for
 * both and reaches getGps from the permission callback. getGps reads a cached location, looks up
 * its address, writes the result to preferences and finishes the screen on each return path. The
 * result Intent carries only msg, so the caller reads the coordinates from the "gps" preference
 * after "gps_back".
 */
package com.telnetec.soumai.a;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import org.json.JSONObject;

import java.util.List;
import java.util.Locale;

/**
 * Takes the device's last known location, finds its city and address where the geocoder can, and
 * stores "gps" = {"lon","lat","city","addr"}. The caller gets msg "gps_back"; with no location a
 * toast is shown and nothing is stored.
 */
public class Gps_get extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Either permission is enough, since a fix from any enabled provider is accepted.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				|| ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			getGps();
		} else {
			// The request code 1 is not checked in the callback below.
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
					Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Called whatever the user chose; if access was denied, getLastKnownLocation throws
		// SecurityException, loc stays null and the toast branch closes the screen.
		getGps();
	}

	private void getGps() {
		Location loc = null;
		try {
			LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			// Enabled providers in the order the system lists them; the first one with a cached
			// fix wins, even if another holds a newer one, and no fresh fix is requested.
			for (String provider : lm.getProviders(true)) {
				loc = lm.getLastKnownLocation(provider);
				if (loc != null) break;
			}
		} catch (SecurityException e) {
			e.printStackTrace();
		}
		if (loc == null) {
			GFunc.toast_("无法获取位置,请打开定位", this);
			// Closing without setResult gives the caller RESULT_CANCELED and no "gps_back".
			finish();
			return;
		}

		String city = "";
		String addr = "";
		try {
			// At most one result; a missing geocoder backend or a network error throws and is
			// caught, leaving city and addr "".
			List<Address> list = new Geocoder(this, Locale.CHINA).getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);
			if (list != null && list.size() > 0) {
				if (list.get(0).getLocality() != null) city = list.get(0).getLocality();
				if (list.get(0).getAddressLine(0) != null) addr = list.get(0).getAddressLine(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			JSONObject gps = new JSONObject();
			// For latitude 31.2 and longitude 121.5 with no address found, this stores
			// {"lon":121.5,"lat":31.2,"city":"","addr":""}.
			gps.put("lon", loc.getLongitude());
			gps.put("lat", loc.getLatitude());
			gps.put("city", city);
			gps.put("addr", addr);
			GFunc.SpSetString("gps", gps.toString(), this);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Reached even when storing failed above, so "gps_back" alone does not prove the
		// preference was updated.
		Intent back = getIntent();
		back.putExtra("msg", "gps_back");
		setResult(RESULT_OK, back);
		finish();
	}
}
