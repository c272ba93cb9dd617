package com.mivorio.dev94720.app323790;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A {@link android.widget.FrameLayout} that draws a drawable over the areas covered by the system
 * window insets.
 */
public class ScrimInsetsFrameLayout extends FrameLayout {

    /** The system window insets. */
    private Rect insets;

    /** Temporary rectangle for drawing system layout bounds. */
    private Rect bounds = new Rect();

    /** Drawable drawn in the scrim. */
    private Drawable scrimDrawable;

    /** Listener for insets. */
    private InsetsListener insetsListener;

    /**
     * InsetsListener.
     */
    public interface InsetsListener {
    }


    /**
     * Handles creation of an instance of {@link ScrimInsetsFrameLayout}.
     *
     * @param context {@link Context}.
     * @param attrs   The {@link AttributeSet}.
     */
    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(context, attrs, 0);
    }

    /**
     * Handles creation of an instance of {@link ScrimInsetsFrameLayout}.
     *
     * @param context    {@link Context}.
     * @param attrs      The {@link AttributeSet}.
     * @param defStyleAttrs The default style attribute.
     */
    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyleAttrs) {
        super(context, attrs, defStyleAttrs);
        applyAttributes(context, attrs, defStyleAttrs);
    }

    /**
     * Applies the {@link ScrimInsetsFrameLayout} attributes.
     *
     * @param context    {@link Context}.
     * @param attrs      The {@link AttributeSet}.
     * @param defStyleAttrs The default style attribute.
     */
    private void applyAttributes(Context context, AttributeSet attrs, int defStyleAttrs) {
        final TypedArray array =
                context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout,
                        defStyleAttrs, 0);
        if (array == null) {
            return;
        }
        scrimDrawable = array.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
        array.recycle();
        // Drawing starts switched off, so the scrim can be skipped until fitSystemWindows supplies
        // insets and turns drawing back on.
        setWillNotDraw(true);
    }

    /**
     * Handles the drawing of this {@link ScrimInsetsFrameLayout}.
     * <p/>
     * {@inheritDoc}
     */
    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        // Nothing is drawn before the first fitSystemWindows call or when no drawable was set.
        if (insets != null && scrimDrawable != null) {
            int saveCount = canvas.save();
            // Undoing the scroll offset keeps the scrim on the visible edges while the content
            // scrolls.
            canvas.translate(getScrollX(), getScrollY());

            // Top
            bounds.set(0, 0, width, insets.top);
            scrimDrawable.setBounds(bounds);
            scrimDrawable.draw(canvas);

            // Bottom
            bounds.set(0, height - insets.bottom, width, height);
            scrimDrawable.setBounds(bounds);
            scrimDrawable.draw(canvas);

            // Left
            bounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrimDrawable.setBounds(bounds);
            scrimDrawable.draw(canvas);

            // Right
            bounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrimDrawable.setBounds(bounds);
            scrimDrawable.draw(canvas);

            canvas.restoreToCount(saveCount);
        }
    }

    /**
     * Stores the system window insets and schedules a redraw.
     * <p/>
     * {@inheritDoc}
     */
    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // The insets are copied so later changes to the caller's Rect do not move the scrim.
        this.insets = new Rect(insets);
        // Drawing is enabled only when there is a drawable to draw.
        setWillNotDraw(scrimDrawable == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        // Returning true consumes the insets, so child views do not receive them.
        return true;
    }

    /**
     * Handles operations when the {@link ScrimInsetsFrameLayout} is attached to the window.
     * <p/>
     * {@inheritDoc}
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrimDrawable != null) {
            // The callback lets the drawable's invalidations redraw this view. It is cleared on
            // detach so the drawable no longer refers to a detached view.
            scrimDrawable.setCallback(this);
        }
    }

    /**
     * Handles operations when the {@link ScrimInsetsFrameLayout} is detached from the window.
     * <p/>
     * {@inheritDoc}
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrimDrawable != null) {
            scrimDrawable.setCallback(null);
        }
    }

    /**
     * Sets the listener for insets.
     *
     * @param listener The {@link InsetsListener} instance.
     */
    public void setOnInsetsCallback(InsetsListener listener) {
        this.insetsListener = listener;
    }
}
