/*
 * Sizes an image view so its drawable keeps its shape, optionally capping the space first by an
 * ancestor's size. The constructor reads the flags, ratios and ancestor id from XML attributes
 * into final fields, and onMeasure uses them on every measure pass. onMeasure first takes the
 * available size minus padding, shrinks it to a fraction of the chosen ancestor's size, then
 * derives one or both sides from the drawable's intrinsic aspect. It passes exact sizes to
 * ImageView.onMeasure, or the incoming specs unchanged when no mode applies.
 */
package com.mivorio.dev706301.app778554;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    /**
     * Two-argument constructor used by XML inflation; it delegates with defStyle 0, so only the
     * attributes given in the layout or theme apply.
     */
    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        // The flags attribute is a bit set. Bit 1 derives height from width, bit 2 derives width from
        // height, and both together fit the drawable inside the available box.
        heightFromWidth = (a.getInt(R.styleable.AspectRatioImageView_aspectFlags, 0) & 1) == 1;
        widthFromHeight = (a.getInt(R.styleable.AspectRatioImageView_aspectFlags, 0) & 2) == 2;
        // View.NO_ID means no ratio parent. Both ratios default to 1.0.
        ratioParentId = a.getResourceId(R.styleable.AspectRatioImageView_aspectRatioParent, View.NO_ID);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_aspectWidthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_aspectHeightRatio, 1.0f);

        a.recycle();
    }

    /**
     * Fraction of the ancestor's width used as a cap. It is only read when an ancestor id is set.
     */
    private final double widthRatio;
    private final double heightRatio;
    private final int ratioParentId;
    private final boolean heightFromWidth;
    private final boolean widthFromHeight;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Padding is removed here and added back after scaling, so the ratios and drawable aspect
        // apply to the content area only.
        int paddingX = getPaddingLeft() + getPaddingRight();
        int paddingY = getPaddingTop() + getPaddingBottom();

        // For an UNSPECIFIED spec the size may be 0, which makes the derived size 0 in the modes
        // below.
        double desiredX = MeasureSpec.getSize(widthMeasureSpec) - paddingX;
        double desiredY = MeasureSpec.getSize(heightMeasureSpec) - paddingY;

        if (ratioParentId != View.NO_ID) {
            // The ancestor cap is skipped when both ratios are 1.0. If either ratio differs, both
            // axes are capped, including the one whose ratio is 1.0.
            if (widthRatio != 1.0 || heightRatio != 1.0) {
                View parent = getParent() instanceof View ? (View)getParent() : null;
                // Walks up the ancestors and uses only the first one whose id matches. The walk
                // ends at the window's root, whose parent is no view.
                while (parent != null) {
                    if (parent.getId() == ratioParentId) {
                        ViewGroup.LayoutParams params = parent.getLayoutParams();
                        if (params != null) {
                            double limitX = desiredX;
                            // A positive layout width is a fixed pixel size. MATCH_PARENT and
                            // WRAP_CONTENT are negative, so the measured width is used instead,
                            // which may still be 0 if the ancestor has not been measured yet.
                            if (params.width > 0) {
                                double parentX = params.width;
                                parentX *= widthRatio;
                                limitX = parentX - paddingX;
                            } else {
                                double parentX = parent.getMeasuredWidth();
                                parentX *= widthRatio;
                                limitX = parentX - paddingX;
                            }

                            double limitY = desiredY;
                            if (params.height > 0) {
                                double parentY = params.height;
                                parentY *= heightRatio;
                                limitY = parentY - paddingY;
                            } else {
                               double parentY = parent.getMeasuredHeight();
                               parentY *= heightRatio;
                               limitY = parentY - paddingY;
                            }

                            // Caps only shrink, and a limit of 0 or less is ignored. Example:
                            // ancestor width 1000, widthRatio 0.5, paddingX 20 gives limitX 480,
                            // so a desiredX of 700 becomes 480.
                            if (limitX > 0 && desiredX > limitX) desiredX = limitX;
                            if (limitY > 0 && desiredY > limitY) desiredY = limitY;
                        }
                        // The loop stops at the first matching ancestor even when it has no layout
                        // params.
                        break;
                    }
                    parent = parent.getParent() instanceof View ? (View)parent.getParent() : null;
                }
            }
        }
        Drawable d = getDrawable();
        if (d != null) {
            if (heightFromWidth && widthFromHeight) {
                double w = d.getIntrinsicWidth();
                double h = d.getIntrinsicHeight();
                if (w > 0 && h > 0) {
                    // Fit mode uses the smaller scale so both sides fit. Example: a 200x100
                    // drawable in a 480x400 area gives scale min(2.4, 4) = 2.4, which is 480x240
                    // before padding.
                    double scale = Math.min(Math.abs(desiredX/w), Math.abs(desiredY/h));
                    // Adding 0.5 before the int cast rounds non-negative sizes to the nearest
                    // pixel.
                    int x = (int)(w*scale+0.5)+paddingX;
                    int y = (int)(h*scale+0.5)+paddingY;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(x, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(y, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (heightFromWidth) {
                int intrinsicWidth = d.getIntrinsicWidth();
                // Drawables with no intrinsic size report -1, so they fall back to the normal
                // ImageView measurement.
                if (intrinsicWidth > 0) {
                    double h = d.getIntrinsicHeight();
                    h /= intrinsicWidth;
                    h *= desiredX;
                    // Example: a 200x100 drawable with desiredX 480 gives h = 0.5 * 480 = 240,
                    // plus paddingY. The width spec is passed through unchanged.
                    int resultHeight = (int) (h + 0.5) + paddingY;
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(resultHeight, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (widthFromHeight) {
                double h = d.getIntrinsicHeight();
                if (h > 0) {
                    double intrinsicWidth = d.getIntrinsicWidth();
                    double w = intrinsicWidth / h;
                    w *= desiredY;

                    int resultWidth = (int) (w + 0.5) + paddingX;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(resultWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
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
