/*
 * Checks that ActorSequencer, wrapping an ActorWrapper built for a ControllableActor, counts each
 * delivered message in both the actor and venue metrics and passes the payload to the actor. It
 * also checks that once the sequencer is suspended or terminated, delivery fails with
 * IllegalStateException and the actor receives nothing. Each test calls start first, because the
 * wrapper only creates the actor instance on start.
 */
package monterey.actor.impl;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.testng.Assert.assertEquals;
import static org.testng.Assert.fail;

import example.qa.controllable.ControllableActor;

import java.util.Arrays;
import java.util.Collections;

import monterey.actor.ActorContext;
import monterey.actor.ActorRef;
import monterey.actor.ActorSpec;
import monterey.actor.MessageContext;
import monterey.actor.factory.pojo.PojoFactory;
import monterey.venue.management.ActorStatus;
import monterey.venue.management.BasicActorRef;
import monterey.venue.management.VenueId;
import monterey.venue.management.metrics.ActorMetrics;
import monterey.venue.management.metrics.VenueMetrics;

import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

public class ActorSequencerTest {

	private ActorContext actorContext;
	private ActorWrapper actorWrapper;
	private ActorSequencer actorSequencer;
	private MessageContext messageContext;
	private ControllableActor actorInstance;
	
	private ActorMetrics actorMetrics;
	private VenueMetrics venueMetrics;

	@BeforeMethod(alwaysRun = true)
	public void setUp() throws Exception {
		ActorRef actorRef = new BasicActorRef("myref");
		actorContext = mock(ActorContext.class);

		// The stubbed context reports the same ref whose id is copied into the spec, so the
		// context, the spec and the wrapper all name one actor.
		when(actorContext.getSelf()).thenReturn(actorRef);

		ActorSpec actorSpec = new ActorSpec(ControllableActor.class.getName(), "myactor");
		actorSpec.setId(actorRef.getId());
		actorWrapper = new ActorWrapper(new PojoFactory(), actorSpec, actorRef);
		actorMetrics = new ActorMetrics(actorRef, ActorStatus.RUNNING);
		venueMetrics = new VenueMetrics(new VenueId("myvenue"));
		// The tests later read the same metrics objects that the sequencer is given here, to see
		// what it counted.
		actorSequencer = new ActorSequencer(actorWrapper, actorMetrics, venueMetrics);
		
		// This mock is never stubbed; the tests only pass it through to onMessage.
		messageContext = mock(MessageContext.class);
	}
	
	@Test
	public void testOnMessageTriggersUpdatesVenueMetrics() {
		actorSequencer.start(actorContext, null);
		actorSequencer.onMessage("mypayload", messageContext);
		assertEquals(1L, venueMetrics.getTotalMessagesReceived());
		// The sent count stays at zero because the test only receives a message and the actor does
		// not send one.
		assertEquals(0L, venueMetrics.getTotalMessagesSent());
	}

	@Test
	public void testOnMessageTriggersUpdatesActorMetrics() {
		actorSequencer.start(actorContext, null);
		actorSequencer.onMessage("mypayload", messageContext);
		assertEquals(1L, actorMetrics.getTotalMessagesReceived());
		assertEquals(0L, actorMetrics.getTotalMessagesSent());
	}

	@Test
	public void testOnMessagePassedThroughToActor() throws Exception {
		actorSequencer.start(actorContext, null);
		actorSequencer.onMessage("mypayload", messageContext);
		actorInstance = (ControllableActor) actorWrapper.getActor();
		assertEquals(actorInstance.getReceivedMessages(), Arrays.asList("mypayload"));
	}

	@Test
	public void testOnMessageNeverCalledAfterSuspend() throws Exception {
		actorSequencer.start(actorContext, null);
		// The actor is fetched before suspend, because ActorWrapperTest shows that suspend sets
		// the wrapped actor to null.
		actorInstance = (ControllableActor) actorWrapper.getActor();
		actorSequencer.suspend();
		try {
			actorSequencer.onMessage("mypayload", messageContext);
			fail();
		} catch (IllegalStateException e) {
			// expected
		}
		assertEquals(actorInstance.getReceivedMessages(), Collections.emptyList());
	}

	@Test
	public void testOnMessageNeverCalledAfterTerminate() throws Exception {
		actorSequencer.start(actorContext, null);
		actorInstance = (ControllableActor) actorWrapper.getActor();
		// A non-forced terminate is enough to make the later onMessage call fail.
		actorSequencer.terminate(false);
		try {
			actorSequencer.onMessage("mypayload", messageContext);
			fail();
		} catch (IllegalStateException e) {
			// expected
		}
		assertEquals(actorInstance.getReceivedMessages(), Collections.emptyList());
	}

}
