/*
 * Abstract logging facade with one method per level from verbose to error, and one process-wide
 * instance. getLogger lazily creates a ThresholdLogger at DEBUG unless setLogger has installed
 * another logger; both methods are synchronized on the class, so every caller sees the same
 * instance. formatTag caps a tag at 20 characters. The base constructor takes a level but does not
 * keep it; ThresholdLogger stores its own level, and each of its methods compares that level with
 * the matching android.util.Log constant.
 */
package work.core;

import android.util.Log;

/**
 * 抽象日志类。
 */
public abstract class Logger {
    /**
     * A tag of 20 characters or more is cut to its first 20; for example, a 25-character tag keeps
     * characters 0 to 19.
     */
    public static final int MAX_TAG_LENGTH = 20;

    public static Logger instance;

    /**
     * loggerLevel is not stored here; each subclass keeps its own copy.
     */
    public Logger(int loggerLevel) {
        super();
    }

    /**
     * @return 默认使用的日志对象。
     */
    public static synchronized Logger getLogger() {
        if (instance == null) {
            instance = new ThresholdLogger(Log.DEBUG);
        }
        return instance;
    }

    /**
     * 设置要使用的日志记录对象。
     *
     * @param logger 要用于日志记录的对象
     */
    public static synchronized void setLogger(Logger logger) {
        // Passing null makes the next getLogger call create a new DEBUG ThresholdLogger.
        instance = logger;
    }

    /**
     * 创建有效 TAG，超过最大长度时截断。
     */
    public static String formatTag(String tag) {
        int length = tag.length();
        StringBuilder builder = new StringBuilder(23);
        builder.append("");
        if (length >= MAX_TAG_LENGTH) {
            builder.append(tag.substring(0, MAX_TAG_LENGTH));
        } else {
            builder.append(tag);
        }
        return builder.toString();
    }

    public abstract void verbose(String tag, String message, Throwable... throwable);

    public abstract void debug(String tag, String message, Throwable... throwable);

    public abstract void info(String tag, String message, Throwable... throwable);

    public abstract void warning(String tag, String message, Throwable... throwable);

    public abstract void error(String tag, String message, Throwable... throwable);

    /**
     * 按级别过滤的日志实现；只取出异常，不输出任何日志。
     */
    public static class ThresholdLogger extends Logger {
        /**
         * Android log priorities rise from VERBOSE to ERROR, so a method passes its check when its
         * own constant is at or above this level. With DEBUG, verbose calls are filtered out and
         * debug through error calls pass.
         */
        public int level;

        public ThresholdLogger(int loggerLevel) {
            super(loggerLevel);
            this.level = loggerLevel;
        }

        @Override
        public void verbose(String tag, String message, Throwable... throwable) {
            if (level <= Log.VERBOSE) {
                if (throwable != null && throwable.length >= 1) {
                    Throwable first = throwable[0];
                }
            }
        }

        @Override
        public void debug(String tag, String message, Throwable... throwable) {
            if (level <= Log.DEBUG) {
                if (throwable != null && throwable.length >= 1) {
                    Throwable first = throwable[0];
                }
            }
        }

        @Override
        public void info(String tag, String message, Throwable... throwable) {
            if (level <= Log.INFO) {
                if (throwable != null && throwable.length >= 1) {
                    Throwable first = throwable[0];
                }
            }
        }

        @Override
        public void warning(String tag, String message, Throwable... throwable) {
            if (level <= Log.WARN) {
                if (throwable != null && throwable.length >= 1) {
                    Throwable first = throwable[0];
                }
            }
        }

        @Override
        public void error(String tag, String message, Throwable... throwable) {
            if (level <= Log.ERROR) {
                if (throwable != null && throwable.length >= 1) {
                    Throwable first = throwable[0];
                }
            }
        }
    }
}
