/*
 * Robolectric tests of two custom views. AspectRatioImageView must size itself to a 2:1 drawable
 * according to its ratioFlags, also when its limit comes from an ancestor found by id. Both
 * scrim-inset layouts must draw their insetForeground colour only over the inset strips, and only
 * after fitSystemWindows has given them insets.
 */
package com.mivorio.dev94720.app323790;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode makes draw calls change real bitmap pixels, which getPixel checks below.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AboutViewsTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** Inflates the view from attributes and measures it with a 200x100 drawable. */
    private AspectRatioImageView measure(AttributeSet attrs, int widthSpec, int heightSpec) {
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        view.measure(widthSpec, heightSpec);
        return view;
    }

    /**
     * Only ratioFlags is set, so no ratio view or padding applies.
     */
    private static AttributeSet flags(String value) {
        return Robolectric.buildAttributeSet().addAttribute(R.attr.ratioFlags, value).build();
    }

    @Test
    public void aspectRatioImageViewSizesDrawableByItsFlags() {
        int exactly300 = MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY);
        // The width is fixed at 300 and the height is free, so the 200x100 drawable scales to
        // 300x150.
        AspectRatioImageView view = measure(flags("matchWidth"), exactly300, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());

        // The height is fixed at 50 and the width is free, so 50 high at 2:1 gives 100 wide.
        view = measure(flags("matchHeight"), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(50, MeasureSpec.EXACTLY));
        assertEquals(100, view.getMeasuredWidth());
        assertEquals(50, view.getMeasuredHeight());

        // With both flags in a 300x300 space, the full width gives a height of 150, which fits, so
        // the result matches the width-only case.
        view = measure(flags("matchWidth|matchHeight"), exactly300, exactly300);
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());

        // Ancestor 400x400, width ratio 0.5, padding 20: at most 180 wide, so 180x90 plus padding.
        FrameLayout ancestor = new FrameLayout(activity);
        // This id is the one that ratioViewId names below.
        ancestor.setId(R.id.scrollview);
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        FrameLayout parent = new FrameLayout(activity);
        // The view sits inside an extra layout, so the id refers to its grandparent rather than
        // its parent.
        ancestor.addView(parent);
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.ratioFlags, "matchWidth|matchHeight")
                .addAttribute(R.attr.ratioViewId, "@id/scrollview")
                .addAttribute(R.attr.ratioWidth, "0.5")
                .addAttribute(android.R.attr.padding, "10px")
                .build();
        view = new AspectRatioImageView(activity, attrs);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        parent.addView(view);
        int exactly400 = MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY);
        view.measure(exactly400, exactly400);
        // Half of the 400-wide ancestor is 200. Taking off 10px on each side leaves 180, which is
        // 90 high at 2:1, and adding the padding back gives 200x110.
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(110, view.getMeasuredHeight());
    }

    @Test
    public void scrimInsetsLayoutsDrawOverInsetsOnlyOnceGiven() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.insetForeground, "#ffff0000").build();
        View[] layouts = { new ScrimInsetsFrameLayout(activity, attrs), new ScrimInsetsLinearLayout(activity, attrs) };
        for (View layout : layouts) {
            // The layout is placed at 100x100 before any insets are known.
            layout.layout(0, 0, 100, 100);
            Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
            layout.draw(new Canvas(bitmap));
            // Without insets the layout is marked as not drawing, and the top strip stays clear.
            assertTrue(layout.willNotDraw());
            assertEquals(Color.TRANSPARENT, bitmap.getPixel(50, 5));

            // The insets are 10 at the top and 20 at the bottom.
            Rect insets = new Rect(0, 10, 0, 20);
            if (layout instanceof ScrimInsetsFrameLayout)
                ((ScrimInsetsFrameLayout) layout).fitSystemWindows(insets);
            else
                ((ScrimInsetsLinearLayout) layout).fitSystemWindows(insets);
            assertFalse(layout.willNotDraw());
            layout.draw(new Canvas(bitmap));
            // Pixel (50,5) lies in the 10-pixel top strip and (50,90) in the bottom strip from 80
            // to 100, so both are red. Row 50 lies between the strips and stays clear.
            assertEquals(Color.RED, bitmap.getPixel(50, 5));
            assertEquals(Color.RED, bitmap.getPixel(50, 90));
            assertEquals(Color.TRANSPARENT, bitmap.getPixel(50, 50));
        }
    }
}
