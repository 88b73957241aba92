package com.cyvolio.share.service;

import android.content.ContentValues;

import java.io.Serializable;

public class TaskInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    
    public boolean isSelected = false;
    //使宿主主界面强制刷新
    public boolean shakestatus = false;
    
    public int mTaskId; //下载器任务id
    public int mRowId; //数据表的行id
    
    public long mLxTaskId; //迅雷离线任务id
    public int accelerateStatus = -1; //表示加速状态
    
    public int mTaskState;
    public String mFileName;
    public long downloadedSize;
    public long fileSize;
    public int mDownloadSpeed;
    public int mDownloadSpeedFromLX;
    
    public boolean mIsOperating = false; //是否正在处理用户操作
    
    //自动命名任务状态
    public String mUrl;
    public int index = -100;
    public String orinUrl;
    public String flage = FLAGE_BIAN_XIA_BIAN_BO_NO;
    public static final String FLAGE_BIAN_XIA_BIAN_BO_YES = "1";
    public static final String FLAGE_BIAN_XIA_BIAN_BO_NO = "0";
    
    public String cid;
    public String gcid;
    public int progress;
    public String cookie;
    
    public boolean isFromLX; //是否已经添加到离线并且加速成功，如果是，则该任务自动添加到离线管理
    public boolean isAccelerated;
    
    public static final int ETT_URL = 0;
    public static final int ETT_LAN = 6;
    public int task_type;
    public String file_suffix;
    public int sub_file_num;
    public int live_time;
    public int failedCode;
    public long file_id = 0;  //vip超越下载状态统计id
    
    public boolean isOpenFile;
    public String mfilePath;
    
    public String o_gcid; //秒传gcid
    public int from; //任务的来源
    
    //////////////////////////////////////////////////////////////
    //错误信息
    //连续下载次数超限错误码
    public static final int REDOWNLOAD_LX_TASK = 10002;
    public static final int ERROR_DO_NOT_SUPPORT_FILE_BIGGER_THAN_4G = 1928;
    public static final int EACCES_PERMISSION_DENIED = 13;
    public static final int ADD_TASK_SUCCESS = 100;
    public static final int ADD_TASK_FAILED = 101;
    public static final int GET_TASKINFO_SUCCESS = 102;
    public static final int GET_TASKINFO_FAILED = 103;
    public static final int PAUSE_TASK_SUCCESS = 104;
    public static final int PAUSE_TASK_FAILED = 105;
    public static final int RESUME_TASK_SUCCESS = 106;
    public static final int RESUME_TASK_FAILED = 107;
    public static final int TASK_STATE_CHANGED_NOTIFY = 108;
    public static final int DELETE_TASK = 7;
    public static final int DELETE_TASK_FAILED = 8;
    public static final int ACCELERATE_SUCCESS = 9;
    public static final int ACCELERATE_FAILED = 10;
    public static final int ACCELERATE_TASK = 11;
    public static final int ACCELERATING = 2000;
    public static final int ACCELERATED = 2001;
    public static final int READY = 6;
    
    public static final int UPDATE_ALL_TASK = 10000; //全面更新所有任务信息
    public static final int UPDATE_SINGLE_TASK = 10001; //更新单个任务信息
    public static final int UPDATE_ALL_OFFLINE_TASK = 10003;
    public static final int UPDATE_ALL_OFFLINE_FAIL = 10004;
    public static final int DELAY_OFFLINE_RET = 10005;
    public static final int FILE_ALERADY_EXIST = 102416; //任务已经在下载轨道中
    public static final int TASK_ALREADY_EXIST = 102409; //任务已经存在，表示该任务已存在
    public static final int INVALID_TASK_ID = 102434; //无效的taskid，表示该任务不在下载轨道
    public static final int INSUFFICIENT_DISK_SPACE = 3173; //磁盘空间不足
    public static final int SPACE_NOT_ENOUGH = 112; //余额不足，禁止下载
    //////////////////////////////////////////////////////////////
    
    
    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        
        cv.put("mTaskId", mTaskId);
        cv.put("mLxTaskId", mLxTaskId);
        cv.put("mTaskState", mTaskState);
        cv.put("mFileName", mFileName);
        cv.put("downloadedSize", downloadedSize);
        cv.put("fileSize", fileSize);
        cv.put("mUrl", mUrl);
        cv.put("cid", cid);
        cv.put("gcid", gcid);
        cv.put("progress", progress);
        cv.put("cookie", cookie);
        cv.put("file_type", task_type);
        cv.put("sub_file_num", sub_file_num);

        return cv;
    }
    
    @Override
    public String toString() {
        return "TaskInfo [isSelected=" + isSelected + ", shakestatus="
                + shakestatus + ", mTaskId=" + mTaskId + ", mRowId=" + mRowId
                + ", mLxTaskId=" + mLxTaskId + ", accelerateStatus="
                + accelerateStatus + ", mTaskState=" + mTaskState
                + ", mFileName=" + mFileName + ", downloadedSize="
                + downloadedSize + ", fileSize=" + fileSize
                + ", mDownloadSpeed=" + mDownloadSpeed
                + ", mDownloadSpeedFromLX=" + mDownloadSpeedFromLX
                + ", mIsOperating=" + mIsOperating + ", mUrl=" + mUrl
                + ", index=" + index + ", orinUrl=" + orinUrl + ", flage="
                + flage + ", cid=" + cid + ", gcid=" + gcid + ", progress="
                + progress + ", cookie=" + cookie + ", isFromLX=" + isFromLX
                + ", isAccelerated=" + isAccelerated + ", task_type="
                + task_type + ", file_suffix=" + file_suffix
                + ", sub_file_num=" + sub_file_num + ", live_time=" + live_time
                + ", failedCode=" + failedCode + ", isOpenFile=" + isOpenFile
                + ", mfilePath=" + mfilePath + ", o_gcid=" + o_gcid + ", from="
                + from + "]";
    }
    
    
    
}
