package monterey.venue.management;

import com.google.common.base.Objects;

import java.io.Serializable;


public class VenueId implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String id;

    public VenueId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    @Override
    public boolean equals(Object obj) {
        return (obj instanceof VenueId) && Objects.equal(id, ((VenueId) obj).id);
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
