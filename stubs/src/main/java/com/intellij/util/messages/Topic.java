/* Stand-in for the IntelliJ Platform: a message bus topic, one per listener interface. */
package com.intellij.util.messages;

public class Topic<L> {

    private final Class<L> myListenerClass;

    public Topic(Class<L> listenerClass) {
        myListenerClass = listenerClass;
    }

    public Class<L> getListenerClass() {
        return myListenerClass;
    }
}
