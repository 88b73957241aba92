/*
 * Carries one download entry (file name, url, size, type, a task-created flag and lxTaskId)
 * between Android components through a Parcel. writeToParcel and the CREATOR's readFromParcel must
 * handle the six fields in the same order, or an entry does not come back intact.
 */
package com.cyvolio.share.url;

import android.os.Parcel;
import android.os.Parcelable;

public class DownData implements Parcelable
{
    public String fileName;
    public String url;
    public int type;
    public boolean taskCreated = false;
    public long fileSize;
    public long lxTaskId = 0;

    public DownData()
    {
    }
    
    /**
     * Type 2 marks the task as already created; for any other type taskCreated keeps its false
     * default.
     */
    public DownData(String fileName, String url, long fileSize, int type, long lxTaskId)
    {
        this.fileName = fileName;
        this.url = url;
        this.fileSize = fileSize;
        this.type = type;
        if(type == 2)
        {
            taskCreated = true;
        }
        this.lxTaskId = lxTaskId;
    }

    @Override
    public String toString()
    {
        return "DownData [type=" + type + ", taskCreated=" + taskCreated + ", fileSize=" + fileSize + "]";
    }

    public int describeContents()
    {
        return 0;
    }

    /**
     * This field order is the format that readFromParcel reads back: the two strings, then type,
     * then the flag as one byte (1 or 0), then the two longs.
     */
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(fileName);
        dest.writeString(url);
        dest.writeInt(type);
        dest.writeByte((byte)(taskCreated?1:0));
        dest.writeLong(fileSize);
        dest.writeLong(lxTaskId);
    }
    
    public static final Parcelable.Creator<DownData> CREATOR = new Parcelable.Creator()
    {
        public DownData createFromParcel(Parcel source) 
        {
            return readFromParcel(source);
        }

        public DownData[] newArray(int size) 
        {
            return createArray(size);
        }
        
        public DownData readFromParcel(Parcel source)
        {
            DownData data = new DownData();
            data.fileName = source.readString();
            data.url = source.readString();
            data.type = source.readInt();
            // Any byte other than 1 reads as false.
            data.taskCreated = source.readByte() == 1 ? true : false;
            data.fileSize = source.readLong();
            data.lxTaskId = source.readLong();
            return data;
        }
        
        public DownData[] createArray(int size)
        {
            return new DownData[size];
        }
    };

}
