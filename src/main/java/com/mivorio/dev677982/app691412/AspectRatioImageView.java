/*
 * Sizes an ImageView from its drawable's aspect ratio while it is measured. The constructor reads
 * a fit bit mask, an optional ancestor id and two ratios from XML attributes. onMeasure may first
 * shrink the available content box to a fraction of that ancestor's size. Then, depending on the
 * fit bits, it fixes the width, the height or both so the drawable keeps its proportions. With no
 * drawable, no fit bits, or a drawable that reports no positive intrinsic size, ImageView's own
 * measuring is used.
 */
package com.mivorio.dev677982.app691412;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
  /**
   * Both flags set (fit value 3) makes onMeasure scale the drawable to fit inside the available
   * box instead of deriving one side from the other.
   */
  private final boolean fitHeight, fitWidth;
  /**
   * Fractions of the target ancestor's width and height. Both default to 1.0, and while both stay
   * at 1.0 the ancestor lookup is skipped entirely.
   */
  private final double heightRatio, widthRatio;
  /**
   * -1 means no target ancestor was given.
   */
  private final int targetViewId;
  
  public AspectRatioImageView(Context context, AttributeSet attributeSet)
  {
    this(context, attributeSet, 0);
  }
  
  public AspectRatioImageView(Context context, AttributeSet attributeSet, int defStyleAttr)
  {
    super(context, attributeSet, defStyleAttr);
    TypedArray typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.AspectRatioImageView, defStyleAttr, 0);
    // Flag bit 1 derives the height from the width, bit 2 the width from the height
    this.fitWidth = (0x1 & typedArray.getInt(R.styleable.AspectRatioImageView_fit, 0)) == 1;
    this.fitHeight = (0x2 & typedArray.getInt(R.styleable.AspectRatioImageView_fit, 0)) == 2;
    this.targetViewId = typedArray.getResourceId(R.styleable.AspectRatioImageView_targetView, -1);
    this.widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0F);
    this.heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0F);
    typedArray.recycle();
  }
  
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    View.MeasureSpec.getMode(widthMeasureSpec);
    View.MeasureSpec.getMode(heightMeasureSpec);
    View.MeasureSpec.getSize(widthMeasureSpec);
    View.MeasureSpec.getSize(heightMeasureSpec);
    int horizontalPadding = getPaddingLeft() + getPaddingRight();
    int verticalPadding = getPaddingTop() + getPaddingBottom();
    // Available sizes exclude padding; the padding is added back when the exact specs are built
    // below.
    double availableWidth = View.MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
    double availableHeight = View.MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
    if ((this.targetViewId != -1) && ((this.widthRatio != 1.0D) || (this.heightRatio != 1.0D)))
    {
      // Limit the available size to a fraction of the size of the given ancestor
      ViewParent parent = getParent();
      // Walks up the view tree until a View with the target id is found or a non-View parent ends
      // the search, so only the nearest matching ancestor is used.
      while (true)
      {
        if (!(parent instanceof View))
          break;
        View view = (View)parent;
        if (view.getId() == this.targetViewId)
        {
          ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
          if (layoutParams != null)
          {
            // A positive layout width is preferred. MATCH_PARENT or WRAP_CONTENT, which are
            // negative, fall back to the measured width, and that may still be 0 before the
            // ancestor's first measure. For example, a 400 px wide target with widthRatio 0.5 and
            // 20 px of horizontal padding gives maxWidth 180.
            double targetWidth = layoutParams.width > 0 ? layoutParams.width : view.getMeasuredWidth();
            double maxWidth = targetWidth * this.widthRatio - horizontalPadding;
            double maxHeight;
            if (layoutParams.height > 0)
            {
              double targetHeight = layoutParams.height;
              maxHeight = targetHeight * this.heightRatio - verticalPadding;
            }
            else
            {
              double targetHeight = view.getMeasuredHeight();
              maxHeight = targetHeight * this.heightRatio - verticalPadding;
            }
            // A non-positive cap, such as one computed from an unmeasured ancestor, is ignored,
            // and a cap only ever lowers the available size.
            if ((maxWidth > 0.0D) && (availableWidth > maxWidth))
              availableWidth = maxWidth;
            if ((maxHeight > 0.0D) && (availableHeight > maxHeight))
              availableHeight = maxHeight;
          }
          break;
        }
        parent = view.getParent();
      }
    }
    Drawable drawable = getDrawable();
    if (drawable != null)
    {
      if ((this.fitWidth) && (this.fitHeight))
      {
        double intrinsicWidth = drawable.getIntrinsicWidth();
        double intrinsicHeight = drawable.getIntrinsicHeight();
        if ((intrinsicWidth > 0.0D) && (intrinsicHeight > 0.0D))
        {
          // The smaller scale keeps both sides inside the box. For example, a 200x100 drawable in
          // a 300x300 box scales by 1.5 to 300x150.
          double scale = Math.min(Math.abs(availableWidth / intrinsicWidth), Math.abs(availableHeight / intrinsicHeight));
          // Adding 0.5 before the int cast rounds positive sizes to the nearest pixel. Both specs
          // are EXACTLY, so ImageView takes this size as given.
          super.onMeasure(View.MeasureSpec.makeMeasureSpec((int)(intrinsicWidth * scale + 0.5D) + horizontalPadding, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec((int)(intrinsicHeight * scale + 0.5D) + verticalPadding, View.MeasureSpec.EXACTLY));
          return;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        return;
      }
      if (this.fitWidth)
      {
        double intrinsicWidth = drawable.getIntrinsicWidth();
        if (intrinsicWidth > 0.0D)
        {
          double intrinsicHeight = drawable.getIntrinsicHeight();
          // The parent's width spec is kept and the height becomes exact. For example, 300 px of
          // available width and a 200x100 drawable give 300*100/200 = 150 px plus vertical
          // padding.
          super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec((int)(availableWidth * intrinsicHeight / intrinsicWidth + 0.5D) + verticalPadding, View.MeasureSpec.EXACTLY));
          return;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        return;
      }
      if (this.fitHeight)
      {
        double intrinsicHeight = drawable.getIntrinsicHeight();
        if (intrinsicHeight > 0.0D)
        {
          double intrinsicWidth = drawable.getIntrinsicWidth();
          // Mirror of the width case: the height spec is kept and the width is derived, so 300 px
          // of available height with a 200x100 drawable gives 600 px plus horizontal padding.
          super.onMeasure(View.MeasureSpec.makeMeasureSpec((int)(availableHeight * intrinsicWidth / intrinsicHeight + 0.5D) + horizontalPadding, View.MeasureSpec.EXACTLY), heightMeasureSpec);
          return;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        return;
      }
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      return;
    }
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }
}
