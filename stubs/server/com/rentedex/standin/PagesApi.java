package com.rentedex.standin;

import com.rentedex.standin.AppBackendStandIn.Call;
import com.rentedex.standin.AppBackendStandIn.Reply;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * Part of the app backend stand-in (AppBackendStandIn): pages, pictures, files and videos (GET,
 * the video lookup a form POST).
 * GET /appHtml/&lt;name&gt;.html: the seed page (title, body); /appHtml/&lt;name&gt;.png: a PNG of the
 * seed's size and colour (b.png is the share poster).
 * GET /event/jumpToInviteFriends?username= (the app writes "/event//"): the user's invite page; its
 * button calls js.jumpActivity(1). GET /event/jumpToEventRegister?pid=: the page the invite links to.
 * GET /front/videos/toVideoList?videoType=: the seed videos of that type, newest first, each a link
 * to GET /front/videos/toSingleVideoPage?videoId= (a page with its &lt;video&gt;).
 * POST /front/videos/requestVideoByTypeAndSubtypeCreateTimeDesc type, subtype: the newest such video,
 * {"isSuccess":true,"videoId","fileName","src"}, or {"isSuccess":false,"msg"}.
 * GET /apk/files/&lt;file&gt;: the apk of a seed version (a zip naming its version).
 */
final class PagesApi implements AppBackendStandIn.Area {

    @Override
    public void register(Map<String, AppBackendStandIn.Area> routes) {
        routes.put("/appHtml/", this);
        routes.put("/apk/files/", this);
        routes.put("/event/jumpToInviteFriends", this);
        routes.put("/event/jumpToEventRegister", this);
        routes.put("/front/videos/toVideoList", this);
        routes.put("/front/videos/toSingleVideoPage", this);
        routes.put("/front/videos/requestVideoByTypeAndSubtypeCreateTimeDesc", this);
    }

    @Override
    public Reply handle(Call call, BackendState state) throws Exception {
        String name = call.path.substring(call.path.lastIndexOf('/') + 1);
        if (call.path.startsWith("/appHtml/")) {
            JSONObject page = state.seed.getJSONObject("pages").optJSONObject(name);
            if (page != null) {
                return Reply.html(page(page.getString("title"), "<p>" + escape(page.getString("body")) + "</p>"));
            }
            JSONObject image = state.seed.getJSONObject("images").optJSONObject(name);
            return image == null ? Reply.notFound(call.path) : new Reply(200, "image/png", png(image));
        }
        if (call.path.startsWith("/apk/files/")) {
            return apk(name, state);
        }
        switch (name) {
            case "jumpToInviteFriends": {
                BackendState.User u = state.users.get(call.param("username"));
                if (u == null) {
                    return Reply.html(page("邀请好友", "<p>用户不存在</p>"));
                }
                return Reply.html(page("邀请好友", "<p>您的邀请码：" + escape(u.invitationCode) + "</p>"
                        + "<button id=\"share\" onclick=\"js.jumpActivity(1)\">立即邀请</button>"));
            }
            case "jumpToEventRegister": {
                BackendState.User inviter = null;
                for (BackendState.User u : state.users.values()) {
                    inviter = u.invitationCode.equals(call.param("pid")) ? u : inviter;
                }
                return Reply.html(page("注册畅听无碍", inviter == null ? "<p>邀请码无效</p>"
                        : "<p>" + escape(inviter.name) + " 邀请您使用畅听无碍</p>"));
            }
            case "toVideoList": {
                StringBuilder body = new StringBuilder("<ul>");
                for (JSONObject v : videos(state, call.param("videoType"), null)) {
                    body.append("<li><a href=\"").append(state.url("/front/videos/toSingleVideoPage?videoId="
                            + v.getString("videoId"))).append("\">").append(escape(v.getString("fileName")))
                            .append("</a></li>");
                }
                return Reply.html(page("视频列表", body.append("</ul>").toString()));
            }
            case "toSingleVideoPage":
                for (JSONObject v : videos(state, null, null)) {
                    if (v.getString("videoId").equals(call.param("videoId"))) {
                        return Reply.html(page(v.getString("fileName"), "<video controls width=\"100%\" src=\""
                                + state.url(v.getString("src")) + "\"></video>"));
                    }
                }
                return Reply.html(page("视频", "<p>视频不存在</p>"));
            default: {
                List<JSONObject> found = videos(state, call.param("type"), call.param("subtype"));
                if (found.isEmpty()) {
                    return Reply.json(new JSONObject().put("isSuccess", false).put("msg", "没有找到视频"));
                }
                JSONObject v = found.get(0);
                return Reply.json(new JSONObject().put("isSuccess", true).put("videoId", v.getString("videoId"))
                        .put("fileName", v.getString("fileName")).put("src", v.getString("src")));
            }
        }
    }

    /** Seed videos of the type and subtype (null: any), newest first. */
    private static List<JSONObject> videos(BackendState state, String type, String subtype) throws Exception {
        JSONArray all = state.seed.getJSONArray("videos");
        List<JSONObject> found = new ArrayList<>();
        for (int i = 0; i < all.length(); i++) {
            JSONObject v = all.getJSONObject(i);
            if ((type == null || type.equals(v.getString("type")))
                    && (subtype == null || subtype.equals(v.getString("subtype")))) {
                found.add(v);
            }
        }
        found.sort(new java.util.Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                return b.optString("createTime").compareTo(a.optString("createTime"));
            }
        });
        return found;
    }

    private static Reply apk(String file, BackendState state) throws Exception {
        JSONObject versions = state.seed.getJSONObject("appVersions");
        for (Iterator<String> keys = versions.keys(); keys.hasNext(); ) {
            JSONObject v = versions.getJSONObject(keys.next());
            if (v.getString("file").equals(file)) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                ZipOutputStream zip = new ZipOutputStream(out);
                zip.putNextEntry(new ZipEntry("version.txt"));
                zip.write(("versionCode=" + v.getInt("versionCode") + "\nversionName=" + v.getString("versionName")
                        + "\n").getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
                zip.close();
                return new Reply(200, "application/vnd.android.package-archive", out.toByteArray());
            }
        }
        return Reply.notFound("/apk/files/" + file);
    }

    private static byte[] png(JSONObject image) throws Exception {
        BufferedImage picture = new BufferedImage(image.getInt("width"), image.getInt("height"),
                BufferedImage.TYPE_INT_RGB);
        Graphics2D g = picture.createGraphics();
        g.setColor(Color.decode(image.getString("color")));
        g.fillRect(0, 0, picture.getWidth(), picture.getHeight());
        g.setColor(Color.WHITE);
        g.drawRect(4, 4, picture.getWidth() - 9, picture.getHeight() - 9);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(picture, "png", out);
        return out.toByteArray();
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" "
                + "content=\"width=device-width\"><title>" + escape(title) + "</title></head><body><h3>"
                + escape(title) + "</h3>" + body + "</body></html>";
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
