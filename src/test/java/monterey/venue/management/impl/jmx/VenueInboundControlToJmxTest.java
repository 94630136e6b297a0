/*
 * Checks that VenueInboundControlToJmx, reached through JMX, answers and forwards like the
 * VenueInboundControl it fronts. setUp mocks the server-side control, registers a VenueController
 * wrapping it in the platform MBean server, builds a VenueControllerMBean proxy for the venue's
 * ObjectName and gives that proxy to the client. Each test stubs the mock, calls the client,
 * asserts the returned value and verifies the exact number of calls the mock received. tearDown
 * unregisters the controller so the next setUp can register under the same name in the JVM-wide
 * server.
 */
package monterey.venue.management.impl.jmx;

import static org.testng.Assert.assertEquals;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.lang.management.ManagementFactory;
import java.util.Arrays;
import java.util.List;

import javax.management.JMX;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import monterey.actor.ActorRef;
import monterey.actor.ActorSpec;
import monterey.actor.ActorSpec.ActorMovability;
import monterey.venue.management.BasicActorRef;
import monterey.venue.management.BrokerId;
import monterey.venue.management.TransitionId;
import monterey.venue.management.VenueId;
import monterey.venue.management.VenueInboundControl;
import monterey.venue.management.jmx.VenueControllerMBean;
import monterey.venue.management.jmx.VenueInboundControlToJmx;

import org.mockito.Mockito;
import org.testng.annotations.AfterMethod;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

public class VenueInboundControlToJmxTest {

    /**
     * The JVM-wide platform server, shared by every test, is why each registration must be undone
     * in tearDown.
     */
    private MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
    
    private VenueController venueController;
    private VenueControllerMBean mbean;
    private ObjectName venueObjectName;
    private VenueInboundControl serverVenueInboundControl;
    private VenueId venueId = new VenueId("myVenueId");
    private VenueInboundControlToJmx clientVenueInboundControl;
    private BrokerId b1 = new BrokerId("b1");
    private BrokerId b2 = new BrokerId("b2");
    private ActorRef a1 = new BasicActorRef("a1");
    private ActorRef a2 = new BasicActorRef("a2");
    private ActorRef aDoesNotExist = new BasicActorRef("doesNotExist");
    private VenueId v2 = new VenueId("v2");
    /**
     * Created once per test instance and passed unchanged to every call, so verify can match it by
     * equality.
     */
    private TransitionId transitionId = TransitionId.nextTransitionId();
    
    @BeforeMethod(alwaysRun=true)
    public void setUp() throws Exception {
        serverVenueInboundControl = Mockito.mock(VenueInboundControl.class);
        // Stubbed before the controller is built and registered, so any venue id read during
        // construction or registration is myVenueId rather than Mockito's default null.
        Mockito.when(serverVenueInboundControl.getVenueId()).thenReturn(venueId);
        venueController = new VenueController(serverVenueInboundControl);
        venueController.register();
        
        venueObjectName = newVenueObjectName(venueId);
        // The proxy is built locally without contacting the server, so a wrong name would only
        // surface on the first call; false means it is not treated as a notification emitter.
        mbean = JMX.newMBeanProxy(mbs, venueObjectName, VenueControllerMBean.class, false);          
        clientVenueInboundControl = new VenueInboundControlToJmx(venueId, mbean);
    }
    
    @AfterMethod(alwaysRun=true)
    public void tearDown() throws Exception {
        // Guards against setUp failing before the controller was assigned.
        if (venueController != null) {
            venueController.unregister();
        }
    }

    @Test
    public void testVenueInboundControlOverJmxAnswersSameForGetters() throws Exception {
        ImmutableSet<ActorRef> actorRefs = ImmutableSet.of(a1, a2);
        List<String> actorIds = Arrays.asList(a1.getId(), a2.getId());
        List<BrokerId> brokerIds = Arrays.asList(b1, b2);

        assertEquals(clientVenueInboundControl.getVenueId(), serverVenueInboundControl.getVenueId());
        
        Mockito.when(serverVenueInboundControl.getActorIds()).thenReturn(actorIds);
        // The client derives its refs from the server's ids: ids a1 and a2 come back as the set of
        // refs a1 and a2, through one getActorIds call.
        assertEquals(clientVenueInboundControl.getActorRefs(), actorRefs);
        Mockito.verify(serverVenueInboundControl, Mockito.times(1)).getActorIds();

        Mockito.when(serverVenueInboundControl.getActorIds()).thenReturn(actorIds); 
        assertEquals(clientVenueInboundControl.getActorIds(), actorIds);
        // Verification counts are cumulative on the mock, so two means one call for getActorRefs
        // above plus one for getActorIds here.
        Mockito.verify(serverVenueInboundControl, Mockito.times(2)).getActorIds();
        
        Mockito.when(serverVenueInboundControl.getActorsMatching(ActorMovability.MOVABLE)).thenReturn(ImmutableSet.of(a1)); 
        assertEquals(clientVenueInboundControl.getActorsMatching(ActorMovability.MOVABLE), ImmutableSet.of(a1));
        // Mockito matches stubs and verifications by argument equality, so MOVABLE and IMMOVABLE
        // each have their own stub and their own count of one.
        Mockito.verify(serverVenueInboundControl, Mockito.times(1)).getActorsMatching(ActorMovability.MOVABLE);

        Mockito.when(serverVenueInboundControl.getActorsMatching(ActorMovability.IMMOVABLE)).thenReturn(ImmutableSet.of(a2)); 
        assertEquals(clientVenueInboundControl.getActorsMatching(ActorMovability.IMMOVABLE), ImmutableSet.of(a2));
        Mockito.verify(serverVenueInboundControl, Mockito.times(1)).getActorsMatching(ActorMovability.IMMOVABLE);

        // False is also Mockito's default for boolean, so here the verify is what proves the call
        // crossed JMX.
        Mockito.when(serverVenueInboundControl.hasActor(aDoesNotExist)).thenReturn(false); 
        assertEquals(clientVenueInboundControl.hasActor(aDoesNotExist), false);
        Mockito.verify(serverVenueInboundControl, Mockito.times(1)).hasActor(aDoesNotExist);

        Mockito.when(serverVenueInboundControl.hasActor(a1)).thenReturn(true); 
        assertEquals(clientVenueInboundControl.hasActor(a1), true);
        Mockito.verify(serverVenueInboundControl, Mockito.times(1)).hasActor(a1);

        // Each remaining getter follows the same pattern: stub a value, compare the client's
        // answer with it, and require exactly one forwarded call.
        Mockito.when(serverVenueInboundControl.getPrimaryBroker()).thenReturn(b1); 
        assertEquals(clientVenueInboundControl.getPrimaryBroker(), b1);
        Mockito.verify(serverVenueInboundControl, Mockito.times(1)).getPrimaryBroker();
        
        Mockito.when(serverVenueInboundControl.getBrokers()).thenReturn(brokerIds);
        assertEquals(clientVenueInboundControl.getBrokers(), brokerIds);
        Mockito.verify(serverVenueInboundControl, Mockito.times(1)).getBrokers();

        Mockito.when(serverVenueInboundControl.isRunning()).thenReturn(true);
        assertEquals(clientVenueInboundControl.isRunning(), true);
        Mockito.verify(serverVenueInboundControl, Mockito.times(1)).isRunning();
    }

