/*
 * A rectangle given by left, top, width and height, carried either as "left|top|width|height" text
 * or as four parcel ints in that same order.
 */
package app.autostart;

import android.os.Parcel;

public class ScreenRegion {
	public int top = 0;
	public int left = 0;
	public int width = 0;
	public int height = 0;

	public ScreenRegion() {}
	public ScreenRegion(int left, int top, int width, int height) {
		this.left = left;
		this.top = top;
		this.width = width;
		this.height = height;
	}
	public ScreenRegion(String text) {
		this.parseFrom(text);
	}
	public boolean isValid() {
		// A region with left or top at 0 counts as invalid, so serialize writes "" for it.
		return left != Integer.MIN_VALUE && top != Integer.MIN_VALUE
				&& left != 0 && top != 0;
	}

	public void readFromParcel(Parcel parcel) {
		left = parcel.readInt();
		top = parcel.readInt();
		width = parcel.readInt();
		height = parcel.readInt();
	}
	public void parseFrom(String txt) {
		// Two parts set only left and top. Three parts fail on index 3, so all four fields reset
		// to 0.
		String[] txtArray = txt.split("\\|");
		try {
			left = Integer.parseInt(txtArray[0]);
			top = Integer.parseInt(txtArray[1]);
			if(txtArray.length > 2) {
				width = Integer.parseInt(txtArray[2]);
				height = Integer.parseInt(txtArray[3]);
			}
		} catch (Exception e) {
			e.printStackTrace();
			left = 0;
			top = 0;
			width = 0;
			height = 0;
		}
	}
	public void writeToParcel(Parcel parcel) {
		parcel.writeInt(left);
		parcel.writeInt(top);
		parcel.writeInt(width);
		parcel.writeInt(height);
	}
	public String serialize() {
		if(!this.isValid()) 
			return "";
		return left + "|" + top + "|" + width + "|" + height;
	}
}
