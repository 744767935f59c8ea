/*
 * Measures AspectRatioImageView against a 2:1 drawable under exact 300 by 300 specs, once with no
 * constraint and once under an ancestor named by the reference id, checking how fit, widthRatio
 * and referenceViewId set the measured size.
 */
package com.mivorio.dev353832.app746232;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * The view is attached to the parent before measuring, so an ancestor lookup can find it; a
     * null parent leaves the view detached.
     */
    private AspectRatioImageView measure(AttributeSet attrs, FrameLayout parent) {
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        view.setImageDrawable(new BitmapDrawable(activity.getResources(),
                Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        ((BitmapDrawable) view.getDrawable()).setTargetDensity(activity.getResources().getDisplayMetrics().densityDpi);
        if (parent != null) parent.addView(view);
        int spec = MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY);
        view.measure(spec, spec);
        return view;
    }

    @Test
    public void fitsBothSidesToTheDrawableRatioWithinTheCappedAncestor() {
        AttributeSet fitBoth = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fit, "width|height").build();
        AspectRatioImageView free = measure(fitBoth, null);
        // Nothing caps the width, so it keeps the 300 it was given and the height follows the
        // ratio: 300 / 2 = 150.
        assertEquals(300, free.getMeasuredWidth());
        assertEquals(150, free.getMeasuredHeight());

        FrameLayout ancestor = new FrameLayout(activity);
        // This id matches the referenceViewId below, which makes this 400-pixel layout the
        // reference.
        ancestor.setId(android.R.id.list);
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        AttributeSet capped = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fit, "width|height")
                .addAttribute(R.attr.widthRatio, "0.5")
                .addAttribute(R.attr.referenceViewId, "@android:id/list")
                .build();
        AspectRatioImageView inAncestor = measure(capped, ancestor);
        // widthRatio 0.5 of the 400-wide reference caps the width at 200, and the ratio then gives
        // 200 / 2 = 100.
        assertEquals(200, inAncestor.getMeasuredWidth());
        assertEquals(100, inAncestor.getMeasuredHeight());
    }

    @Test
    public void anAncestorWithoutTheReferenceIdLeavesTheLimits() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fit, "width")
                .addAttribute(R.attr.widthRatio, "0.5")
                .addAttribute(R.attr.referenceViewId, "@android:id/empty")
                .build();
        FrameLayout parent = new FrameLayout(activity);
        // The parent sits in the activity's hierarchy, so the reference search has real ancestors
        // to walk.
        activity.setContentView(parent);
        AspectRatioImageView view = measure(attrs, parent);
        // With no matching ancestor no cap applies: the width stays 300 and the height is 300 / 2
        // = 150.
        assertEquals(150, view.getMeasuredHeight());
    }
}
