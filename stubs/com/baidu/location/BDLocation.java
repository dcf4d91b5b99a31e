// Stand-in for the Baidu location SDK's BDLocation: one location fix as LocationClient reports it,
// built here from an android.location.Location and, when Android's Geocoder knows it, its address.
package com.baidu.location;

public class BDLocation {

	public static final int TypeGpsLocation = 61;
	public static final int TypeNetWorkLocation = 161;
	/** no fix could be had; HomeFragmentNew tests the same case as 167 */
	public static final int TypeServerError = 167;
	public static final int TypeServerDown = TypeServerError;

	private int locType = TypeServerError;
	private double latitude = Double.MIN_VALUE;
	private double longitude = Double.MIN_VALUE;
	private Address address = new Address();
	private PoiRegion poiRegion = new PoiRegion();

	public int getLocType() {
		return locType;
	}

	public void setLocType(int locType) {
		this.locType = locType;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public Address getAddress() {
		return address;
	}

	public String getProvince() {
		return address.province;
	}

	public String getCity() {
		return address.city;
	}

	public String getDistrict() {
		return address.district;
	}

	public PoiRegion getPoiRegion() {
		return poiRegion;
	}

	public static class Address {
		public String province;
		public String city;
		public String district;
	}

	public static class PoiRegion {
		private String name;

		public String getName() {
			return name;
		}
	}

	void setAddress(android.location.Address a) {
		address.province = a.getAdminArea();
		address.city = a.getLocality() != null ? a.getLocality() : a.getSubAdminArea();
		address.district = a.getSubLocality();
		poiRegion.name = a.getFeatureName();
	}
}
