/*
 * Mutable latitude and longitude pair, stored exactly as given with no range check; the two
 * package-visible radius constants give the Earth's mean radius in kilometres and miles.
 */
package cn.bmob;

/**
 * 地理位置（纬度、经度）
 */
public class BmobGeoPoint {

	/** 地球平均半径（千米） */
	static final double EARTH_MEAN_RADIUS_KM = 6371.0;
	/** 地球平均半径（英里） */
	static final double EARTH_MEAN_RADIUS_MILES = 3958.8;

	private double latitude;
	private double longitude;

	/**
	 * @param latitude 纬度
	 * @param longitude 经度
	 */
	public BmobGeoPoint(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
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
}
