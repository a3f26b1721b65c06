/*
 * Stand-in for the vendor's com.vmware.nsx.logging.Logger (not served by any registry): an SLF4J
 * logger named after its log area; error lines carry the error id.
 */
package com.vmware.nsx.logging;

import org.slf4j.LoggerFactory;

public class Logger {

    private final org.slf4j.Logger delegate;

    private Logger(LogMessageId id) {
        this.delegate = LoggerFactory.getLogger("nsx." + id.name());
    }

    public static Logger getLogger(LogMessageId id) {
        return new Logger(id);
    }

    public void debug(String format, Object... args) {
        delegate.debug(format, args);
    }

    public void info(String format, Object... args) {
        delegate.info(format, args);
    }

    public void warn(String format, Object... args) {
        delegate.warn(format, args);
    }

    public void error(int errorId, String format, Object... args) {
        delegate.error("[error " + errorId + "] " + format, args);
    }

    public void error(int errorId, Throwable t, String format, Object... args) {
        Object[] all = new Object[args.length + 1];
        System.arraycopy(args, 0, all, 0, args.length);
        all[args.length] = t;
        delegate.error("[error " + errorId + "] " + format, all);
    }
}
