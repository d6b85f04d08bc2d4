/*
 * Callback that returns a list of ImMsg items on success.
 */
package com.talvovo.vohlibrary.http.inteface;

import com.talvovo.vohlibrary.bean.vo.ImMsg;

import java.util.ArrayList;

public interface GetImMessageListener {
    void onSuccess(ArrayList<ImMsg> list);
}
