package com.fenvivia.games.mylittlepiano.services;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Process-wide pool for work that must stay off the main thread. Threads are created as needed
 * and reused, so a task may start another task without waiting for a free thread.
 */
public class BackgroundExecutor {

    private static BackgroundExecutor instance = new BackgroundExecutor();

    // Daemon threads, so idle workers never keep the process alive.
    private ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "BackgroundExecutor");
            thread.setDaemon(true);
            return thread;
        }
    });

    private BackgroundExecutor() {
    }

    public static BackgroundExecutor getInstance() {
        return instance;
    }

    public void execute(Runnable task) {
        executor.execute(task);
    }
}
