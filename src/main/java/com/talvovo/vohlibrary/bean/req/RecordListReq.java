/*
 * page is a primitive int, so an unset request carries 0 rather than the first page.
 */
package com.talvovo.vohlibrary.bean.req;

/**
 * 会话记录列表请求：页码（从 1 开始）。
 */
public class RecordListReq extends BaseReq {
    private int page;

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }
}
