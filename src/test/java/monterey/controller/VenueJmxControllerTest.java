/*
 * Exercises a venue's JMX management interface on the platform MBean server. Before each test a
 * mock broker and two venues that share it are started, and the first venue's MBean is found by
 * ObjectName. Tests create actors through the venue API, then read the venue's ActorIds and each
 * actor's Id, Status and Specification over JMX, or invoke the actor MBean's migrate and terminate
 * operations. Effects that happen asynchronously are polled with TestUtils.assertEventually up to
 * TIMEOUT. After each test both venues and then the broker are shut down.
 */
package monterey.controller;

import com.google.common.base.Objects;
import com.google.common.base.Supplier;
import com.google.common.base.Throwables;

import java.io.Serializable;
import java.lang.management.ManagementFactory;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectInstance;
import javax.management.ObjectName;

import monterey.actor.Actor;
import monterey.actor.ActorContext;
import monterey.actor.ActorRef;
import monterey.actor.ActorSpec;
import monterey.actor.MessageContext;
import monterey.actor.trait.Suspendable;
import monterey.actor.trait.Terminable;
import monterey.test.TestUtils;
import monterey.util.IdGenerator;
import monterey.venue.Venue;
import monterey.venue.jms.mockrunner.MockBroker;
import monterey.venue.jms.spi.Broker;
import monterey.venue.jms.spi.JmsAdmin;
import monterey.venue.management.ActorStatus;
import monterey.venue.management.TransitionId;
import monterey.venue.management.VenueId;

import org.testng.Assert;
import org.testng.annotations.AfterMethod;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

/**
 * Testing the venue controller.
 *
 */
public class VenueJmxControllerTest {

    /**
     * Limit passed to each of the Eventually helpers while waiting for asynchronous changes.
     */
    private static final int TIMEOUT = 10000;
    
    /**
     * The venues' MBeans are looked up on this JVM-wide server, so names must not collide between
     * venues.
     */
    protected MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
    /**
     * Pre-incremented, so the first actor id is "1"; setup does not reset it, so ids keep rising
     * across test methods run on the same instance.
     */
    private int counter = 0;
    
    private ObjectName venueName;
    protected Venue venue, venue2;
    protected JmsAdmin admin;
    protected Broker.BrokerFactory<?, ?> brokerFactory;
    protected Broker broker;

    @BeforeMethod(alwaysRun=true)
    public void constructVenue() throws Exception {
        // A fresh mock broker per test; both venues get an admin for the same broker id, which
        // lets migrate move an actor between them.
        brokerFactory = new MockBroker.MockBrokerFactory();
        broker = brokerFactory.newBroker(); broker.start();

        // The random suffix keeps the two venue ids, and so their MBean names, apart.
        venue = Venue.builder("test-venue-"+IdGenerator.makeRandomId(4)).jmsAdmin(brokerFactory.newJmsAdmin(broker.getId())).build();
        venue.start();
        
        venue2 = Venue.builder("test-venue-"+IdGenerator.makeRandomId(4)).jmsAdmin(brokerFactory.newJmsAdmin(broker.getId())).build();
        venue2.start();

        // iterator().next() throws NoSuchElementException if the venue registered no matching
        // MBean, which fails setup.
        Set<ObjectInstance> beans = mbs.queryMBeans(newVenueObjectName(venue.getId()), null);
        ObjectInstance venueInstance = beans.iterator().next();
        venueName = venueInstance.getObjectName();
    }

    @AfterMethod(alwaysRun=true)
    public void shutdownVenue() throws Exception {
        // Null checks cover a setup that failed part way; venues are shut down before the broker
        // they use.
        if (venue != null) venue.shutdown(TransitionId.nextTransitionId());
        if (venue2 != null) venue2.shutdown(TransitionId.nextTransitionId());
        if (broker != null) broker.shutdown();
    }
    
    @Test
    public void testRetrieveActorsWhenEmpty() throws Exception {
        String[] actorIds = (String[]) mbs.getAttribute(venueName, "ActorIds");
        Assert.assertEquals(Arrays.asList(actorIds), Collections.emptyList());
    }

