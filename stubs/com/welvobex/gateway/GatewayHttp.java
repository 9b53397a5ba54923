// Stand-in for the VPN gateway (test source): the HTTPS paths of the gateway host (custom error
// texts, version XML and package, SSO script, icons, log upload, password recovery, QR scan) and
// the log server's /upload.php.
package com.welvobex.gateway;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class GatewayHttp {
    private final GatewayServer server;

    GatewayHttp(GatewayServer server) {
        this.server = server;
    }

    void serve(InputStream in, OutputStream out, String clientIp) throws IOException {
        String requestLine = line(in);
        Map<String, String> headers = new LinkedHashMap<String, String>();
        String h;
        while ((h = line(in)) != null && !h.isEmpty()) {
            int c = h.indexOf(':');
            if (c > 0) headers.put(h.substring(0, c).trim().toLowerCase(Locale.ENGLISH), h.substring(c + 1).trim());
        }
        if (requestLine == null) return;
        String[] parts = requestLine.split(" ");
        String method = parts[0];
        String target = parts.length > 1 ? parts[1] : "/";
        if (target.startsWith("http://") || target.startsWith("https://")) {
            int slash = target.indexOf('/', target.indexOf("//") + 2);
            target = slash < 0 ? "/" : target.substring(slash);
        }
        byte[] body = new byte[0];
        if (headers.containsKey("content-length")) {
            body = new byte[Integer.parseInt(headers.get("content-length"))];
            int n = 0;
            while (n < body.length) {
                int r = in.read(body, n, body.length - n);
                if (r < 0) break;
                n += r;
            }
        }
        String path = target;
        Map<String, String> query = new LinkedHashMap<String, String>();
        int q = target.indexOf('?');
        if (q >= 0) {
            path = target.substring(0, q);
            form(target.substring(q + 1), query);
        }
        if ("POST".equals(method) && !headers.getOrDefault("content-type", "").startsWith("multipart/")) {
            form(new String(body, StandardCharsets.UTF_8), query);
        }
        server.log("HTTP " + method + " " + path);
        route(method, path, query, headers, body, out);
    }

    private void route(String method, String path, Map<String, String> q, Map<String, String> headers, byte[] body,
                       OutputStream out) throws IOException {
        Map<String, Object> data = server.logic.data();
        Map<String, Object> ver = Json.map(data, "version");
        String apk = Json.str(ver, "apk_name", "sslvpn-latest.apk");
        if (path.equals("/client/custom_lang.json")) {
            send(out, 200, "application/json", utf8(Json.write(Json.of("msgs", Json.list(data, "messages")))));
        } else if (path.equals("/download/mobile/software/sslvpn-version.xml")) {
            String msg = Base64.getEncoder().encodeToString(utf8(Json.str(ver, "update_message")));
            send(out, 200, "text/xml", utf8("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<update>\n"
                    + "  <versionCode>" + Json.num(ver, "version_code", 0) + "</versionCode>\n"
                    + "  <versionName>" + Json.str(ver, "version_name") + "</versionName>\n"
                    + "  <isUpdate>" + Json.num(ver, "is_update", 0) + "</isUpdate>\n"
                    + "  <updateMessage>" + msg + "</updateMessage>\n"
                    + "  <apkName>" + apk + "</apkName>\n"
                    + "  <package_name>" + Json.str(ver, "package_name") + "</package_name>\n"
                    + "</update>\n"));
        } else if (path.equals("/download/mobile/software/android-version.xml")) {
            send(out, 200, "text/xml", utf8("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<update>\n  <versionName>"
                    + Json.str(ver, "version_name") + "</versionName>\n  <apkName>" + apk + "</apkName>\n</update>\n"));
        } else if (path.equals("/download/mobile/software/" + apk)
                || (path.equals("/fw/down.php") && q.containsKey("id") && app(q.get("id")) != null)) {
            send(out, 200, "application/vnd.android.package-archive", packageFile(ver));
        } else if (path.equals("/fw/down.php") && "sso-js".equals(q.get("type"))) {
            send(out, 200, "application/javascript", utf8(Json.str(Json.map(data, "gateway"), "sso_js")));
        } else if (path.equals("/download/mobile/resource/ios/pic/def.json")
                || path.equals("/download/mobile/resource/android/pic/def.json")) {
            List<Object> icons = new ArrayList<Object>();
            for (Map<String, Object> s : Json.maps(data, "services")) icons.add(Json.num(s, "id", 0) + ".png");
            send(out, 200, "application/json", utf8(Json.write(Json.of("version", Json.str(ver, "version_name"), "icons", icons))));
        } else if (path.startsWith("/download/mobile/resource/") && path.endsWith(".png")) {
            send(out, 200, "image/png", png(path.substring(path.lastIndexOf('/') + 1).hashCode()));
        } else if (path.equals("/rest/log/") || path.equals("/upload.php")) {
            upload(path, headers, body, out);
        } else if (path.equals("/find_pass.php")) {
            findPassword(method, q, out);
        } else if (path.equals("/qrcode/confirm")) {
            GatewayLogic.User u = server.logic.users.get(q.getOrDefault("username", ""));
            boolean ok = u != null && u.password.equals(q.get("password"))
                    && server.confirmQrCode(q.getOrDefault("token", ""), u.name);
            send(out, ok ? 200 : 403, "application/json", utf8(Json.write(Json.of("result", ok ? 0 : 1))));
        } else {
            send(out, 404, "text/plain", utf8("not found: " + path));
        }
    }

    private Map<String, Object> app(String id) {
        for (Map<String, Object> a : Json.maps(server.logic.data(), "apps")) {
            if (Json.str(a, "appid").equals(id)) return a;
        }
        return null;
    }

    /** The package offered for download: a zip archive that names the version it stands for. */
    private static byte[] packageFile(Map<String, Object> ver) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ZipOutputStream z = new ZipOutputStream(b);
        z.putNextEntry(new ZipEntry("version.txt"));
        z.write(utf8(Json.str(ver, "package_name") + " " + Json.str(ver, "version_name") + " (" + Json.num(ver, "version_code", 0) + ")\n"));
        z.closeEntry();
        z.close();
        return b.toByteArray();
    }

    private void upload(String path, Map<String, String> headers, byte[] body, OutputStream out) throws IOException {
        String ct = headers.getOrDefault("content-type", "");
        int bi = ct.indexOf("boundary=");
        if (bi < 0) {
            send(out, 400, "application/json", utf8(Json.write(Json.of("result", 1, "msg", "需要 multipart 表单"))));
            return;
        }
        Map<String, String> fields = new LinkedHashMap<String, String>();
        String fileName = null;
        byte[] file = null;
        String all = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : all.split(java.util.regex.Pattern.quote("--" + ct.substring(bi + 9).replace("\"", "")))) {
            int sep = part.indexOf("\r\n\r\n");
            if (sep < 0) continue;
            String head = part.substring(0, sep);
            String value = part.substring(sep + 4);
            if (value.endsWith("\r\n")) value = value.substring(0, value.length() - 2);
            String name = attr(head, "name");
            String fn = attr(head, "filename");
            if (fn != null) {
                fileName = new File(fn).getName();
                file = value.getBytes(StandardCharsets.ISO_8859_1);
            } else if (name != null) {
                fields.put(name, new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
        if (path.equals("/rest/log/")) {
            synchronized (server.logic) {
                if (server.logic.session(fields.getOrDefault("token", "")) == null) {
                    send(out, 200, "application/json", utf8(Json.write(Json.of("result", 1, "msg", "无效的会话"))));
                    return;
                }
            }
        }
        if (file == null) {
            send(out, 400, "application/json", utf8(Json.write(Json.of("result", 1, "msg", "没有文件"))));
            return;
        }
        File dst = new File(server.uploadDir(), fileName);
        FileOutputStream fo = new FileOutputStream(dst);
        try {
            fo.write(file);
        } finally {
            fo.close();
        }
        server.log("upload " + path + " file=" + fileName + " bytes=" + file.length);
        send(out, 200, "application/json", utf8(Json.write(Json.of("result", 0, "msg", "日志上传成功: " + fileName,
                "size", file.length))));
    }

    private void findPassword(String method, Map<String, String> q, OutputStream out) throws IOException {
        String user = q.getOrDefault("username", "");
        String msg = "";
        if ("POST".equals(method)) {
            synchronized (server.logic) {
                GatewayLogic.User u = server.logic.users.get(user);
                String code = q.getOrDefault("code", "");
                if (u == null) {
                    msg = "用户不存在";
                } else if (code.isEmpty()) {
                    msg = server.logic.sendCode("", "sms", "", u.name) == 0 ? "验证码已发送到绑定手机" : "发送验证码失败";
                } else if (!code.equals(server.logic.codes.get(u.name))) {
                    msg = "验证码错误";
                } else if (q.getOrDefault("new_password", "").isEmpty()) {
                    msg = "请输入新密码";
                } else {
                    server.logic.codes.remove(u.name);
                    u.password = q.get("new_password");
                    u.locked = false;
                    u.failures = 0;
                    server.log("password reset user=" + u.name);
                    msg = "密码已重置";
                }
            }
        }
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>找回密码</title></head><body>"
                + "<h3>找回密码</h3><p id=\"msg\">" + esc(msg) + "</p><form method=\"post\" action=\"/find_pass.php\">"
                + "用户名 <input name=\"username\" value=\"" + esc(user) + "\"><br>"
                + "验证码 <input name=\"code\"><br>新密码 <input type=\"password\" name=\"new_password\"><br>"
                + "<button type=\"submit\">提交</button></form></body></html>";
        send(out, 200, "text/html; charset=utf-8", utf8(html));
    }

    /** A small one-colour PNG (16x16); the colour follows the seed. */
    static byte[] png(int seed) throws IOException {
        int w = 16;
        byte[] raw = new byte[w * (1 + w * 3)];
        for (int y = 0; y < w; y++) {
            int row = y * (1 + w * 3);
            for (int x = 0; x < w; x++) {
                raw[row + 1 + x * 3] = (byte) (seed >> 16);
                raw[row + 2 + x * 3] = (byte) (seed >> 8);
                raw[row + 3 + x * 3] = (byte) seed;
            }
        }
        Deflater d = new Deflater();
        d.setInput(raw);
        d.finish();
        byte[] buf = new byte[raw.length + 64];
        byte[] idat = java.util.Arrays.copyOf(buf, d.deflate(buf));
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        chunk(b, "IHDR", new byte[]{0, 0, 0, (byte) w, 0, 0, 0, (byte) w, 8, 2, 0, 0, 0});
        chunk(b, "IDAT", idat);
        chunk(b, "IEND", new byte[0]);
        return b.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream b, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.ISO_8859_1);
        b.write(new byte[]{(byte) (data.length >> 24), (byte) (data.length >> 16), (byte) (data.length >> 8), (byte) data.length});
        b.write(t);
        b.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        long c = crc.getValue();
        b.write(new byte[]{(byte) (c >> 24), (byte) (c >> 16), (byte) (c >> 8), (byte) c});
    }

    private static void send(OutputStream out, int status, String type, byte[] body) throws IOException {
        String reason = status == 200 ? "OK" : status == 404 ? "Not Found" : status == 403 ? "Forbidden" : "Bad Request";
        String head = "HTTP/1.1 " + status + " " + reason + "\r\nContent-Type: " + type + "\r\nContent-Length: "
                + body.length + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    private static String attr(String head, String name) {
        int i = head.indexOf(name + "=\"");
        if (i < 0) return null;
        int s = i + name.length() + 2;
        return head.substring(s, head.indexOf('"', s));
    }

    private static void form(String s, Map<String, String> into) throws IOException {
        for (String kv : s.split("&")) {
            if (kv.isEmpty()) continue;
            int e = kv.indexOf('=');
            into.put(URLDecoder.decode(e < 0 ? kv : kv.substring(0, e), "UTF-8"),
                    e < 0 ? "" : URLDecoder.decode(kv.substring(e + 1), "UTF-8"));
        }
    }

    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) >= 0 && c != '\n') {
            if (c != '\r') b.write(c);
        }
        if (c < 0 && b.size() == 0) return null;
        return new String(b.toByteArray(), StandardCharsets.UTF_8);
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    private static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }
}
