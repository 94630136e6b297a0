/*
 * Keeps factories in a ConcurrentHashMap, so null names or factories are rejected. Adding a name
 * again replaces its factory. Looking up an unknown name throws IllegalArgumentException instead
 * of returning null.
 */
package monterey.actor.factory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Actor factories by name, such as "pojo".
 */
public class ActorFactoryRegistry {

    private final Map<String, ActorFactory> factories = new ConcurrentHashMap<String, ActorFactory>();

    public void addFactory(String name, ActorFactory factory) {
        factories.put(name, factory);
    }

    public ActorFactory getFactory(String name) {
        ActorFactory result = factories.get(name);
        if (result == null) throw new IllegalArgumentException("No actor factory named " + name);
        return result;
    }
}
