package com.evvera.bubbleupnpserver.launcher;

import java.util.logging.Formatter;
import java.util.logging.LogRecord;

// one line a record: time, level, message; then the stack trace of a thrown, if any
public class NiceFormatter extends Formatter {

    @Override
    public String format(LogRecord record) {
        String line = String.format("%1$tF %1$tT.%1$tL %2$s %3$s%n", record.getMillis(), record.getLevel(), formatMessage(record));
        if (record.getThrown() != null) {
            line += Utils.getBackTrace(record.getThrown());
        }
        return line;
    }
}
