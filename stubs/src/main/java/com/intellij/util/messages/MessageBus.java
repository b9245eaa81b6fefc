/*
 * Stand-in for the IntelliJ Platform: delivers calls on a topic's listener interface to every
 * subscriber, on the publishing thread. The application has one bus and each project one, which
 * goes with its project.
 */
package com.intellij.util.messages;

import com.intellij.openapi.Disposable;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class MessageBus {

    private final Map<Class<?>, List<Object>> mySubscribers = new ConcurrentHashMap<>();

    public MessageBusConnection connect(Disposable parentDisposable) {
        return new MessageBusConnection(this);
    }

    void add(Class<?> listenerClass, Object handler) {
        mySubscribers.computeIfAbsent(listenerClass, k -> new CopyOnWriteArrayList<>()).add(handler);
    }

    /** A listener whose every call is passed on to the topic's subscribers. */
    public <L> L syncPublisher(Topic<L> topic) {
        Class<L> cls = topic.getListenerClass();
        return cls.cast(Proxy.newProxyInstance(cls.getClassLoader(), new Class<?>[]{cls}, (proxy, method, args) -> {
            for (Object handler : mySubscribers.getOrDefault(cls, List.of())) method.invoke(handler, args);
            return null;
        }));
    }
}
