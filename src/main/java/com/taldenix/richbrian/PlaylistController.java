package com.taldenix.richbrian;

/** Only the type of a field of Audio270843. */
class PlaylistController {
}
