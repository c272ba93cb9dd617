/*
 * Sizes an ImageView so its content keeps the drawable's intrinsic aspect ratio, optionally
 * capping the space to a fraction of a chosen ancestor's size. The constructor reads the styled
 * attributes once into final fields, and onMeasure uses them on every pass. onMeasure takes the
 * spec sizes minus padding as the content box, shrinks that box to the ancestor limit when one is
 * configured, and then picks a mode from the flags. In each ratio mode, the computed dimension is
 * passed to ImageView's own measuring as an EXACTLY spec.
 */
package com.mivorio.dev94720.app323790;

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
   * Fractions of the ancestor's width and height used as the size cap; both default to 1, and when
   * both are 1 no cap is applied.
   */
  private final double heightRatio;
  private final double widthRatio;
  /**
   * Id of the ancestor to measure against; View.NO_ID, the default, turns the cap off.
   */
  private final int ratioViewId;
  private final boolean matchWidthRatio;
  private final boolean matchHeightRatio;

  public AspectRatioImageView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  /**
   * The flag default of 0 enables neither ratio mode, so the view measures like a plain ImageView.
   */
  public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    TypedArray attributeArray = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
    // ratioFlags is a bit set: 1 means match width, 2 means match height, 3 means both.
    matchWidthRatio = (attributeArray.getInt(R.styleable.AspectRatioImageView_ratioFlags, 0) & 1) == 1;
    matchHeightRatio = (attributeArray.getInt(R.styleable.AspectRatioImageView_ratioFlags, 0) & 2) == 2;
    ratioViewId = attributeArray.getResourceId(R.styleable.AspectRatioImageView_ratioViewId, View.NO_ID);
    widthRatio = attributeArray.getFloat(R.styleable.AspectRatioImageView_ratioWidth, 1);
    heightRatio = attributeArray.getFloat(R.styleable.AspectRatioImageView_ratioHeight, 1);
    // The TypedArray must be recycled once read, so every attribute is copied into fields first.
    attributeArray.recycle();
  }

  /**
   * The padding is removed before scaling and added back afterwards, so the ratio applies to the
   * content area only.
   */
  @SuppressWarnings({"SuspiciousNameCombination"})
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int widthModeSpec = MeasureSpec.getMode(widthMeasureSpec);
    int heightModeSpec = MeasureSpec.getMode(heightMeasureSpec);
    int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
    int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
    int horzSpace = getPaddingLeft()+getPaddingRight(), vertSpace = getPaddingTop()+getPaddingBottom();
    double viewWidth = MeasureSpec.getSize(widthMeasureSpec)-horzSpace, viewHeight = MeasureSpec.getSize(heightMeasureSpec)-vertSpace;
    // Limit the size to a fraction of the ancestor with the configured id.
    if (ratioViewId != View.NO_ID && !(widthRatio == 1 && heightRatio == 1)) {
      ViewParent vp = getParent();
      View container = null;
      // Walks up the parents until one has ratioViewId; if the chain reaches a parent that is not
      // a View, container is null and no cap is applied.
      do {
        container = vp instanceof View ? (View) vp : null;
        if (container == null || container.getId() == ratioViewId)
          break;
        vp = container.getParent();
      } while (true);

      if (container != null) {
        ViewGroup.LayoutParams lp = container.getLayoutParams();
        if (lp != null) {
          // A fixed layout width is used when set; otherwise the width from the ancestor's last
          // measure is used, which may be 0 on the first pass, and the > 0 checks below then skip
          // the cap. Example: 1000 px wide, ratio 0.5, padding 20, giving a cap of 480.
          double maxWidth = lp.width > 0 ? lp.width : container.getMeasuredWidth();
          maxWidth = maxWidth * widthRatio - horzSpace;
          double maxHeight = lp.height > 0 ? lp.height : container.getMeasuredHeight();
          maxHeight = maxHeight * heightRatio - vertSpace;
          if (maxWidth > 0 && viewWidth > maxWidth)
            viewWidth = maxWidth;
          if (maxHeight > 0 && viewHeight > maxHeight)
            viewHeight = maxHeight;
        }
      }
    }

    Drawable d = getDrawable();
    if (d == null)
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    else if (matchWidthRatio && matchHeightRatio) {
      double intrinsicWidth = d.getIntrinsicWidth(), intrinsicHeight = d.getIntrinsicHeight();
      if (intrinsicWidth <= 0 || intrinsicHeight <= 0)
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      else {
        // These locals are scale factors and hide the ratio fields; abs keeps them non-negative
        // when padding exceeds the spec size.
        double widthRatio = Math.abs(viewWidth / intrinsicWidth);
        double heightRatio = Math.abs(viewHeight / intrinsicHeight);
        // The smaller scale fits both sides. Example: 400x300 content and a 200x100 drawable give
        // scales 2 and 3, so 2 is used and the view becomes 400x200 plus padding.
        double ratio = Math.min(widthRatio, heightRatio);

        super.onMeasure(MeasureSpec.makeMeasureSpec((int) (intrinsicWidth*ratio+0.5)+horzSpace, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int) (intrinsicHeight*ratio+0.5)+vertSpace, MeasureSpec.EXACTLY));
      }
    } else if (matchWidthRatio) {
      double intrinsicWidth = d.getIntrinsicWidth(), intrinsicHeight = d.getIntrinsicHeight();
      if (intrinsicWidth <= 0)
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      else {
        // The +0.5 before the int cast rounds to the nearest pixel. Example: a 200x100 drawable
        // and 400 width give 200.5, which becomes 200.
        double scaledHeight = intrinsicHeight*viewWidth/intrinsicWidth+0.5;
        // The incoming width spec is passed on unchanged; only the height is forced.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int)scaledHeight+vertSpace, MeasureSpec.EXACTLY));
      }
    } else if (matchHeightRatio) {
      double intrinsicWidth = d.getIntrinsicWidth(), intrinsicHeight = d.getIntrinsicHeight();
      if (intrinsicHeight <= 0)
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      else {
        double scaledWidth = intrinsicWidth*viewHeight/intrinsicHeight+0.5;
        super.onMeasure(MeasureSpec.makeMeasureSpec((int)scaledWidth+horzSpace, MeasureSpec.EXACTLY), heightMeasureSpec);
      }
    } else
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }
}
