package com.telsarel.mscsecure.model;

/**
 * SetupData is a singleton object used to temporarily persist data collected during device setup operations.
 * 
 */
public class  SetupData {
	
	/**
	 * Created on the first getInstance call, without any locking.
	 */
	private static SetupData instance = null;

	private static String TAG = "SetupData";
	
	/**
	 * Device types and lock unit types share the values 1 and 3, so a
	 * bare int does not show which group it came from. None of these fields are final.
	 */
	public static int DEVICE_TYPE_CAMERA = 1;
	public static int UNIT_TYPE_H210 = 5;
	public static int UNIT_TYPE_A8704 = 6;
	public static int DEVICE_TYPE_LOCK = 3;
	
	public static int UNIT_TYPE_L5I = 1;
	public static int UNIT_TYPE_DB5I = 2;
	public static int UNIT_TYPE_6I = 3;

	// Alert events come from cameras.
	public static int nativeDeviceType = DEVICE_TYPE_CAMERA;
	
	/**
	 * Strings start empty and the two type fields start at -1, so an unset value reads as "" or
	 * -1, never null.
	 */
	private String userGroup = ""; // user group
	private String networkName = "";  // Network SSID
	private String networkPassword = ""; // Network password	
	private int deviceType = -1; // Device type
	private int unitType = -1; // Unit type
	private String deviceId = ""; // ID of the device
	private String localIP = ""; // Local IP of the device
	private String httpUserName = ""; // HTTP Server username
	private String deviceName = ""; // Device name
	private String location = ""; // Device location
	private String mac = ""; // Device MAC address
	private String key = ""; // Device security key
	
	// return the object instance
	public static SetupData getInstance() {
		if (instance == null){
			instance = new SetupData();
		}
		return instance;
	}
	
	// reset the singleton object
	public static void reset(){
		// Before the first getInstance call this does nothing, and getInstance then creates a
		// fresh object anyway. Callers that kept the old instance still see its data after a
		// reset.
		if (instance != null){
			instance = new SetupData();
		}
	}
	
	/**
	 * GETTERS
	 * 
	 */
	
	public String getUserGroup() {
		return userGroup;
	}
	public String getNetworkName() {
		return networkName;
	}
	public String getNetworkPassword() {
		return networkPassword;
	}
	public int getDeviceType() {
		return deviceType;
	}
	public int getUnitType() {
		return unitType;
	}
	public String getDeviceId() {
		return deviceId;
	}
	public String getLocalIP() {
		return localIP;
	}
	
	public String getHttpUserName() {
		return httpUserName;
	}
	public String getDeviceName() {
		return deviceName;
	}
	
	public String getLocation() {
		return location;
	}
	public String getMac() {
		return mac;
	}

	public String getKey() {
		return key;
	}

	/**
	 * SETTERS
	 * 
	 */
	
	public void setUserGroup(String userGroup) {
		this.userGroup = userGroup;
	}
	public void setNetworkName(String networkName) {
		this.networkName = networkName;
	}
	public void setNetworkPassword(String networkPassword) {
		this.networkPassword = networkPassword;
	}
	public void setDeviceType(int deviceType) {
		this.deviceType = deviceType;
	}
	public void setUnitType(int unitType) {
		this.unitType = unitType;
	}
	
    public void setLocation(String location) {
		this.location = location;
	}
	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}
	public void setLocalIP(String localIP) {
		this.localIP = localIP;
	}
	public void setHttpUserName(String httpUserName) {
		this.httpUserName = httpUserName;
	}
	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	public void setKey(String key) {
		this.key = key;
	}
	
	public String toString(){
		return "userGroup: " + userGroup + "\n" +
				"networkName: " + networkName + "\n" +
				"networkPassword: " + networkPassword + "\n" +
				"deviceType: " + deviceType + "\n" +
				"unitType: " + unitType + "\n" +
				"deviceId: " + deviceId + "\n" +
				"localIP: " + localIP + "\n" +
				"httpUserName: " + httpUserName + "\n" +
				"deviceName: " + deviceName + "\n" +
				"location: " + location + "\n" +
				"mac: " + mac + "\n" +
				"key: " + key;
	}
	
}
