/*
 * Bean carrying device and app details, plus a way to derive a repeatable device ID from build
 * constants. Apart from generateDeviceId, its members are plain getters and setters with no
 * checks.
 */
package cn.bmob.device;

import android.os.Build;

import java.io.UnsupportedEncodingException;
import java.util.UUID;

/**
 * 初始化时上报的设备信息
 */
public class DeviceInfo {

	private String deviceId;
	private String networkType;
	private String brand;
	private String resolution;
	private String osVersion;
	private String model;
	private String imsi;
	private String simSerial;
	/**
	 * Defaults to 0 until set; the string fields default to null.
	 */
	private int versionCode;
	private String versionName;

	/**
	 * 没有android_id的设备由其硬件信息生成设备ID，同一台设备每次得到相同的ID
	 */
	public String generateDeviceId() {
		// Joins eight Build fields with no separator, so the same build values always give the
		// same string.
		String hardware = Build.BOARD + Build.BRAND + Build.DEVICE + Build.HARDWARE
				+ Build.MANUFACTURER + Build.MODEL + Build.PRODUCT + Build.FINGERPRINT;
		try {
			// nameUUIDFromBytes hashes the bytes into a version 3 UUID, so equal hardware strings
			// give equal IDs, and devices with identical build values share one ID.
			return UUID.nameUUIDFromBytes(hardware.getBytes("UTF-8")).toString();
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported, so this branch is not expected to run.
			throw new RuntimeException(e.getMessage());
		}
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getNetworkType() {
		return networkType;
	}

	public void setNetworkType(String networkType) {
		this.networkType = networkType;
	}

	public String getBrand() {
		return brand;
	}

	public void setBrand(String brand) {
		this.brand = brand;
	}

	public String getResolution() {
		return resolution;
	}

	public void setResolution(String resolution) {
		this.resolution = resolution;
	}

	public String getOsVersion() {
		return osVersion;
	}

	public void setOsVersion(String osVersion) {
		this.osVersion = osVersion;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public String getImsi() {
		return imsi;
	}

	public void setImsi(String imsi) {
		this.imsi = imsi;
	}

	public void setSimSerial(String simSerial) {
		this.simSerial = simSerial;
	}

	public int getVersionCode() {
		return versionCode;
	}

	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}

	public String getVersionName() {
		return versionName;
	}

	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}
}
