/*
 * Robolectric tests of the app's method channel as the Dart UI sees it. Each test uses a fresh
 * Host, which starts MainActivity and sends calls through its messenger. They cover core queries,
 * the VPN permission flow, the state report's fallback to the saved step, the tail of the core
 * error log, error replies and the key-event reply adapter.
 */
package me.toptop.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import app.vpn.channel.VpnChannelHandler;

import io.flutter.embedding.engine.systemchannels.KeyEventChannel;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class ChannelTest {
    private final Host host = new Host();

    @Test
    public void startedAppAnswersOnItsChannel() throws Exception {
        // The reply is the version that the LibXray binding reports, passed through unchanged.
        assertEquals("stand-in 1.0", host.call("coreVersion", null).value);
    }

    @Test
    public void coreProbeGivesVersion() throws Exception {
        assertEquals(Map.of("ok", true, "detail", "stand-in 1.0"), host.call("coreProbe", null).value);
    }

    @Test
    public void prepareAsksTheSystemOnce() throws Exception {
        // A null prepare result means consent already exists, so prepare answers true without
        // opening a dialog.
        ShadowVpnService.setPrepareResult(null);
        assertEquals(true, host.call("prepare", null).value);

        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.PREPARE"));
        // This reply stays empty until the dialog is answered. A second prepare made meanwhile
        // gets busy, so only one request can be pending.
        Host.Reply allowed = host.call("prepare", null);
        assertEquals("busy", host.call("prepare", null).code);
        host.answerDialog(Activity.RESULT_OK);
        assertEquals(true, allowed.value);

        Host.Reply cancelled = host.call("prepare", null);
        host.answerDialog(Activity.RESULT_CANCELED);
        assertEquals(false, cancelled.value);
        // answers counts the replies, which proves the result was sent exactly once.
        assertEquals(1, cancelled.answers);

        // checkActivities(true) makes starting an unresolvable activity throw, so the dialog
        // cannot open. Both calls must then answer prepare-failed, and the second shows that the
        // failure left no request pending.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertEquals("prepare-failed", host.call("prepare", null).code);
        assertEquals("prepare-failed", host.call("prepare", null).code);
    }

    @Test
    public void stateFallsBackToLastSavedStage() throws Exception {
        // Points appContext at the app, so the saved stage file is looked up in this activity's
        // files directory.
        TopTopVpnService.appContext = host.activity.getApplicationContext();
        Files.writeString(new File(host.activity.getFilesDir(), "last-stage.txt").toPath(), " запускаю ядро\n");
        // With status still at Host's initial value, the expected stage is the saved text,
        // trimmed, plus a note that the process restarted.
        assertEquals("запускаю ядро (процесс перезапустился)", ((Map<?, ?>) host.call("state", null).value).get("stage"));
        TopTopVpnService.status = "";
        assertEquals("запускаю ядро (процесс перезапустился)", ((Map<?, ?>) host.call("state", null).value).get("stage"));
        TopTopVpnService.status = "готово";
        Map<?, ?> state = (Map<?, ?>) host.call("state", null).value;
        // The key order is checked as well, so the reply map must keep insertion order.
        assertEquals(List.of("running", "error", "since", "tun", "stage"), new ArrayList<>(state.keySet()));
        assertEquals("готово", state.get("stage"));
    }

    @Test
    public void coreLogGivesTrimmedTail() throws Exception {
        assertEquals("", host.call("coreLog", null).value);
        // The file is 902 characters long; the expected reply drops the leading x and the trailing
        // newline.
        Files.writeString(new File(host.activity.getFilesDir(), "core-error.log").toPath(), "x" + "y".repeat(900) + "\n");
        assertEquals("y".repeat(900), host.call("coreLog", null).value);
    }

    @Test
    public void unknownOrFailingCallsAnswerOnce() throws Exception {
        // restart is not a handled method, so the channel answers notImplemented.
        assertTrue(host.call("restart", null).notImplemented);
        // An Integer where an argument map is expected must produce exactly one channel-failed
        // error, not a thrown exception or a second reply.
        Host.Reply failed = host.call("start", 42);
        assertEquals("channel-failed", failed.code);
        assertEquals(1, failed.answers);
    }

    @Test
    public void keyEventReplyPassesHandled() throws Exception {
        List<Boolean> responses = new ArrayList<>();
        KeyEventChannel.EventResponseHandler handler = responses::add;
        // The handler is wrapped twice, and the outer reply must still reach the key-event
        // handler. A true handled flag passes through; a null reply or one without the flag counts
        // as not handled.
        VpnChannelHandler reply = new VpnChannelHandler(new VpnChannelHandler(handler));
        reply.reply(new JSONObject("{\"handled\":true}"));
        reply.reply(null);
        reply.reply(new JSONObject("{}"));
        assertEquals(List.of(true, false, false), responses);
    }
}
