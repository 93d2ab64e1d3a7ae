/*
 * Parcelable value holding the id of the app to load and a flag for whether an update is pending.
 */
package com.solrafen.snappii.application;

import android.os.Parcel;
import android.os.Parcelable;

public class AppLoadRequest implements Parcelable {
    public static final Parcelable.Creator<AppLoadRequest> CREATOR = new Parcelable.Creator<AppLoadRequest>() {
        public AppLoadRequest createFromParcel(Parcel source) {
            return new AppLoadRequest(source);
        }

        public AppLoadRequest[] newArray(int size) {
            return new AppLoadRequest[size];
        }
    };

    private long appId;
    private boolean hasUpdate = false;

    /**
     * The no-argument form leaves appId at 0 and hasUpdate false.
     */
    public AppLoadRequest(){}
    public AppLoadRequest(long appId){
        this.appId = appId;
    }

    /**
     * Reads in the order writeToParcel writes: the long id, then one byte where any nonzero value
     * means true.
     */
    protected AppLoadRequest(Parcel in) {
        this.appId = in.readLong();
        this.hasUpdate = in.readByte() != 0;
    }

    public long getAppId(){
        return appId;
    }
    public boolean hasUpdate(){
        return hasUpdate;
    }

    public void setUpdate(boolean hasUpdate){
        this.hasUpdate = hasUpdate;
    }

    @Override
    public String toString(){
        return "appId - " + appId + ", hasUpdate - " + hasUpdate;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.appId);
        // The flag is written as byte 1 or 0, matching the nonzero test used when reading.
        dest.writeByte(hasUpdate ? (byte) 1 : (byte) 0);
    }
}
