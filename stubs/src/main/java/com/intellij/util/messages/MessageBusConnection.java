/* Stand-in for the IntelliJ Platform: subscribes listeners to a bus for as long as its parent lives. */
package com.intellij.util.messages;

public class MessageBusConnection {

    private final MessageBus myBus;

    MessageBusConnection(MessageBus bus) {
        myBus = bus;
    }

    public <L> void subscribe(Topic<L> topic, L handler) {
        myBus.add(topic.getListenerClass(), handler);
    }
}
