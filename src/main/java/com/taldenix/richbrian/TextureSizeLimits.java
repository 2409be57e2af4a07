package com.taldenix.richbrian;

/** The largest bitmap size the canvas takes, recorded by MaxTextureSizeLinearLayout. */
final class TextureSizeLimits {
    static int maxWidth;
    static int maxHeight;

    private TextureSizeLimits() {
    }
}
