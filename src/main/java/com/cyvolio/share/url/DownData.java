package com.cyvolio.share.url;

import android.os.Parcel;
import android.os.Parcelable;

public class DownData implements Parcelable
{
    public String url;
    public String savePath;
    public int status;
    public boolean mark = false;
    public long size;
    public long position = 0;

    public DownData()
    {
    }
    
    public DownData(String url, String savePath, long size, int status, long position)
    {
        this.url = url;
        this.savePath = savePath;
        this.size = size;
        this.status = status;
        if(status == 2)
        {
            mark = true;
        }
        this.position = position;
    }

    @Override
    public String toString()
    {
        return "DownData [status=" + status + ", mark=" + mark + ", size=" + size + "]";
    }

    public int describeContents()
    {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(url);
        dest.writeString(savePath);
        dest.writeInt(status);
        dest.writeByte((byte)(mark?1:0));
        dest.writeLong(size);
        dest.writeLong(position);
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
            data.url = source.readString();
            data.savePath = source.readString();
            data.status = source.readInt();
            data.mark = source.readByte() == 1 ? true : false;
            data.size = source.readLong();
            data.position = source.readLong();
            return data;
        }
        
        public DownData[] createArray(int size)
        {
            return new DownData[size];
        }
    };

}
