/*
 * Screen that only runs TitleActivity's onCreate and sets no content view of its own.
 */
package com.rentedex.changting;

import android.os.Bundle;

public class MessageActivity extends TitleActivity {
    private static final String TAG = "MessageActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
