package com.solnofen.launcher.logging;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * Custom log formatter extends JUL's Formatter.
 * It prints the timestamp, level, thread name and message on one line,
 * followed by the stack trace if the record has one.
 */
public class LogFormatter extends Formatter {

    /**
     * The pattern gives millisecond precision and a numeric zone offset.
     */
    private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z");

    @Override
    public String format(LogRecord rec) {
        // The raw message is used, so "{0}"-style parameters stay unsubstituted; the thread name
        // is that of the caller of format.
        String base = dateFormat.format(rec.getMillis()) + " "
            + rec.getLevel() + " [" + Thread.currentThread().getName() + "] "+ rec.getMessage() + "\n";
        Throwable t = rec.getThrown();
        return t == null ? base : base + backtraceAsString(t);
    }

    public String backtraceAsString(Throwable t) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        PrintStream ps = new PrintStream(bos);
        t.printStackTrace(ps);
        return bos.toString();
    }
}
