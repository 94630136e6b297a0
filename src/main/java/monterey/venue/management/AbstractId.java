package monterey.venue.management;

import com.google.common.base.Objects;

import java.io.Serializable;

/**
 * An id that equals another of the same class with the same string; its string is its id.
 */
public abstract class AbstractId implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String id;

    protected AbstractId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    @Override
    public boolean equals(Object obj) {
        return obj != null && obj.getClass() == getClass() && Objects.equal(id, ((AbstractId) obj).id);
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
