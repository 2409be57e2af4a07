/*
 * A LinearLayout that copies the canvas's maximum bitmap width and height into static
 * TextureSizeLimits fields, then turns off its own drawing.
 */
package com.taldenix.richbrian;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

//Records the canvas's maximum bitmap size on the first hardware-accelerated draw.
public class MaxTextureSizeLinearLayout extends LinearLayout {
  public MaxTextureSizeLinearLayout(
      Context context,
      AttributeSet attrs
  ) {
    super(context, attrs);
    // ViewGroups skip onDraw by default, so this flag must be cleared for onDraw to run.
    this.setWillNotDraw(false);
  }

  public MaxTextureSizeLinearLayout(
      Context context,
      AttributeSet attrs,
      int defStyleAttr
  ) {
    super(context, attrs, defStyleAttr);
    this.setWillNotDraw(false);
  }

  @Override
  public void onDraw(
      Canvas canvas
  ) {
    super.onDraw(canvas);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && canvas.isHardwareAccelerated()) {
      TextureSizeLimits.maxWidth = canvas.getMaximumBitmapWidth();
      TextureSizeLimits.maxHeight = canvas.getMaximumBitmapHeight();
    }

    // Drawing is disabled after any pass, so a first software-drawn pass records no limits.
    this.setWillNotDraw(true);
  }
}
