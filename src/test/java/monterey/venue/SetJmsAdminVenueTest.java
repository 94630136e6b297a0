/*
 * Abstract TestNG base class that checks how a venue gets its JmsAdmin: either it is passed to the
 * builder, or it is set later by broker type name through the inbound control. A subclass supplies
 * the broker type name and a broker factory. setUp starts one broker and builds a JmsAdmin for
 * that broker's id, and the tests of the TestNG test share both. Each test builds a fresh venue in
 * the shared field and calls protoStart before setBrokerType or start. shutdownVenue clears the
 * venue after each method, tearDown shuts down every broker the factory made, and each successful
 * setup ends by passing one message between two actors.
 */
package monterey.venue;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import example.qa.controllable.ControllableActor;

import java.util.Collections;

import monterey.actor.ActorRef;
import monterey.actor.ActorSpec;
import monterey.util.IdGenerator;
import monterey.venue.jms.spi.Broker;
import monterey.venue.jms.spi.JmsAdmin;
import monterey.venue.management.ActorMigrationMode;
import monterey.venue.management.TransitionId;

import org.testng.annotations.AfterMethod;
import org.testng.annotations.AfterTest;
import org.testng.annotations.BeforeTest;
import org.testng.annotations.Test;

public abstract class SetJmsAdminVenueTest {
    /**
     * Upper bound on how long assertActorsCanCommunicate waits for the message to reach the second
     * actor.
     */
    private static final long TIMEOUT_MS = 10000L;

    private Broker.BrokerFactory<?, ?> brokerFactory;
    private Venue venue;
    private String brokerType;
    private Broker broker;
    private JmsAdmin jmsAdmin;

    protected abstract String getBrokerType();

    protected abstract Broker.BrokerFactory<?, ?> initBrokerFactory() throws Exception;

    /**
     * Default value sent as the "actor.migration.mode" property every time a test calls
     * setBrokerType; subclasses may override it.
     */
    protected ActorMigrationMode getActorMigrationMode() {
        return ActorMigrationMode.USE_DURABLE_SUBSCRIPTION;
    }

    @BeforeTest(alwaysRun = true)
    public void setUp() throws Exception {
        // The broker is started before the JmsAdmin is built, and the admin is tied to that
        // broker's id, so tests that pass jmsAdmin to the builder get an admin that already has a
        // broker.
        brokerType = getBrokerType();

        brokerFactory = initBrokerFactory();
        broker = brokerFactory.newBroker();
        broker.start();

        jmsAdmin = brokerFactory.newJmsAdmin(broker.getId());
    }

    /**
     * Each test builds its own venue in the shared field, so each is shut down after its test.
     */
    @AfterMethod(alwaysRun = true)
    public void shutdownVenue() throws Exception {
        if (venue != null) {
            venue.shutdown(TransitionId.nextTransitionId());
            venue = null;
        }
    }

    @AfterTest(alwaysRun = true)
    public void tearDown() throws Exception {
        // The try/finally makes sure the factory's brokers are shut down even if shutting down the
        // venue throws. The venue is normally already null here, because shutdownVenue runs after
        // each method.
        try {
            if (venue != null) {
                venue.shutdown(TransitionId.nextTransitionId());
            }
        } finally {
            if (brokerFactory != null) brokerFactory.shutdownAll();
        }
    }

    /**
     * The builder gets no JmsAdmin and no broker type is set, so start is expected to fail with a
     * NullPointerException.
     */
    @Test(expectedExceptions = NullPointerException.class)
    public void testNoJmsAdminCausesStartFailure() throws Exception {
        venue = Venue.builder(IdGenerator.makeRandomId(8)).build();
        venue.protoStart();
        venue.start(TransitionId.nextTransitionId());
    }

    /**
     * A broker type name the venue does not recognise is expected to be rejected with
     * IllegalArgumentException.
     */
    @Test(expectedExceptions = IllegalArgumentException.class)
    public void testSetJmsAdminToUnknownTypeFails() throws Exception {
        venue = Venue.builder(IdGenerator.makeRandomId(8)).build();
        venue.protoStart();
        venue.getInboundControl().setBrokerType("wrongname", Collections.<String, String>emptyMap());
    }

