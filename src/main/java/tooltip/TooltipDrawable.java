package tooltip;

import S0.b_2;
import S0.d_2;
import S0.j_2;
import S0.k_2;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.material.internal.TextDrawableHelper;
import com.google.android.material.internal.ThemeEnforcement;

import j1.f_2;
import j1.g_2;
import j1.h_2;

import androidx.core.graphics.ColorUtils;

/**
 * Tooltip body with centered text and an arrow. The arrow is kept pointing at the anchor view
 * while the body shifts to stay inside the visible display frame.
 */
public class TooltipDrawable extends h_2 implements TextDrawableHelper.TextDrawableDelegate {
    private static final int DEFAULT_STYLE_ATTR;
    private static final int DEFAULT_STYLE_RES;
    private int anchorX;
    private int arrowSize;
    private boolean autoShape;
    private final Context context;
    private final android.graphics.Paint.FontMetrics fontMetrics;
    private final Rect displayFrame;
    private int edgeInset;
    private int horizontalPadding;
    private final TextDrawableHelper textHelper;
    private final View.OnLayoutChangeListener layoutListener;
    private int minWidth;
    private int minHeight;
    private CharSequence text;
    private float scaleX;
    private float scaleY;
    private final float pivotX;
    private float pivotY;
    private float revealProgress;

    static {
        DEFAULT_STYLE_RES = j_2.x;
        DEFAULT_STYLE_ATTR = b_2.e0;
    }

