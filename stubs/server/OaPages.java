/*
 * Part of the stand-in for the OA backend (see OaServer): plain H5 pages in place of the OA web
 * app (a host that can't be had) at the oaAppUrl paths the app loads. Each page shows the state it
 * names and acts on the app through gjapp: links, as the web app does: 340 a contact, 403 sign
 * out, 1001 sign and approve, 335 download, 310 chat, 200 done, 202 back.
 */
package server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class OaPages {

    private OaPages() {
    }

    static Object page(OaServer s, String name, OaServer.Req r) {
        String token = r.str("token");
        if (!s.authorize(null, r)) {
            return html("登录失效", link("gjapp://logout?type=403", "登录失效，请重新登录"));
        }
        StringBuilder b = new StringBuilder();
        switch (name) {
            case "addressBook":
                for (JSONObject u : s.where("users", u -> s.isMember(u, r.group))) {
                    JSONObject m = s.membership(u, r.group);
                    b.append(link("gjapp://contacts?type=340&oid=" + u.getString("userId"),
                            u.getString("fullName") + " " + m.getString("department") + " " + m.getString("position")));
                }
                b.append(link("gjapp://logout?type=403", "退出登录"));
                return html("通讯录", b.toString());
            case "work-type":
                for (JSONObject flow : s.where("flows", f -> r.group.equals(s.companyOfFlow(f.getString("id"))))) {
                    b.append(link("work-add?type=" + enc(flow.getString("flowName")) + "&flowId=" + flow.getString("id")
                            + "&token=" + token, flow.getString("flowName")));
                }
                return html("发起申请", b.toString());
            case "work-add": {
                JSONObject flow = s.find("flows", "id", r.str("flowId"));
                if (flow == null) {
                    return html("发起申请", "<p>流程不存在</p>" + link("gjapp://back?type=202", "返回"));
                }
                b.append("<form action=\"work-submit\" method=\"get\">")
                        .append("<input type=\"hidden\" name=\"flowId\" value=\"").append(flow.getString("id")).append("\">")
                        .append("<input type=\"hidden\" name=\"token\" value=\"").append(esc(token)).append("\">")
                        .append("<p>事由 <input name=\"reason\"></p>")
                        .append("<p>紧急程度 <select name=\"urgent\"><option value=\"3\">普通</option>")
                        .append("<option value=\"2\">加急</option><option value=\"1\">特急</option></select></p>")
                        .append("<button type=\"submit\">提交</button></form>");
                return html(flow.getString("flowName"), b.toString());
            }
            case "work-submit": {
                if (s.find("flows", "id", r.str("flowId")) == null) {
                    return html("发起申请", "<p>流程不存在</p>" + link("gjapp://back?type=202", "返回"));
                }
                JSONObject reason = new JSONObject();
                reason.put("label", "事由");
                reason.put("value", r.str("reason"));
                s.createBusiness(r.userId, r.str("flowId"), r.str("urgent"), Collections.singletonList(reason));
                return new OaServer.Raw(302, "text/html;charset=UTF-8", new byte[0], "gjapp://done?type=200");
            }
            case "work-detail": {
                JSONObject bz = s.find("businesses", "id", r.str("id"));
                if (bz == null) {
                    return html("审批详情", "<p>审批单不存在</p>" + link("gjapp://back?type=202", "返回"));
                }
                JSONObject row = s.businessRow(bz);
                b.append("<p>").append(esc(row.getJSONObject("translation").getString("createUserStr"))).append(" 提交于 ")
                        .append(esc(bz.getString("createTime"))).append("，")
                        .append(esc(OaServer.statusText(bz.getString("businessStatus")))).append("</p>");
                for (JSONObject d : bz.getJSONArray("datas").toJavaList(JSONObject.class)) {
                    b.append("<p>").append(esc(d.getString("label"))).append("：").append(esc(d.getString("value"))).append("</p>");
                }
                for (String fileId : bz.getJSONArray("files").toJavaList(String.class)) {
                    JSONObject f = s.find("files", "id", fileId);
                    b.append(link("gjapp://download?type=335&oid=" + fileId, "附件 " + (f == null ? fileId : f.getString("name"))));
                }
                if (bz.getJSONArray("examiners").contains(r.userId)) {
                    b.append(link("gjapp://sign?type=1001&oid=" + bz.getString("id") + "&nid=" + bz.getString("nodeId")
                            + "&token=" + token, "签字同意"));
                }
                List<JSONObject> to = new ArrayList<>();
                JSONObject creator = new JSONObject();
                creator.put("key", bz.getString("createUser"));
                to.add(creator);
                b.append(link("gjapp://chat?type=310&oid=" + enc(new JSONArray(new ArrayList<>(to)).toJSONString()), "发起沟通"));
                return html(row.getJSONObject("translation").getString("flowIdStr"), b.toString());
            }
            case "invite-qrcode": {
                JSONObject c = s.find("companies", "id", r.str("companyId"));
                if (c == null) {
                    return html("团队二维码", "<p>企业不存在</p>");
                }
                return html("团队二维码", "<p>扫码加入 " + esc(c.getString("name")) + "</p><p>企业代码 "
                        + esc(c.getString("code")) + "</p>");
            }
            case "signatureSetting":
                return html("签名设置", "<p>" + esc(r.user.getString("fullName")) + " 的签名在审批时手写</p>"
                        + link("gjapp://back?type=202", "返回"));
            default:
                return new OaServer.Raw(404, "text/html;charset=UTF-8",
                        html("页面不存在", "<p>" + esc(name) + "</p>").body, null);
        }
    }

    private static OaServer.Raw html(String title, String body) {
        String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body><h3>"
                + esc(title) + "</h3>" + body + "</body></html>";
        return new OaServer.Raw(200, "text/html;charset=UTF-8", page.getBytes(StandardCharsets.UTF_8), null);
    }

    private static String link(String href, String text) {
        return "<p><a href=\"" + esc(href) + "\">" + esc(text) + "</a></p>";
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
