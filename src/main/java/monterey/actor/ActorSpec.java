/*
 * Describes an actor to create, and its fields are fixed at construction except the id, which can
 * be set later through the chaining id method or through setId. The shorter constructors default
 * the configuration to empty, the description to null and movability to MOVABLE. equals and
 * hashCode cover every field including id, so setting the id after putting a spec in a hash set or
 * map changes its hash.
 */
package monterey.actor;

import com.google.common.base.Objects;
import com.google.common.collect.ImmutableMap;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Describes an actor to create: its type (the actor's class name), names, configuration and
 * whether it may be moved.
 */
public class ActorSpec implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum ActorMovability {
        MOVABLE, IMMOVABLE
    }

    private final String type;
    private final String displayName;
    private final String description;
    private final Map<String, Object> configuration;
    private final ActorMovability movability;
    /**
     * The only mutable field; null means no id has been given, which is what hasId reports.
     */
    private String id;

    public ActorSpec(String type, String displayName) {
        this(type, displayName, Collections.<String, Object>emptyMap());
    }

    public ActorSpec(String type, String displayName, Map<String, ?> configuration) {
        this(type, displayName, null, configuration, ActorMovability.MOVABLE);
    }

    public ActorSpec(String type, String displayName, String description, Map<String, ?> configuration, ActorMovability movability) {
        this.type = type;
        this.displayName = displayName;
        this.description = description;
        // The copy keeps insertion order and hides later changes to the caller's map; a null
        // configuration throws NullPointerException here.
        this.configuration = Collections.unmodifiableMap(new LinkedHashMap<String, Object>(configuration));
        this.movability = movability;
    }

    /**
     * Returns this, so a spec can be built and named in one expression, as in new ActorSpec(type,
     * name).id("sender").
     */
    public ActorSpec id(String id) {
        setId(id);
        return this;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean hasId() {
        return id != null;
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Map<String, Object> getConfiguration() {
        return configuration;
    }

    public ActorMovability getMovability() {
        return movability;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ActorSpec)) return false;
        ActorSpec o = (ActorSpec) obj;
        // description takes part in equality even though no getter exposes it.
        return Objects.equal(type, o.type) && Objects.equal(displayName, o.displayName)
                && Objects.equal(description, o.description) && Objects.equal(configuration, o.configuration)
                && movability == o.movability && Objects.equal(id, o.id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(type, displayName, description, configuration, movability, id);
    }

    @Override
    public String toString() {
        // Prints the configuration in its insertion order but leaves out the description.
        return Objects.toStringHelper(this).add("id", id).add("type", type).add("displayName", displayName)
                .add("configuration", ImmutableMap.copyOf(configuration)).add("movability", movability).toString();
    }
}
