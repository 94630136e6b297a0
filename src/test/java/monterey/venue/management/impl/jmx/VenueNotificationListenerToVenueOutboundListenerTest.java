/*
 * Checks that a VenueNotificationListenerToVenueOutboundListener, subscribed to a venue's JMX
 * notifications on the platform MBean server, turns each venue event into exactly one matching
 * call on a mocked VenueOutboundControl. setUp registers a VenueController backed by a mocked
 * inbound control, then subscribes the listener under the venue's ObjectName, and tearDown
 * unregisters the controller. The test fires each event through the controller and verifies the
 * mock straight after it, so every notification must already have been delivered when the
 * controller call returns.
 */
package monterey.venue.management.impl.jmx;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import monterey.actor.ActorRef;
import monterey.venue.management.BasicActorRef;
import monterey.venue.management.BrokerId;
import monterey.venue.management.TransitionId;
import monterey.venue.management.VenueId;
import monterey.venue.management.VenueInboundControl;
import monterey.venue.management.VenueOutboundControl;
import monterey.venue.management.jmx.VenueNotificationListenerToVenueOutboundListener;
import monterey.venue.management.metrics.VenueMetrics;

import org.mockito.ArgumentCaptor;
import org.mockito.Matchers;
import org.mockito.Mockito;
import org.mockito.internal.matchers.Equals;
import org.testng.Assert;
import org.testng.annotations.AfterMethod;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

public class VenueNotificationListenerToVenueOutboundListenerTest {
    /**
     * The platform server is shared by the whole JVM, so registrations made here outlive the test
     * unless tearDown removes them.
     */
    private MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
    private VenueController venueController;
    private ObjectName venueObjectName;
    private VenueOutboundControl venueOutboundControl;
    private VenueId venueId = new VenueId("myVenueId");
    private VenueNotificationListenerToVenueOutboundListener notificationListener;
    private BrokerId b1 = new BrokerId("b1");
    private ActorRef a1 = new BasicActorRef("a1");
    /**
     * One transition id is reused for every event, so each verification matches on the same value.
     */
    private TransitionId transitionId = TransitionId.nextTransitionId();

    @BeforeMethod(alwaysRun=true)
    public void setUp() throws Exception {
        venueOutboundControl = Mockito.mock(VenueOutboundControl.class);
        VenueInboundControl venueInboundControl = Mockito.mock(VenueInboundControl.class);
        // The controller takes its venue id from this stub, and that id must match the one
        // newVenueObjectName builds below, or the subscription finds no MBean.
        Mockito.when(venueInboundControl.getVenueId()).thenReturn(venueId);
        
        venueController = new VenueController(venueInboundControl);
        // Registration has to come before addNotificationListener, which fails on an ObjectName
        // that has no registered MBean.
        venueController.register();

        venueObjectName = newVenueObjectName(venueId);
        notificationListener = new VenueNotificationListenerToVenueOutboundListener(venueOutboundControl);
        mbs.addNotificationListener(venueObjectName, notificationListener, null, null);
    }

    @AfterMethod(alwaysRun=true)
    public void tearDown() throws Exception {
        // The null check covers a setUp that failed before the controller existed; unregistering
        // lets the next setUp start without this registration.
        if (venueController != null) venueController.unregister();
    }
    
    @Test
    public void testVenueOutboundListenerCalledOnJmxNotifcations() throws Exception {
        // The metrics report is sent but not verified; it only has to pass through without
        // breaking the calls that follow.
        venueController.onVenueMetricsReport(new VenueMetrics(venueId));
        
        venueController.onActorCreated(transitionId, a1);
        // times(1) also confirms that the listener does not forward the same notification twice.
        Mockito.verify(venueOutboundControl, Mockito.times(1)).onActorCreated(transitionId, a1);

        venueController.onActorMoveInComplete(transitionId, a1);
        Mockito.verify(venueOutboundControl, Mockito.times(1)).onActorMoveInComplete(transitionId, a1);
        
        venueController.onActorMoveOutComplete(transitionId, a1);
        Mockito.verify(venueOutboundControl, Mockito.times(1)).onActorMoveOutComplete(transitionId, a1);

        venueController.onActorTerminated(transitionId, a1);
        Mockito.verify(venueOutboundControl, Mockito.times(1)).onActorTerminated(transitionId, a1);
        
        venueController.onBrokerSwitchedOver(transitionId, b1);
        Mockito.verify(venueOutboundControl, Mockito.times(1)).onBrokerSwitchedOver(transitionId, b1);

        venueController.onBrokerAdded(transitionId, b1);
        Mockito.verify(venueOutboundControl, Mockito.times(1)).onBrokerAdded(transitionId, b1);

        venueController.onBrokerRemoved(transitionId, b1);
        Mockito.verify(venueOutboundControl, Mockito.times(1)).onBrokerRemoved(transitionId, b1);
        
        venueController.onVenueStarted(transitionId);
        Mockito.verify(venueOutboundControl, Mockito.times(1)).onVenueStarted(transitionId);
        
        // The error arrives wrapped: its message holds the TransitionId
        // and its cause is the original exception
        venueController.onTransitionError(transitionId, new Exception("my simulated failure"));
        ArgumentCaptor<Throwable> causeArgument = ArgumentCaptor.forClass(Throwable.class);
        // The transition id is matched by equality, while the Throwable is captured so that its
        // message and cause can be checked below.
        Mockito.verify(venueOutboundControl, Mockito.times(1)).onTransitionError((TransitionId) Matchers.argThat(new Equals(transitionId)), causeArgument.capture());
        Assert.assertTrue(causeArgument.getValue().getMessage().contains(transitionId.getId()), ""+causeArgument.getValue());
        Assert.assertTrue(causeArgument.getValue().getCause().getMessage().contains("my simulated failure"), ""+causeArgument.getValue());
    }
    
    private ObjectName newVenueObjectName(VenueId id) throws MalformedObjectNameException {
        // Hyphens are stripped from the id, so "a-b-c" gives "monterey:type=Venue,id=abc";
        // "myVenueId" has none and stays unchanged.
        return new ObjectName("monterey:type=Venue,id="+id.getId().replaceAll("-", ""));
    }
}
