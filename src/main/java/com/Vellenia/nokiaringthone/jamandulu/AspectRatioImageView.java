/*
 * Sizes an ImageView from its drawable's intrinsic aspect ratio, optionally limited to a fraction
 * of a chosen ancestor's size. The constructor reads the mode bits, ancestor id and ratios from
 * XML attributes into final fields. onMeasure works out the box left inside the padding, shrinks
 * it to the ancestor limit if one is set, then scales the drawable's intrinsic size into it. It
 * passes the result to ImageView as EXACTLY specs. In every case it can't handle, it passes the
 * incoming specs through unchanged.
 */
package com.Vellenia.nokiaringthone.jamandulu;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    private final boolean heightFromWidth;
    private final boolean widthFromHeight;
    /**
     * Resource id of the ancestor whose size limits this view; the default of -1 turns the limit
     * off.
     */
    private final int parentId;
    /**
     * Fractions of that ancestor's width and height, both 1.0 by default; the limit applies only
     * when at least one of them differs from 1.
     */
    private final double widthRatio;
    private final double heightRatio;

    /**
     * aspectMode is a bit mask: bit 1 sizes height from width, bit 2 sizes width from height, and
     * both fit the drawable inside the box.
     */
    public AspectRatioImageView(final Context context, final AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    /**
     * All attributes are read once into final fields, so changing the mode, ancestor or ratios
     * needs a new view. recycle must come after the last read.
     */
    public AspectRatioImageView(final Context context, final AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        final TypedArray typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.AspectRatioImageView, defStyle, 0);
        heightFromWidth = (typedArray.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 1) == 1;
        widthFromHeight = (typedArray.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 2) == 2;
        parentId = typedArray.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
        widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        typedArray.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int paddingWidth = getPaddingLeft() + getPaddingRight();
        int paddingHeight = getPaddingTop() + getPaddingBottom();
        // Only this inner box is scaled. Padding is added back to each exact size computed below.
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;

        // Limit the available size to a fraction of the ancestor with the configured id
        if (parentId != -1 && (widthRatio != 1f || heightRatio != 1f)) {
            View parent = (View) getParent();
            while (parent != null) {
                int parentViewId = parent.getId();
                if (parentViewId == parentId) {
                    ViewGroup.LayoutParams params = parent.getLayoutParams();
                    if (params != null) {
                        // An explicit pixel size in the layout params wins. MATCH_PARENT and
                        // WRAP_CONTENT are negative, so they fall back to the ancestor's last
                        // measured size. Example: measured width 1000, widthRatio 0.5, padding 20
                        // gives 480.
                        double widthFromParent = (params.width > 0 ? params.width : parent.getMeasuredWidth()) * widthRatio - paddingWidth;
                        double heightFromParent = (params.height > 0 ? params.height : parent.getMeasuredHeight()) * heightRatio - paddingHeight;
                        // The limit only ever shrinks the box, and a non-positive result is
                        // ignored.
                        if (widthFromParent > 0 && maxWidth > widthFromParent) {
                            maxWidth = widthFromParent;
                        }
                        if (heightFromParent > 0 && maxHeight > heightFromParent) {
                            maxHeight = heightFromParent;
                        }
                    }
                    break;
                }
                parent = (View) parent.getParent();
            }
        }
        final Drawable drawable = getDrawable();
        if (drawable != null) {
            if (heightFromWidth && widthFromHeight) {
                final double width = drawable.getIntrinsicWidth();
                final double height = drawable.getIntrinsicHeight();
                // getIntrinsicWidth and getIntrinsicHeight return -1 for drawables without an
                // intrinsic size, so those drawables take the plain ImageView measure.
                if (width > 0 && height > 0) {
                    final double ratioW = Math.abs(maxWidth / width);
                    final double ratioH = Math.abs(maxHeight / height);
                    // Example: box 400x300, drawable 200x100 gives ratioW 2 and ratioH 3. Taking
                    // the smaller, 2, yields 400x200, which fits both sides.
                    final double ratio = Math.min(ratioW, ratioH);
                    // Adding 0.5 before intValue rounds a positive size to the nearest pixel
                    // rather than down.
                    super.onMeasure(MeasureSpec.makeMeasureSpec(paddingWidth + Double.valueOf(ratio * width + 0.5).intValue(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(paddingHeight + Double.valueOf(ratio * height + 0.5).intValue(), MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (heightFromWidth) {
                final double width = drawable.getIntrinsicWidth();
                if (width > 0) {
                    // Example: maxWidth 300 with a 600x400 drawable gives 300*400/600 = 200, plus
                    // vertical padding. The width spec is passed through untouched.
                    final double newHeight = paddingHeight + Double.valueOf(0.5 + maxWidth * drawable.getIntrinsicHeight() / width).intValue();
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) newHeight, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (widthFromHeight) {
                final double height = drawable.getIntrinsicHeight();
                if (height > 0) {
                    // Mirror of the height-from-width case: width = maxHeight * intrinsic width /
                    // intrinsic height, plus horizontal padding, with the height spec unchanged.
                    final double newWidth = paddingWidth + Double.valueOf(0.5 + maxHeight * drawable.getIntrinsicWidth() / height).intValue();
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) newWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
