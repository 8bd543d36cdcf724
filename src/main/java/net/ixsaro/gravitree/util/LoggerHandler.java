package net.ixsaro.gravitree.util;

import java.util.logging.Handler;
import java.util.logging.LogRecord;

/**
 * Marks each record of the plugin's logger as GraviTree's. It runs before the parent's (the
 * console's) handlers, which then print the record once.
 */
public class LoggerHandler extends Handler {

    @Override
    public void publish(LogRecord record) {
        record.setMessage("[GraviTree] " + record.getMessage());
    }

    @Override
    public void flush() {
    }

    @Override
    public void close() {
    }
}
