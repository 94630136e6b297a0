/*
 * Checks what survives moving an actor from venue1 to venue2 when both share one broker: its toy
 * state, topic subscriptions, direct message delivery, metrics and custom metric properties. It
 * also checks that direct and published messages sent during the move each arrive once and in
 * order. Each test starts the move with moveOutActor on venue1's inbound control, naming venue2.
 * It then calls getActor on venue2, which polls until the actor has arrived, before inspecting the
 * resumed instance.
 */
package monterey.venue;

import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableMap;

import example.qa.controllable.ControllableActor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.management.openmbean.CompositeData;
import javax.management.openmbean.OpenDataException;

import monterey.actor.ActorRef;
import monterey.test.TestUtils;
import monterey.venue.management.TransitionId;
import monterey.venue.management.metrics.ActorMetrics;

import org.testng.Assert;
import org.testng.annotations.Test;

public class ActorAfterMigrationTest extends AbstractMultiVenueTest {

    private static final long TIMEOUT_MS = 10000;
    
    @Test
    public void testActorStatePreservedOnMigration() throws Exception {
        ActorRef actorRef = newActor(venue1, "myactor");
        ControllableActor actor = (ControllableActor) getActor(venue1, actorRef);
        actor.setToyState("abc");
        venue1.getInboundControl().moveOutActor(TransitionId.nextTransitionId(), actorRef, venue2.getId());
        // The lookup polls venue2, so the assertion runs only once the actor is present there.
        ControllableActor postResumeActor = (ControllableActor) getActor(venue2, actorRef);
        Assert.assertEquals(postResumeActor.getToyState(), "abc");
    }

    @Test
    public void testActorSubscriptionsPreservedOnMigration() throws Exception {
        ActorRef actorRef = newActor(venue1, "myactor");
        ControllableActor actor = (ControllableActor) getActor(venue1, actorRef);
        actor.subscribeTo("mytopic");
        actor.subscribeTo("mytopic2");
        venue1.getInboundControl().moveOutActor(TransitionId.nextTransitionId(), actorRef, venue2.getId());
        ControllableActor postResumeActor = (ControllableActor) getActor(venue2, actorRef);
        // The actor publishes to a topic it subscribed to before the move; receiving its own
        // message shows the subscription moved with it.
        postResumeActor.publishTo("mytopic", "msg1");
        postResumeActor.assertReceivedMessagesEventuallyEquals(Arrays.<Object>asList("msg1"), TIMEOUT_MS);
        // The received list is cumulative, so after the second topic the expected list is ["msg1",
        // "msg2"].
        postResumeActor.publishTo("mytopic2", "msg2");
        postResumeActor.assertReceivedMessagesEventuallyEquals(Arrays.<Object>asList("msg1", "msg2"), TIMEOUT_MS);
    }
    
    @Test
    public void testActorDirectMessagesDeliveredPostMigration() throws Exception {
        ActorRef actorRef = newActor(venue1, "myactor");
        venue1.getInboundControl().moveOutActor(TransitionId.nextTransitionId(), actorRef, venue2.getId());
        ControllableActor postResumeActor = (ControllableActor) getActor(venue2, actorRef);
        // The actor sends to its own ref after the move, so the ref must now route to venue2.
        postResumeActor.sendTo(actorRef, "msg1");
        postResumeActor.assertReceivedMessagesEventuallyEquals(Arrays.<Object>asList("msg1"), TIMEOUT_MS);
    }

