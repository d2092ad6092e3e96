/*
 * One shared cached pool that grows on demand and reuses idle threads.
 */
package app.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 公共后台线程池。
 */
public class ExecutorHolder {

    public static final ExecutorService executor = Executors.newCachedThreadPool();
}
