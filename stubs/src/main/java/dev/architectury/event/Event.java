package dev.architectury.event;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Stand-in for Architectury's Event: listeners in order of registration, called one after another by the invoker. */
public final class Event<T> {
    private final List<T> listeners = new CopyOnWriteArrayList<>();
    private final T invoker;

    @SuppressWarnings("unchecked")
    public Event(Class<T> type) {
        this.invoker = (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) return method.invoke(this, args);
            for (T listener : listeners) {
                try {
                    method.invoke(listener, args);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    throw e.getCause();
                }
            }
            // Every listener runs and null is returned; Architectury's result-returning events
            // stop at the first interrupting result.
            return null;
        });
    }

    public T invoker() { return invoker; }

    public void register(T listener) { listeners.add(listener); }
}
