/*
 * Holds one process-wide single-thread executor, so tasks given to it run one at a time in the
 * order they were submitted.
 */
package com.garribex.chat.util;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/** The one background executor for store work. */
public class ExecutorHelper {
    private static final ExecutorHelper instance = new ExecutorHelper();
    private final Executor executor = Executors.newSingleThreadExecutor();

    public static ExecutorHelper getInstance() {
        return instance;
    }

    public Executor getExecutor() {
        return executor;
    }
}
