// Stand-in for the firmware/app update server (cdn.example), as settings/updates/query/UpdateVersionCheckAPI
// and the speakers (stubs/speaker) ask it: POST /servlet/CdnCheckBEInfoCmd.cbec with a Base64 XML REQUEST
// is answered with a Base64 XML RESPONSE. FW_TYPE Main gets the CDN_URL of the version file, FW_TYPE VERSION
// the app's notices (LANGUAGE_CODE / CONTENTS, ";;"-separated; none when the catalog has none). The version
// file (GET /musicflow/versions.json) is computed from the catalog's "update" data: the latest app version
// and, per speaker model, the latest BE firmware for users and for the admin channel, and MICOM, DSP, HDMI.
package standin.online;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class UpdateService implements OnlineServer.Service {
    static final String HOST = "cdn.example";
    private static final String VERSIONS = "/musicflow/versions.json";

    private final JsonObject update;

    UpdateService(JsonObject catalog) {
        update = catalog;
    }

    @Override
    public OnlineServer.Reply handle(OnlineServer.Request r) {
        if ("POST".equals(r.method) && "/servlet/CdnCheckBEInfoCmd.cbec".equals(r.path)) {
            String request = new String(Base64.getMimeDecoder().decode(r.body.trim()), StandardCharsets.UTF_8);
            StringBuilder reply = new StringBuilder("<RESPONSE>");
            if (!"P002".equals(tag(request, "PRODUCT_ID")) || !"MUSICFLOW".equals(tag(request, "MODEL_NM"))) {
                reply.append("<RESULT_CD>404</RESULT_CD><MSG>unknown product</MSG>");
            } else if ("VERSION".equals(tag(request, "FW_TYPE"))) {
                reply.append("<RESULT_CD>900</RESULT_CD>");
                JsonObject notices = update.getAsJsonObject("notices");
                if (notices.size() > 0) {
                    StringBuilder codes = new StringBuilder();
                    StringBuilder texts = new StringBuilder();
                    for (Map.Entry<String, JsonElement> notice : notices.entrySet()) {
                        codes.append(codes.length() == 0 ? "" : ";;").append(notice.getKey());
                        texts.append(texts.length() == 0 ? "" : ";;").append(notice.getValue().getAsString());
                    }
                    reply.append("<LANGUAGE_CODE>").append(codes).append("</LANGUAGE_CODE><CONTENTS>").append(texts)
                            .append("</CONTENTS>");
                }
            } else {
                reply.append("<RESULT_CD>900</RESULT_CD><CDN_URL>https://").append(HOST).append(VERSIONS)
                        .append("</CDN_URL>");
            }
            reply.append("</RESPONSE>");
            return OnlineServer.Reply.text("text/plain", Base64.getMimeEncoder().encodeToString(
                    reply.toString().getBytes(StandardCharsets.UTF_8)));
        }
        if ("GET".equals(r.method) && VERSIONS.equals(r.path)) {
            return OnlineServer.Reply.json(versions());
        }
        return null;
    }

    /** The version file: ver, then user / admin (app and BE firmware) and micom / dsp / hdmi, by model. */
    private JsonObject versions() {
        JsonObject file = new JsonObject();
        file.add("ver", update.get("ver"));
        String[] blocks = {"user", "admin", "micom", "dsp", "hdmi"};
        for (String block : blocks) {
            file.add(block, new JsonObject());
        }
        file.getAsJsonObject("user").add("android", update.getAsJsonObject("app").get("user"));
        file.getAsJsonObject("admin").add("android", update.getAsJsonObject("app").get("admin"));
        for (Map.Entry<String, JsonElement> model : update.getAsJsonObject("firmware").entrySet()) {
            for (String block : blocks) {
                JsonElement version = model.getValue().getAsJsonObject().get(block);
                if (version != null) {
                    file.getAsJsonObject(block).add(model.getKey(), version);
                }
            }
        }
        return file;
    }

    private static String tag(String xml, String name) {
        Matcher m = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(xml);
        return m.find() ? m.group(1) : null;
    }
}
