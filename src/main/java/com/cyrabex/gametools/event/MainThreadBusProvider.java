/*
 * Holds one static Bus for the whole process. Every caller gets the same instance, so register,
 * unregister and post all share one subscriber list.
 */
package com.cyrabex.gametools.event;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;

/**
 * The app's one Otto bus. Posts made off the main thread are handed to the main thread, so
 * subscribers always run there.
 */
public final class MainThreadBusProvider {

    private static final Bus BUS = new MainThreadBus();

    public static Bus getInstance() {
        return BUS;
    }

    private MainThreadBusProvider() {
    }

    private static class MainThreadBus extends Bus {
        private final Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void post(final Object event) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                super.post(event);
            } else {
                // Queued rather than run at once: the poster returns immediately, and events from
                // one background thread reach subscribers in the order they were posted.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The qualified super call goes straight to Bus.post and skips this
                        // override's thread check.
                        MainThreadBus.super.post(event);
                    }
                });
            }
        }
    }
}
