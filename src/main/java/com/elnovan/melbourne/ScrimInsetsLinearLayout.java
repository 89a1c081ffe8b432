/*
 * Same scrim-over-insets behaviour as the frame variant, applied to a LinearLayout. The drawable
 * is read from the ScrimInsetsFrameLayout styleable, so both layouts share one attribute set. Each
 * fitSystemWindows call stores a copy of the insets, enables drawing when a drawable exists and
 * schedules a redraw. draw then paints the drawable into four bands along the edges, over the
 * children. The drawable's callback is attached and detached with the window.
 */
package com.elnovan.melbourne;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A layout that draws something in the insets passed to
 * {@link #fitSystemWindows(android.graphics.Rect)}, i.e. the area above UI chrome
 * (status and navigation bars, overlay action bars).
 */
public class ScrimInsetsLinearLayout extends LinearLayout {

    /**
     * Taken from styleable index 0; null when the attribute is absent, which keeps draw from
     * painting.
     */
    private Drawable scrimDrawable;

    /**
     * Null until the first fitSystemWindows call, so no bands are drawn before insets are known.
     */
    private Rect insetsRect;

    /**
     * One scratch Rect reused for all four bands on every frame.
     */
    private Rect tempRect = new Rect();

    private InsetsCallback insetsCallback;

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        TypedArray array = context.obtainStyledAttributes(
                attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (array == null) {
            return;
        }

        scrimDrawable = array.getDrawable(0);
        // The TypedArray is returned to the pool once the drawable is read.
        array.recycle();

        // Drawing stays off until fitSystemWindows finds insets and a drawable.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        // The children paint first; the bands are then drawn over them.
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (insetsRect != null && scrimDrawable != null) {
            int restoreCount = canvas.save();
            // Shifting by the scroll offset keeps the bands at the visible edges while the content
            // scrolls; restoreToCount undoes the shift.
            canvas.translate(getScrollX(), getScrollY());
            // Top
            tempRect.set(0, 0, width, insetsRect.top);
            // Top band: full width, as tall as the top inset; a zero inset gives an empty band.
            scrimDrawable.setBounds(tempRect);
            scrimDrawable.draw(canvas);
            // Bottom
            tempRect.set(0, height - insetsRect.bottom, width, height);
            scrimDrawable.setBounds(tempRect);
            scrimDrawable.draw(canvas);
            // Left
            tempRect.set(0, insetsRect.top, insetsRect.left, height - insetsRect.bottom);
            scrimDrawable.setBounds(tempRect);
            // Left band: spans from the bottom of the top band to the top of the bottom band, so
            // it does not overlap them.
            scrimDrawable.draw(canvas);
            // Right
            tempRect.set(width - insetsRect.right, insetsRect.top, width,
                    height - insetsRect.bottom);
            // Example: width 1080, right inset 48, top 63, bottom 126 and height 1920 give a right
            // band from 1032,63 to 1080,1794.
            scrimDrawable.setBounds(tempRect);
            scrimDrawable.draw(canvas);
            canvas.restoreToCount(restoreCount);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Stores a copy so later changes to the passed Rect leave the saved insets untouched.
        insetsRect = new Rect(insets);
        setWillNotDraw(scrimDrawable == null);
        // The redraw is posted for the next animation frame so the new bands show.
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);

        // Returning true without calling super consumes the insets, so no padding is taken from
        // them.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrimDrawable != null) {
            // Lets the drawable invalidate this view while attached; onDetachedFromWindow clears
            // it again.
            scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrimDrawable != null) {
            scrimDrawable.setCallback(null);
        }
    }

    /**
     * Callback type accepted by {@link #setOnInsetsCallback(InsetsCallback)}.
     */
    public interface InsetsCallback {
    }

    /**
     * Sets the insets callback.
     *
     * @param insetsCallback The callback to store.
     */
    public void setOnInsetsCallback(InsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }
}
