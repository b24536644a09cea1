/*
 * Measures an AspectRatioImageView that holds a 200 by 100 bitmap inside a FrameLayout given the
 * id android.R.id.content. The view always gets an exact width of 300 and up to 1000 in height.
 */
package com.mivorio.dev455392.app680765;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    private AspectRatioImageView measure(Context context, AttributeSet attrs, int anchorWidth) {
        FrameLayout anchor = new FrameLayout(context);
        anchor.setId(android.R.id.content);
        // The anchor is never measured; only its layout params say it is anchorWidth wide.
        anchor.setLayoutParams(new FrameLayout.LayoutParams(anchorWidth, 1000));
        AspectRatioImageView view = new AspectRatioImageView(context, attrs);
        view.setImageDrawable(new BitmapDrawable(context.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        anchor.addView(view);
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
        return view;
    }

    @Test
    public void heightFollowsTheDrawableAndTheAnchorCapsTheWidth() {
        Context context = RuntimeEnvironment.getApplication();
        AttributeSet adjust = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectAdjust, "width").build();
        AspectRatioImageView free = measure(context, adjust, 400);
        assertEquals(300, free.getMeasuredWidth());
        // With width adjustment alone, the width stays 300 and the height follows the 2:1
        // drawable: 300 × 100 / 200 = 150.
        assertEquals(150, free.getMeasuredHeight());

        AttributeSet capped = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectAdjust, "width")
                .addAttribute(R.attr.aspectParent, "@android:id/content")
                .addAttribute(R.attr.aspectWidthRatio, "0.5").build();
        AspectRatioImageView view = measure(context, capped, 400);
        // The cap is the anchor's 400 times 0.5, so the width is held to 200 and the height is 200
        // × 100 / 200 = 100.
        assertEquals(100, view.getMeasuredHeight());
    }
}
