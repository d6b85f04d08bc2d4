/*
 * Implemented by SubtitleActivity to drop its service binding when the overlay closes.
 */
package com.rentedex.changting.audioChat;

/** Told when the subtitle overlay closes, and when its member-only mode stops. */
public interface OnCloseListener {
    void onClose(boolean close);

    void onVip();
}
