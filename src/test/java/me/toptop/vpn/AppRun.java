/*
 * A single test drives a scripted session. Each non-blank line of the calls file becomes one
 * Host.call, any permission dialog that call opened is answered, and then the output shows what
 * that line changed. One Host lives for the whole script, so later calls see the activity, service
 * and static state that earlier ones left behind.
 */
package me.toptop.vpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import libXray.LibXray;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVpnService;

/**
 * Runs the app under Robolectric: sends each channel call of the file named by -Dcalls (a method
 * name, then optionally its arguments as a JSON object) to "toptop/engine" as the Dart UI does and
 * prints the reply, the app's log lines and, after a start, the config the core runs. As the system
 * it answers the VPN dialog: allowed, or refused with -Dpermission=deny. Left out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowTunDevice.class, ShadowTunDevice.Builder.class})
public class AppRun {
    @Test
    public void run() throws Exception {
        Host host = new Host();
        boolean allow = !"deny".equals(System.getProperty("permission"));
        // Counts the log entries already printed, so each call prints only the lines it added.
        int logged = 0;
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (line.isBlank()) continue;
            // Splits at the first run of whitespace. For example, start {"link":"x"} gives the
            // method start and a JSON object argument, while a bare name passes null.
            String[] call = line.trim().split("\\s+", 2);
            Host.Reply reply = host.call(call[0], call.length > 1 ? new JSONObject(call[1]) : null);
            if (shadowOf(host.activity).peekNextStartedActivity() != null) {
                host.answerDialog(allow ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
                // Once the user has allowed, prepare returns null from then on, so later prepare
                // calls open no dialog, as after real consent.
                if (allow) ShadowVpnService.setPrepareResult(null);
            }
            System.out.println("> " + line.trim() + "\n" + reply);
            List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("TopTopVpn");
            for (; logged < logs.size(); logged++) System.out.println("  log: " + logs.get(logged).msg);
            if (call[0].equals("start") && LibXray.runningConfig != null) {
                System.out.println("  core config: " + LibXray.runningConfig);
            }
        }
    }
}
