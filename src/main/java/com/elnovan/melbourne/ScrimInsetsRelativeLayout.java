/*
 * Draws a scrim drawable across the window inset areas of a RelativeLayout, just as the frame and
 * linear variants do. The drawable comes from the ScrimInsetsFrameLayout styleable.
 * fitSystemWindows stores the insets and turns drawing on when a drawable is present. draw then
 * covers the top, bottom, left and right inset bands on top of the children. The drawable's
 * callback is set while the view is attached to a window.
 */
package com.elnovan.melbourne;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ScrimInsetsRelativeLayout extends RelativeLayout {

    /**
     * From styleable index 0; when null, draw paints no bands.
     */
    private Drawable scrimDrawable;

    /**
     * The last insets received; null until fitSystemWindows runs.
     */
    private Rect insetsRect;

    /**
     * Scratch rectangle shared by the four bands, so no Rect is created per frame.
     */
    private Rect tempRect = new Rect();

    private InsetsCallback insetsCallback;

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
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
        // Recycled right after the drawable is read.
        array.recycle();

        // The view skips its own drawing until insets and a drawable are both present.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        // Children are drawn before the bands so the scrim sits above them.
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (insetsRect != null && scrimDrawable != null) {
            int restoreCount = canvas.save();
            // Undoing the scroll keeps the bands at the view's visible edges; restoreToCount
            // removes this.
            canvas.translate(getScrollX(), getScrollY());
            // Top
            tempRect.set(0, 0, width, insetsRect.top);
            // Example: a 720-wide view with a top inset of 50 gets a top band from 0,0 to 720,50.
            scrimDrawable.setBounds(tempRect);
            scrimDrawable.draw(canvas);
            // Bottom
            tempRect.set(0, height - insetsRect.bottom, width, height);
            scrimDrawable.setBounds(tempRect);
            scrimDrawable.draw(canvas);
            // Left
            tempRect.set(0, insetsRect.top, insetsRect.left, height - insetsRect.bottom);
            scrimDrawable.setBounds(tempRect);
            // The left band lies between the top and bottom bands, so no pixel is painted twice at
            // the corners.
            scrimDrawable.draw(canvas);
            // Right
            tempRect.set(width - insetsRect.right, insetsRect.top, width, height -
                    insetsRect.bottom);
            scrimDrawable.setBounds(tempRect);
            scrimDrawable.draw(canvas);
            canvas.restoreToCount(restoreCount);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // A copy, so later changes to the caller's Rect do not reach the stored insets.
        insetsRect = new Rect(insets);
        setWillNotDraw(scrimDrawable == null);
        // Posts a redraw for the next animation frame.
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);

        // Returning true without calling super consumes the insets, so no padding comes from them.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrimDrawable != null) {
            // Attached only while in a window, so the drawable can invalidate this view; it is
            // cleared again on detach.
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
