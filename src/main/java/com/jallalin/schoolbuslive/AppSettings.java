package com.jallalin.schoolbuslive;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Process-wide singleton. Only the school, user and route ids and the password are loaded from
 * preferences, and no setter writes back, so every change lasts only as long as this instance.
 */
class AppSettings {
	private String keyPart1;
	private String keyPart2;

	private String schoolId;
	private String routeId;
	private String userId;
	private String vehicle;

	private String password ;
	private String routeName;
	private String stopName;
	private String status;

	private double heading;
	private double latitude;
	private double longitude;

	long timestamp;


	private static AppSettings instance;

	private AppSettings(Context context) {
		SharedPreferences preferences = context.getSharedPreferences("JallalinPreferences", Context.MODE_PRIVATE);
		schoolId = preferences.getString("schoolId", null);
		userId = preferences.getString("userId", null);
		routeId = preferences.getString("routeId", null);
		password = preferences.getString("password", null);

		vehicle = "";
		this.timestamp = 0;
		this.stopName = "";
		this.routeName = "";
		this.status = "";
		this.heading = 0.0d;
	}

	/**
	 * The context is used only on the first call; later calls return the existing instance
	 * whatever context they pass.
	 */
	static synchronized AppSettings getInstance(Context context) {
		if (instance == null)
			instance = new AppSettings(context);

		return instance;
	}

	double getHeading() {
		return heading;
	}

	void setHeading(double heading) {
		this.heading = heading;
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

	String getRouteName() {
		return routeName;
	}

	void setRouteName(String routeName) {
		this.routeName = routeName;
	}

	String getStopName() {
		return stopName;
	}

	void setStopName(String stopName) {
		this.stopName = stopName;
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
	 * Key parts stay null until a successful login sets them.
	 */
	void setKeyPart1(String keyPart1) {
		this.keyPart1 = keyPart1;
	}

	void setKeyPart2(String keyPart2) {
		this.keyPart2 = keyPart2;
	}

	String getKeyPart1() {
		return keyPart1;
	}

	String getKeyPart2() {
		return keyPart2;
	}

	/**
	 * The next getInstance reloads from preferences; callers still holding the old instance keep
	 * using it.
	 */
	void reset() {
		instance = null;
	}
}