    @Test
    public void testRetrieveActorIds() throws Exception {
        ActorRef actorRef = newActor();
        String[] actorIds = (String[]) mbs.getAttribute(venueName, "ActorIds");
        Assert.assertEquals(actorIds.length, 1);
        Assert.assertEquals(Arrays.asList(actorIds), Arrays.asList(actorRef.getId()));
    }

    @Test
    public void testRetrieveActorAttributes() throws Exception {
        ActorRef actorRef = newActor();
        ActorSpec expectedSpec = venue.getActorHandler(actorRef).getSpecification();
        
        // Manipulate with the MBean
        ObjectName actorName = findActorObjectName(actorRef.getId());

        Assert.assertEquals(mbs.getAttribute(actorName, "Id"), actorRef.getId());
        // Polled rather than read once, as the actor may not report RUNNING straight after
        // creation.
        assertHasAttributeValueEventually(actorName, "Status", ActorStatus.RUNNING.name(), TIMEOUT);
        Assert.assertEquals(mbs.getAttribute(actorName, "Specification"), expectedSpec);
    }

    @Test
    public void testRetrieveAndMigrateActorMBean() throws Exception {
        ActorRef actorRef = newActor();
        ObjectName actorName = findActorObjectName(actorRef.getId());

        Assert.assertEquals(mbs.getAttribute(actorName, "Id"), actorRef.getId());
        Assert.assertEquals(mbs.getAttribute(actorName, "Status"), ActorStatus.RUNNING.name());

        // The signature array names the two String parameters, the transition id and the target
        // venue id; JMX uses it to pick the operation.
        mbs.invoke(actorName, "migrate", new Object[] { TransitionId.nextTransitionId().getId(), venue2.getId().getId() }, new String[] { String.class.getName(), String.class.getName() });
        
        // Waits for the actor MBean to appear in venue2, then expects it running there and gone
        // from the first venue.
        ObjectName actorNameInVenue2 = assertHasActorMBeanEventually(venue2.getId(), actorRef.getId(), TIMEOUT);
        assertHasAttributeValueEventually(actorNameInVenue2, "Status", ActorStatus.RUNNING.name(), TIMEOUT);
        Assert.assertFalse(hasActorMBean(venue.getId(), actorRef.getId()));
    }
    
    @Test
    public void testTerminateActorMBean() throws Exception {
        ActorRef actorRef = newActor();
        ObjectName actorName = findActorObjectName(actorRef.getId());

        // The second argument is false for the boolean parameter, which is named by its primitive
        // type in the signature.
        mbs.invoke(actorName, "terminate", new Object[] { TransitionId.nextTransitionId().getId(), false }, new String[] { String.class.getName(), boolean.class.getName() });
        
        // Actor mbean will have been unregistered
        assertQueriedBeansEqualsEventually(newActorObjectName(venue.getId(), actorRef.getId()), Collections.emptySet(), TIMEOUT);
    }

    @Test
    public void testTerminateActorRemovesIt() throws Exception {
        ActorRef actorRef = newActor();
        String actorId = actorRef.getId();

        String[] preActorIds = (String[]) mbs.getAttribute(venueName, "ActorIds");
        Assert.assertEquals(Arrays.asList(preActorIds), Arrays.asList(actorId));
        
        // Manipulate with the MBean
        ObjectName actorName = findActorObjectName(actorId);

        mbs.invoke(actorName, "terminate", new Object[] { TransitionId.nextTransitionId().getId(), false }, new String[] { String.class.getName(), boolean.class.getName() });
        
        // Actor will have been removed from the venue
        assertHasAttributeValueEventually(venueName, "ActorIds", new String[0], TIMEOUT);
    }
    
    /**
     * Builds a spec from SuspendableTerminableActor's class name and the next counter value, e.g.
     * ("...SuspendableTerminableActor", "1") on the first call. It requests a ref for the spec,
     * creates the actor under a new transition id with the "pojo" string and null as last
     * argument, then calls getActor, whose result is dropped.
     */
    private ActorRef newActor() throws Exception {
        String id = Integer.toString(++counter);
        ActorSpec spec = new ActorSpec(SuspendableTerminableActor.class.getName(), id);
        ActorRef actorRef = venue.requestNewActor(spec);
        venue.createActor(TransitionId.nextTransitionId(), "pojo", spec, null);
        venue.getActor(actorRef);
        return actorRef;
    }
    
