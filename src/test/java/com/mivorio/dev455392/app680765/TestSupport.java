/*
 * Test helpers that touch no app code: an HTTP server bound to loopback on a free port with its
 * URL builder, a receiver that collects matching local broadcasts into a list, and a polling wait
 * that keeps draining the main looper.
 */
package com.mivorio.dev455392.app680765;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Helpers the tests share: a local HTTP server, a local-broadcast recorder and a main-looper wait. */
final class TestSupport {

    private TestSupport() {
    }

    /** An HTTP server on 127.0.0.1 with the one handler at "/"; the caller stops it. */
    static HttpServer serve(HttpHandler handler) throws IOException {
        // Port 0 lets the system pick a free port, which url reads back, and backlog 0 uses the
        // system default. With no executor set, handlers run one at a time on the server's own
        // thread.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", handler);
        server.start();
        return server;
    }

    static String url(HttpServer server, String path) {
        // path is appended as it is, so it should start with a slash, as in url(server, "/a.wav").
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Records the local broadcasts of the given actions. */
    static List<Intent> record(Context context, String... actions) {
        List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // IntentFilter matching needs each of the intent's categories to be in the filter, so
        // adding DEFAULT lets intents that carry it match, as well as those with none.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is never unregistered, so it keeps collecting for as long as this
        // LocalBroadcastManager lives.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Broadcasts sent with sendBroadcast arrive here only when the main looper runs,
                // which await does.
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /** Runs the main looper until the condition holds, or fails after ten seconds. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        // The condition is checked before the deadline, so a condition that already holds returns
        // at once without idling. One that turns true after the deadline still passes if it is
        // seen at the next check.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // idle runs the messages already due, and the sleep gives other threads time to work.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
