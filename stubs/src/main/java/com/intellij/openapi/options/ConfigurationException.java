/* Stand-in for the IntelliJ Platform: a settings page refused the values. */
package com.intellij.openapi.options;

public class ConfigurationException extends Exception {
    public ConfigurationException(String message) {
        super(message);
    }
}