    private ObjectName findActorObjectName(String actorId) throws Exception {
        return findActorObjectName(venue.getId(), actorId);
    }
    
    /**
     * Throws NoSuchElementException when no actor MBean matches, so callers must know it exists.
     */
    private ObjectName findActorObjectName(VenueId venueId, String actorId) throws Exception {
        Set<ObjectInstance> beans = mbs.queryMBeans(newActorObjectName(venueId, actorId), null);
        ObjectInstance actorInstance = beans.iterator().next();
        return actorInstance.getObjectName();
    }
    
    private boolean hasActorMBean(VenueId venueId, String actorId) throws Exception {
        Set<ObjectInstance> beans = mbs.queryMBeans(newActorObjectName(venueId, actorId), null);
        return (beans.size() > 0);
    }
    
    /**
     * For array expectations the actual value is cast to Object[] and compared element by element;
     * other values use null-safe equality. Exceptions from getAttribute are rethrown unchecked.
     */
    private void assertHasAttributeValueEventually(final ObjectName objectName, final String attributeName, final Object expected, long timeout) {
        TestUtils.assertEventually(new Supplier<Boolean>() {
            @Override public Boolean get() {
                try {
                    Object actual = mbs.getAttribute(objectName, attributeName);
                    if (expected != null && expected.getClass().isArray()) {
                        return Arrays.equals((Object[])actual, (Object[])expected);
                    } else {
                        return Objects.equal(actual, expected);
                    }
                } catch (Exception e) {
                    throw Throwables.propagate(e);
                }
            }}, timeout);
    }
    
    /**
     * Compares the whole set of matching ObjectInstances with expected; the tests pass an empty
     * set to wait for unregistration.
     */
    private void assertQueriedBeansEqualsEventually(final ObjectName objectName, final Set<Object> expected, int timeout) {
        TestUtils.assertEventually(new Supplier<Boolean>() {
            @Override public Boolean get() {
                try {
                    return Objects.equal(mbs.queryMBeans(objectName, null), expected);
                } catch (Exception e) {
                    throw Throwables.propagate(e);
                }
            }}, timeout);
    }
    
    /**
     * Polls until the MBean exists, then returns its name; the lookup only runs after the wait has
     * succeeded.
     */
    private ObjectName assertHasActorMBeanEventually(final VenueId venueId, final String actorId, long timeout) throws Exception {
        TestUtils.assertEventually(new Supplier<Boolean>() {
            @Override public Boolean get() {
                try {
                    return hasActorMBean(venueId, actorId);
                } catch (Exception e) {
                    throw Throwables.propagate(e);
                }
            }}, timeout);
        return findActorObjectName(venueId, actorId);
    }
    
    private ObjectName newVenueObjectName(VenueId id) throws MalformedObjectNameException {
        // Hyphens are removed from the venue id, so an id such as a-b-c gives
        // monterey:type=Venue,id=abc.
        return new ObjectName("monterey:type=Venue,id="+id.getId().replaceAll("-", ""));
    }
    
    private ObjectName newActorObjectName(VenueId venueId, String actorId) throws MalformedObjectNameException {
        // For actor "1" in venue a-b-c this gives monterey:type=Actor,venue=abc,id=1.
        return new ObjectName("monterey:type=Actor,venue="+venueId.getId().replaceAll("-", "")+",id="+actorId);
    }
    
    /**
     * Does nothing; it implements Suspendable and Terminable so the venue's migrate and terminate
     * operations can act on it. It returns null from suspend.
     */
    public static class SuspendableTerminableActor implements Actor, Suspendable, Terminable {
        @Override public void init(ActorContext context) {}
        @Override public void onMessage(Object payload, MessageContext messageContext) {}
        @Override public void terminate(boolean force) {}
        @Override public void start(Object state) {}
        @Override public Serializable suspend() { return null; }
        @Override public void resume(Object state) {}
    }
}
