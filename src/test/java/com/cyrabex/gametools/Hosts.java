/*
 * Test-side setup that makes each Robolectric test look like a fresh app process with its servers
 * running. startServer brings up the stub server and fixes Retrofit's platform choice, so it must
 * run before app code loads Retrofit. freshDatabase and freshBus clear process-wide singletons by
 * reflection, and waitFor runs the paused main looper until a condition holds.
 */
package com.cyrabex.gametools;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.cyrabex.gametools.db.DBManager;
import com.cyrabex.gametools.db.DatabaseManager;
import com.cyrabex.gametools.event.MainThreadBusProvider;

import com.cyrabex.stubserver.StubServer;
import com.squareup.otto.Bus;

import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The host's part in tests: the remote hosts (the stub server) and a main looper that runs until
 * what the app waits for has arrived.
 */
public final class Hosts {

    private Hosts() {
    }

    public static void startServer() {
        try {
            StubServer.start();
        } catch (Exception e) {
            // Rethrown unchecked, so callers need not declare StubServer's exceptions and the test
            // fails at this call.
            throw new IllegalStateException(e);
        }
        retrofitAsOnTheDevice();
    }

    /**
     * Retrofit picks its platform once, by the VM's name: on the device (Dalvik) it answers on the
     * main thread, on a plain JVM on its own threads. Robolectric runs the app's code on a plain
     * JVM, so Retrofit is first loaded here with the device's VM name.
     */
    private static void retrofitAsOnTheDevice() {
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            // Passing true runs the class's static setup while the property reads Dalvik; the
            // finally puts the real name back so nothing later sees the changed value.
            Class.forName("retrofit2.Platform", true, Hosts.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        } finally {
            System.setProperty("java.vm.name", vm);
        }
    }

    /**
     * The message database as a new process opens it: Robolectric makes a new Application for each
     * test in one JVM, while the app keeps one DatabaseManager per process.
     */
    public static void freshDatabase(Context app) {
        try {
            java.lang.reflect.Field instance = DatabaseManager.class.getDeclaredField("instance");
            instance.setAccessible(true);
            // Clears the private static field first, so initializeInstance starts from no
            // instance.
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // Opened under the app's own database name, with no cursor factory and schema version 1.
        DatabaseManager.initializeInstance(new DBManager(app, ProcessApplication.DB_NAME, null, 1));
    }

    /**
     * The event bus as a new process has it: screens and tabs that earlier tests in this JVM left
     * open (never destroyed) stay subscribed to the app's one bus, and would answer this test's events.
     */
    public static void freshBus() {
        try {
            // Clearing both maps drops every handler and producer registration at once, without
            // unregistering each object.
            for (String name : new String[]{"handlersByType", "producersByType"}) {
                java.lang.reflect.Field field = Bus.class.getDeclaredField(name);
                field.setAccessible(true);
                ((Map<?, ?>) field.get(MainThreadBusProvider.getInstance())).clear();
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // idle runs everything queued on the main looper now; the sleep below gives background
            // threads, such as network replies, time to post more work.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // Checked after the condition, so a condition met on the last pass still succeeds.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
