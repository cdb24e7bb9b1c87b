/*
 * Wraps a list of action groups so the whole list can travel as one Parcelable. writeToParcel and
 * the Parcel constructor use writeTypedList and createTypedArrayList as a matched pair.
 */
package app.autostart;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class ActionGroupList implements Parcelable {
    /**
     * The list is raw, but the Parcel constructor rebuilds its elements with ActionGroup.CREATOR,
     * so only ActionGroup items survive a round trip.
     */
    public ArrayList groups;

    public ActionGroupList() {
        groups = new ArrayList();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(this.groups);
    }

    protected ActionGroupList(Parcel in) {
        this.groups = in.createTypedArrayList(ActionGroup.CREATOR);
    }

    public static final Creator<ActionGroupList> CREATOR = new Creator<ActionGroupList>() {
        @Override
        public ActionGroupList createFromParcel(Parcel source) {
            return new ActionGroupList(source);
        }

        @Override
        public ActionGroupList[] newArray(int size) {
            return new ActionGroupList[size];
        }
    };
}
