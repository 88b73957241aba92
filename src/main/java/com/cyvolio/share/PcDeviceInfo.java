/*
 * Holds the model, name, IP and id of a PC device; toString shows all but the id.
 */
package com.cyvolio.share;

public class PcDeviceInfo {

	public String deviceModel;
	public String deviceName;
	public String deviceIp;
	public String deviceId;
	
	@Override
	public String toString() {
		return "PcDeviceInfo:[ " + deviceIp + ", " + deviceName + ", " + deviceModel + "] ";
	}
}
