/* Stand-in for the IntelliJ Platform: project view events, published on the project's bus. */
package com.intellij.ide.projectView.impl;

import com.intellij.util.messages.Topic;

public interface ProjectViewListener {

    Topic<ProjectViewListener> TOPIC = new Topic<>(ProjectViewListener.class);

    default void paneShown(AbstractProjectViewPane pane, AbstractProjectViewPane previousPane) {
    }

    default void paneUpdateScheduled(AbstractProjectViewPane pane) {
    }

    default void initStarted() {
    }

    default void initCachedNodesLoaded() {
    }

    default void initCompleted() {
    }
}