    /**
     * After start, setBrokerType is expected to throw IllegalStateException even with a valid
     * type.
     */
    @Test(expectedExceptions = IllegalStateException.class)
    public void testSetJmsAdminAfterStartFails() throws Exception {
        venue = Venue.builder(IdGenerator.makeRandomId(8)).jmsAdmin(jmsAdmin).build();
        venue.protoStart();
        venue.start(TransitionId.nextTransitionId());
        venue.getInboundControl().setBrokerType(brokerType,
                ImmutableMap.of("actor.migration.mode", getActorMigrationMode().toString()));
    }

    /**
     * The builder got an admin already bound to the running broker, so replacing it is expected to
     * throw IllegalStateException even before start.
     */
    @Test(expectedExceptions = IllegalStateException.class)
    public void testResetPopulatedJmsAdminFails() throws Exception {
        venue = Venue.builder(IdGenerator.makeRandomId(8)).jmsAdmin(jmsAdmin).build();
        venue.protoStart();
        venue.getInboundControl().setBrokerType(brokerType,
                ImmutableMap.of("actor.migration.mode", getActorMigrationMode().toString()));
    }

    /**
     * Unlike the populated case, an empty admin from newEmptyJmsAdmin may be replaced by type
     * before start.
     */
    @Test
    public void testResetUnpopulatedJmsAdminSucceeds() throws Exception {
        JmsAdmin emptyJmsAdmin = brokerFactory.newEmptyJmsAdmin();
        venue = Venue.builder(IdGenerator.makeRandomId(8)).jmsAdmin(emptyJmsAdmin).build();
        venue.protoStart();
        venue.getInboundControl().setBrokerType(brokerType,
                ImmutableMap.of("actor.migration.mode", getActorMigrationMode().toString()));
        // Attaches the broker started in setUp, so the admin chosen by type has a broker to use
        // when the venue starts.
        venue.getInboundControl().addBroker(TransitionId.nextTransitionId(), broker.getId());
        venue.start(TransitionId.nextTransitionId());

        assertActorsCanCommunicate();
    }

    @Test
    public void testSetJmsAdminSucceeds() throws Exception {
        venue = Venue.builder(IdGenerator.makeRandomId(8)).build();
        venue.protoStart();
        venue.getInboundControl().setBrokerType(brokerType,
                ImmutableMap.of("actor.migration.mode", getActorMigrationMode().toString()));
        venue.getInboundControl().addBroker(TransitionId.nextTransitionId(), broker.getId());
        venue.start(TransitionId.nextTransitionId());

        assertActorsCanCommunicate();
    }

    /**
     * Creates two ControllableActor instances through the "pojo" actor type with random
     * four-character ids; both specs share the name "actor1" and only their ids differ. The method
     * then sends "abc" from the first to the second and waits until the second has received
     * exactly that list.
     */
    protected void assertActorsCanCommunicate() throws Exception {
        ActorSpec spec1 = new ActorSpec(ControllableActor.class.getCanonicalName(), "actor1");
        spec1.setId(IdGenerator.makeRandomId(4));
        ActorRef ref1 = venue.getInboundControl().createActor(TransitionId.nextTransitionId(), "pojo", spec1);

        ActorSpec spec2 = new ActorSpec(ControllableActor.class.getCanonicalName(), "actor1");
        spec2.setId(IdGenerator.makeRandomId(4));
        ActorRef ref2 = venue.getInboundControl().createActor(TransitionId.nextTransitionId(), "pojo", spec2);

        // getActor returns the live local instance, which lets the test drive it directly.
        ControllableActor a1 = (ControllableActor) venue.getActor(ref1);
        ControllableActor a2 = (ControllableActor) venue.getActor(ref2);

        a1.sendTo(ref2, "abc");
        a2.assertReceivedMessagesEventuallyEquals(ImmutableList.of("abc"), TIMEOUT_MS);
    }
}
