/*
 * Robolectric tests of the tunnel lifecycle driven through the channel, with the TUN and protect
 * shadows installed and the LibXray binding keeping the config it runs. Each start goes through
 * Host, which also runs the service and waits for the core start thread. State read right
 * afterwards therefore reflects the finished start or its failure. The tests cover the config
 * built from links, socket protection, failures reported with their step, refused starts and stops
 * the system initiates.
 */
package me.toptop.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.util.Map;

import libXray.LibXray;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowTunDevice.class, ShadowTunDevice.Builder.class})
public class TunnelTest {
    private final Host host = new Host();

    private Map<?, ?> start(String link) throws Exception {
        // start must reply true even when the tunnel later fails, as the failing-step test shows;
        // the outcome is read from state.
        assertEquals(true, host.call("start", Map.of("link", link)).value);
        return (Map<?, ?>) host.call("state", null).value;
    }

    @Test
    public void startRunsTheCoreAndStopEndsIt() throws Exception {
        // Two links separated by a blank line; the blank line is skipped, which gives two proxy
        // outbounds.
        Map<?, ?> state = start("vless://id@a.example:443#a\n\ntrojan://pw@b.example:8443");
        assertEquals(true, state.get("running"));
        assertEquals("10.111.222.1", state.get("tun"));
        assertEquals("готово", state.get("stage"));
        assertTrue((Long) state.get("since") > 0);

        JSONObject config = LibXray.runningConfig;
        JSONArray outbounds = config.getJSONArray("outbounds");
        // The first link becomes proxy and the second proxy-alt-1, followed by direct and block,
        // so the outbound order is fixed.
        assertEquals("proxy", outbounds.getJSONObject(0).getString("tag"));
        assertEquals("a.example", outbounds.getJSONObject(0).getJSONObject("settings").getString("address"));
        assertEquals("proxy-alt-1", outbounds.getJSONObject(1).getString("tag"));
        assertEquals("direct", outbounds.getJSONObject(2).getString("tag"));
        assertEquals("block", outbounds.getJSONObject(3).getString("tag"));
        JSONArray rules = config.getJSONObject("routing").getJSONArray("rules");
        assertEquals(4, rules.length());
        // The first rule's second domain entry must be domain:ru, the third rule goes direct and
        // the last sends the rest to proxy.
        assertEquals("domain:ru", rules.getJSONObject(0).getJSONArray("domain").getString(1));
        assertEquals("direct", rules.getJSONObject(2).getString("outboundTag"));
        assertEquals("proxy", rules.getJSONObject(3).getString("outboundTag"));
        // The core must receive the descriptor of the interface the service established, passed as
        // the xray.tun.fd env value.
        assertEquals(String.valueOf(host.service.get().tunInterface.getFd()),
                config.getJSONObject("env").getString("xray.tun.fd"));
        assertTrue(config.getJSONObject("log").getString("error").endsWith("core-error.log"));

        // Stopping must clear the running flag, clear the core's config and stop the service so
        // that Host destroys it.
        assertEquals(true, host.call("stop", null).value);
        assertFalse(TopTopVpnService.running);
        assertNull(LibXray.runningConfig);
        assertNull(host.service);
    }

    @Test
    public void coreProtectsItsSocketsThroughTheService() throws Exception {
        start("vless://id@a.example:443");
        // Through the controller the core registered, a protect request must reach the service's
        // protect, which the shadow records.
        assertTrue(LibXray.dialerController.protectFd(41L));
        assertTrue(ShadowTunDevice.protectedFds.contains(41));
    }

    @Test
    public void failingStepStopsTunnelWithThatStep() throws Exception {
        // The binding rejects this text as not a share link. The error must carry the core's
        // refusal together with the step the tunnel had reached.
        Map<?, ?> state = start("not a link");
        assertEquals(false, state.get("running"));
        assertTrue((String) state.get("error"), ((String) state.get("error")).contains("ядро не приняло ключ"));
        assertTrue(((String) state.get("error")).contains("(шаг: интерфейс создан, разбираю ключ)"));
        assertNull(host.service);

        // Text made only of a newline yields no nodes, which must fail with its own message and
        // leave no service running.
        state = start("\n");
        assertTrue(((String) state.get("error")).startsWith("в ключе нет ни одного узла"));
        assertNull(host.service);
    }

    @Test
    public void missingLinkIsRefused() throws Exception {
        // Both a missing link key and an empty link must give no-link, and no service is started.
        assertEquals("no-link", host.call("start", Map.of()).code);
        assertEquals("no-link", host.call("start", new JSONObject().put("link", "")).code);
        assertNull(host.service);
    }

    @Test
    public void systemEndsTunnelWithItsReason() throws Exception {
        // Sends a START intent without a link straight to the service, bypassing the channel; the
        // service must stop itself and record why.
        host.deliver(new Intent(host.activity, TopTopVpnService.class).setAction("me.toptop.vpn.START"));
        assertNull(host.service);
        assertEquals("не передан ключ подключения", TopTopVpnService.stopReason);

        start("vless://id@a.example:443");
        // onRevoke must stop the tunnel and record its reason, and destroying the service
        // afterwards must leave that reason in place.
        host.service.get().onRevoke();
        assertFalse(TopTopVpnService.running);
        assertEquals("разрешение на VPN отозвано системой", TopTopVpnService.stopReason);
        host.service.destroy();
        assertEquals("разрешение на VPN отозвано системой", TopTopVpnService.stopReason);
    }
}
