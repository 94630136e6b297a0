package monterey.venue.management;

import com.google.common.base.Objects;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicLong;

import monterey.util.IdGenerator;

public class TransitionId implements Serializable {
    private static final long serialVersionUID = 1L;

    private static final AtomicLong COUNTER = new AtomicLong();
    private final String id;

    public TransitionId(String id) {
        this.id = id;
    }

    /**
     * A new id, unique within this run.
     */
    public static TransitionId nextTransitionId() {
        return new TransitionId(IdGenerator.makeRandomId(8) + "-" + COUNTER.incrementAndGet());
    }

    public String getId() {
        return id;
    }

    @Override
    public boolean equals(Object obj) {
        return (obj instanceof TransitionId) && Objects.equal(id, ((TransitionId) obj).id);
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
