/*
 * Starts several brokers and several venues around each test and shuts the venues down afterwards.
 * It exposes handles for the first two of each and round-robin iterators over both lists. setUp
 * runs the base setup, then the brokers, then the venues; the order matters because each venue
 * takes its primary broker from the broker iterator. Actor lookups scan every venue and retry for
 * up to 10000 ms, so a test need not know which venue holds an actor. newActor(String) spreads
 * actors over the venues round-robin.
 */
package monterey.venue;

import com.google.common.collect.Iterators;

import example.qa.controllable.ControllableActor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.Callable;

import monterey.actor.Actor;
import monterey.actor.ActorRef;
import monterey.test.TestUtils;
import monterey.venue.jms.spi.Broker;
import monterey.venue.management.TransitionId;

import org.testng.annotations.AfterMethod;
import org.testng.annotations.BeforeMethod;

public abstract class AbstractMultiVenueMultiBrokerTest extends AbstractVenueTest {

    protected Venue venue1;
    protected Venue venue2;
    protected List<Venue> venues;
    /**
     * Endless cycle over venues, shared by the handle assignment below and by newActor(String);
     * each call advances it.
     */
    protected Iterator<Venue> venuesCyclicIterator;

    protected Broker broker1;
    protected Broker broker2;
    protected List<Broker> brokers;
    protected Iterator<Broker> brokersCyclicIterator;

    @Override
    @BeforeMethod(alwaysRun = true)
    public void setUp() throws Exception {
        super.setUp();
        // Brokers must exist before venues, since setupVenues draws broker ids from
        // brokersCyclicIterator.
        setupBrokers(getNumBrokersToSetup());
        setupVenues(getNumVenuesToSetup());
    }

    @Override
    @AfterMethod(alwaysRun = true)
    public void tearDown() throws Exception {
        // The finally block lets the base teardown shut the brokers down even if a venue shutdown
        // throws.
        try {
            shutdownVenues();
        } finally {
            super.tearDown();
        }
    }

    protected int getNumBrokersToSetup() {
        return 2;
    }

    protected int getNumVenuesToSetup() {
        return 2;
    }

    protected void setupBrokers(int numBrokers) throws Exception {
        brokers = new ArrayList<Broker>();
        for (int i=0; i<numBrokers; i++) {
            Broker broker = brokerFactory.newBroker();
            broker.start();
            brokers.add(broker);
        }
        // Needs at least one broker, or next() on the empty cycle throws NoSuchElementException;
        // broker2 stays null when there is only one.
        brokersCyclicIterator = Iterators.cycle(brokers);
        broker1 = brokersCyclicIterator.next();
        if (numBrokers >= 2) {
            // Taking broker1 and broker2 moves the cycle on, so with four brokers B0 to B3 the
            // venues get B2, B3, B0, B1; with two they get B0, B1; with one every venue gets B0.
            broker2 = brokersCyclicIterator.next();
        }
    }

    protected void setupVenues(int numVenues) throws Exception {
        venues = new ArrayList<Venue>();
        for (int i=0; i<numVenues; i++) {
            Venue venue = newVenue(brokersCyclicIterator.next().getId());
            venues.add(venue);
        }
        venuesCyclicIterator = Iterators.cycle(venues);
        // Taking venue1 and venue2 also moves this cycle on; with two venues the first
        // newActor(String) lands back on venue1, and with four it lands on the third venue.
        venue1 = venuesCyclicIterator.next();
        if (numVenues >= 2) {
            venue2 = venuesCyclicIterator.next();
        }
    }

    protected void shutdownVenues() throws Exception {
        if (venues != null) {
            for (Venue venue : venues) {
                venue.shutdown(TransitionId.nextTransitionId());
            }
            // Clearing the list keeps a repeated call from shutting the same venues down again.
            venues.clear();
        }
    }

    protected ActorRef newActor(Venue venue, String displayName) throws Exception {
        return newActor(venue, ControllableActor.class, displayName);
    }

    protected ActorRef newActor(String displayName) throws Exception {
        Venue nextVenue = venuesCyclicIterator.next();
        return newActor(nextVenue, displayName);
    }

    protected ControllableActor getActor(final ActorRef actorRef) throws Exception {
        // Polled through TestUtils.assertSucceedsEventually with a 10000 ms limit; the
        // NoSuchElementException is what a not-yet-found actor produces on each attempt.
        return (ControllableActor) TestUtils.assertSucceedsEventually(new Callable<Actor>() {
            @Override
            public Actor call() {
                // Venues are checked in list order and the first that reports the actor supplies
                // the instance.
                for (Venue venue : venues) {
                    if (venue.hasActor(actorRef)) {
                        return venue.getActor(actorRef);
                    }
                }
                throw new NoSuchElementException("Actor "+actorRef+" not found in any venue");
            }}, 10000);
    }

    protected Venue getVenueOfActor(final ActorRef actorRef) throws Exception {
        // Same search as getActor, but returns the hosting venue instead of the actor.
        return TestUtils.assertSucceedsEventually(new Callable<Venue>() {
            @Override
            public Venue call() {
                for (Venue venue : venues) {
                    if (venue.hasActor(actorRef)) {
                        return venue;
                    }
                }
                throw new NoSuchElementException("Actor "+actorRef+" not found in any venue");
            }}, 10000);
    }

    protected void assertAllTransitionsCompleteEventually(long timeout) throws Exception {
        // Each venue gets the full timeout in turn, so the total wait can reach venues.size()
        // times timeout.
        for (Venue venue : venues) {
            assertTransitionsCompleteEventually(venue, timeout);
        }
    }
    
}
