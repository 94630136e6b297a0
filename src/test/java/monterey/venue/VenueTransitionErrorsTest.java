/*
 * Tests that a single venue reports failed inbound-control requests to its outbound control under
 * each request's own transition id. Before each test a Mockito mock replaces the venue's outbound
 * control, so the tests verify the calls it receives. Moving or terminating an unknown actor,
 * creating an actor with an id already taken, and removing the primary broker are each expected to
 * bring an onTransitionError carrying an IllegalStateException.
 */
package monterey.venue;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;

import example.qa.controllable.ControllableActor;

import monterey.actor.ActorRef;
import monterey.actor.ActorSpec;
import monterey.venue.management.BasicActorRef;
import monterey.venue.management.TransitionId;
import monterey.venue.management.VenueId;
import monterey.venue.management.VenueOutboundControl;

import org.testng.Assert;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

/**
 * Operations that cannot be done report a transition error under their own transition id.
 */
public class VenueTransitionErrorsTest extends AbstractSingleVenueTest {

    private VenueOutboundControl outboundControl;

    /**
     * alwaysRun keeps this setup running even when group filters would skip it, so no test uses a
     * stale mock.
     */
    @BeforeMethod(alwaysRun = true)
    public void setOutboundControl() {
        outboundControl = mock(VenueOutboundControl.class);
        venue.setVenueOutboundControl(outboundControl);
    }

    @Test
    public void testMoveAndTerminateOfUnknownActorReportError() throws Exception {
        ActorRef unknown = new BasicActorRef("doesnotexist");
        TransitionId moveId = TransitionId.nextTransitionId();
        TransitionId terminateId = TransitionId.nextTransitionId();

        venue.getInboundControl().moveOutActor(moveId, unknown, new VenueId("othervenue"));
        venue.getInboundControl().terminateActor(terminateId, unknown, false);

        // Verified with a two-second timeout, so a report made after the calls return still
        // counts.
        verify(outboundControl, timeout(2000)).onTransitionError(eq(moveId), any(IllegalStateException.class));
        verify(outboundControl, timeout(2000)).onTransitionError(eq(terminateId), any(IllegalStateException.class));
    }

    @Test
    public void testCreatingActorWithTakenIdFailsAndReportsError() throws Exception {
        ActorRef existing = newActor(venue, new ActorSpec(ControllableActor.class.getName(), "first").id("taken"));
        TransitionId transitionId = TransitionId.nextTransitionId();
        try {
            // The create call throws as well as reporting, so the test needs both the caught
            // exception and the verified report.
            venue.getInboundControl().createActor(transitionId, "pojo", new ActorSpec(ControllableActor.class.getName(), "second").id("taken"));
            Assert.fail();
        } catch (IllegalStateException e) {
            // expected
        }
        verify(outboundControl).onTransitionError(eq(transitionId), any(IllegalStateException.class));
        // The actor already holding the id must not be announced under the failed transition, and
        // the venue must still hold only that one actor.
        verify(outboundControl, never()).onActorCreated(transitionId, existing);
        Assert.assertEquals(venue.getActorRefs().size(), 1);
    }

    @Test
    public void testRemovingPrimaryBrokerIsRefusedAndReported() throws Exception {
        TransitionId transitionId = TransitionId.nextTransitionId();
        venue.getInboundControl().removeBroker(transitionId, broker.getId());
        verify(outboundControl).onTransitionError(eq(transitionId), any(IllegalStateException.class));
        // After the refusal the broker is still the primary.
        Assert.assertEquals(venue.getInboundControl().getPrimaryBroker(), broker.getId());
    }
}
