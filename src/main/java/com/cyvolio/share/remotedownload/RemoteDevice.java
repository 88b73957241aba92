/*
 * Holds one remote device as a plain serializable record: an id, a type code from the ERDT
 * constants, a display name, a peer id, online and status flags, last login time, local IP and a
 * default download path. The fields are public and also reachable through getters and setters, and
 * clone copies them into a fresh instance.
 */
package com.cyvolio.share.remotedownload;

import java.io.Serializable;

public class RemoteDevice implements Serializable {
	
	/**
	 * Type codes stored in type. The device list shows ERDT_PC with a computer icon and every
	 * other code with a router icon.
	 */
	public static final int ERDT_UNKNOWN    =   0;
	public static final int ERDT_PC     =   1;
	public static final int ERDT_BOX    =   2;
	public static final int ERDT_PAD    =   3;
	public static final int ERDT_PHONE  =   4;
	public static final int ERDT_ROUTER =   5;
	public static final int ERDT_NAS    =   6;
	public static final int ERDT_WIFI_DISK  =   7;
	
	private static final long serialVersionUID = 1L;
	public String defaultDownloadPath;
	public int deviceId;
	public int type;
	public String name;
	public String peerId;
	public boolean online;
	/**
	 * No constructor sets isShowDele, and clone does not copy it, so it starts false and a copy
	 * always has it false.
	 */
	public boolean isShowDele=false;
	public boolean status;
	public long lastLoginTime;	
	public String localIp;
	public RemoteDevice(){}
	public RemoteDevice(int deviceId, int type, String name){
		this.deviceId = deviceId;
		this.type = type;
		this.name = name;
	}
	
	public RemoteDevice(int deviceId, int type, String name, String peerId, boolean online) {
		this.deviceId = deviceId;
		this.type = type;
		this.name = name;
		this.peerId = peerId;
		this.online = online;
	}
	
	public void setType(int type) {
		this.type = type;
	}

	public int getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(int deviceId) {
		this.deviceId = deviceId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPeerId() {
		return peerId;
	}

	public void setPeerId(String peerId) {
		this.peerId = peerId;
	}

	public boolean isOnline() {
		return online;
	}

	public void setOnline(boolean online) {
		this.online = online;
	}

	public int getType() {
		return type;
	}
	
	@Override
	public RemoteDevice clone() throws CloneNotSupportedException {
		RemoteDevice other = new RemoteDevice();
		
		other.deviceId = this.deviceId;
		other.type = this.type;
		other.name = this.name;
		other.peerId = this.peerId;
		other.online = this.online;
		other.status = this.status;
		other.lastLoginTime=this.lastLoginTime;
		other.localIp=this.localIp;
		other.defaultDownloadPath=this.defaultDownloadPath;
		
		return other;
	}
	
	@Override
	public String toString() {
		// Leaves out status, lastLoginTime, localIp and defaultDownloadPath.
		return "RemoteDevice [deviceId=" + deviceId + ", type=" + type + ", "
				+ "name=" + name + ", peerId=" + peerId + ", online=" + online + "]";
	}
}
