package com.taldenix.richbrian;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

public class GlideConfiguration implements a {
  /**
   * Only the builder's g field is set; others keep defaults.
   */
  @Override
  public final void a(
      f_2 builder
  ) {

    //Decode bitmaps as ARGB_8888 by default.
    builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
  }
}
