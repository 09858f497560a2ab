/*
 * Runs the VPN session: it opens a TUN interface with VpnService.Builder, builds an xray JSON
 * config around that interface's file descriptor, and starts the core through LibXray.
 * onStartCommand stops on the STOP action, records a failure when no "link" extra is given, or
 * starts a background thread with VpnBackgroundTask, gated by starting. startTunnel clears any
 * earlier session, checks the core, opens the interface, turns the link into outbounds, assembles
 * routing, registers the dialer controller and DNS, then runs the core. The static volatile fields
 * hold session state across instances and threads; startTunnel sets them only after the core
 * starts, and stopTunnel resets them.
 */
package me.toptop.vpn;

import dialer.SocketProtector;

import app.vpn.channel.SurfaceApiHelper;
import app.vpn.channel.VpnBackgroundTask;

import util.ResourceUtils;

import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashSet;

import libXray.LibXray;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.collections.CollectionsKt;

/**
 * Служба Android VpnService: создаёт TUN-интерфейс и передаёт его дескриптор
 * ядру xray, которое поднимает туннель.
 */
public final class TopTopVpnService extends VpnService {
    /**
     * The status fields are set together at the end of startTunnel and reset together by
     * stopTunnel or the missing-link branch.
     */
    public static volatile boolean running;
    /**
     * Empty means no reason; onDestroy passes a non-empty value back into stopTunnel so it is
     * kept.
     */
    public static volatile String stopReason = "";
    public static volatile long startedAt;
    public static volatile String tunAddress = "";
    public static volatile String status = "ожидание";
    public static volatile Context appContext;

    /**
     * Set once the interface exists and closed and nulled by stopTunnel.
     */
    public ParcelFileDescriptor tunInterface;
    /**
     * Passed to the core in startTunnel both as the dialer controller and for DNS.
     */
    public final SocketProtector dialerController = new SocketProtector(12, this);
    /**
     * Set in onStartCommand before the start thread runs; while it is true, further start commands
     * start no new thread.
     */
    public volatile boolean starting;

    /** Вызывает ядро протокола и достаёт из ответа полезную нагрузку; сбой — исключением с причиной. */
    public static JSONObject callCore(JSONObject request, String stage) {
        // The returned object is the whole reply, so callers read "data" from it. A failed reply
        // becomes an IllegalStateException prefixed by stage, e.g. stage "ядро не запустилось"
        // with error "x" gives "ядро не запустилось: x", and an empty error becomes "причина не
        // указана". Exceptions from invoke itself propagate unchanged.
        String raw = LibXray.invoke(request.toString());
        JSONObject response;
        try {
            response = new JSONObject(raw);
        } catch (Exception parse) {
            throw new IllegalStateException(stage + ": ответ ядра не разобран (" + raw + ")");
        }
        if (!response.optBoolean("success")) {
            String reason = response.optString("error");
            throw new IllegalStateException(
                    stage + ": " + (reason.length() == 0 ? "причина не указана" : reason));
        }
        return response;
    }

