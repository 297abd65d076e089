/*
 * Holds one shared set of session values for the process. The school, route and user ids and the
 * password are read from the "JallalinPreferences" file when the single instance is built.
 * Vehicle, GPS account, position, speed, address, time and status live only in memory. Callers get
 * the object through getInstance and read or overwrite fields with plain accessors, and nothing
 * here writes back to preferences. reset drops the shared instance so the next getInstance call
 * reads the stored values again.
 */
package com.jallalin.schoolbuslive;

import android.content.Context;
import android.content.SharedPreferences;

class AppSettings {
	private String gpsUsername;
	private String gpsPassword;

	private String schoolId;
	private String routeId;
	private String userId;
	private String vehicle;

	private String password ;
	private String address;
	private String dateTime;
	private String status;

	private double speed;
	private double latitude;
	private double longitude;

	/**
	 * Package-visible with no accessor; it starts at 0 and nothing in this class changes it.
	 */
	long timestamp;


	private static AppSettings instance;

	/**
	 * Only getInstance calls this. A missing key leaves that stored value null, and latitude and
	 * longitude keep their default 0.0.
	 */
	private AppSettings(Context context) {
		SharedPreferences preferences = context.getSharedPreferences("JallalinPreferences", Context.MODE_PRIVATE);
		schoolId = preferences.getString("schoolId", null);
		userId = preferences.getString("userId", null);
		routeId = preferences.getString("routeId", null);
		password = preferences.getString("password", null);

		vehicle = "";
		this.timestamp = 0;
		this.dateTime = "";
		this.address = "";
		this.status = "";
		this.speed = 0.0d;
	}

	/**
	 * Synchronized so two threads cannot each build an instance. On later calls the Context
	 * argument is ignored.
	 */
	static synchronized AppSettings getInstance(Context context) {
		if (instance == null)
			instance = new AppSettings(context);

		return instance;
	}

	double getSpeed() {
		return speed;
	}

	void setSpeed(double speed) {
		this.speed = speed;
	}

	void setSchoolId(String schoolId) {
		this.schoolId = schoolId;
	}

	String getSchoolId() {
		return schoolId;
	}

	void setUserId(String userId) {
		this.userId = userId;
	}

	String getUserId() {
		return userId;
	}

	void setRouteId(String routeId) {
		this.routeId = routeId;
	}

	String getRouteId() {
		return routeId;
	}

	void setVehicle(String vehicle) {
		this.vehicle = vehicle;
	}

	String getVehicle() {
		return vehicle;
	}

	void setPassword(String password) {
		this.password = password;
	}

	String getAddress() {
		return address;
	}

	void setAddress(String address) {
		this.address = address;
	}

	String getDateTime() {
		return dateTime;
	}

	void setDateTime(String dateTime) {
		this.dateTime = dateTime;
	}

	String getStatus() {
		return status;
	}

	void setStatus(String status) {
		this.status = status;
	}

	double getLatitude() {
		return latitude;
	}

	void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	double getLongitude() {
		return longitude;
	}

	void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	/**
	 * The GPS account stays null until a successful login sets it.
	 */
	void setGpsUsername(String gpsUsername) {
		this.gpsUsername = gpsUsername;
	}

	void setGpsPassword(String gpsPassword) {
		this.gpsPassword = gpsPassword;
	}

	String getGpsUsername() {
		return gpsUsername;
	}

	String getGpsPassword() {
		return gpsPassword;
	}

	/**
	 * Code that already holds the old object keeps using it; only later getInstance calls see a
	 * fresh one.
	 */
	void reset() {
		instance = null;
	}
}
