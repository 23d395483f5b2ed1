/*
 * Holds one Wi-Fi connection sample with optional location and traffic fields, and turns it either
 * into a WifiNetworkInfoMessage through that message's builder or into a fifteen-column CSV line.
 * The constructor gives the connection fields -1 or empty-string placeholders, timeStamp starts at
 * -1, and the location, traffic and connectedFlag fields stay null until they are set. The message
 * omits networkId and connectedFlag, which only the CSV carries.
 */
package com.pelmelix.sdk.vo;

import com.pelmelix.sdk.messages.WifiNetworkInfoMessage;

public class WifiScanRecord {
    public Long networkId;
    public String ssid;
    public String ipAddress;
    public Integer connectionSpeed;
    public Integer wifiSignalStrength;
    public Integer connectedWifiBandFrequency;

    // Location parameters
    public Long locationTimeStamp = null;
    public String locationProvider;
    public Double latitude = null;
    public Double longitude = null;
    public Float accuracy;
    public Long dataRx;
    public Long dataTx;
    
    //Recording parameters
    public Long timeStamp = -1L;
	public Integer connectedFlag;
	
	//Initialize values
	
	public WifiScanRecord()  {
		super();
		this.networkId = -1L;
		this.ssid = "";
		this.ipAddress = "";
		this.connectionSpeed = -1;
		this.wifiSignalStrength = -1;
		this.connectedWifiBandFrequency = -1;
	}
	
	
	public WifiNetworkInfoMessage toMessage () {
		WifiNetworkInfoMessage.Builder builder = new WifiNetworkInfoMessage.Builder();
		builder.time_stamp(this.timeStamp)
				.ssid(this.ssid)
				.ip_address(this.ipAddress)
				.connection_speed(this.connectionSpeed)
				.wifi_signal_strength(this.wifiSignalStrength)
				.connected_wifi_band_frequency(this.connectedWifiBandFrequency);
		builder.locationTimeStamp(this.locationTimeStamp);
		builder.locationProvider(this.locationProvider);
		builder.latitude(this.latitude);
		builder.longitude(this.longitude);
		// The Float must be unboxed to pass it as a double, and unboxing a null would throw a
		// NullPointerException, so the accuracy call is skipped when the value is null.
		if(this.accuracy != null) {
			builder.accuracy((double) this.accuracy);
		}
		builder.dataRx(this.dataRx);
		builder.dataTx(this.dataTx);
		return builder.build();
	}
	
	public static String toCsv (WifiScanRecord n) {
		String ret = "";
		if (n != null) {
			ret += new StringBuilder("").append(n.networkId).toString();
			ret += "," + n.timeStamp;
			// Non-empty text is wrapped in double quotes, while null or empty text prints as the
			// word null. For example, ssid "" gives ,null and ssid Home gives ,"Home".
			ret += "," + ((n.ssid != null && !n.ssid.equalsIgnoreCase("") ? "\""+n.ssid+"\"" : null));
			ret += "," + ((n.ipAddress != null && !n.ipAddress.equalsIgnoreCase("")? "\""+n.ipAddress+"\"" : null));
			ret += "," + n.connectionSpeed;
			ret += "," + n.connectedWifiBandFrequency;
			ret += "," + n.wifiSignalStrength;
			
			ret += "," + n.locationTimeStamp;
			ret += "," + ((n.locationProvider != null && !n.locationProvider.equalsIgnoreCase("") ? "\""+n.locationProvider+"\"" : null));
			ret += "," + n.latitude;
			ret += "," + n.longitude;
			ret += "," + n.accuracy;
			ret += "," + n.dataRx;
			ret += "," + n.dataTx;
			// Prints true only when connectedFlag is exactly 1, and false when it is null or holds
			// any other value.
			ret += "," + ((n.connectedFlag != null && n.connectedFlag == 1 ? "true" : "false"));
		} else {
			// A null record produces fifteen null columns, the same column count as a filled
			// record.
			ret += new StringBuilder("").append((Object) null).toString();
			ret += "," + null;
			ret += "," + null;
			ret += "," + null;
			ret += "," + null;
			ret += "," + null;
			ret += "," + null;
			
			ret += "," + null;
			ret += "," + null;
			ret += "," + null;
			ret += "," + null;
			ret += "," + null;
			ret += "," + null;
			ret += "," + null;
			ret += "," + null;
		}

		return ret;
	}
}
