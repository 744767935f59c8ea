/*
 * Sizes an ImageView from its drawable's intrinsic aspect ratio, using fit flags and ratios read
 * once from XML attributes into final fields. onMeasure first finds the content area left after
 * padding. It can shrink that area to a fraction of a chosen ancestor's size. It then picks a
 * branch by the fit flags and passes EXACTLY specs to ImageView's own measuring. When no flag
 * applies, or the drawable has no usable intrinsic size, the original specs go through unchanged.
 */
package com.mivorio.dev353832.app746232;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    /**
     * Fractions of the reference ancestor's width and height, both 1.0 by default; when both stay
     * 1 the ancestor search is skipped even if a reference id is set.
     */
    private final double widthRatio;
    private final double heightRatio;
    private final int referenceViewId;
    private final boolean fitWidth;
    private final boolean fitHeight;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Every attribute must be read before recycle() below, since the TypedArray is released
        // there.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // The fit attribute is a bit set: bit 1 fits width, bit 2 fits height, and the value 3 sets
        // both. Any other bits are ignored.
        fitWidth = ((typedArray.getInt(R.styleable.AspectRatioImageView_fit, 0) & 1) == 1);
        fitHeight = ((typedArray.getInt(R.styleable.AspectRatioImageView_fit, 0) & 2) == 2);
        // NO_ID means no reference ancestor, and the ancestor search below is skipped.
        referenceViewId = typedArray.getResourceId(R.styleable.AspectRatioImageView_referenceViewId, View.NO_ID);
        widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        typedArray.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int contentWidth = MeasureSpec.getSize(widthMeasureSpec);
        final int contentHeight = MeasureSpec.getSize(heightMeasureSpec);

        final int paddingWidth = (getPaddingLeft() + getPaddingRight());
        final int paddingHeight = (getPaddingTop() + getPaddingBottom());

        // The spec size is used whatever the mode, so under UNSPECIFIED this may be 0 or even
        // negative once padding is taken off.
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;

        // Limit the available size to a fraction of an ancestor view's size
        if (referenceViewId != View.NO_ID && (widthRatio != 1 || heightRatio != 1)) {
            ViewParent viewParent = getParent();
            // Walks up only through View parents and stops at the first one whose id matches, so a
            // nearer view with the same id wins.
            while (viewParent instanceof View) {
                View parentView = (View) viewParent;
                if (parentView.getId() == referenceViewId) {
                    ViewGroup.LayoutParams params = parentView.getLayoutParams();
                    if (params != null) {
                        // A positive layout width is an explicit pixel size; MATCH_PARENT and
                        // WRAP_CONTENT are negative, so the ancestor's last measured width is used
                        // instead. Example: width 400, widthRatio 0.5, padding 20 gives 180.
                        double refWidth = params.width > 0 ? params.width : parentView.getMeasuredWidth();
                        refWidth = refWidth * widthRatio - paddingWidth;
                        double refHeight;
                        if (params.height > 0)
                            refHeight = params.height * heightRatio - paddingHeight;
                        else
                            refHeight = parentView.getMeasuredHeight() * heightRatio - paddingHeight;
                        // The reference can only tighten a limit; a non-positive or larger value
                        // leaves the spec-derived maximum in place.
                        if (refWidth > 0 && maxWidth > refWidth)
                            maxWidth = refWidth;
                        if (refHeight > 0 && maxHeight > refHeight)
                            maxHeight = refHeight;
                    }
                    break;
                }
                viewParent = viewParent.getParent();
            }
        }

        Drawable d = getDrawable();
        if (d != null) {
            // With both flags the smaller scale wins, so the image fits inside both limits.
            // Example: limits 300x200 and a 600x300 drawable give scales 0.5 and 0.667; 0.5 yields
            // 300x150, then padding is added.
            if (fitWidth && fitHeight) {
                double iw = d.getIntrinsicWidth();
                double ih = d.getIntrinsicHeight();

                // Drawables without an intrinsic size report -1, so they fall back to default
                // measuring.
                if (iw > 0.0 && ih > 0.0) {
                    double scale = Math.min(Math.abs(maxWidth / iw), Math.abs(maxHeight / ih));
                    // Adding 0.5 before the int cast rounds a positive size to the nearest pixel.
                    int width = (int)(iw *  scale + 0.5);
                    int height = (int)(ih * scale + 0.5);
                    width += paddingWidth;
                    height += paddingHeight;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (fitWidth) {
                // Width-only fit derives an exact height from the possibly capped maxWidth but
                // passes the original width spec on. Example: maxWidth 300 and a 100x50 drawable
                // give height 150 plus vertical padding.
                int width = d.getIntrinsicWidth();
                if (width > 0) {
                    int ih = d.getIntrinsicHeight();
                    int maxHeightToUse = (int) (maxWidth * ih / width + 0.5);
                    maxHeightToUse += paddingHeight;
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(maxHeightToUse, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }

            }
            else if (fitHeight) {
                // Mirror of the width-only case: an exact width comes from maxHeight and the
                // drawable's aspect ratio, and the height spec is passed through unchanged.
                int height = d.getIntrinsicHeight();
                if (height > 0) {
                    int iw = d.getIntrinsicWidth();
                    int maxWidthToUse = (int) (maxHeight * iw / height + 0.5);
                    maxWidthToUse += paddingWidth;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(maxWidthToUse, MeasureSpec.EXACTLY), heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else{
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
