/*
 * Button that draws its bubbleIcon attribute over a shape_bubbles background as one layered
 * drawable placed above the text.
 */
package com.welrovio.touchmacro.pro.adapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import com.welrovio.touchmacro.pro.R;

public class BubblesButton extends AppCompatButton {
    public BubblesButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Without XML attributes there is no icon to read, so the view stays a plain button.
        if(attrs == null) return;

        final TypedArray styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.BubblesButton);
        Drawable icon = styledAttributes.getDrawable(R.styleable.BubblesButton_bubbleIcon);

        // LayerDrawable draws the array in order, so the bubble shape sits underneath and the icon
        // on top.
        Drawable[] drawables = new Drawable[]{
                getResources().getDrawable(R.drawable.shape_bubbles), icon
        };
        LayerDrawable layerDrawable = new LayerDrawable(drawables);

        this.setCompoundDrawablesWithIntrinsicBounds(null, layerDrawable, null, null);
        this.setCompoundDrawablePadding(20);
        styledAttributes.recycle();
    }
}
