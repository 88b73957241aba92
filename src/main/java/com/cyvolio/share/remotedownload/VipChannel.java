package com.cyvolio.share.remotedownload;

/**
 * Holds one RemoteTask's VIP channel figures: bytes, speed, open and available flags, type and
 * failure code. clone copies all six fields into a new instance.
 */
public class VipChannel {
	
	public long downloadBytes;
	public int speed;
	public boolean isOpened;
	public boolean isAvailable;
	public int type;
	public int failedCode;
	
	@Override
	public VipChannel clone() throws CloneNotSupportedException {
		VipChannel other = new VipChannel();
		other.type = this.type;
		other.downloadBytes = this.downloadBytes;
		other.speed = this.speed;
		other.isOpened = this.isOpened;
		other.isAvailable = this.isAvailable;
		other.failedCode = this.failedCode;
		
		return other;
	}
}
