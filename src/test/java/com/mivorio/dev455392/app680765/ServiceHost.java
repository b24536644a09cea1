/*
 * Stands in for the system's service handling in Robolectric tests by keeping one created
 * ServiceController per service class, built on first use and shared by binding and starting. The
 * constructor registers the bindable intents, and that creates those services at once. After that,
 * pump drains the intents Robolectric recorded as started, keeping the recordOnly ones and
 * skipping the bind-only ones, and runs the rest through start, which numbers them with one shared
 * startId. await and settle repeat pump while the main looper and real threads run, and destroy
 * ends every service built so far.
 */
package com.mivorio.dev455392.app680765;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the system's part for the app's services under Robolectric: binds the screens to the real
 * AudioService and AudioCacheService, and hands every intent the app starts a service with to
 * that service, created on first use.
 */
final class ServiceHost {
    private static final String P = "com.mivorio.dev455392.app680765.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name; service only ever puts under a name the controller it built for that
     * class, which the unchecked cast in service relies on.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /** The intents of the services named in recordOnly, which are kept here and not run. */
    final List<Intent> recorded = new ArrayList<>();
    private final List<String> recordOnly = new ArrayList<>();
    /** Robolectric records binds as starts too; these intents only bind. */
    private final List<Intent.FilterComparison> bindOnly = new ArrayList<>();
    /**
     * Counts starts across all services and is never reset, so each startCommand gets the next id:
     * 1, 2, 3 and so on.
     */
    private int startId;

    ServiceHost() {
        // The device's media: each track plays for a second.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // FilterComparison equality ignores extras. Any intent with this action and component is
        // dropped by pump, whether it was recorded from a bind or started by the app with extras.
        bindOnly.add(new Intent.FilterComparison(bindable(new Intent(P + "audio.action.START", null, app, AudioService.class), AudioService.class)));
        // Registered for binding but not added to bindOnly, so when a bind with this intent is
        // recorded as a start, pump still runs it through start.
        bindable(new Intent(P + "audio.action.PLAY", null, app, AudioService.class), AudioService.class);
        bindOnly.add(new Intent.FilterComparison(bindable(new Intent(app, AudioCacheService.class), AudioCacheService.class)));
    }

    /**
     * Creates the service if needed and calls its onBind once, now; binds with this intent are
     * answered with the binder from this one call.
     */
    private Intent bindable(Intent intent, Class<? extends Service> type) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type),
                service(type).get().onBind(intent));
        return intent;
    }

    @SuppressWarnings("unchecked")
    <T extends Service> ServiceController<T> service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type.getName());
        if (controller == null) {
            // create runs onCreate here, before the first bind or start reaches the service.
            controller = Robolectric.buildService(type).create();
            services.put(type.getName(), controller);
        }
        return (ServiceController<T>) controller;
    }

    <T extends Service> T get(Class<T> type) {
        return service(type).get();
    }

    /** The intents the app starts this service with are only kept in recorded. */
    void recordOnly(Class<? extends Service> type) {
        recordOnly.add(type.getName());
    }

    /** Hands an intent to its service, as startService does. */
    void start(Intent intent) {
        try {
            // The intent must name its component, so an implicit intent fails with a
            // NullPointerException. A named class that does not extend Service fails the
            // asSubclass cast.
            service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class))
                    .withIntent(intent).startCommand(0, ++startId);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the intents started so far in their services. */
    void pump() {
        Intent started;
        // Polls until the queue is empty, so starts made by services running inside this loop are
        // handled in the same call.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            // recordOnly is checked first, so a service that is both recorded and bind-only still
            // has its intents kept.
            if (recordOnly.contains(started.getComponent().getClassName())) {
                recorded.add(started);
            } else if (!bindOnly.contains(new Intent.FilterComparison(started))) {
                start(started);
            }
        }
        // Work this runs may start more services; those wait for the next pump.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Pumps and runs the main looper until the condition holds, or fails after ten seconds. */
    void await(BooleanSupplier condition) throws InterruptedException {
        TestSupport.await(() -> {
            // Each check pumps first, so the condition sees the effect of everything started up to
            // then.
            pump();
            return condition.getAsBoolean();
        });
        // What the last round started runs too.
        pump();
    }

    /** Lets the services work for a while: background threads, broadcasts and timers. */
    void settle(int millis) throws InterruptedException {
        // The wait runs in rounds of 50 ms. With millis 120, rounds run at 0, 50 and 100, about
        // 150 ms in all; with millis 0 or less, no round runs and only the closing pump does.
        for (int waited = 0; waited < millis; waited += 50) {
            pump();
            // idleFor advances the main looper's clock and runs messages due within those 50 ms,
            // and the sleep lets real background threads make progress.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(50);
        }
        pump();
    }

    void destroy() {
        // Only the services built so far are destroyed; the intents in recorded stay.
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
    }
}
