/*
 * Abstract dialog that can return and bind a LabelPattern; its point, info and action-type hooks
 * are no-ops or return null or 0 unless overridden.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;

import app.autostart.LabelPattern;

public abstract class RectDialog extends Dialog {
    public RectDialog(Context context, int theme) {
        super(context, theme);
    }

    public abstract LabelPattern getRect();
    public void setInfo(String imageName, String imagePath, Point startPoint, Point endPoint){}
    public abstract void bindRect(LabelPattern rect);
    public Point getStartPoint(){ return null;}
    public Point getEndPoint(){ return null;}

    public int getActionType() {return 0;}
}