    /**
     * Копирует файл из ресурсов приложения, если его ещё нет или он пуст;
     * сбой копирования только пишется в журнал.
     */
    public final void copyAssetIfMissing(File target, String assetName) {
        // An existing non-empty file is never overwritten, so a changed asset is not picked up,
        // while a zero-length leftover is rewritten.
        if (target.exists() && target.length() > 0) {
            return;
        }
        try {
            InputStream in = getAssets().open(assetName);
            try {
                FileOutputStream out = new FileOutputStream(target);
                try {
                    // read returns -1 at end of stream, so the loop writes each chunk of up to
                    // 8192 bytes until then.
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) >= 0) out.write(buffer, 0, read);
                } catch (Throwable th) {
                    // On failure the stream is closed without losing the original throwable, which
                    // is rethrown to the outer block so the input closes too.
                    ResourceUtils.closeFinally(out, th);
                    throw th;
                }
                out.close();
            } catch (Throwable th) {
                ResourceUtils.closeFinally(in, th);
                throw th;
            }
            in.close();
            // Checked after both streams are closed, so the logged size is the final one.
            if (target.exists() && target.length() > 0) {
                Log.i("TopTopVpn",
                        "данные выложены: "
                                + target.getAbsolutePath()
                                + " (" + target.length() + " Б)");
            } else {
                Log.e("TopTopVpn",
                        "файл "
                                + target.getName()
                                + " выложен, но проверка не прошла: существует="
                                + target.exists()
                                + " размер=" + target.length());
            }
        } catch (Exception whyOpen) {
            // Only Exception subclasses are logged here; other throwables leave the method.
            Log.e("TopTopVpn",
                    "не удалось выложить " + target.getName()
                            + " из " + assetName + ": " + whyOpen.getMessage());
        }
    }

    /** Поднимает туннель: проверка ядра → разбор подключения → настройка → старт. */
    public final void startTunnel(String link) throws JSONException {
        // Tears down any previous core, DNS setting and interface first, so a restart never runs
        // on top of an old session.
        stopTunnel(null);
        ResourceUtils.progress("проверяю ядро");
        JSONObject versionRequest = new JSONObject().put("apiVersion", 3)
                .put("method", "xrayVersion").put("payload", new JSONObject());
        // Fails before any interface exists if the core does not answer.
        JSONObject versionResponse = callCore(versionRequest, "ядро недоступно");
        JSONObject versionData = versionResponse.optJSONObject("data");
        Log.i("TopTopVpn", "ядро отвечает, версия "
                + (versionData != null ? versionData.optString("version") : ""));

        ResourceUtils.progress("создаю интерфейс");
        VpnService.Builder builder = new Builder()
                .setSession("Top-Top VPN")
                .setMtu(1400)
                .addAddress("10.111.222.1", 32)
                .addRoute("0.0.0.0", 0)
                .addDnsServer("1.1.1.1")
                .addDnsServer("8.8.8.8")
                .setBlocking(false);
        if (Build.VERSION.SDK_INT >= 29) {
            SurfaceApiHelper.setNotMetered(builder);
        }
        // establish returns null when the app lacks VPN consent, which is turned into an exception
        // here.
        ParcelFileDescriptor established = builder.establish();
        if (established == null) {
            throw new IllegalStateException("система не выдала сетевой интерфейс");
        }
        // Stored right away so stopTunnel can close it even if a later step throws.
        tunInterface = established;
        ResourceUtils.progress("интерфейс создан, разбираю ключ");

        JSONObject convertRequest = new JSONObject().put("apiVersion", 3)
                .put("method", "convertShareLinksToXrayJson")
                .put("payload", new JSONObject().put("text", link));
        JSONObject convertResponse = callCore(convertRequest, "ядро не приняло ключ");
        // getJSONObject and getJSONArray throw JSONException when "data" or "outbounds" is
        // missing, unlike the opt* calls.
        JSONArray converted = convertResponse.getJSONObject("data").getJSONArray("outbounds");
        if (converted.length() == 0) {
            throw new IllegalStateException("в ключе нет ни одного узла");
        }

        JSONArray outbounds = new JSONArray();
        for (int i = 0; i < converted.length(); i++) {
            JSONObject outbound = converted.getJSONObject(i);
            // The first node gets "proxy", which the fallback rule targets; with three nodes the
            // tags are proxy, proxy-alt-1, proxy-alt-2, and no rule sends traffic to the
            // alternates.
            outbound.put("tag", i == 0 ? "proxy" : "proxy-alt-" + i);
            outbounds.put(outbound);
        }
        ResourceUtils.progress("ключ разобран, собираю конфиг");

        JSONObject config = new JSONObject();
        // The descriptor number goes to the core as a string; the descriptor itself stays owned by
        // tunInterface.
        JSONObject envObj = new JSONObject().put("xray.tun.fd", String.valueOf(established.getFd()));
        File coreDir = new File(getFilesDir(), "core");
        if (!coreDir.exists()) coreDir.mkdirs();
        copyAssetIfMissing(new File(coreDir, "geosite.dat"),
                "flutter_assets/assets/core/geosite.dat");
        // The geoip-ru asset is stored under the name geoip.dat in coreDir.
        copyAssetIfMissing(new File(coreDir, "geoip.dat"),
                "flutter_assets/assets/core/geoip-ru.dat");
        // Points the core at coreDir for the geosite and geoip data that the domain and IP rules
        // use.
        envObj.put("xray.location.asset", coreDir.getAbsolutePath());
        config.put("env", envObj);
        JSONObject log = new JSONObject().put("loglevel", "warning");
        // Ошибки ядра пишутся в отдельный файл; прежний журнал при каждом запуске заменяется пустым.
        File coreError = new File(getFilesDir(), "core-error.log");
        try {
            if (coreError.exists()) coreError.delete();
            coreError.createNewFile();
        } catch (Throwable truncate) {
            Log.e("TopTopVpn", "не удалось подготовить журнал ядра: " + truncate.getMessage());
        }
        log.put("error", coreError.getAbsolutePath());
        config.put("log", log);
        config.put("dns", new JSONObject()
                .put("servers", new JSONArray(CollectionsKt.listOf("1.1.1.1", "8.8.8.8")))
                .put("queryStrategy", "UseIP"));
        // The inbound MTU matches the builder's 1400; sniffing http, tls and quic recovers domain
        // names so domain rules can match traffic that arrives as bare IPs.
        JSONObject tunInbound = new JSONObject()
                .put("tag", "tun-in")
                .put("protocol", "tun")
                .put("settings", new JSONObject().put("mtu", 1400).put("name", "toptop0"))
                .put("sniffing", new JSONObject()
                        .put("enabled", true)
                        .put("destOverride",
                                new JSONArray(CollectionsKt.listOf(
                                        "http",
                                        "tls",
                                        "quic")))
                        .put("routeOnly", false));
        config.put("inbounds", new JSONArray().put(tunInbound));
        // Appended after the converted nodes so "proxy" stays first.
        outbounds.put(new JSONObject().put("tag", "direct").put("protocol", "freedom"));
        outbounds.put(new JSONObject().put("tag", "block").put("protocol", "blackhole"));
        config.put("outbounds", outbounds);
        // Rules are checked in order: listed domains, then ru/by IPs, then private, loopback,
        // link-local and multicast ranges go direct, and any remaining tcp or udp goes to proxy.
        JSONArray routingRules = new JSONArray();
        JSONObject ruDirect = new JSONObject();
        ruDirect.put("type", "field");
        ruDirect.put("domain",
                new JSONArray(CollectionsKt.listOf(
                        "geosite:category-ru", "domain:ru", "domain:su",
                        "domain:xn--p1ai",
                        "domain:by", "domain:xn--90ais")));
        ruDirect.put("outboundTag", "direct");
        routingRules.put(ruDirect);
        JSONObject ruIpDirect = new JSONObject();
        ruIpDirect.put("type", "field");
        ruIpDirect.put("ip", new JSONArray(CollectionsKt.listOf("geoip:ru", "geoip:by")));
        ruIpDirect.put("outboundTag", "direct");
        routingRules.put(ruIpDirect);
        JSONObject privateDirect = new JSONObject();
        privateDirect.put("type", "field");
        privateDirect.put("ip",
                new JSONArray(CollectionsKt.listOf(
                        "10.0.0.0/8",
                        "172.16.0.0/12",
                        "192.168.0.0/16",
                        "127.0.0.0/8",
                        "169.254.0.0/16",
                        "224.0.0.0/4")));
        privateDirect.put("outboundTag", "direct");
        routingRules.put(privateDirect);
        JSONObject fallback = new JSONObject();
        fallback.put("type", "field");
        fallback.put("network", "tcp,udp");
        fallback.put("outboundTag", "proxy");
        routingRules.put(fallback);
        // Every non-empty outboundTag in the rules must name an existing outbound, otherwise
        // startup fails and the message lists the known tags.
        HashSet<String> knownOutbounds = new HashSet<String>();
        for (int i = 0; i < outbounds.length(); i++) {
            knownOutbounds.add(outbounds.getJSONObject(i).optString("tag"));
        }
        for (int i = 0; i < routingRules.length(); i++) {
            String target = routingRules.getJSONObject(i).optString("outboundTag");
            if (target.length() > 0 && !knownOutbounds.contains(target)) {
                throw new IllegalStateException(
                        "правило маршрутизации ссылается на метку «" + target
                                + "», а выходы помечены " + knownOutbounds);
            }
        }
        config.put("routing", new JSONObject()
                .put("domainStrategy", "UseIPv4")
                .put("rules", routingRules));

        ResourceUtils.progress("регистрирую контроллер сокетов");
        // The controller and DNS are registered before runXray so the core uses them from its
        // first connection.
        LibXray.registerDialerController(dialerController);
        ResourceUtils.progress("настраиваю разрешение имён");
        LibXray.setDNS(dialerController, "1.1.1.1:53");

        ResourceUtils.progress("запускаю ядро");
        JSONObject runRequest = new JSONObject().put("apiVersion", 3)
                .put("method", "runXray")
                .put("payload", new JSONObject().put("xrayJson", config.toString()));
        // callCore throws on failure, so the state fields below are set only after a successful
        // start.
        callCore(runRequest, "ядро не запустилось");

        running = true;
        stopReason = "";
        startedAt = System.currentTimeMillis();
        tunAddress = "10.111.222.1";
        ResourceUtils.progress("готово");
        Log.i("TopTopVpn", "туннель поднят, интерфейс 10.111.222.1, дескриптор "
                + established.getFd());
    }

    /**
     * Each teardown step has its own try so that one failure does not skip the rest, and the
     * method runs even when nothing was started. A null reason is stored as "" and omitted from
     * the log.
     */
    public final void stopTunnel(String reason) {
        try {
            LibXray.invoke(new JSONObject().put("apiVersion", 3)
                    .put("method", "stopXray").put("payload", new JSONObject()).toString());
        } catch (Throwable stop) {
            Log.e("TopTopVpn", "ошибка остановки ядра: " + stop.getMessage());
        }
        try {
            LibXray.resetDNS();
        } catch (Throwable reset) {
            Log.e("TopTopVpn", "ошибка возврата резолвера: " + reset.getMessage());
        }
        try {
            if (tunInterface != null) tunInterface.close();
        } catch (Throwable close) {
            Log.e("TopTopVpn", "ошибка закрытия интерфейса: " + close.getMessage());
        }
        tunInterface = null;
        running = false;
        stopReason = reason != null ? reason : "";
        startedAt = 0;
        tunAddress = "";
        Log.i("TopTopVpn", "туннель остановлен"
                + (reason != null && reason.length() != 0 ? " (причина: " + reason + ")" : ""));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // appContext is refreshed on every start command.
        appContext = getApplicationContext();
        // A null intent gives a null action and a null link, so it ends in the missing-link branch
        // below.
        if ("me.toptop.vpn.STOP".equals(intent != null ? intent.getAction() : null)) {
            stopTunnel(null);
            stopSelf();
            return START_NOT_STICKY;
        }
        String link = intent != null ? intent.getStringExtra("link") : null;
        if (link == null) link = "";
        // Only the status fields are reset here; stopTunnel is not called.
        if (link.length() == 0) {
            running = false;
            stopReason = "не передан ключ подключения";
            startedAt = 0;
            tunAddress = "";
            stopSelf();
            return START_NOT_STICKY;
        }
        // A repeat start while one is in progress returns START_STICKY without starting a second
        // thread.
        if (starting) return START_STICKY;
        starting = true;
        // The start sequence runs on a named thread because startTunnel blocks on several core
        // calls.
        Thread runner = new Thread(new VpnBackgroundTask(0, this, link));
        runner.setName("toptop-core-start");
        runner.start();
        return START_STICKY;
    }

    @Override
    public void onRevoke() {
        // Stores the revocation reason in stopReason before the superclass handles the revoke.
        stopTunnel("разрешение на VPN отозвано системой");
        super.onRevoke();
    }

    @Override
    public void onDestroy() {
        // Passes the stored reason back in so onDestroy does not erase it, with an empty reason
        // turned into null.
        stopTunnel(stopReason.length() == 0 ? null : stopReason);
        super.onDestroy();
    }
}