    @Test
    public void testMessagesSentDuringMigrationArriveOnceInOrder() throws Exception {
        final ActorRef actorRef = newActor(venue1, "myactor");
        final ControllableActor actor = (ControllableActor) getActor(venue1, actorRef);
        // The sender lives in venue2, the move's destination, and exists before any traffic
        // starts.
        ControllableActor sender = (ControllableActor) getActor(venue2, newActor(venue2, "sender"));
        actor.subscribeTo("mytopic");
        final List<Object> expected = new ArrayList<Object>();
        for (int i = 0; i < 200; i++) {
            // The move starts at iteration 50 of 200, so 50 pairs go out before it and the rest
            // while or after it happens.
            if (i == 50) venue1.getInboundControl().moveOutActor(TransitionId.nextTransitionId(), actorRef, venue2.getId());
            sender.sendTo(actorRef, "direct" + i);
            sender.publishTo("mytopic", "published" + i);
            expected.add("direct" + i);
            expected.add("published" + i);
            // The 2 ms pause spreads the 200 iterations over at least 400 ms, so the traffic
            // overlaps the move.
            TestUtils.sleep(2);
        }
        final ControllableActor postResumeActor = (ControllableActor) getActor(venue2, actorRef);
        // Each stream, direct and published, must arrive whole and in order across both instances.
        TestUtils.assertEventually(new Supplier<Boolean>() {
            @Override public Boolean get() {
                // Concatenates the old instance's list and then the new one's. Loss or duplication
                // breaks equality, but interleaving between the two streams is not checked.
                List<Object> received = new ArrayList<Object>(actor.getReceivedMessages());
                received.addAll(postResumeActor.getReceivedMessages());
                for (String stream : Arrays.asList("direct", "published")) {
                    // Each stream must equal its expected 200 entries in order, for example
                    // direct0 to direct199.
                    if (!streamOf(received, stream).equals(streamOf(expected, stream))) return false;
                }
                return true;
            }
        }, TIMEOUT_MS);
    }

    /**
     * Filters by prefix and keeps the order. Every message is cast to String, and neither prefix
     * starts the other, so the two streams never overlap.
     */
    private static List<Object> streamOf(List<Object> messages, String prefix) {
        List<Object> result = new ArrayList<Object>();
        for (Object message : messages) {
            if (((String) message).startsWith(prefix)) result.add(message);
        }
        return result;
    }

    @Test
    public void testActorMetricsPreservedOnMigration() throws Exception {
        ActorRef actorRef = newActor(venue1, "myactor");
        ActorMetrics metrics = venue1.getAllActorMetrics().get(actorRef);
        // Records one inbound event straight on the metrics object, so the counts expected before
        // and after the move are 1 received and 0 sent.
        metrics.onInboundMessage(null);
        assertMetricsFor(actorRef, metrics, 1, 0);
        venue1.getInboundControl().moveOutActor(TransitionId.nextTransitionId(), actorRef, venue2.getId());
        getActor(venue2, actorRef);
        // Reads the metrics that venue2 now holds for the same ref; the counts must match those
        // taken on venue1.
        metrics = venue2.getAllActorMetrics().get(actorRef);
        assertMetricsFor(actorRef, metrics, 1, 0);
    }
    
    @Test
    public void testActorCustomMetricPropertiesPreservedOnMigration() throws Exception {
        ActorRef actorRef = newActor(venue1, "myactor");
        ControllableActor actor = (ControllableActor) getActor(venue1, actorRef);
        // A property set through the actor's metric support must appear in the venue's metrics map
        // for that actor, first on venue1 and then on venue2.
        actor.getMetricSupport().setProperty("key1", "val1");
        Assert.assertEquals(venue1.getAllActorMetrics().get(actorRef).getCustomProperties(), ImmutableMap.of("key1", "val1"));
        venue1.getInboundControl().moveOutActor(TransitionId.nextTransitionId(), actorRef, venue2.getId());
        getActor(venue2, actorRef);
        Assert.assertEquals(venue2.getAllActorMetrics().get(actorRef).getCustomProperties(), ImmutableMap.of("key1", "val1"));
    }

    public static void assertMetricsFor(ActorRef actorRef, ActorMetrics metrics, long expectedReceived, long expectedSent) throws OpenDataException {
        // Compares values read from the JMX composite data by key. The expected longs are boxed to
        // Long, so stored counts of any other numeric type would not compare equal.
        CompositeData data = metrics.toJmxCompositeData();
        Assert.assertEquals(data.get("actorId"), actorRef.getId());
        Assert.assertEquals(data.get("totalMessagesReceived"), expectedReceived);
        Assert.assertEquals(data.get("totalMessagesSent"), expectedSent);
    }

}
