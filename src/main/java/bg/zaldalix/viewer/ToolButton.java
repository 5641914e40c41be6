/*
 * Draws a button as an icon with an optional one-line label, either stacked above the text or
 * beside it, centred as a group. icon() swaps the drawable and mode and asks for relayout and
 * redraw. While no icon is set, onDraw falls back to normal Button drawing. Otherwise it
 * ellipsizes the text to the leftover width, caches a centred StaticLayout for it, and paints icon
 * and label at computed offsets.
 */
package bg.zaldalix.viewer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextDirectionHeuristics;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;

final class ToolButton extends Button {
  private Drawable icon;
  private boolean stacked;
  private StaticLayout label;
  private String cachedText;
  private float cachedSize;
  private int cachedWidth;

  ToolButton(Context c) {
    super(c);
    setGravity(Gravity.CENTER);
    setTextAlignment(TEXT_ALIGNMENT_CENTER);
    setIncludeFontPadding(false);
  }
  void icon(Drawable d, boolean vertical) {
    icon = d;
    stacked = vertical;
    requestLayout();
    invalidate();
  }
  @Override protected void onDraw(Canvas cv) {
    if (icon == null) {
      super.onDraw(cv);
      return;
    }
    int iw = icon.getBounds().width(), ih = icon.getBounds().height();
    // The gap is the compound drawable padding only when stacked and positive, otherwise 5dp.
    float gap = stacked && getCompoundDrawablePadding() > 0
        ? getCompoundDrawablePadding() : 5f * getResources().getDisplayMetrics().density;
    boolean hasText = getText() != null && getText().length() > 0;
    // Side by side, the icon and gap come out of the label width; the floor of 1 keeps widths
    // positive.
    int compactTextWidth = Math.max(1, getWidth() - getPaddingLeft() - getPaddingRight()
        - (!stacked && hasText ? (int) gap + iw : 0));
    String plain = hasText
        ? TextUtils.ellipsize(getText(), getPaint(), compactTextWidth, TextUtils.TruncateAt.END).toString()
        : "";
    // The layout is rebuilt only when the ellipsized text, text size or available width changes.
    if (!plain.equals(cachedText) || cachedSize != getTextSize()
        || cachedWidth != compactTextWidth) {
      cachedText = plain;
      cachedSize = getTextSize();
      cachedWidth = compactTextWidth;
      int width = Math.max(1, (int) Math.ceil(Layout.getDesiredWidth(plain, getPaint())));
      label = StaticLayout.Builder.obtain(plain, 0, plain.length(), getPaint(), width)
          .setAlignment(Layout.Alignment.ALIGN_CENTER)
          .setTextDirection(TextDirectionHeuristics.FIRSTSTRONG_LTR)
          .setIncludePad(false).setMaxLines(1).build();
    }
    getPaint().setColor(getCurrentTextColor());
    // The cached layout draws with this paint, so colour and state are refreshed on every draw.
    getPaint().drawableState = getDrawableState();
    float tw = hasText ? label.getWidth() : 0, th = hasText ? label.getHeight() : 0;
    float x, y, textX, textY;
    if (stacked) {
      float content = ih + (hasText ? gap + th : 0f);
      x = (getWidth() - iw) / 2f;
      y = (getHeight() - content) / 2f;
      textX = (getWidth() - tw) / 2f;
      textY = y + ih + gap;
    } else {
      float content = iw + (hasText ? gap + tw : 0f);
      float start = (getWidth() - content) / 2f;
      boolean rtl = getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
      // In RTL the icon moves to the end of the centred group and the label to its start.
      x = rtl ? start + content - iw : start;
      y = (getHeight() - ih) / 2f;
      textX = rtl ? start : start + iw + gap;
      textY = (getHeight() - th) / 2f;
    }
    cv.save();
    cv.translate(x, y);
    icon.draw(cv);
    cv.restore();
    if (hasText) {
      cv.save();
      cv.translate(textX, textY);
      label.draw(cv);
      cv.restore();
    }
  }
}
