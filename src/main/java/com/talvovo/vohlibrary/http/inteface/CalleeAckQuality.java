package com.talvovo.vohlibrary.http.inteface;

/**
 * Agree and reject each have two codes (3/4 and 2/5), so a check must cover both.
 */
public interface CalleeAckQuality {
    //被叫正忙
    int CALLEE_ACK_BUSY = 1;
    //拒绝接听
    int CALLEE_ACK_REJECT = 2;
    //同意接听
    int CALLEE_ACK_AGREE = 3;
    //同意接听
    int CALLEE_ONLINE_CLIENT_ACK_AGREE = 4;
    //拒绝接听
    int CALLEE_ONLINE_CLIENT_ACK_REJECT = 5;
    //取消通话
    int CONTROL_NOTIFICATION = 6;
    //对方已停止通话
    int PEER_HANG_UP = 7;
    //其他
    int CALLEE_OTHER = 8;
}
