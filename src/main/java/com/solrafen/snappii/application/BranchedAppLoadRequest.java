/*
 * Load request that also carries a branch number and keeps it through parcelling by writing it
 * after the base class fields. In toString, branch 2 reads as dev and any other value reads as
 * prod.
 */
package com.solrafen.snappii.application;

import android.os.Parcel;
import android.os.Parcelable;

public class BranchedAppLoadRequest extends AppLoadRequest {

    private int branch;

    /**
     * The branch stays at 0 here, which toString reports as prod.
     */
    public BranchedAppLoadRequest() {

    }

    public BranchedAppLoadRequest(long appId, int branch) {
        super(appId);
        this.branch = branch;
    }

    /**
     * Reads the branch after super(in) has consumed the base fields; this order must match
     * writeToParcel.
     */
    protected BranchedAppLoadRequest(Parcel in) {
        super(in);
        this.branch = in.readInt();
    }

    public int getBranch() {
        return branch;
    }

    public void setBranch(int branch) {
        this.branch = branch;
    }

    public static final Parcelable.Creator<BranchedAppLoadRequest> CREATOR = new Parcelable.Creator<BranchedAppLoadRequest>() {
        @Override
        public BranchedAppLoadRequest createFromParcel(Parcel source) {
            return new BranchedAppLoadRequest(source);
        }

        @Override
        public BranchedAppLoadRequest[] newArray(int size) {
            return new BranchedAppLoadRequest[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Written last so that the parcel constructor reads it back in the same position.
        dest.writeInt(this.branch);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder(super.toString());
        builder.append(", branch - ");
        // For example, 2 gives "dev" and 1 or 0 gives "prod".
        builder.append(branch == 2 ? "dev" : "prod");
        return builder.toString();
    }
}
