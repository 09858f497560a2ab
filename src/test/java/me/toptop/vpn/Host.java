/*
 * A new Host resets the service's static status and appContext, so every test starts from the same
 * state. call sends through the stub messenger and then runs deliverIntents. That drains the
 * started services into deliver, which waits for the core start thread and destroys a self-stopped
 * service. As a result, both the reply and its side effects are in place when call returns.
 */
package me.toptop.vpn;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/**
 * Plays the Dart UI and the Android system around the app under Robolectric: starts MainActivity,
 * sends channel calls through its messenger, and hands each intent the app starts to the service.
 */
final class Host {
    final MainActivity activity;
    ServiceController<TopTopVpnService> service;
    /**
     * Incremented for each command, so every onStartCommand gets a new start id, as Android gives.
     */
    private int startId;

    Host() {
        TopTopVpnService.status = "ожидание";
        TopTopVpnService.appContext = null;
        // setup() runs the activity through create, start and resume before any call is sent.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Sends one call to "toptop/engine" as the Dart UI does, then lets Android run what it started. */
    Reply call(String method, Object arguments) throws InterruptedException {
        Reply reply = new Reply();
        activity.messenger.send(activity.channelName, new MethodCall(method, arguments), reply);
        deliverIntents();
        return reply;
    }

    /** Answers the permission dialog that the app opened, as its user would. */
    void answerDialog(int resultCode) {
        // Consumes the dialog intent the activity started and returns the result to the activity
        // as that dialog's answer.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), resultCode, null);
    }

    /** Android's part: creates the service on its first intent, starts each command, destroys it once stopped. */
    void deliverIntents() throws InterruptedException {
        Intent intent;
        // Keeps looping, because handling one intent may start another service intent.
        while ((intent = shadowOf(activity).getNextStartedService()) != null) {
            deliver(intent);
        }
    }

    void deliver(Intent intent) throws InterruptedException {
        // The service is built from the first intent only; later intents reuse it until it stops
        // itself.
        if (service == null) service = Robolectric.buildService(TopTopVpnService.class, intent).create();
        service.get().onStartCommand(intent, 0, ++startId);
        // Joins every thread named toptop-core-start so the core start has finished before the
        // test checks anything; a thread with another name is not waited for.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("toptop-core-start")) thread.join();
        }
        // A self-stopped service is destroyed and forgotten, so the next intent creates a fresh
        // one.
        if (shadowOf(service.get()).isStoppedBySelf()) {
            service.destroy();
            service = null;
        }
    }

    /** What the app answered to one call. */
    static final class Reply implements MethodChannel.Result {
        /**
         * Counting every kind of answer lets tests assert that a call was answered exactly once.
         */
        int answers;
        Object value;
        String code;
        String message;
        boolean notImplemented;

        @Override
        public void success(Object result) {
            answers++;
            value = result;
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            answers++;
            code = errorCode;
            message = errorMessage;
        }

        @Override
        public void notImplemented() {
            answers++;
            notImplemented = true;
        }

        @Override
        public String toString() {
            // Order of precedence: notImplemented wins, then an error code, and otherwise the
            // value.
            return notImplemented ? "not implemented" : code != null ? "error " + code + ": " + message : String.valueOf(value);
        }
    }
}
