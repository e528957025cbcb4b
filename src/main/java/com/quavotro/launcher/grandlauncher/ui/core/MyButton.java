/*
 * Draws a button whose optional top image and wrapped, centred text are painted by hand instead of
 * by the TextView machinery, and shrinks the text until it fits. The top image is either a plain
 * icon or a contact photo, which is clipped to a rounded square and given a stroked frame. init
 * takes the top compound drawable out of the TextView. Text, drawable, size and layout changes all
 * refit the text size. onMeasure grows wrap-content sizes from the unshrunk text size, and onDraw
 * centres the image-plus-text stack inside the inset content area. contactPhotoSize is shared by
 * measuring, drawing and getContactPhotoSize, so all three agree on one photo size.
 */
package com.quavotro.launcher.grandlauncher.ui.core;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatButton;

import com.quavotro.launcher.grandlauncher.oem.R;

import java.text.BreakIterator;

import androidx.core.content.ContextCompat;

public class MyButton extends AppCompatButton {
  /**
   * Painted only by onDraw, because init removes it from the compound drawables so the TextView
   * neither draws it nor reserves space for it.
   */
  private Drawable topDrawable;
  /**
   * Gap between the image and the text, taken once from the XML compound padding.
   */
  private int drawablePadding = 0;
  private final Paint contactPhotoFramePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Path contactPhotoClip = new Path();
  private final android.graphics.RectF contactPhotoBounds = new android.graphics.RectF();
  /**
   * Null means a plain icon drawn at its intrinsic size; otherwise the photo is sized by
   * contactPhotoSize and drawn through drawContactPhoto.
   */
  private ContactPhotoMode contactPhotoMode;
  /**
   * Zero turns off shortcut text alignment; a positive value places the text as if an icon of this
   * height sat above it.
   */
  private int contactPhotoReferenceIconHeight;
  /**
   * Reused by onMeasure so measuring at the default size doesn't disturb the live paint's shrunk
   * size.
   */
  private final TextPaint measurePaint = new TextPaint();
  /**
   * Upper bound for auto-fit. Only the public setTextSize updates it; adjustTextSizeToFit goes
   * through super.setTextSize so a shrunk size never becomes the new default.
   */
  private float defaultTextSizePx;
  /**
   * Created lazily on the first non-null photo and read by drawContactPhoto for the frame colour.
   */
  private LocalPreferences contactPhotoPreferences;
  /**
   * Run after every layout pass, once the photo size can be read from the final width and height.
   */
  private Runnable contactPhotoLayoutListener;

  /**
   * Text gets 90% of the padded content width and height; onMeasure divides by this to reserve the
   * remaining 10%.
   */
  private static final float FILL_RATIO = 0.9f;
  /**
   * Floor for the auto-fit loop, unless the default size is already smaller.
   */
  private static final float MIN_TEXT_SIZE_DP = 8f;

  public MyButton(Context context) {
    super(context);
    this.init(null);
  }

  public MyButton(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.init(attrs);
  }

  public MyButton(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    this.init(attrs);
  }

  public enum ContactPhotoMode {
    LIST,
    SHORTCUT
  }

  private void init(AttributeSet attrs) {
    // Index 1 of the compound drawable array is the top slot.
    this.topDrawable = this.getCompoundDrawables()[1];
    if (this.topDrawable != null) {
      this.topDrawable.setBounds(0, 0, this.topDrawable.getIntrinsicWidth(), this.topDrawable.getIntrinsicHeight());
    }
    this.drawablePadding = this.getCompoundDrawablePadding();
    // Clears the compound drawables so the superclass can't draw the image a second time or offset
    // the text for it.
    this.setCompoundDrawables(null, null, null, null);
    this.setEllipsize(null);
    this.defaultTextSizePx = this.getTextSize();
  }

  public void setTopDrawable(int resId) {
    this.setTopDrawable(ContextCompat.getDrawable(this.getContext(), resId));
  }

