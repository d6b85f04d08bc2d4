/*
 * Callback that returns one SubtitleBean on success.
 */
package com.talvovo.vohlibrary.http.inteface;

import com.talvovo.vohlibrary.bean.vo.SubtitleBean;

public interface GetSubtitleMessageListener {
    void onSuccess(SubtitleBean subtitle);
}
