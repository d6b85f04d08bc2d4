/*
 * A single callback with no arguments, called for the hang-up event.
 */
package com.rentedex.changting.audioChat;

/** Told when the other side hangs up. */
public interface OnTextListener {
    void onHangUp();
}
