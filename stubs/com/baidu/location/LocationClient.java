// Stand-in for the Baidu location SDK's LocationClient: answers from Android's LocationManager
// (the last known fix, then updates every scanSpan milliseconds while started) and, for the address,
// from Android's Geocoder.
package com.baidu.location;

import android.content.Context;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocationClient {

	private static boolean agreePrivacy = false;

	private final Context context;
	private final LocationManager locationManager;
	private final List<BDAbstractLocationListener> listeners = new CopyOnWriteArrayList<BDAbstractLocationListener>();
	private LocationClientOption option = new LocationClientOption();
	private boolean started = false;

	private final LocationListener updates = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			deliver(location);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	public LocationClient(Context context) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		this.locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
	}

	public static void setAgreePrivacy(boolean agree) {
		agreePrivacy = agree;
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void registerLocationListener(BDAbstractLocationListener listener) {
		listeners.add(listener);
	}

	public void unRegisterLocationListener(BDAbstractLocationListener listener) {
		listeners.remove(listener);
	}

	public boolean isStarted() {
		return started;
	}

	public String getVersion() {
		return "android-location";
	}

	public void start() {
		if (started || !agreePrivacy || locationManager == null) {
			return;
		}
		started = true;
		if (option.scanSpan >= 1000) {
			try {
				for (String provider : providers()) {
					locationManager.requestLocationUpdates(provider, option.scanSpan, 0, updates, Looper.getMainLooper());
				}
			} catch (SecurityException e) {
				// no location permission: the first answer below says so
			}
		}
		requestLocation();
	}

	public void stop() {
		if (!started) {
			return;
		}
		started = false;
		if (locationManager != null) {
			locationManager.removeUpdates(updates);
		}
	}

	/** Answers at once with the newest fix that Android holds, or with TypeServerError when it holds none. */
	public void requestLocation() {
		Location best = null;
		if (locationManager != null) {
			try {
				for (String provider : providers()) {
					Location l = locationManager.getLastKnownLocation(provider);
					if (l != null && (best == null || l.getTime() > best.getTime())) {
						best = l;
					}
				}
			} catch (SecurityException e) {
				best = null;
			}
		}
		deliver(best);
	}

	/** Whether the network in use is a metered one (a phone's hotspot). */
	public boolean requestHotSpotState() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm != null && cm.isActiveNetworkMetered();
	}

	// the vendor's assisted location for web pages has no Android counterpart: nothing to do
	public void enableAssistantLocation(WebView webView) {
	}

	public void disableAssistantLocation() {
	}

	private List<String> providers() {
		List<String> enabled = locationManager.getProviders(true);
		if (!option.openGps || option.locationMode == LocationClientOption.LocationMode.Battery_Saving) {
			enabled.remove(LocationManager.GPS_PROVIDER);
		}
		return enabled;
	}

	private void deliver(Location location) {
		BDLocation result = new BDLocation();
		if (location != null) {
			result.setLatitude(location.getLatitude());
			result.setLongitude(location.getLongitude());
			result.setLocType(LocationManager.GPS_PROVIDER.equals(location.getProvider())
					? BDLocation.TypeGpsLocation : BDLocation.TypeNetWorkLocation);
			if (option.needAddress && Geocoder.isPresent()) {
				try {
					List<android.location.Address> found = new Geocoder(context)
							.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
					if (found != null && !found.isEmpty()) {
						result.setAddress(found.get(0));
					}
				} catch (Exception e) {
					// no address for this fix
				}
			}
		}
		for (BDAbstractLocationListener listener : listeners) {
			listener.onReceiveLocation(result);
		}
	}
}