  public void setTopDrawable(Drawable topDrawable) {
    this.contactPhotoMode = null;
    this.setDrawable(topDrawable);
  }

  /**
   * Installs a photo drawn in the given mode. A null drawable still records the mode but draws
   * nothing.
   */
  public void setContactPhotoDrawable(Drawable topDrawable, ContactPhotoMode mode) {
    this.contactPhotoMode = mode;
    if (topDrawable != null && this.contactPhotoPreferences == null) {
      this.contactPhotoPreferences = new LocalPreferences(this.getContext().getApplicationContext());
      // Set only once, alongside the lazy preference lookup, because the frame is always drawn as
      // an outline.
      this.contactPhotoFramePaint.setStyle(Paint.Style.STROKE);
    }
    this.setDrawable(topDrawable);
  }

  public void setContactPhotoLayoutListener(Runnable listener) {
    this.contactPhotoLayoutListener = listener;
  }

  public void setContactPhotoReferenceIconHeight(int heightPx) {
    // Negative heights are clamped to 0, which disables the alignment, and an unchanged value
    // skips the redraw and relayout.
    int value = Math.max(0, heightPx);
    if (this.contactPhotoReferenceIconHeight == value) {
      return;
    }
    this.contactPhotoReferenceIconHeight = value;
    this.invalidate();
    this.requestLayout();
  }

  public int getContactPhotoSize() {
    return this.getContactPhotoSize(ContactPhotoMode.LIST);
  }

  public int getContactPhotoSize(ContactPhotoMode mode) {
    ViewGroup.LayoutParams lp = this.getLayoutParams();
    // A wrap-content height drops the height-based limit, since that height is the value still
    // being computed.
    return this.contactPhotoSize(mode, this.getWidth(), this.getHeight(), lp != null && lp.height == ViewGroup.LayoutParams.WRAP_CONTENT);
  }

  /**
   * Photo size is 25% of the content width, capped at 96dp, in LIST mode and 50% in SHORTCUT mode.
   * When the height is fixed, it is also limited to whatever vertical space the text leaves.
   * Example at density 2: content 400x280 px with 40 px of text and 8 px padding gives min(100,
   * 252−40−8−16=188) = 100 px. A result under 24dp returns 0, and onDraw then hides the photo.
   */
  private int contactPhotoSize(ContactPhotoMode mode, int width, int height, boolean wrapHeight) {
    float inset = this.getContentInset();
    float contentWidth = width - Math.max(this.getPaddingLeft(), inset) - Math.max(this.getPaddingRight(), inset);
    if (contentWidth <= 0f) {
      return 0;
    }
    float ratio = mode == ContactPhotoMode.SHORTCUT ? 0.50f : 0.25f;
    float maxSize = contentWidth * ratio;
    if (mode == ContactPhotoMode.LIST) {
      maxSize = Math.min(maxSize, this.dpToPx(96f));
    }
    if (!wrapHeight) {
      int textWidth = (int) (contentWidth * FILL_RATIO);
      if (textWidth <= 0 || height <= 0) {
        return 0;
      }
      float contentHeight = Math.max(0f,
          height - Math.max(this.getPaddingTop(), inset) - Math.max(this.getPaddingBottom(), inset))
          * FILL_RATIO;
      // Measures the text at the current, possibly shrunk, size with a copied paint so the live
      // paint is untouched.
      int textBlockHeight = this.createTextLayout(this.getText(), new TextPaint(this.getPaint()), textWidth).getHeight();
      maxSize = Math.min(maxSize, contentHeight - textBlockHeight - this.drawablePadding - this.dpToPx(8f));
      if (mode == ContactPhotoMode.SHORTCUT && this.contactPhotoReferenceIconHeight > 0) {
        float contentTop = Math.max(this.getPaddingTop(), inset);
        float contentBottom = height - Math.max(this.getPaddingBottom(), inset);
        float referenceTextTop = this.shortcutTextTop(contentTop, contentBottom, textBlockHeight);
        // Keeps the photo from rising above the content top when the text is placed by
        // shortcutTextTop.
        maxSize = Math.min(maxSize, referenceTextTop - this.drawablePadding - contentTop);
      }
    }
    if (maxSize < this.dpToPx(24f)) {
      return 0;
    }
    return (int) maxSize;
  }

