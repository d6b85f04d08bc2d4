/*
 * Reads the room and role from the intent, shows who the peer is, and for the interpreter accepts
 * the call at once. A bound MainWorkService passes on the other side's hang-up. The hang-up button
 * and the back key both go through hangUp. The ended flag keeps the two paths from ending the call
 * twice, and only the client side opens the rating screen.
 */
package com.rentedex.changting.rtc;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.TextView;

import com.rentedex.changting.EvaluateActivity;
import com.rentedex.changting.MainWorkService;
import com.rentedex.changting.R;
import com.rentedex.changting.TitleActivity;
import com.rentedex.changting.audioChat.OnTextListener;
import com.rentedex.changting.common.EsdLog;
import com.rentedex.changting.service.IncomingWebSocketClientUtill;
import com.rentedex.changting.ui.home.SignLanguageTranslationOkHttp;

/**
 * The call screen. "create": the client who asked for the interpreter (SignLanguageTranslationOkHttp);
 * "join": the interpreter who got "callTeacher" (MainWorkService). The code names no media SDK,
 * so the video area is a placeholder. The interpreter's side accepts the call; both sides listen
 * to MainWorkService for the server's hangUp; the hang-up button ends the call on both sides'
 * records, and the client then rates the service in EvaluateActivity.
 */
public class RTCActivity extends TitleActivity {
    private static final String TAG = "RTCActivity";
    private static final String CREATE = "create";
    private static final String JOIN = "join";

    private String roomId;
    private String roleType;
    private String translationModeType;
    /**
     * Set by whichever hang-up path comes first; after that, hangUp returns at once.
     */
    private boolean ended = false;
    private MainWorkService workService;

    /**
     * The listener is set once the service binds and cleared in onDestroy.
     */
    private final ServiceConnection workConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            workService = ((MainWorkService.myBinder) binder).getService();
            workService.setOnTextListener(new OnTextListener() {
                @Override
                public void onHangUp() {
                    EsdLog.i(TAG, "对方已挂断: " + roomId);
                    // Marked ended so a later back or button press does not report the hang-up to
                    // the server again.
                    ended = true;
                    if (CREATE.equals(roleType)) {
                        // Only the client rates; the rating screen is started before this one
                        // finishes.
                        evaluate();
                    }
                    finish();
                }
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            workService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.ACTIVITY_TITLE_RTC);
        setContentView(R.layout.activity_rtc);
        Intent intent = getIntent();
        roomId = intent.getStringExtra("room_id");
        roleType = intent.getStringExtra("role_type");
        translationModeType = intent.getStringExtra("translationModeType");
        String telephone = intent.getStringExtra("proxy_telephone");
        String username = intent.getStringExtra("username");
        EsdLog.i(TAG, "role_type: " + roleType + " room_id: " + roomId);

        TextView peer = findViewById(R.id.rtc_peer);
        if (JOIN.equals(roleType)) {
            // The interpreter sees the client's name and phone; the client sees the service title
            // and phone. Missing extras show as empty text.
            peer.setText(getString(R.string.rtc_peer, username == null ? "" : username, telephone == null ? "" : telephone));
        } else {
            peer.setText(getString(R.string.rtc_peer, getString(R.string.ACTIVITY_TITLE_SIGN), telephone == null ? "" : telephone));
        }
        ((TextView) findViewById(R.id.rtc_room)).setText(getString(R.string.rtc_room, roomId));
        // With the back arrow hidden, leaving the screen always goes through hangUp.
        getBack().setVisibility(View.GONE);
        findViewById(R.id.rtc_hangup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hangUp();
            }
        });

        if (JOIN.equals(roleType)) {
            // Only the interpreter accepts; the client side makes no such call here.
            SignLanguageTranslationOkHttp.acceptSignLanguageTranslation(roomId, this);
        }
        // BIND_AUTO_CREATE creates the service if needed, and the binding lasts until onDestroy.
        bindService(new Intent(this, MainWorkService.class), workConnection, Context.BIND_AUTO_CREATE);
    }

    private void hangUp() {
        if (ended) {
            return;
        }
        ended = true;
        // Only the interpreter sends the hang-up over the websocket, but both sides stop the
        // translation record through SignLanguageTranslationOkHttp.
        if (JOIN.equals(roleType)) {
            IncomingWebSocketClientUtill.sltHangUp(roomId);
        }
        SignLanguageTranslationOkHttp.stopSignLanguageTranslation(roomId);
        if (CREATE.equals(roleType)) {
            evaluate();
        }
        finish();
    }

    /**
     * The room and mode go along so the rating belongs to this call.
     */
    private void evaluate() {
        Intent intent = new Intent(this, EvaluateActivity.class);
        intent.putExtra("roomId", roomId);
        intent.putExtra("translationModeType", translationModeType);
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // Back ends the call the same way the button does, and super is not called.
        hangUp();
    }

    @Override
    protected void onDestroy() {
        if (workService != null) {
            // Cleared before unbinding, so the service stops calling into a finished activity.
            workService.setOnTextListener(null);
        }
        // Unbinds even if onServiceConnected never ran, because the binding was made in onCreate.
        unbindService(workConnection);
        super.onDestroy();
    }
}
