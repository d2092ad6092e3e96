/*
 * Logs each uncaught exception with its thread name, then hands it to the default handler that
 * existed when the singleton was first created.
 */
package app.util;

import android.util.Log;

/**
 * 全局异常捕捉：记录未捕获的异常，再交给原默认处理器
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static CrashHandler instance;
    private final Thread.UncaughtExceptionHandler defaultHandler;

    private CrashHandler() {
        // Captured once, on the first getInstance call; if this handler were already the default
        // at that moment, it would capture itself.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    public static synchronized CrashHandler getInstance() {
        if (instance == null) {
            instance = new CrashHandler();
        }
        return instance;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        Log.e("CrashHandler", "uncaught exception in thread " + thread.getName(), throwable);
        // When there was no earlier default handler, the exception is only logged.
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, throwable);
        }
    }
}
