/*
 * Base fixture: before each test it builds a broker factory and starts one broker, and after each
 * test it calls the factory's shutdownAll. Helpers create venues on a given primary broker, create
 * actors through a venue's inbound control, and poll until an actor instance appears or a venue
 * has no transition in progress. The factory defaults to a mock broker that uses the mode from
 * getActorMigrationMode; subclasses can override either method.
 */
package monterey.venue;

import java.util.Collections;
import java.util.concurrent.Callable;

import monterey.actor.Actor;
import monterey.actor.ActorRef;
import monterey.actor.ActorSpec;
import monterey.test.TestUtils;
import monterey.util.IdGenerator;
import monterey.venue.jms.mockrunner.MockBroker;
import monterey.venue.jms.spi.Broker;
import monterey.venue.jms.spi.JmsAdmin;
import monterey.venue.management.ActorMigrationMode;
import monterey.venue.management.BrokerId;
import monterey.venue.management.NodeDescriptions;
import monterey.venue.management.TransitionId;
import monterey.venue.management.impl.LoopbackVenueOutboundControl;

import org.testng.Assert;
import org.testng.annotations.AfterMethod;
import org.testng.annotations.BeforeMethod;

public abstract class AbstractVenueTest {

    protected static final long SLEEP_TIME = 500;

    protected Broker.BrokerFactory<?, ?> brokerFactory;
    protected Broker broker;

    @BeforeMethod(alwaysRun = true)
    protected void setUp() throws Exception {
        brokerFactory = initBrokerFactory();
        broker = brokerFactory.newBroker();
        broker.start();
    }

    @AfterMethod(alwaysRun = true)
    public void tearDown() throws Exception {
        // Guards against setUp having failed before the factory was assigned.
        if (brokerFactory != null) {
            brokerFactory.shutdownAll();
        }
    }

    protected ActorMigrationMode getActorMigrationMode() {
        return ActorMigrationMode.USE_BROKER_WITH_ATOMIC_SUBSCRIBER_SWITCH;
    }

    protected Broker.BrokerFactory<?, ?> initBrokerFactory() throws Exception {
        return new MockBroker.MockBrokerFactory(getActorMigrationMode());
    }

    protected Venue newVenue(BrokerId primaryBrokerId) throws Exception {
        // The JMS admin is bound to the given broker id, which is how a venue gets its primary
        // broker.
        JmsAdmin admin = brokerFactory.newJmsAdmin(primaryBrokerId);
        Venue venue = Venue.builder(IdGenerator.makeRandomId(8))
            .jmsAdmin(admin)
            .build();
        // Loopback outbound control feeds the venue's outbound control calls straight into its own
        // inbound control. It is attached before start().
        venue.setVenueOutboundControl(new LoopbackVenueOutboundControl(venue.getInboundControl()));
        venue.start();
        return venue;
    }

    protected ActorRef newActor(Venue venue, Class<? extends Actor> actorClazz, String displayName) throws Exception {
        return newActor(venue, new ActorSpec(actorClazz.getName(), displayName));
    }

    protected ActorRef newActor(Venue venue, ActorSpec spec) throws Exception {
        // Assigns a random id only when the spec has none, so callers can fix ids. The spec passed
        // in is changed in place.
        if (!spec.hasId()) spec.setId(IdGenerator.makeRandomId(8));
        // Each creation uses a fresh TransitionId.
        return venue.getInboundControl().createActor(TransitionId.nextTransitionId(), "pojo", spec);
    }

    protected Actor getActor(final Venue venue, final ActorRef actorRef) throws Exception {
        return TestUtils.assertSucceedsEventually(new Callable<Actor>() {
            @Override
            public Actor call() {
                Actor result = venue.getActor(actorRef);
                // A null result fails this assertion, so the poll repeats until the venue returns
                // the actor or 10000 ms pass.
                Assert.assertNotNull(result);
                return result;
            }}, 10000);
    }

    protected void assertTransitionsCompleteEventually(final Venue venue, long timeout) throws Exception {
        TestUtils.assertSucceedsEventually(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                // A venue counts as settled only when no actor is departing, arriving or buffering
                // and no transition is active; any non-empty collection fails the attempt and the
                // poll repeats.
                NodeDescriptions.VenueDescription descr = venue.getInboundControl().getVenueDescription();
                Assert.assertEquals(descr.actorsDeparting, Collections.emptySet());
                Assert.assertEquals(descr.actorsArriving, Collections.emptySet());
                Assert.assertEquals(descr.actorsBuffering, Collections.emptyMap());
                Assert.assertEquals(descr.activeTransitions, Collections.<TransitionId>emptySet());
                return null;
            }
        }, timeout);
    }
}
