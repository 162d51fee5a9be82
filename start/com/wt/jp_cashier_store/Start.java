/*
 * Reads a JSON array of calls and plays them in order on one AppHost. Each call has a method, an
 * optional channel that defaults to com.jzhu.jump/plugin, and an optional arguments object. After
 * each call it prints the answer and whatever appeared since the previous call: messages to Dart,
 * toasts and started activities. At the end it prints each printer connection's bytes as text.
 */
package com.wt.jp_cashier_store;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Toast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import printer.PrinterStandIn;

/**
 * Runs the app as its users run it: plays the Dart calls of a JSON file (-Dcalls=FILE, by default
 * start/calls.json) and prints what came back and what the printer printed.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws Exception {
        String file = System.getProperty("calls", "start/calls.json");
        // The file is read as UTF-8 and must hold a JSON array at the top level, or JSONArray
        // throws before the app starts.
        JSONArray calls = new JSONArray(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
        try (AppHost host = new AppHost()) {
            List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
            // sent and shown mark how far sentToDart and the toast list have already been printed,
            // so each call prints only what it added; shown starts after any toast shown while the
            // app started.
            int sent = 0;
            int shown = toasts.size();
            for (int i = 0; i < calls.length(); i++) {
                JSONObject call = calls.getJSONObject(i);
                String channel = call.optString("channel", AppHost.JUMP_CHANNEL);
                String method = call.getString("method");
                Map<String, Object> arguments = new HashMap<>();
                JSONObject given = call.optJSONObject("arguments");
                // Missing or non-object arguments give an empty map. Values keep their JSON types,
                // so {"printType": 1} passes an Integer where the tests pass the string "1", and
                // JSON null becomes Java null.
                for (Iterator<String> keys = given == null ? null : given.keys(); keys != null && keys.hasNext(); ) {
                    String key = keys.next();
                    arguments.put(key, given.isNull(key) ? null : given.get(key));
                }
                System.out.println("> " + channel + " " + method);
                System.out.println("  answer: " + host.call(channel, method, arguments));
                for (; sent < host.sentToDart.size(); sent++) {
                    System.out.println("  to Dart on com.jzhu.send/plugin: " + host.sentToDart.get(sent));
                }
                for (; shown < toasts.size(); shown++) {
                    System.out.println("  toast: " + ReflectionHelpers.getField(Shadow.extract(toasts.get(shown)), "text"));
                }
                // getNextStartedActivity removes each intent it returns, so every activity started
                // during this call is printed once. For a chooser, the wrapped send intent's
                // action, stream URI and type are printed too.
                for (Intent started; (started = shadowOf(host.activity).getNextStartedActivity()) != null; ) {
                    Intent shared = started.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
                    System.out.println("  started: " + started.getAction() + (shared == null ? "" : " of " + shared.getAction()
                            + " " + shared.getParcelableExtra(Intent.EXTRA_STREAM, android.net.Uri.class) + " (" + shared.getType() + ")"));
                }
            }
            // Connections are printed only after all calls have run, in the order the printer
            // accepted them.
            for (int i = 0; i < host.printer.connectionCount(); i++) {
                PrinterStandIn.Connection connection = host.printer.connection(i);
                // Its result is not checked, so a connection is printed whether or not it closed.
                connection.awaitClosed();
                System.out.println("== printer connection " + (i + 1) + ": " + connection.bytes().length + " bytes");
                System.out.println(connection.text());
            }
        }
    }
}
