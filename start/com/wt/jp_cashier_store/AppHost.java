/*
 * Builds one app per instance, and the constructor's order matters: the service binder is
 * registered before MainAct is set up, and the messenger is read only after that. call then hands
 * one method call to the handler MainAct registered and drains the loopers, so the job has run
 * when call returns. The printer opens with the host and is closed by close, which AppCase calls
 * after each test and Start calls through try-with-resources.
 */
package com.wt.jp_cashier_store;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.wt.jp_cashier_store.ui.MainAct;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.posprinter.service.PosprinterService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import printer.PrinterStandIn;

/**
 * Does the hosts' part, with Robolectric standing in for Android: starts the printer stand-in on
 * 127.0.0.1:9100, binds PosprinterService for MainAct's bindService as Android would from the
 * manifest, starts MainAct (Robolectric made Apps from the manifest before), and plays the Dart side
 * through the Flutter stand-in.
 */
public final class AppHost implements Closeable {
    public static final String JUMP_CHANNEL = "com.jzhu.jump/plugin";

    public final PrinterStandIn printer = new PrinterStandIn(9100);
    public final MainAct activity;
    /** Each message that the app sent to Dart on com.jzhu.send/plugin. */
    public final List<String> sentToDart = new ArrayList<>();
    private final BinaryMessenger dart;

    public AppHost() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        // The Intent only supplies the component name. The binder registered for it is what onBind
        // returns on a service that Robolectric has created.
        Intent bind = new Intent(app, PosprinterService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(bind.getComponent(),
                Robolectric.setupService(PosprinterService.class).onBind(bind));
        // setup takes MainAct from onCreate through resume. onCreate is where the engine is made
        // and configureFlutterEngine is called, so handlers exist once this returns.
        activity = Robolectric.buildActivity(MainAct.class).setup().get();
        // Read after setup, because getFlutterEngine is null until onCreate has made the engine.
        dart = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
        // The cast expects string messages. The returned "ok" is the reply that the app's send
        // callback receives.
        dart.setDartHandler("com.jzhu.send/plugin", message -> {
            sentToDart.add((String) message);
            return "ok";
        });
    }

    /** Plays one Dart call, then lets the main looper and the printer's port thread finish. */
    public Answer call(String channel, String method, Map<String, Object> arguments) {
        Answer answer = new Answer();
        // The handler runs at once, so answer already holds any result given synchronously; work
        // that the handler posted to loopers runs below.
        dart.callFromDart(channel, method, arguments, answer);
        // Two rounds let work pass from the main looper to a background looper and back twice. The
        // last idle runs whatever the final background round posted to the main looper.
        for (int round = 0; round < 2; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper()) {
                    shadowOf(looper).idle();
                }
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return answer;
    }

    public Answer call(String method, Map<String, Object> arguments) {
        return call(JUMP_CHANNEL, method, arguments);
    }

    @Override
    public void close() throws IOException {
        printer.close();
    }

    /** What the app answered a call: success, error or notImplemented, and its value. */
    public static final class Answer implements MethodChannel.Result {
        /**
         * Stays "no answer" if the handler answers only after call returns, or never.
         */
        public String kind = "no answer";
        public Object value;

        @Override
        public void success(Object result) {
            kind = "success";
            value = result;
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            kind = "error";
            // Only the code and message are kept; errorDetails is dropped.
            value = errorCode + ": " + errorMessage;
        }

        @Override
        public void notImplemented() {
            kind = "notImplemented";
        }

        @Override
        public String toString() {
            // This is the form Start prints, such as success, or error NOT_FOUND: followed by the
            // message.
            return value == null ? kind : kind + " " + value;
        }
    }
}
