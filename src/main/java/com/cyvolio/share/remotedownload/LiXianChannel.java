/*
 * Holds one channel's state, byte count, speeds, server progress and failure code as public
 * fields; clone builds a new instance and copies each field by hand.
 */
package com.cyvolio.share.remotedownload;

public class LiXianChannel {
    public int state;
    public long downloadBytes;
    public int speed;
    public int serverSpeed;
    public int serverProgress;
    public int failedCode;
	
    @Override
    public LiXianChannel clone() throws CloneNotSupportedException {
		LiXianChannel channel = new LiXianChannel();
		channel.state = this.state;
		channel.downloadBytes = this.downloadBytes;
		channel.speed = this.speed;
		channel.serverSpeed = this.serverSpeed;
		channel.serverProgress = this.serverProgress;
		channel.failedCode = this.failedCode;
		return channel;
    }

}
