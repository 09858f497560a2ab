// Stand-in for the xray core's Java binding (a Go library not served by any registry here). It runs
// no proxy: it answers each JSON request from its payload, keeps the config it is asked to run, and
// opens no socket.
package libXray;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LibXray {
    private static final Pattern SHARE_LINK =
            Pattern.compile("([A-Za-z][A-Za-z0-9+.-]*)://(?:([^@/?#]*)@)?([^@:/?#]+):(\\d+)(?:[/?#].*)?");

    /** The config that runXray was given, until stopXray; null while nothing runs. */
    public static volatile JSONObject runningConfig;
    public static volatile DialerController dialerController;
    public static volatile String dnsServer;

    /** Takes {"method", "payload"}; answers {"success": true, "data"} or {"success": false, "error"}. */
    public static String invoke(String request) {
        try {
            JSONObject call = new JSONObject(request);
            JSONObject payload = call.optJSONObject("payload");
            JSONObject data = new JSONObject();
            switch (call.optString("method")) {
                case "xrayVersion":
                    // Always reports a fixed version string, whereas the real binding reports the
                    // version of the linked xray core.
                    data.put("version", "stand-in 1.0");
                    break;
                case "convertShareLinksToXrayJson":
                    data.put("outbounds", convert(payload.getString("text")));
                    break;
                case "runXray":
                    // Checks only that the inbounds and outbounds arrays exist; the real call has
                    // the xray core load the whole config and start.
                    JSONObject config = new JSONObject(payload.getString("xrayJson"));
                    config.getJSONArray("inbounds");
                    config.getJSONArray("outbounds");
                    runningConfig = config;
                    break;
                case "stopXray":
                    runningConfig = null;
                    break;
                default:
                    throw new IllegalArgumentException("unknown method " + call.optString("method"));
            }
            return new JSONObject().put("success", true).put("data", data).toString();
        } catch (Exception e) {
            return "{\"success\":false,\"error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}";
        }
    }

    /**
     * Turns each line into a simplified outbound with protocol, address, port and user, whereas
     * xray outbounds carry full protocol settings.
     */
    private static JSONArray convert(String text) throws Exception {
        JSONArray outbounds = new JSONArray();
        for (String line : text.split("\n")) {
            if (line.trim().isEmpty()) continue;
            Matcher link = SHARE_LINK.matcher(line.trim());
            if (!link.matches()) throw new IllegalArgumentException("not a share link: " + line);
            outbounds.put(new JSONObject().put("protocol", link.group(1)).put("settings", new JSONObject()
                    .put("address", link.group(3))
                    .put("port", Integer.parseInt(link.group(4)))
                    .put("user", link.group(2) == null ? "" : link.group(2))));
        }
        return outbounds;
    }

    public static void registerDialerController(DialerController controller) {
        dialerController = controller;
    }

    public static void setDNS(DialerController controller, String server) {
        dialerController = controller;
        dnsServer = server;
    }

    public static void resetDNS() {
        dnsServer = null;
    }
}
