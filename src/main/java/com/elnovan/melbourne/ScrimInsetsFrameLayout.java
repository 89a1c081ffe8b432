/*
 * Paints a drawable over the inset bands that the system reports through fitSystemWindows. It
 * draws after super.draw, so the bands land on top of the children. The drawable comes from the
 * first attribute of the ScrimInsetsFrameLayout styleable. The insets are stored as they arrive,
 * and each frame fills the top, bottom, left and right bands with the drawable. Own drawing stays
 * off until insets arrive and a drawable exists, and the drawable's callback follows the window
 * attach cycle.
 */
package com.elnovan.melbourne;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A layout that draws something in the insets passed to
 * {@link #fitSystemWindows(android.graphics.Rect)}, i.e. the area above UI chrome (status and navigation bars, overlay action bars).
 */
public class ScrimInsetsFrameLayout extends FrameLayout {

    /**
     * Null when the attribute is absent; draw then paints nothing.
     */
    private Drawable scrimDrawable;

    /**
     * Copy of the last insets; null until fitSystemWindows first runs.
     */
    private Rect insetsRect;

    /**
     * Reused for each band on every frame, so draw allocates nothing.
     */
    private Rect tempRect = new Rect();

    private InsetsCallback insetsCallback;

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        TypedArray array = context.obtainStyledAttributes(
                attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (array == null) {
            return;
        }

        // Index 0 is the first attribute of the styleable.
        scrimDrawable = array.getDrawable(0);
        // The drawable has already been read, and a TypedArray must be recycled once it is no
        // longer needed.
        array.recycle();

        // Drawing starts off; fitSystemWindows turns it on once insets exist and a drawable is
        // set.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        // The children are drawn first so the scrim covers them.
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (insetsRect != null && scrimDrawable != null) {
            int restoreCount = canvas.save();
            // Undoing the scroll offset pins the bands to the view's edges while the content
            // scrolls; restoreToCount below removes the translation.
            canvas.translate(getScrollX(), getScrollY());
            // Top
            tempRect.set(0, 0, width, insetsRect.top);
            // Example: in a 1080 by 1920 view with a top inset of 63 and a bottom inset of 126,
            // the top band spans 0,0 to 1080,63 and the bottom band spans 0,1794 to 1080,1920.
            scrimDrawable.setBounds(tempRect);
            scrimDrawable.draw(canvas);
            // Bottom
            tempRect.set(0, height - insetsRect.bottom, width, height);
            scrimDrawable.setBounds(tempRect);
            scrimDrawable.draw(canvas);
            // Left
            tempRect.set(0, insetsRect.top, insetsRect.left, height - insetsRect.bottom);
            // The side bands run only between the top and bottom bands, so the corners are painted
            // once. With a zero left or right inset, that band is empty.
            scrimDrawable.setBounds(tempRect);
            scrimDrawable.draw(canvas);
            // Right
            tempRect.set(width - insetsRect.right, insetsRect.top, width, height - insetsRect.bottom);
            scrimDrawable.setBounds(tempRect);
            scrimDrawable.draw(canvas);
            canvas.restoreToCount(restoreCount);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // A copy keeps later changes to the passed Rect from altering the stored insets.
        insetsRect = new Rect(insets);
        setWillNotDraw(scrimDrawable == null);
        // Schedules a redraw on the next animation frame so the new bands appear.
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);

        // Returning true without calling super consumes the insets, so no padding is applied from
        // them.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrimDrawable != null) {
            // The callback lets a changing drawable invalidate this view; it is cleared on detach
            // so the drawable no longer points at a detached view.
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
