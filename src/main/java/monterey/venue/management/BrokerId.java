/*
 * Identifies a broker by its string, which AbstractBroker sets to the broker's url.
 */
package monterey.venue.management;

public class BrokerId extends AbstractId {
    private static final long serialVersionUID = 1L;

    public BrokerId(String id) {
        super(id);
    }
}
