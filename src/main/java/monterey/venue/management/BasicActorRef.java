package monterey.venue.management;

import com.google.common.base.Objects;

import java.io.Serializable;

import monterey.actor.ActorRef;

/**
 * An actor ref that is its id; equal to any other with the same id.
 */
public class BasicActorRef implements ActorRef, Serializable {
    private static final long serialVersionUID = 1L;

    private final String id;

    public BasicActorRef(String id) {
        this.id = id;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public boolean equals(Object obj) {
        return (obj instanceof BasicActorRef) && Objects.equal(id, ((BasicActorRef) obj).id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }

    @Override
    public String toString() {
        return id;
    }
}
