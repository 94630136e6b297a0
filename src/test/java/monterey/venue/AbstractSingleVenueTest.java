/*
 * Wraps each test in one venue whose primary broker is the base class's broker, and shuts that
 * venue down afterwards. The base setUp must run first because the venue needs that broker's id.
 */
package monterey.venue;

import monterey.venue.management.TransitionId;

import org.testng.annotations.AfterMethod;
import org.testng.annotations.BeforeMethod;

public abstract class AbstractSingleVenueTest extends AbstractVenueTest {

    protected Venue venue;

    @Override
    @BeforeMethod(alwaysRun = true)
    protected void setUp() throws Exception {
        super.setUp();
        setupVenue();
    }

    @Override
    @AfterMethod(alwaysRun = true)
    public void tearDown() throws Exception {
        // The finally block still runs the base teardown, which shuts the brokers down, if venue
        // shutdown throws.
        try {
            shutdownVenue();
        } finally {
            super.tearDown();
        }
    }

    protected void setupVenue() throws Exception {
        venue = newVenue(broker.getId());
    }

    protected void shutdownVenue() throws Exception {
        // venue is null if setupVenue never completed.
        if (venue != null) {
            venue.shutdown(TransitionId.nextTransitionId());
        }
    }
}
