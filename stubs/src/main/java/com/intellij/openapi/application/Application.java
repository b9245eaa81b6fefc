/* Stand-in for the IntelliJ Platform: the application, holding the services the host registered. */
package com.intellij.openapi.application;

import com.intellij.openapi.Disposable;
import com.intellij.util.messages.MessageBus;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.SwingUtilities;

public class Application implements Disposable {

    private final Map<Class<?>, Object> myServices = new ConcurrentHashMap<>();
    private final MessageBus myMessageBus = new MessageBus();

    /** The one instance registered for the class, or null. */
    public <T> T getService(Class<T> serviceClass) {
        return serviceClass.cast(myServices.get(serviceClass));
    }

    /** Host: registers a service under its own class. */
    public void registerService(Object service) {
        myServices.put(service.getClass(), service);
    }

    public void invokeLater(Runnable runnable) {
        SwingUtilities.invokeLater(runnable);
    }

    public MessageBus getMessageBus() {
        return myMessageBus;
    }

    @Override
    public void dispose() {
    }
}
