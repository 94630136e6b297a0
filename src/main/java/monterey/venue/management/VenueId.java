/*
 * Names a venue; VenueController drops its '-' characters to build JMX object names.
 */
package monterey.venue.management;

public class VenueId extends AbstractId {
    private static final long serialVersionUID = 1L;

    public VenueId(String id) {
        super(id);
    }
}
