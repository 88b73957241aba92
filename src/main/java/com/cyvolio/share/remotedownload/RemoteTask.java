/*
 * Holds one remote download task as a mutable record: id, a state from the six constants, type,
 * file name, path and size, progress, speed, start and finish times, a failure code, and two
 * channel objects. clone produces an independent copy by cloning both channels rather than sharing
 * them.
 */
package com.cyvolio.share.remotedownload;

public class RemoteTask {
	public static final int WAITING = 0;
	public static final int RUNNING = 1;
	public static final int PAUSED = 2;
	public static final int SUCCESS = 3;
	public static final int FAILED = 4;
	public static final int DELETED = 5;
	
	public long taskId;
	/**
	 * Neither constructor sets this, so it starts false. clone carries it over, but toString
	 * leaves it out.
	 */
	public boolean isSelected = false;
	public int taskState;
	public int taskType;
	public String fileName;
	public String filePath;
	public long fileSize;
	public int progress;
	public int speed;
	public int startTime;
	public int finishTime;
	public int failCode;
	
	public VipChannel vipChannel;
	public LiXianChannel liXianChannel;

	public RemoteTask() {
		
	}
	
	public RemoteTask(long taskId, int taskState, int taskType, String fileName, String filePath,
			long fileSize, int progress, int speed, int startTime, int finishTime, int failCode,
			VipChannel vipChannel, LiXianChannel liXianChannel) {
		
		this.taskId = taskId;
		this.taskState = taskState;
		this.taskType = taskType;
		this.fileName = fileName;
		this.filePath = filePath;
		this.fileSize = fileSize;
		this.progress = progress;
		this.speed = speed;
		this.startTime = startTime;
		this.finishTime = finishTime;
		this.failCode = failCode;
		this.vipChannel = vipChannel;
		this.liXianChannel = liXianChannel;
	}
	
	@Override
	public RemoteTask clone() throws CloneNotSupportedException {
		RemoteTask other = new RemoteTask();
		
		other.taskId = this.taskId;
		other.isSelected = this.isSelected;
		other.taskState = this.taskState;
		other.taskType = this.taskType;
		other.fileName = this.fileName;
		other.filePath = this.filePath;
		other.fileSize = this.fileSize;
		other.progress = this.progress;
		other.speed = this.speed;
		other.startTime = this.startTime;
		other.finishTime = this.finishTime;
		other.failCode = this.failCode;
		other.vipChannel = this.vipChannel.clone();
		other.liXianChannel = this.liXianChannel.clone();
		
		return other;
	}
	
	@Override
	public String toString() {
		// Omits isSelected and both channels.
		return "RemoteTask [taskId=" + taskId + ", taskState=" + taskState + ", taskType=" + taskType + ", " +
				"fileName=" + fileName + ", filePath=" + filePath + ", fileSize=" + fileSize + ", " +
				"progress=" + progress + ", speed=" + speed + ", startTime=" + startTime + ", " +
				"finishTime=" + finishTime + ", failCode=" + failCode + "]";
	}
}
