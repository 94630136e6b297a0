/*
 * Same multi-venue fixture, but all venues share one broker and broker2 stays null.
 */
package monterey.venue;

public abstract class AbstractMultiVenueTest extends AbstractMultiVenueMultiBrokerTest {

    @Override
    protected int getNumBrokersToSetup() {
        return 1;
    }

}
