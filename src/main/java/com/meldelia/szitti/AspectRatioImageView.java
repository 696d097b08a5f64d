/*
 * Sizes an ImageView so its box follows the aspect ratio of its drawable, along the width, the
 * height or both, as chosen by an XML attribute. The constructor reads the attributes once into
 * final fields. onMeasure takes the size the parent offers minus padding and may shrink it to a
 * fraction of an ancestor found by id. It then builds EXACTLY measure specs from the drawable's
 * intrinsic size and hands them to ImageView.onMeasure. With no drawable, no usable intrinsic size
 * or no adjust bit set, the parent's specs pass through unchanged.
 */
package com.meldelia.szitti;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Only the constructors that take an AttributeSet exist, so every instance reads its settings from
 * styled attributes.
 */
public class AspectRatioImageView extends ImageView
{
    /**
     * Set from bit 1 of the adjust attribute; with only this bit the width is kept and the height
     * is derived from it.
     */
    private final boolean adjustWidth;
    /**
     * Set from bit 2; alone it derives the width from the height, and together with adjustWidth
     * (adjust value 3) the drawable is scaled to fit both sides.
     */
    private final boolean adjustHeight;
    /**
     * Resource id of an ancestor whose size caps the available space; -1 when the attribute is
     * absent, which turns the cap off.
     */
    private final int referenceViewId;
    /**
     * Fractions of the ancestor's width and height used for the cap; both default to 1.0, and when
     * both are 1.0 the ancestor is not looked up at all.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(final Context context, final AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(final Context context, final AttributeSet attrs,
                                final int defStyle)
    {
        super(context, attrs, defStyle);

        final TypedArray ta = context.obtainStyledAttributes(attrs,
                R.styleable.AspectRatioImageView, defStyle, 0);

        // scale mode bits: 1 = width, 2 = height
        this.adjustWidth = (ta.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
        this.adjustHeight = (ta.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
        this.referenceViewId = ta.getResourceId(R.styleable.AspectRatioImageView_referenceView, -1);
        this.widthRatio = ta.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        this.heightRatio = ta.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

        // The TypedArray is returned to the framework's pool only after every value has been
        // copied into fields.
        ta.recycle();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec,
                             final int heightMeasureSpec)
    {
        final int totalHorizontalPadding = this.getPaddingLeft()
                + this.getPaddingRight();
        final int totalVerticalPadding = this.getPaddingTop()
                + this.getPaddingBottom();

        // Sizes inside the padding, held as doubles so the ratio math below is not truncated
        // before the final rounding.
        double availableWidth = MeasureSpec
                .getSize(widthMeasureSpec) - totalHorizontalPadding;
        double availableHeight = MeasureSpec
                .getSize(heightMeasureSpec) - totalVerticalPadding;

        // constrain available sizes to reference view if value is not '1.0'
        if (this.referenceViewId != -1
                && (this.widthRatio != 1.0 || this.heightRatio != 1.0))
        {
            // try to get reference view dimensions
            ViewParent parent = this.getParent();

            // The walk ends at the first parent that is not a View, such as the root's.
            while (parent instanceof View)
            {
                final View viewToTest = (View) parent;
                // Only the nearest ancestor with the matching id is used; the break below ends the
                // walk there even when it has no layout params.
                if (viewToTest.getId() == this.referenceViewId)
                {
                    final ViewGroup.LayoutParams layoutParams = viewToTest
                            .getLayoutParams();
                    if (layoutParams != null)
                    {
                        double referenceWidth = -1, referenceHeight = -1;
                        // A fixed pixel size in the layout params wins; MATCH_PARENT and
                        // WRAP_CONTENT are negative, so they fall back to the last measured size.
                        // Example: width 600, widthRatio 0.5, horizontal padding 20 gives a cap of
                        // 280.
                        if (layoutParams.width > 0)
                            referenceWidth = layoutParams.width * this.widthRatio
                                    - totalHorizontalPadding;
                        else
                            referenceWidth = viewToTest.getMeasuredWidth()
                                    * this.widthRatio
                                    - totalHorizontalPadding;
                        if (layoutParams.height > 0)
                            referenceHeight = layoutParams.height
                                    * this.heightRatio
                                    - totalVerticalPadding;
                        else
                            referenceHeight = viewToTest.getMeasuredHeight()
                                    * this.heightRatio
                                    - totalVerticalPadding;
                        // The cap can only shrink the available size, and a non-positive cap, such
                        // as one from an ancestor not yet measured, is ignored.
                        if (referenceWidth > 0 && availableWidth > referenceWidth)
                            availableWidth = referenceWidth;
                        if (referenceHeight > 0 && availableHeight > referenceHeight)
                            availableHeight = referenceHeight;
                    }
                    break;
                }
                parent = viewToTest.getParent();
            }
        }

        // image view's drawable
        final Drawable d = this.getDrawable();

        if (d != null)
        {
            // if adjusting only one dimension based on aspect ratio of drawable
            if (this.adjustWidth && !this.adjustHeight)
            {
                final double drawableWidth = d.getIntrinsicWidth();
                // A drawable without an intrinsic width, such as a color drawable that reports -1,
                // leaves the parent's specs untouched.
                if (drawableWidth > 0)
                {
                    // The height comes from the width times the drawable's height/width ratio.
                    // Example: available width 300, drawable 200x100 gives 150 + vertical padding.
                    // The 0.5 rounds to the nearest pixel.
                    final int heightSpec = MeasureSpec
                            .makeMeasureSpec(
                                    (int) (0.5
                                            + availableWidth
                                            * d.getIntrinsicHeight()
                                            / drawableWidth)
                                            + totalVerticalPadding,
                                    MeasureSpec.EXACTLY);
                    // The width spec is passed on unchanged, so the parent still decides the
                    // width.
                    super.onMeasure(widthMeasureSpec, heightSpec);

                }
                else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            }
            else if (this.adjustHeight && !this.adjustWidth)
            {
                final double drawableHeight = d.getIntrinsicHeight();
                if (drawableHeight > 0)
                {
                    // Mirror of the width case: available height times intrinsic width over
                    // intrinsic height, rounded, plus horizontal padding. Example: available
                    // height 100 with a 200x100 drawable gives 200.
                    final int widthSpec = MeasureSpec
                            .makeMeasureSpec(
                                    (int) (0.5
                                            + availableHeight
                                            * d.getIntrinsicWidth()
                                            / drawableHeight)
                                            + totalHorizontalPadding,
                                    MeasureSpec.EXACTLY);
                    super.onMeasure(widthSpec, heightMeasureSpec);
                }
                else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            }
            else if (this.adjustWidth && this.adjustHeight)
            {
                // if adjusting both dimensions based on drawable scaled
                // appropriately

                final double drawableHeight = d.getIntrinsicHeight();
                final double drawableWidth = d.getIntrinsicWidth();

                // Zero or negative intrinsic sizes fall back to the parent's specs, because
                // dividing by them would give an infinite or negative scale.
                if (drawableHeight > 0 && drawableWidth > 0)
                {
                    // image's drawable has valid dimensions

                    double scale = Math.min(
                            Math.abs(availableWidth / drawableWidth),
                            Math.abs(availableHeight / drawableHeight));

                    // The smaller factor makes the drawable fit inside both limits while keeping
                    // its proportions. Example: available 400x300 with a 200x100 drawable gives
                    // scale min(2, 3) = 2, so a 400x200 content box plus padding.
                    final int w = MeasureSpec
                            .makeMeasureSpec(
                                    (int) (0.5 + drawableWidth * scale)
                                            + totalHorizontalPadding,
                                    MeasureSpec.EXACTLY);
                    final int h = MeasureSpec
                            .makeMeasureSpec(
                                    (int) (0.5 + drawableHeight * scale)
                                            + totalVerticalPadding,
                                    MeasureSpec.EXACTLY);

                    // Both specs are EXACTLY, so ImageView takes this box whatever modes the
                    // parent used.
                    super.onMeasure(w, h);
                }
                else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            }
            else
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        }
        else
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