  /**
   * Returns the text top as if an icon of the reference height, the padding and the text were
   * stacked and centred, clamped between contentTop and contentBottom − textHeight. Example:
   * content 10..210, icon 60, padding 8, text 40 gives 10 + (200+60+8−40)/2 = 124.
   */
  private float shortcutTextTop(float contentTop, float contentBottom, int textHeight) {
    float availableBelowIcon = contentBottom - contentTop
        + this.contactPhotoReferenceIconHeight
        + this.drawablePadding - textHeight;
    float verticalSlack = Math.max(contentTop,
        Math.min(contentTop + availableBelowIcon / 2f, contentBottom - textHeight));
    return verticalSlack;
  }

  private void setDrawable(Drawable topDrawable) {
    this.topDrawable = topDrawable;
    if (this.topDrawable != null) {
      this.topDrawable.setBounds(0, 0, this.topDrawable.getIntrinsicWidth(), this.topDrawable.getIntrinsicHeight());
    }
    // A new image changes the height left for text, so the size is refitted before the redraw and
    // relayout.
    this.adjustTextSizeToFit();
    this.invalidate();
    this.requestLayout();
  }

  @Override
  public void setText(CharSequence text, BufferType type) {
    // During construction the width is still 0, so the fit step returns early until the first
    // layout.
    super.setText(text, type);
    this.adjustTextSizeToFit();
    this.invalidate();
    this.requestLayout();
  }

  @Override
  public void setTextSize(int unit, float size) {
    super.setTextSize(unit, size);
    // Only explicit callers reach this override; the auto-fit step bypasses it, so the default
    // stays at the requested size.
    this.defaultTextSizePx = this.getTextSize();
  }

