package me.veldanor.skin_changer.common;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The executor shared by background work such as animation frame pregeneration.
 */
public final class SharedPool {
    /**
     * The pool always has at least two threads, even on a single-core machine, and all of them
     * share one name.
     */
    private static final ExecutorService POOL = Executors.newFixedThreadPool(
            Math.max(2, Runtime.getRuntime().availableProcessors()), task -> {
                Thread thread = new Thread(task, "SkinChanger-Pool");
                // Daemon threads, so the pool never keeps the game from exiting.
                thread.setDaemon(true);
                return thread;
            });

    private SharedPool() {
    }

    public static ExecutorService get() {
        return POOL;
    }
}
