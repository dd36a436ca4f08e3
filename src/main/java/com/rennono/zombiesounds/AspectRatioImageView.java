/*
 * Resizes an ImageView to its drawable's aspect ratio. The constructor reads an adjust bit mask,
 * an optional ancestor id and two ratio factors from XML attributes. onMeasure first takes the
 * space the measure spec allows minus padding, may cap it to a fraction of a chosen ancestor's
 * size, and then forces one or both dimensions to EXACTLY values derived from the drawable's
 * intrinsic size. Without a drawable, without adjust flags, or with a non-positive intrinsic size,
 * it falls back to the normal ImageView measurement.
 */
package com.rennono.zombiesounds;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * An ImageView supporting auto calculation of view's Width and/or Height, adjusting view dimensions
 * according to bitmap's aspect ratio.
 */
public class AspectRatioImageView extends ImageView
{
    /**
     * A mask value of 3 sets both flags, which selects the scale-to-fit branch in onMeasure.
     */
    private final boolean adjustWidth;
    private final boolean adjustHeight;
    private final int parentId;
    /**
     * Fractions of the ancestor's size, defaulting to 1.0; the ancestor lookup runs only when at
     * least one differs from 1.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        // The defStyle from the three-argument constructor is passed through as the default style
        // attribute.
        TypedArray styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        adjustWidth = (styledAttrs.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x01) == 0x01; // adjust width - 1
        adjustHeight = (styledAttrs.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x02) == 0x02; // adjust height - 2
        // NO_ID means no parent id was given, which turns off the ancestor lookup in onMeasure.
        parentId = styledAttrs.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
        widthRatio = styledAttrs.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = styledAttrs.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

        styledAttrs.recycle();

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int paddingWidth = getPaddingLeft() + getPaddingRight();
        int paddingHeight = getPaddingTop() + getPaddingBottom();

        // Space left for the image after padding, taken from the spec size whatever its mode.
        double newWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
        double newHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;

        // Looking for parent view.
        if (parentId != View.NO_ID)
        {
            // Check ratio
            if (widthRatio != 1.0f || heightRatio != 1.0f)
            {
                ViewParent parent = getParent();
                View v = parent instanceof View ? (View)parent : null;
                // Walks up the view tree until it finds the ancestor with parentId. Reaching the
                // root without a match, or a parent that is not a View, ends the walk.
                while (v != null)
                {
                    if (v.getId() == parentId)
                    {
                        ViewGroup.LayoutParams parentParams = v.getLayoutParams();
                        if (parentParams == null) break;

                        // A positive layout width is a fixed pixel size; MATCH_PARENT,
                        // WRAP_CONTENT or 0 fall back to the ancestor's last measured width.
                        // Example: ancestor 400 px wide, widthRatio 0.5, padding 20 gives
                        // ratioWidth 180, so a spec width of 300 is capped to 180.
                        double parentWidth = parentParams.width > 0 ? parentParams.width : v.getMeasuredWidth();
                        double ratioWidth = parentWidth * widthRatio - paddingWidth;
                        double parentHeight = parentParams.height > 0 ? parentParams.height : v.getMeasuredHeight();
                        double ratioHeight = parentHeight * heightRatio - paddingHeight;

                        // Only shrink to the container's share, never grow beyond the measure spec.
                        if (ratioWidth > 0 && newWidth > ratioWidth) newWidth = ratioWidth;
                        // A non-positive ratio size, such as an unmeasured ancestor, leaves the
                        // spec size unchanged.
                        if (ratioHeight > 0 && newHeight > ratioHeight) newHeight = ratioHeight;
                        break;
                    }
                    parent = v.getParent();
                    v = parent instanceof View ? (View)parent : null;
                }
            }
        }

        Drawable d = getDrawable();
        if (d != null)
        {
            if (adjustWidth && adjustHeight)
            {
                // adjust to container - image can be scaled down and up
                double origWidth = d.getIntrinsicWidth();
                double origHeight = d.getIntrinsicHeight();
                if (origWidth <= 0 || origHeight <= 0)
                {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
                // Uses the smaller of the two fit factors so the whole image fits. Example: a
                // 200x100 drawable in 300x300 gives min(1.5, 3) = 1.5 and a 300x150 view plus
                // padding.
                double scale = Math.abs(newWidth / origWidth);
                scale = Math.min(scale, Math.abs(newHeight / origHeight));
                // Adding 0.5 before the int cast rounds to the nearest pixel.
                int width = (int)(origWidth * scale + 0.5) + paddingWidth;
                int height = (int)(origHeight * scale + 0.5) + paddingHeight;
                super.onMeasure(
                     MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                     MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
                return;
            }
            else if (adjustWidth)
            {
                double origWidth = d.getIntrinsicWidth();
                if (origWidth <= 0)
                {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
                double origHeight = d.getIntrinsicHeight();
                // Keeps the incoming width spec and derives the height from it. Example: width 300
                // with a 200x100 drawable gives height 150 plus padding.
                double newRefHeight = newWidth * origHeight / origWidth;
                int refHeight = (int)(newRefHeight + 0.5) + paddingHeight;
                super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(refHeight, MeasureSpec.EXACTLY));
                return;
            }
            else if (adjustHeight)
            {
                double origHeight = d.getIntrinsicHeight();
                if (origHeight <= 0)
                {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
                double origWidth = d.getIntrinsicWidth();
                // Mirror of the branch above: the height spec is kept and the width follows the
                // drawable's ratio.
                double newRefWidth = newHeight * origWidth / origHeight;
                int refWidth = (int)(newRefWidth + 0.5) + paddingWidth;
                super.onMeasure(MeasureSpec.makeMeasureSpec(refWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
                return;
            }
        }

        // Reached when there is no drawable or neither adjust flag is set.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

}
