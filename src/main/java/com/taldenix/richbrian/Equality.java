package com.taldenix.richbrian;

final class Equality {
    private Equality() {
    }

    /** Null-safe equality: two nulls are equal, a null and a value are not. */
    static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