  @Override
  public void onLayout(boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);
    // Refits with the final size first, so the listener sees text and photo sizes that match what
    // will be drawn.
    this.adjustTextSizeToFit();
    if (this.contactPhotoLayoutListener != null) {
      this.contactPhotoLayoutListener.run();
    }
  }

  @Override
  public void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    this.adjustTextSizeToFit();
  }

  @Override
  public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Starts from the superclass result and only replaces the dimensions that are free to wrap.
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    CharSequence text = this.getText();
    if (this.defaultTextSizePx <= 0f || text == null || text.length() == 0) {
      return;
    }

    ViewGroup.LayoutParams lp = this.getLayoutParams();
    boolean widthWrap = (lp == null || lp.width == ViewGroup.LayoutParams.WRAP_CONTENT)
        && MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY;
    // A MATCH_PARENT height under a non-EXACTLY spec (for example AT_MOST) is grown like
    // wrap-content.
    boolean heightWrap = (lp == null
        || (lp.height == ViewGroup.LayoutParams.WRAP_CONTENT || lp.height == ViewGroup.LayoutParams.MATCH_PARENT))
        && MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY;
    if (!widthWrap && !heightWrap) {
      return;
    }

    this.measurePaint.set(this.getPaint());
    // Measures at the default size rather than the shrunk one, so a wrapping button grows to fit
    // unshrunk text.
    this.measurePaint.setTextSize(this.defaultTextSizePx);

    float inset = this.getContentInset();
    float horizontalPadding = Math.max(this.getPaddingLeft(), inset)
        + Math.max(this.getPaddingRight(), inset);
    float verticalPadding = Math.max(this.getPaddingTop(), inset)
        + Math.max(this.getPaddingBottom(), inset);
    float textHeight = 0f;
    float scale = FILL_RATIO;
    float drawableWidth = this.topDrawable == null ? 0 : this.topDrawable.getIntrinsicWidth();
    float drawableExtraHeight = this.topDrawable == null
        ? 0 : this.topDrawable.getIntrinsicHeight() + this.drawablePadding;

    int width = this.getMeasuredWidthAndState();
    int height = this.getMeasuredHeightAndState();
    if (this.topDrawable != null && this.contactPhotoMode != null) {
      drawableWidth = this.contactPhotoSize(this.contactPhotoMode,
          width & View.MEASURED_SIZE_MASK,
          height & View.MEASURED_SIZE_MASK,
          heightWrap);
      // The photo adds no height when the height is MATCH_PARENT, so the photo takes its space
      // from the text instead.
      drawableExtraHeight = drawableWidth == 0
          || (lp != null && lp.height == ViewGroup.LayoutParams.MATCH_PARENT)
          ? 0 : this.drawablePadding + drawableWidth;
    }

    if (widthWrap) {
      // Example: 180 px of text / 0.9 = 200 px, plus 20 px padding, asks for 220 px, then clamped
      // by max, min and suggested widths.
      float textWidth = Layout.getDesiredWidth(text, this.measurePaint) / scale;
      int desiredWidth = (int) Math.ceil(Math.max(textWidth, drawableWidth) + horizontalPadding);
      int clampedWidth = this.getMaxWidth() >= 0 ? Math.min(desiredWidth, this.getMaxWidth()) : desiredWidth;
      clampedWidth = Math.max(clampedWidth, Math.max(this.getMinWidth(), this.getSuggestedMinimumWidth()));
      width = View.resolveSizeAndState(clampedWidth, widthMeasureSpec, 0);
    }

    if (heightWrap) {
      int contentWidth = (int) (((width & View.MEASURED_SIZE_MASK) - horizontalPadding) * scale);
      if (contentWidth > 0) {
        StaticLayout layout = this.createTextLayout(text, this.measurePaint, contentWidth);
        textHeight = layout.getHeight();
        if (this.getMaxLines() >= 0 && layout.getLineCount() > this.getMaxLines()) {
          // Only the first maxLines lines count toward the height.
          textHeight = layout.getLineTop(this.getMaxLines());
        }
        if (this.getMinLines() > layout.getLineCount()) {
          // Short text still reserves one font spacing for each missing line up to minLines.
          textHeight += (this.getMinLines() - layout.getLineCount()) * this.measurePaint.getFontSpacing();
        }

        int desiredHeight = (int) Math.ceil((textHeight + drawableExtraHeight) / scale + verticalPadding);
        int clampedHeight = this.getMaxHeight() >= 0 ? Math.min(desiredHeight, this.getMaxHeight()) : desiredHeight;
        clampedHeight = Math.max(clampedHeight, Math.max(this.getMinHeight(), this.getSuggestedMinimumHeight()));
        height = View.resolveSizeAndState(clampedHeight, heightMeasureSpec, 0);
      }
    }

    this.setMeasuredDimension(width, height);
  }

  @Override
  public void onDraw(Canvas canvas) {
    // The superclass onDraw is never called, so the current text colour has to be applied to the
    // paint here.
    Paint textPaint = this.getPaint();
    textPaint.setColor(this.getCurrentTextColor());

    int viewWidth = this.getWidth();
    int viewHeight = this.getHeight();
    CharSequence text = this.getText();
    int maxTextWidth = this.getContentWidth();
    if (text == null || maxTextWidth <= 0) {
      return;
    }

    int drawableWidth = 0;
    int drawableHeight = 0;
    if (this.topDrawable != null) {
      drawableWidth = this.contactPhotoMode == null
          ? this.topDrawable.getIntrinsicWidth()
          : this.getContactPhotoSize(this.contactPhotoMode);
      drawableHeight = this.contactPhotoMode == null
          ? this.topDrawable.getIntrinsicHeight()
          : drawableWidth;
    }

    StaticLayout layout = this.createTextLayout(text, new TextPaint(textPaint), maxTextWidth);
    int textHeight = layout.getHeight();
    // A photo sized to 0 counts as absent, so the text is centred alone with no padding gap.
    boolean hasDrawable = (this.topDrawable != null) && (drawableWidth > 0 && drawableHeight > 0);
    int totalHeight = (hasDrawable ? this.drawablePadding : 0) + drawableHeight + textHeight;
    float inset = this.getContentInset();
    float contentTop = Math.max(this.getPaddingTop(), inset);
    float contentBottom = viewHeight - Math.max(this.getPaddingBottom(), inset);
    float verticalSlack = contentTop + ((contentBottom - contentTop - totalHeight) / 2f);

    float drawableY = verticalSlack;
    float textY = drawableY + drawableHeight + (hasDrawable ? this.drawablePadding : 0);
    if (hasDrawable && this.contactPhotoMode == ContactPhotoMode.SHORTCUT
        && this.contactPhotoReferenceIconHeight > 0) {
      textY = this.shortcutTextTop(contentTop, contentBottom, textHeight);
      // In shortcut alignment the photo sits directly above the text, not at the top of the
      // centred stack.
      drawableY = textY - this.drawablePadding - drawableHeight;
    }

    if (hasDrawable) {
      int drawableX = (viewWidth - drawableWidth) / 2;
      canvas.save();
      canvas.translate(drawableX, drawableY);
      // Bounds are reset on every draw because a photo is scaled to the computed size rather than
      // its intrinsic one.
      this.topDrawable.setBounds(0, 0, drawableWidth, drawableHeight);
      if (this.contactPhotoMode == null) {
        this.topDrawable.draw(canvas);
      } else {
        this.drawContactPhoto(canvas, drawableWidth, drawableHeight);
      }
      canvas.restore();
    }

    float leftInset = Math.max(this.getPaddingLeft(), inset);
    float rightInset = Math.max(this.getPaddingRight(), inset);
    // Centres the text box between the insets; ALIGN_CENTER in the layout then centres each line
    // within it.
    float textX = (viewWidth - rightInset - leftInset - maxTextWidth) / 2f + leftInset;
    canvas.save();
    canvas.translate(textX, textY);
    layout.draw(canvas);
    canvas.restore();
  }

  private void drawContactPhoto(Canvas canvas, int width, int height) {
    float smallestSide = Math.min(width, height);
    // Radius is capped at 15% and stroke width at 1/16 of the shorter side; a 96 px photo gets at
    // most 14.4 px and 6 px.
    float radius = Math.min(this.getResources().getDimension(R.dimen.radius_button), 0.15f * smallestSide);
    float strokeWidth = Math.min(this.getResources().getDimension(R.dimen.stroke_width_button), smallestSide / 16f);
    this.contactPhotoBounds.set(0, 0, width, height);
    this.contactPhotoClip.rewind();
    this.contactPhotoClip.addRoundRect(this.contactPhotoBounds, radius, radius, Path.Direction.CW);
    int save = canvas.save();
    canvas.clipPath(this.contactPhotoClip);
    this.topDrawable.draw(canvas);
    canvas.restoreToCount(save);

    this.contactPhotoFramePaint.setColor(this.contactPhotoPreferences.getColorButtonEdge());
    this.contactPhotoFramePaint.setStrokeWidth(strokeWidth);
    // The stroke is centred on its path, so the bounds move in by half its width to keep the frame
    // inside the clip, and the radius shrinks to stay concentric.
    this.contactPhotoBounds.inset(strokeWidth / 2, strokeWidth / 2);
    radius = Math.max(0, radius - strokeWidth / 2);
    canvas.drawRoundRect(this.contactPhotoBounds, radius, radius, this.contactPhotoFramePaint);
  }

  /**
   * Measuring, fitting and drawing all break text the same way: centred, simple breaks, no
   * hyphenation.
   */
  private StaticLayout createTextLayout(CharSequence text, TextPaint paint, int width) {
    return StaticLayout.Builder.obtain(text, 0, text.length(), paint, width)
        .setAlignment(Layout.Alignment.ALIGN_CENTER)
        .setBreakStrategy(Layout.BREAK_STRATEGY_SIMPLE)
        .setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NONE)
        .build();
  }

  private float dpToPx(float dp) {
    return dp * this.getResources().getDisplayMetrics().density;
  }

  private int getContentWidth() {
    float inset = this.getContentInset();
    float horizontalPadding = Math.max(this.getPaddingLeft(), inset)
        + Math.max(this.getPaddingRight(), inset);
    return Math.max(0, (int) ((this.getWidth() - horizontalPadding) * FILL_RATIO));
  }

  private float getContentHeight() {
    float inset = this.getContentInset();
    float verticalPadding = Math.max(this.getPaddingTop(), inset)
        + Math.max(this.getPaddingBottom(), inset);
    return Math.max(0f, (this.getHeight() - verticalPadding) * FILL_RATIO);
  }

  private float getContentInset() {
    // With a background, content keeps clear of the button stroke plus 4dp; without one the inset
    // is 0.
    return this.getBackground() == null
        ? 0f : this.getResources().getDimension(R.dimen.stroke_width_button) + this.dpToPx(4f);
  }

  /**
   * Steps the size down by 1dp from the default until the line count, height and widest word all
   * fit, stopping at the minimum. At density 2 a 20dp default runs 40, 38, … 16 px, building at
   * most 13 layouts.
   */
  private void adjustTextSizeToFit() {
    CharSequence text = this.getText();
    if (text == null || text.length() == 0 || this.getWidth() <= 0 || this.getHeight() <= 0) {
      return;
    }

    float availableHeight = this.getContentHeight();
    int availableWidth = this.getContentWidth();
    if (availableWidth <= 0 || this.defaultTextSizePx <= 0f) {
      return;
    }

    if (this.topDrawable != null && this.contactPhotoMode == null) {
      // A plain icon's height is taken from the text space; a photo is not, because its size is
      // derived from what the text leaves.
      availableHeight -= this.topDrawable.getIntrinsicHeight() + this.drawablePadding;
    }

    float textSize = this.defaultTextSizePx;
    float minTextSize = Math.min(this.defaultTextSizePx, this.dpToPx(MIN_TEXT_SIZE_DP));
    int maxLines = this.getMaxLines();
    TextPaint textPaint = new TextPaint(this.getPaint());

    while (true) {
      textPaint.setTextSize(textSize);
      StaticLayout layout = this.createTextLayout(text, textPaint, availableWidth);
      boolean fitsLines = maxLines < 0 || layout.getLineCount() <= maxLines;
      boolean fitsHeight = layout.getHeight() <= availableHeight;
      boolean fitsWord = this.getWidestUnbreakableText(text, textPaint) <= availableWidth;
      if ((fitsLines && fitsHeight && fitsWord) || textSize <= minTextSize) {
        break;
      }
      textSize = Math.max(minTextSize, textSize - this.dpToPx(1f));
    }

    if (this.getTextSize() != textSize) {
      // Setting only on change avoids a layout request that would trigger yet another refit.
      super.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }
  }

  /**
   * Finds the widest segment between locale line-break opportunities, so the fit step never
   * accepts a size at which a single word must be split across lines.
   */
  private float getWidestUnbreakableText(CharSequence text, TextPaint paint) {
    BreakIterator breakIterator = BreakIterator.getLineInstance(this.getTextLocale());
    breakIterator.setText(text.toString());
    int start = breakIterator.first();
    float widest = 0f;

    for (int end = breakIterator.next(); end != BreakIterator.DONE; start = end, end = breakIterator.next()) {
      // measure the segment without its trailing whitespace
      int trimmedEnd = end;
      while (trimmedEnd > start && Character.isWhitespace(text.charAt(trimmedEnd - 1))) {
        trimmedEnd--;
      }
      widest = Math.max(widest, Layout.getDesiredWidth(text, start, trimmedEnd, paint));
    }

    return widest;
  }
}