    /**
     * Private because init must run after construction. Use create(). Until then arrowSize,
     * padding and minimum sizes are 0.
     */
    private TooltipDrawable(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.fontMetrics = new android.graphics.Paint.FontMetrics();
        this.textHelper = new TextDrawableHelper(this);
        this.layoutListener = new View.OnLayoutChangeListener() {

            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                TooltipDrawable.this.updateAnchor(v);
            }
        };
        this.displayFrame = new Rect();
        this.scaleX = 1.0F;
        this.scaleY = 1.0F;
        this.pivotX = 0.5F;
        this.pivotY = 0.5F;
        this.revealProgress = 1.0F;
        this.context = context;
        this.textHelper.getTextPaint().density = context.getResources().getDisplayMetrics().density;
        this.textHelper.getTextPaint().setTextAlign(Paint.Align.CENTER);
    }

    private f_2 createShapeModel() {
        float arrow = this.arrowSize;
        // Keep the arrow within the drawable's width
        float maxOffset = (float)(this.getBounds().width() - arrow * Math.sqrt(2.0D)) / 2.0F;
        float offset = this.getHorizontalOffset();
        // Negated because draw() shifts the body by the offset, so the arrow moves back by the
        // same amount and stays over the anchor. For example, width 100 and arrow 10 clamp to
        // about ±42.9.
        offset = -offset;
        return new j1.j_2(new g_2(this.arrowSize), Math.min(Math.max(offset, -maxOffset), maxOffset));
    }

    private void drawText(Canvas canvas) {
        if (this.text == null) {
            return;
        }
        Rect bounds = this.getBounds();
        int textY = (int)this.getTextTop(bounds);
        // Paint state and alpha are only refreshed once a text appearance is set.
        if (this.textHelper.getTextAppearance() != null) {
            this.textHelper.getTextPaint().drawableState = this.getState();
            this.textHelper.updateTextPaintDrawState(this.context);
            // Text alpha follows the reveal: progress 0.5 gives 127.
            this.textHelper.getTextPaint().setAlpha((int)(this.revealProgress * 255.0F));
        }

        canvas.drawText(this.text, 0, this.text.length(), bounds.centerX(), textY, this.textHelper.getTextPaint());
    }

    // Shift that keeps the tooltip inside the visible display frame
    private float getHorizontalOffset() {
        // A negative result moves the tooltip left when it crosses the right edge, and a positive
        // result moves it right at the left edge, with edgeInset as margin. The right edge is
        // checked first.
        if (this.displayFrame.right - this.getBounds().right - this.anchorX - edgeInset < 0) {
            return (float)(this.displayFrame.right - this.getBounds().right - this.anchorX - edgeInset);
        }

        return this.displayFrame.left - this.getBounds().left - this.anchorX + edgeInset > 0 ? (float)(this.displayFrame.left - this.getBounds().left - this.anchorX + edgeInset) : 0.0F;
    }

    private float getTextVerticalOffset() {
        this.textHelper.getTextPaint().getFontMetrics(this.fontMetrics);
        // Ascent is negative, so this is the glyph midpoint relative to the baseline. For ascent
        // -20 and descent 6 it is -7, and the baseline lands 7 px below centerY.
        return (this.fontMetrics.descent + this.fontMetrics.ascent) / 2.0F;
    }

    private float getTextTop(Rect bounds) {
        return bounds.centerY() - this.getTextVerticalOffset();
    }

    private float getTextWidth() {
        return this.text == null ? 0.0F : this.textHelper.getTextWidth(this.text.toString());
    }

    /**
     * All style reads must happen before recycle() at the end.
     */
    private void init(AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        TypedArray attributes = ThemeEnforcement.obtainStyledAttributes(this.context, attrs, k_2.E8, defStyleAttr, defStyleRes);
        this.arrowSize = this.context.getResources().getDimensionPixelSize(d_2.n0);
        this.autoShape = attributes.getBoolean(k_2.N8, true);
        if (this.autoShape) {
            this.setShapeAppearanceModel(this.B().v().s(this.createShapeModel()).m());
        } else {
            // With no auto shape, a zero arrowSize removes the arrow's share of the clamp and of
            // the vertical shift in draw().
            this.arrowSize = 0;
        }

        this.setText(attributes.getText(k_2.L8));
        g1.d_2 textAppearance = g1.c_2.f(this.context, attributes, k_2.F8);
        if (textAppearance != null && attributes.hasValue(k_2.G8)) {
            textAppearance.k(g1.c_2.a(this.context, attributes, k_2.G8));
        }

        this.setTextAppearance(textAppearance);
        int color = Z0.a_2.c(this.context, b_2.i, TooltipDrawable.class.getCanonicalName());
        // The fallback fill is built from two theme colors set to alpha 229 and 153. An explicit
        // color attribute replaces it.
        color = Z0.a_2.i(ColorUtils.setAlphaComponent(Z0.a_2.c(this.context, 16842801, TooltipDrawable.class.getCanonicalName()), 229), ColorUtils.setAlphaComponent(color, 153));
        this.W(ColorStateList.valueOf(attributes.getColor(k_2.M8, color)));
        this.d0(ColorStateList.valueOf(Z0.a_2.c(this.context, b_2.m, TooltipDrawable.class.getCanonicalName())));
        this.horizontalPadding = attributes.getDimensionPixelSize(k_2.H8, 0);
        this.minWidth = attributes.getDimensionPixelSize(k_2.J8, 0);
        this.minHeight = attributes.getDimensionPixelSize(k_2.K8, 0);
        this.edgeInset = attributes.getDimensionPixelSize(k_2.I8, 0);
        attributes.recycle();
    }

    /**
     * Two steps, so that init runs on a fully constructed object.
     */
    public static TooltipDrawable create(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        TooltipDrawable tooltip = new TooltipDrawable(context, attrs, defStyleAttr, defStyleRes);
        tooltip.init(attrs, defStyleAttr, defStyleRes);
        return tooltip;
    }

    /**
     * Both values feed getHorizontalOffset. anchorX is the anchor's left edge in screen
     * coordinates.
     */
    private void updateAnchor(View anchor) {
        int[] pos = new int[]{0, 0};
        anchor.getLocationOnScreen(pos);
        this.anchorX = pos[0];
        anchor.getWindowVisibleDisplayFrame(this.displayFrame);
    }

    @Override
    public void onTextSizeChange() {
        this.invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.save();
        float horizontalOffset = this.getHorizontalOffset();
        // This is negative whenever an arrow exists: arrow 10 gives 10 - 14.14 = -4.14 px, moving
        // the body up.
        float arrowOffset = (float)(this.arrowSize - Math.sqrt(2.0D) * (double)this.arrowSize);
        // The canvas scales around the horizontal center and pivotY times the height.
        // setScaleProgress sets pivotY to 1.2, so growth starts below the bottom edge.
        canvas.scale(this.scaleX, this.scaleY, this.getBounds().left + this.getBounds().width() * 0.5F, this.getBounds().top + this.getBounds().height() * this.pivotY);
        // Applied after scale, so both offsets are scaled too.
        canvas.translate(horizontalOffset, arrowOffset);
        super.draw(canvas);
        this.drawText(canvas);
        canvas.restore();
    }

    @Override
    public int getIntrinsicHeight() {
        // Only text size and minHeight count here, not vertical padding.
        return (int)Math.max(this.textHelper.getTextPaint().getTextSize(), this.minHeight);
    }

    @Override
    public int getIntrinsicWidth() {
        return (int)Math.max(2 * this.horizontalPadding + this.getTextWidth(), this.minWidth);
    }

    /**
     * Must receive the view passed to attachToView, or the listener stays registered.
     */
    public void detachFromView(View view) {
        if (view == null) {
            return;
        }

        view.removeOnLayoutChangeListener(this.layoutListener);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        // The shape depends on the bounds width, so it is rebuilt on every bounds change.
        if (this.autoShape) {
            this.setShapeAppearanceModel(this.B().v().s(this.createShapeModel()).m());
        }
    }

    @Override
    public boolean onStateChange(int[] state) {
        return super.onStateChange(state);
    }

    /**
     * The anchor is read now and again on every layout change of the view.
     */
    public void attachToView(View view) {
        if (view == null) {
            return;
        }

        this.updateAnchor(view);
        view.addOnLayoutChangeListener(this.layoutListener);
    }

    public void setScaleProgress(float progress) {
        this.pivotY = 1.2F;
        this.scaleX = progress;
        this.scaleY = progress;
        // Scale follows progress directly, while text alpha follows the eased revealProgress.
        this.revealProgress = T0.a_2.b(0.0F, 1.0F, 0.19F, 1.0F, progress);
        this.invalidateSelf();
    }

    public void setText(CharSequence text) {
        // Equal text, including both null, skips the width recalculation and the redraw.
        if (TextUtils.equals(this.text, text)) {
            return;
        }

        this.text = text;
        this.textHelper.setTextWidthDirty(true);
        this.invalidateSelf();
    }

    public void setTextAppearance(g1.d_2 textAppearance) {
        this.textHelper.setTextAppearance(textAppearance, this.context);
    }
}
