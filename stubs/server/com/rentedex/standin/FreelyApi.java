package com.rentedex.standin;

import com.rentedex.standin.AppBackendStandIn.Call;
import com.rentedex.standin.AppBackendStandIn.Reply;

import java.util.Map;

/**
 * Part of the app backend stand-in (AppBackendStandIn): the barrier-free communication page that
 * sy.UncActicity's WebView opens.
 * GET /freelySignLanguageSumi: an HTML page titled 无障碍沟通 that shows the app's own local asset
 * server (MyHTTPServer, http://127.0.0.1:8080/, the address the app binds) in a full-size frame.
 */
final class FreelyApi implements AppBackendStandIn.Area {
    static final String LOCAL_ASSETS = "http://127.0.0.1:8080/";

    @Override
    public void register(Map<String, AppBackendStandIn.Area> routes) {
        routes.put("/freelySignLanguageSumi", this);
    }

    @Override
    public Reply handle(Call call, BackendState state) throws Exception {
        return Reply.html("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" "
                + "content=\"width=device-width\"><title>无障碍沟通</title><style>html,body{margin:0;height:100%}"
                + "iframe{border:0;width:100%;height:100%}</style></head><body>"
                + "<iframe id=\"assets\" src=\"" + LOCAL_ASSETS + "\" allow=\"camera;microphone\"></iframe>"
                + "</body></html>");
    }
}
