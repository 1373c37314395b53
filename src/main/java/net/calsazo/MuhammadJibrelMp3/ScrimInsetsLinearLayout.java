/*
 * Same inset scrim as ScrimInsetsFrameLayout but for a LinearLayout: once fitSystemWindows has
 * supplied insets, the drawable named by insetForeground is painted over the top, bottom, left and
 * right inset strips after the children draw, and the drawable's callback points at this view only
 * while attached.
 */
package net.calsazo.MuhammadJibrelMp3;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A layout that draws something in the insets passed to {@link #fitSystemWindows(Rect)}, i.e the
 * area above UI chrome (status and navigation bars, overlay action bars).
 */
public class ScrimInsetsLinearLayout extends LinearLayout {
    private Drawable scrimDrawable;

    private Rect systemInsets;

    private Rect scrimBounds = new Rect ();

    private OnInsetsCallback insetsCallback;

    public ScrimInsetsLinearLayout (Context context, AttributeSet attrs) {
        super (context, attrs);
        initAttributes (context, attrs, 0);
    }

    public ScrimInsetsLinearLayout (Context context, AttributeSet attrs, int defStyle) {
        super (context, attrs, defStyle);
        initAttributes (context, attrs, defStyle);
    }

    /**
     * Reads the FrameLayout variant's styleable, so one insetForeground attribute serves both
     * layouts; drawing stays off until fitSystemWindows supplies insets, and a null TypedArray
     * leaves the drawable null so no scrim ever shows.
     */
    private void initAttributes (Context context, AttributeSet attrs, int defStyle) {
        TypedArray typedArray = context.obtainStyledAttributes (
                attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (typedArray == null) {
            return;
        }
        scrimDrawable = typedArray.getDrawable (R.styleable.ScrimInsetsFrameLayout_insetForeground);
        typedArray.recycle ();

        setWillNotDraw (true);
    }

    @Override
    public void draw (Canvas canvas) {
        super.draw (canvas);
        int width = getWidth ();
        int height = getHeight ();
        // Both the insets and the drawable are needed; before the first fitSystemWindows call
        // systemInsets is null and nothing extra is drawn.
        if ((systemInsets != null) && (scrimDrawable != null)) {
            int saveCount = canvas.save ();
            // Translating by the scroll offset pins the bands to the visible edges; the saved
            // count restores the canvas afterwards.
            canvas.translate (getScrollX (), getScrollY ());

            // Draw top scrim
            scrimBounds.set (0, 0, width, systemInsets.top);
            scrimDrawable.setBounds (scrimBounds);
            scrimDrawable.draw (canvas);

            // Draw bottom scrim
            scrimBounds.set (0, height - systemInsets.bottom, width, height);
            scrimDrawable.setBounds (scrimBounds);
            scrimDrawable.draw (canvas);

            // Draw left scrim
            scrimBounds.set (0, systemInsets.top, systemInsets.left, height - systemInsets.bottom);
            // Left band example: insets top 24, bottom 48, left 16 and height 800 give
            // (0,24,16,752), stopping where the top and bottom bands begin so corners are not
            // painted twice.
            scrimDrawable.setBounds (scrimBounds);
            scrimDrawable.draw (canvas);

            // Draw right scrim
            scrimBounds.set (width - systemInsets.right, systemInsets.top,
                    width, height - systemInsets.bottom);
            scrimDrawable.setBounds (scrimBounds);
            scrimDrawable.draw (canvas);

            canvas.restoreToCount (saveCount);
        }
    }

    @Override
    protected boolean fitSystemWindows (Rect insets) {
        // A copy is kept so later changes to the caller's Rect leave the stored insets alone;
        // returning true consumes the insets.
        systemInsets = new Rect (insets);
        setWillNotDraw (scrimDrawable == null);
        ViewCompat.postInvalidateOnAnimation (this);
        return true;
    }

    @Override
    protected void onAttachedToWindow () {
        super.onAttachedToWindow ();

        if (scrimDrawable != null) {
            scrimDrawable.setCallback (this);
        }
    }

    @Override
    protected void onDetachedFromWindow () {
        super.onDetachedFromWindow ();

        if (scrimDrawable != null) {
            scrimDrawable.setCallback (null);
        }
    }

    public void setOnInsetsCallback (OnInsetsCallback callback) {
        insetsCallback = callback;
    }

    public static interface OnInsetsCallback {
    }
}