    @Test
    public void testVenueInboundControlPassesAddBroker() throws Exception {
        // Void operations return nothing to compare, so only the forwarded call and its arguments
        // are checked.
        clientVenueInboundControl.addBroker(transitionId, b1);
        Mockito.verify(serverVenueInboundControl, Mockito.times(1)).addBroker(transitionId, b1);
    }

    @Test
    public void testVenueInboundControlPassesRemoveBroker() throws Exception {
        clientVenueInboundControl.removeBroker(transitionId, b1);
        Mockito.verify(serverVenueInboundControl, Mockito.times(1)).removeBroker(transitionId, b1);
    }

    @Test
    public void testVenueInboundControlPassesSwitchoverPrimaryBroker() throws Exception {
        clientVenueInboundControl.switchoverPrimaryBroker(transitionId, b1);
        Mockito.verify(serverVenueInboundControl, Mockito.times(1)).switchoverPrimaryBroker(transitionId, b1);
    }

    @Test
    public void testVenueInboundControlPassesMoveOutActor() throws Exception {
        clientVenueInboundControl.moveOutActor(transitionId, a1, v2);
        Mockito.verify(serverVenueInboundControl, Mockito.times(1)).moveOutActor(transitionId, a1, v2);
    }

    @Test
    public void testVenueInboundControlPassesTerminateActor() throws Exception {
        clientVenueInboundControl.terminateActor(transitionId, a1, true);
        Mockito.verify(serverVenueInboundControl, Mockito.times(1)).terminateActor(transitionId, a1, true);
    }

    @Test
    public void testVenueInboundControlPassesCreateActor() throws Exception {
        ActorSpec actorSpec = new ActorSpec("mytype", "mydisplayname", "mydescription", ImmutableMap.of("mykey", "myval"), ActorMovability.IMMOVABLE);
        // The stub matches only if the spec reaching the mock through the proxy equals this one;
        // otherwise the call returns null and the assertion below fails.
        Mockito.when(serverVenueInboundControl.createActor(transitionId, "myStrategy", actorSpec)).thenReturn(a1);
        ActorRef result = clientVenueInboundControl.createActor(transitionId, "myStrategy", actorSpec);
        assertEquals(result, a1);
        Mockito.verify(serverVenueInboundControl, Mockito.times(1)).createActor(transitionId, "myStrategy", actorSpec);
    }

    @Test
    public void testVenueInboundControlPassesInjectActorMessage() throws Exception {
        ActorRef actorRef = new BasicActorRef("ref1");
        String payload = "my payload";
        ActorRef pseudoSenderRef = new BasicActorRef("senderRef");
        clientVenueInboundControl.injectActorMessage(actorRef, payload, pseudoSenderRef);
        // The payload and both refs must arrive equal to the originals for this verify to match.
        Mockito.verify(serverVenueInboundControl, Mockito.times(1)).injectActorMessage(actorRef, payload, pseudoSenderRef);
    }

    @Test
    public void testVenueInboundControlPassesStart() throws Exception {
        clientVenueInboundControl.start(transitionId);
        Mockito.verify(serverVenueInboundControl, Mockito.times(1)).start(transitionId);
    }

    @Test
    public void testVenueInboundControlPassesShutdown() throws Exception {
        clientVenueInboundControl.shutdown(transitionId);
        Mockito.verify(serverVenueInboundControl, Mockito.times(1)).shutdown(transitionId);
    }
    
    private ObjectName newVenueObjectName(VenueId id) throws MalformedObjectNameException {
        // Hyphens are stripped from the id, so myVenueId gives "monterey:type=Venue,id=myVenueId"
        // unchanged, while an id such as "a-b" would give id=ab.
        return new ObjectName("monterey:type=Venue,id="+id.getId().replaceAll("-", ""));
    }

}
