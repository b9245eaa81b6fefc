/* Stand-in for the IntelliJ Platform: a service whose state the host stores in its @State file. */
package com.intellij.openapi.components;

public interface PersistentStateComponent<T> {
    T getState();

    void loadState(T state);
}
