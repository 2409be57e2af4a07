package com.taldenix.richbrian;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
  /**
   * Only the builder's decode format is set; others keep defaults.
   */
  @Override
  public final void applyOptions(
      Context context,
      GlideBuilder builder
  ) {

    //Decode bitmaps as ARGB_8888 by default.
    builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
  }

  @Override
  public void registerComponents(
      Context context,
      Glide glide
  ) {
  }
}
