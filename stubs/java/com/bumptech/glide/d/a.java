package com.bumptech.glide.d;

import com.bumptech.glide.f_2;

/** Stand-in for the image library's module type: a module changes the builder it is given. */
public interface a {
    void a(f_2 builder);
}
