package com.welvobex.secmobi.download;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One download record. downstat: 0 waiting, 1 downloading, 2 paused, 4 failed, 11 complete;
 * progress 0-100. In status broadcasts -1 means "unchanged". playtime is in seconds.
 */
public class DownItem implements Parcelable {
    public int id;
    public String name;
    public String url_media;
    public String path_local;
    public long filesize;
    public int progress;
    public int downstat;
    public long playtime;

    public DownItem() {
    }

    protected DownItem(Parcel in) {
        id = in.readInt();
        name = in.readString();
        url_media = in.readString();
        path_local = in.readString();
        filesize = in.readLong();
        progress = in.readInt();
        downstat = in.readInt();
        playtime = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(url_media);
        dest.writeString(path_local);
        dest.writeLong(filesize);
        dest.writeInt(progress);
        dest.writeInt(downstat);
        dest.writeLong(playtime);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<DownItem> CREATOR = new Creator<DownItem>() {
        @Override
        public DownItem createFromParcel(Parcel in) {
            return new DownItem(in);
        }

        @Override
        public DownItem[] newArray(int size) {
            return new DownItem[size];
        }
    };

    @Override
    public String toString() {
        return "DownItem{id=" + id + ", name='" + name + "', url_media='" + url_media + "', path_local='" + path_local
                + "', filesize=" + filesize + ", progress=" + progress + ", downstat=" + downstat + ", playtime=" + playtime + "}";
    }
}
