/*
 * Holds one group of macro actions (an id, a sort order, an enabled flag, a trigger action and a
 * nested list of child groups) and moves it through an Android Parcel. The Parcel constructor
 * reads fields in exactly the order writeToParcel writes them, and CREATOR connects that
 * constructor to the framework. deepCopy reuses the same write-then-read round trip to clone any
 * Parcelable.
 */
package app.autostart;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class ActionGroup implements Parcelable {
    public int groupId;
    public int order;
    public boolean enabled;
    public MacroAction trigger;
    /**
     * Child groups of the same type, so a group can nest to any depth, and parceling recurses
     * through each level.
     */
    public ArrayList<ActionGroup> actions = new ArrayList<>();

    protected ActionGroup(Parcel in) {
        this.groupId = in.readInt();
        this.order = in.readInt();
        this.enabled = in.readByte() != 0;
        this.trigger = in.readParcelable(MacroAction.class.getClassLoader());
        // A null list written by writeTypedList comes back as null here and replaces the empty
        // default list.
        this.actions = in.createTypedArrayList(ActionGroup.CREATOR);
    }

    public static Parcelable deepCopy(Parcelable p) {
        // Reading back with the object's own class loader lets readParcelable find that class's
        // CREATOR.
        ClassLoader loader = p.getClass().getClassLoader();
        return deepCopyWithLoader(p, loader);
    }

    public static Parcelable deepCopyWithLoader(Parcelable p, ClassLoader loader) {
        Parcel parcel = null;
        try {
            parcel = Parcel.obtain();
            parcel.writeParcelable(p, 0);
            // Rewinds to the start so the read sees the bytes just written; without it the read
            // would begin past the end.
            parcel.setDataPosition(0);
            return parcel.readParcelable(loader);
        } finally {
            // Recycling in finally returns the Parcel to the pool even when writing or reading
            // throws.
            if (parcel != null) {
                parcel.recycle();
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The field order here (groupId, order, enabled, trigger, actions) must match the Parcel
        // constructor exactly, or every later field is misread.
        out.writeInt(this.groupId);
        out.writeInt(this.order);
        out.writeByte((byte) (this.enabled ? 1 : 0));
        out.writeParcelable(this.trigger, flags);
        out.writeTypedList(this.actions);
    }

    public static final Parcelable.Creator<ActionGroup> CREATOR = new Parcelable.Creator<ActionGroup>() {
        @Override
        public ActionGroup createFromParcel(Parcel source) {
            return new ActionGroup(source);
        }

        @Override
        public ActionGroup[] newArray(int size) {
            return new ActionGroup[size];
        }
    };

    /**
     * order stays 0 and enabled stays false until set directly.
     */
    public ActionGroup(int groupId, MacroAction trigger) {
        this.groupId = groupId;
        this.trigger = trigger;
    }

    public ActionGroup() {
    }
}
