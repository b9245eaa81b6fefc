/* Stand-in for the IntelliJ Platform: writes one line per message on stderr. */
package com.intellij.openapi.diagnostic;

import java.time.LocalTime;
import java.time.temporal.ChronoUnit;

public class Logger {

    private final String myName;

    private Logger(String name) {
        myName = name;
    }

    public static Logger getInstance(Class<?> cls) {
        // Simple class name here; the platform uses '#' and the full class name.
        return new Logger(cls.getSimpleName());
    }

    public void info(String message) {
        log("INFO", message);
    }

    public void warn(String message) {
        log("WARN", message);
    }

    public void error(String message, Throwable t) {
        log("ERROR", message + ": " + t);
    }

    private void log(String level, String message) {
        System.err.println(LocalTime.now().truncatedTo(ChronoUnit.MILLIS) + " " + level + " " + myName + " - " + message);
    }
}
