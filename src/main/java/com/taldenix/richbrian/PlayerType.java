/*
 * Lists the kinds of player; STREAM is the only one.
 */
package com.taldenix.richbrian;

public enum PlayerType {
    STREAM
}
