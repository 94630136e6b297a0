/*
 * Tests for venue-level and per-actor metrics, run on venue1 and venue2 from
 * AbstractMultiVenueTest. Covered are actor counts, totals of sent and received messages, queue
 * lengths, up time, processing time, custom properties and custom metric providers. The nested
 * actor classes count down a CountDownLatch in onMessage, so a test can wait until delivery has
 * happened before it reads the counters. Actor creation, delivery and moves are asynchronous, so
 * many checks poll through assertSucceedsEventually until they pass or TIMEOUT_MS runs out.
 */
package monterey.venue;

import static java.util.Collections.singleton;
import static monterey.test.TestUtils.assertSucceedsEventually;
import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertTrue;

import com.google.common.collect.ImmutableMap;

import example.qa.controllable.Commands.NoopCommand;
import example.qa.controllable.Commands.SleepCommand;
import example.qa.controllable.ControllableActor;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import monterey.actor.Actor;
import monterey.actor.ActorContext;
import monterey.actor.ActorRef;
import monterey.actor.MessageContext;
import monterey.actor.MetricProvider;
import monterey.venue.management.TransitionId;
import monterey.venue.management.metrics.ActorMetrics;
import monterey.venue.management.metrics.VenueMetrics;

import org.testng.annotations.Test;

public class VenueMetricsTest extends AbstractMultiVenueTest {
    /**
     * Polling limit, in milliseconds, for every "Eventually" helper below.
     */
    private static final long TIMEOUT_MS = 2000;
    /**
     * Slack allowed above the measured up time, to cover the delay between computing the
     * expectation and reading the metric.
     */
    private static final long SMALL_OVERHEAD_MS = 500;

    @Test
    public void testVenueMetricIncludesNumberOfActors() throws Exception {
        assertVenueMetricsNumActors(venue1, 0);
        assertVenueMetricsNumActors(venue2, 0);

        // After add some actors, should increase
        ActorRef ref1 = newActor(venue1, "1");
        ActorRef ref2 = newActor(venue1, "2");
        ActorRef ref3 = newActor(venue1, "3");
        // Actor creation is async, so assert eventually.
        assertVenueMetricsNumActorsEventually(venue1, 3);

        // After actor commits suicide, should be reduced
        getActor(venue1, ref1).commitSuicide();
        assertVenueMetricsNumActorsEventually(venue1, 2);

        // After actor terminated, should be reduced
        venue1.getInboundControl().terminateActor(TransitionId.nextTransitionId(), ref2, false);
        assertVenueMetricsNumActorsEventually(venue1, 1);

        // After actor moved, should be reduced
        venue1.getInboundControl().moveOutActor(TransitionId.nextTransitionId(), ref3, venue2.getId());
        assertVenueMetricsNumActorsEventually(venue1, 0);
        // The move shows up on both sides: venue1 drops to zero and venue2 counts the moved actor.
        assertVenueMetricsNumActorsEventually(venue2, 1);
    }

    @Test
    public void testWhenMessageReceivedThenVenueMetricsUpdated() throws Exception {
        // Totals are read first and only the change is asserted, so activity that happened earlier
        // in the venue does not affect the result.
        long initialTotalMessagesReceived = venue1.getVenueMetrics().getTotalMessagesReceived();
        long initialTotalMessagesSent = venue1.getVenueMetrics().getTotalMessagesSent();
        ActorRef actorRef = newActor(venue1, SinkActor.class, "someactor" + System.nanoTime());
        SinkActor actor = (SinkActor) venue1.getActor(actorRef);
        // A send to itself counts once as sent and once as received, so each total grows by
        // exactly 1.
        actor.context.sendTo(actorRef, "pointToPoint");
        assertTrue(actor.finished.await(5, TimeUnit.SECONDS));
        assertVenueTotalMessagesReceived(initialTotalMessagesReceived + 1);
        assertVenueTotalMessagesSent(initialTotalMessagesSent + 1);
    }

    /**
     * Test actor for custom metric properties. init sets key1 to key3, the first message clears
     * key1, the second clears all of them, and later messages change nothing. The test assigns
     * finished before each send, because onMessage counts it down.
     */
    public static class PropertyMetricsActor implements Actor {
        private ActorContext context;
        private CountDownLatch finished;
        /**
         * Number of messages handled so far; it chooses which clearing step runs.
         */
        int i = 0;

        @Override
        public void init(ActorContext context) {
            this.context = context;
            context.getMetricSupport().setProperty("key1", "val1");
            context.getMetricSupport().setProperty("key2", "val2");
            context.getMetricSupport().setProperty("key3", "val3");
        }

        @Override
        public void onMessage(Object payload, MessageContext messageContext) {
            if (i == 0) {
                context.getMetricSupport().clearProperty("key1");
            } else if (i == 1) {
                context.getMetricSupport().clearAllProperties();
            }
            finished.countDown();
            i++;
        }
    }

    @Test
    public void testActorMetricProperties() throws Exception {
        ActorRef actorRef = newActor(venue1, PropertyMetricsActor.class, "someactor" + System.nanoTime());
        PropertyMetricsActor actor = (PropertyMetricsActor) venue1.getActor(actorRef);

        // Properties set in init are visible right after creation, before any message is sent.
        Map<String, String> actorProperties = venue1.getAllActorMetrics().get(actorRef).getCustomProperties();
        assertEquals(actorProperties, ImmutableMap.of("key1", "val1", "key2", "val2", "key3", "val3"));

        // Test that one cleared property disappears
        actor.finished = new CountDownLatch(1);
        // The payload is ignored; this first message (i == 0) removes only key1.
        actor.context.sendTo(actorRef, "ignored");
        assertTrue(actor.finished.await(5, TimeUnit.SECONDS));
        actorProperties = venue1.getAllActorMetrics().get(actorRef).getCustomProperties();
        assertEquals(actorProperties, ImmutableMap.of("key2", "val2", "key3", "val3"));

        // Test that all cleared properties disappear
        actor.finished = new CountDownLatch(1);
        // This second message (i == 1) clears every property, so an empty map is expected.
        actor.context.sendTo(actorRef, "ignored");
        assertTrue(actor.finished.await(5, TimeUnit.SECONDS));
        actorProperties = venue1.getAllActorMetrics().get(actorRef).getCustomProperties();
        assertTrue(actor.finished.await(5, TimeUnit.SECONDS));
        assertEquals(actorProperties, Collections.<String, String>emptyMap());
    }

    public static class End implements Serializable {
    }

    /**
     * Test actor that counts received payloads per class canonical name in messageClasses, stores
     * the counts as decimal strings, and exposes the map through a MetricProvider. An End payload
     * clears the provider and stops counting. Later messages only count down the latch, and
     * finished must be set before any send or onMessage throws.
     */
    public static class MessageDetailActor implements Actor {
        private ActorContext context;
        private CountDownLatch finished;
        /**
         * Once true, getMetrics throws, so the test fails if the venue calls the provider after
         * clearMetricProvider.
         */
        private boolean providingEnded = false;
        private final Map<String, String> messageClasses = new HashMap<String, String>();

        @Override
        public void init(ActorContext context) {
            this.context = context;
            context.getMetricSupport().setMetricProvider(new MetricProvider() {
                @Override
                public Map<String, String> getMetrics() {
                    if (providingEnded) {
                        throw new IllegalStateException("Metric provider called after being cleared");
                    }
                    // A read-only view of the live map, so each refresh sees the latest counts.
                    return Collections.unmodifiableMap(messageClasses);
                }
            });
        }

        @Override
        public void onMessage(Object payload, MessageContext messageContext) {
            if (finished == null) {
                throw new IllegalStateException("Please initialise finished to the number of messages you expect before sending messages");
            }
            if (!providingEnded) {
                if (payload.getClass().equals(End.class)) {
                    providingEnded = true;
                    context.getMetricSupport().clearMetricProvider();
                } else {
                    String messageClass = payload.getClass().getCanonicalName();
                    // The first payload of a class stores "0" so that the increment below gives
                    // "1".
                    if (!messageClasses.containsKey(messageClass)) {
                        messageClasses.put(messageClass, new Integer(0).toString());
                    }
                    // Example: the second Integer reads "1", parses it to 1, adds 1 and stores
                    // "2".
                    messageClasses.put(messageClass, "" + (Integer.parseInt(messageClasses.get(messageClass)) + 1));
                }
            }
            finished.countDown();
        }
    }

    @Test
    public void testActorCustomMetrics() throws Exception {
        ActorRef actorRef = newActor(venue1, MessageDetailActor.class, "someactor" + System.nanoTime());
        MessageDetailActor actor = (MessageDetailActor) venue1.getActor(actorRef);
        actor.finished = new CountDownLatch(3);
        actor.context.sendTo(actorRef, "pointToPoint");
        actor.context.sendTo(actorRef, new Integer(1));
        actor.context.sendTo(actorRef, new Integer(2));
        // The three messages are one String and two Integers, which gives String "1" and Integer
        // "2".
        assertTrue(actor.finished.await(5, TimeUnit.SECONDS));
        ActorMetrics actorMetrics = venue1.getAllActorMetrics().get(actorRef);
        // refreshMetrics pulls the provider's current map before getCustomMetrics reads it.
        actorMetrics.refreshMetrics();
        Map<String, ? extends Object> customActorMetrics = actorMetrics.getCustomMetrics();
        assertEquals(customActorMetrics, ImmutableMap.of(String.class.getCanonicalName(), "1", Integer.class.getCanonicalName(), "2"));

        // After end message is sent the metric provider is cleared, so custom metrics are empty
        actor.finished = new CountDownLatch(3);
        // End clears the provider. The String and Integer after it are not counted, but they still
        // count down the latch, so the await covers all three.
        actor.context.sendTo(actorRef, new End());
        actor.context.sendTo(actorRef, "test2");
        actor.context.sendTo(actorRef, new Integer(2));
        assertTrue(actor.finished.await(5, TimeUnit.SECONDS));
        actorMetrics.refreshMetrics();
        customActorMetrics = actorMetrics.getCustomMetrics();
        assertEquals(customActorMetrics, Collections.<String, String>emptyMap());

        // But actor itself still holds the counts from before the end message
        assertEquals(actor.messageClasses.get(String.class.getCanonicalName()), "1");
        assertEquals(actor.messageClasses.get(Integer.class.getCanonicalName()), "2");
    }

    /**
     * A provider that throws must not make getAllActorMetrics throw; the catch turns any exception
     * into a failed assertion.
     */
    @Test
    public void testActorCustomMetricsExceptionHandling() throws Exception {
        ActorRef actorRef = newActor(venue1, ControllableActor.class, "someactor" + System.nanoTime());
        ControllableActor actor = (ControllableActor) venue1.getActor(actorRef);

        // The provider is installed from the test thread through the actor's metric support after
        // the actor already exists.
        actor.getMetricSupport().setMetricProvider(new MetricProvider() {
            @Override
            public Map<String, String> getMetrics() {
                throw new IllegalStateException("fail");
            }
        });

        try {
            venue1.getAllActorMetrics();
        } catch (Exception e) {
            assertTrue(false, "Should not throw exceptions");
        }
    }

    @Test
    public void testWhenPointToPointMessageSentThenVenueMetricsUpdated() throws Exception {
        long initialTotalMessagesReceived = venue1.getVenueMetrics().getTotalMessagesReceived();
        long initialTotalMessagesSent = venue1.getVenueMetrics().getTotalMessagesSent();
        ActorRef pointToPointActorRef = newActor(venue1, PointToPointActor.class, "someactor" + System.nanoTime());
        PointToPointActor pointToPointActor = (PointToPointActor) venue1.getActor(pointToPointActorRef);
        ActorRef sinkActorRef = newActor(venue1, SinkActor.class, "someactor" + System.nanoTime());
        SinkActor sinkActor = (SinkActor) venue1.getActor(sinkActorRef);
        // The self-send carries the sink's ref as payload (1 sent, 1 received). PointToPointActor
        // then forwards "foo" to the sink (1 more sent, 1 more received), so each total grows by
        // 2.
        pointToPointActor.context.sendTo(pointToPointActorRef, sinkActorRef);
        assertTrue(pointToPointActor.finished.await(5, TimeUnit.SECONDS));
        assertTrue(sinkActor.finished.await(5, TimeUnit.SECONDS));
        assertVenueTotalMessagesReceived(initialTotalMessagesReceived + 2);
        assertVenueTotalMessagesSent(initialTotalMessagesSent + 2);
    }

    /**
     * Test actor that treats each payload as an ActorRef and sends "foo" to it; its one-count
     * latch signals the first forward.
     */
    public static class PointToPointActor implements Actor {
        private ActorContext context;
        private final CountDownLatch finished = new CountDownLatch(1);

        @Override
        public void init(ActorContext context) {
            this.context = context;
        }

        @Override
        public void onMessage(Object payload, MessageContext messageContext) {
            context.sendTo((ActorRef) payload, "foo");
            finished.countDown();
        }
    }

    @Test
    public void testWhenPubSubMessageSentThenVenueMetricsUpdated() throws Exception {
        long initialTotalMessagesReceived = venue1.getVenueMetrics().getTotalMessagesReceived();
        long initialTotalMessagesSent = venue1.getVenueMetrics().getTotalMessagesSent();
        ActorRef actorRef = newActor(venue1, PubSubActor.class, "someactor" + System.nanoTime());
        PubSubActor actor = (PubSubActor) venue1.getActor(actorRef);
        // The self-send counts 1 sent and 1 received. Publishing "foo" to "sometopic" adds a
        // second sent message, and the test expects received to grow by only 1.
        actor.context.sendTo(actorRef, "pubSubActor");
        assertTrue(actor.finished.await(5, TimeUnit.SECONDS));
        assertVenueTotalMessagesReceived(initialTotalMessagesReceived + 1);
        assertVenueTotalMessagesSent(initialTotalMessagesSent + 2);
    }

    public static class PubSubActor implements Actor {
        private ActorContext context;
        private final CountDownLatch finished = new CountDownLatch(1);

        @Override
        public void init(ActorContext context) {
            this.context = context;
        }

        @Override
        public void onMessage(Object payload, MessageContext messageContext) {
            context.publish("sometopic", "foo");
            finished.countDown();
        }
    }

    /**
     * Test actor that does nothing except count down its one-count latch, so it signals when its
     * first message arrives.
     */
    public static class SinkActor implements Actor {
        private ActorContext context;
        private final CountDownLatch finished = new CountDownLatch(1);

        @Override
        public void init(ActorContext context) {
            this.context = context;
        }

        @Override
        public void onMessage(Object payload, MessageContext messageContext) {
            finished.countDown();
        }
    }

    @Test
    public void testActorMetrics() throws Exception {
        // venue1 must have no actors at this point, so the map of actor metrics is empty.
        assertEquals(venue1.getInboundControl().getAllActorMetrics(), Collections.emptyMap());

        // The two timestamps bracket the actor's creation, and the processing time checked below
        // may not exceed that span.
        long preActorCreationTime = System.currentTimeMillis();
        ActorRef ref1 = newActor(venue1, "1");
        ControllableActor a1 = getActor(venue1, ref1);
        long postActorCreationTime = System.currentTimeMillis();

        assertEquals(venue1.getInboundControl().getAllActorMetrics().keySet(), singleton(ref1));
        // Creating the actor counts no messages either way.
        assertActorMetricsMessageCounts(ref1, 0, 0);

        a1.publishTo("mytopic", "abc");
        // Publishing counts as one sent message and nothing received; this is checked right away,
        // without polling.
        assertActorMetricsMessageCounts(ref1, 0, 1);

        // The time since creation finished is a lower bound on up time. For example, 30 ms elapsed
        // allows values from 30 to 530.
        long expectedUpTime = System.currentTimeMillis() - postActorCreationTime;
        assertActorUpTime(ref1, expectedUpTime, expectedUpTime + SMALL_OVERHEAD_MS);

        assertActorProcessingTime(ref1, 0, postActorCreationTime - preActorCreationTime);

        a1.sendTo(ref1, "abc");
        // The self-send adds one received message and one more sent, giving (1, 2); delivery is
        // asynchronous, so the check polls.
        assertActorMetricsMessageCountsEventually(ref1, 1, 2);
    }

    @Test
    public void testQueueLengths() throws Exception {
        ActorRef ref1 = newActor(venue1, "1");
        ControllableActor a1 = getActor(venue1, ref1);
        assertActorQueueLengthEventually(ref1, 0);
        assertVenueQueueLengthEventually(0);

        // The sleeping command occupies the consumer thread, so it is not counted in the queue length.
        a1.sendTo(ref1, new SleepCommand(10000));

        // Add a bunch of commands (to be queued) before the sleeping command finishes
        for (int i = 0; i < 10; i++) {
            a1.sendTo(ref1, new NoopCommand());
        }

        // All ten NoopCommands wait behind the sleeping one, so the actor and the venue as a whole
        // each report 10.
        assertActorQueueLengthEventually(ref1, 10);
        assertVenueQueueLengthEventually(10);
    }

    @Test
    public void testActorMetricCountsMessageSources() throws Exception {
        // Source counting is switched on before any message is sent, so the single message from
        // senderRef appears as {senderRef: 1}.
        venue1.getInboundControl().setActorMetricsMessageSourceCountingEnablement(true);
        final ActorRef receiverRef = newActor(venue1, "1");
        final ActorRef senderRef = newActor(venue1, "1");
        final ControllableActor a1 = getActor(senderRef);

        a1.sendTo(receiverRef, "abc");

        assertSucceedsEventually(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                ActorMetrics actorMetrics = venue1.getInboundControl().getActorMetrics(receiverRef);
                assertEquals(actorMetrics.getMessageSourceCounts(), ImmutableMap.of(senderRef, 1L));
                return null;
            }
        }, TIMEOUT_MS);
    }

    private void assertVenueQueueLengthEventually(final int expectedQueueLength) throws Exception {
        assertSucceedsEventually(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                VenueMetrics venueMetrics = venue1.getInboundControl().getVenueMetrics();
                assertEquals(venueMetrics.getQueueLength(), expectedQueueLength);
                return null;
            }
        }, TIMEOUT_MS);
    }

    /**
     * Reads the counters once, with no polling, so it suits only counts that are already settled
     * when it is called.
     */
    private void assertActorMetricsMessageCounts(ActorRef ref, long expectedInbound, long expectedOutbound) throws Exception {
        ActorMetrics actorMetrics = venue1.getInboundControl().getActorMetrics(ref);
        assertEquals(actorMetrics.getTotalMessagesReceived(), expectedInbound);
        assertEquals(actorMetrics.getTotalMessagesSent(), expectedOutbound);
    }

    private void assertActorQueueLengthEventually(final ActorRef ref, final int expectedQueueLength) throws Exception {
        assertSucceedsEventually(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                ActorMetrics actorMetrics = venue1.getInboundControl().getActorMetrics(ref);
                assertEquals(actorMetrics.getQueueLength(), expectedQueueLength);
                return null;
            }
        }, TIMEOUT_MS);
    }

    private void assertActorMetricsMessageCountsEventually(final ActorRef ref, final long expectedInbound, final long expectedOutbound) throws Exception {
        assertSucceedsEventually(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                assertActorMetricsMessageCounts(ref, expectedInbound, expectedOutbound);
                return null;
            }
        }, TIMEOUT_MS);
    }

    /**
     * Polling wrapper around assertVenueMetricsNumActors, for changes that are applied
     * asynchronously.
     */
    private void assertVenueMetricsNumActorsEventually(final Venue venue, final int expectedNumActors) throws Exception {
        assertSucceedsEventually(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                assertVenueMetricsNumActors(venue, expectedNumActors);
                return null;
            }
        }, TIMEOUT_MS);
    }

    /**
     * Both bounds are inclusive, and the failure message shows min, actual and max.
     */
    private void assertActorUpTime(ActorRef ref, long min, long max) {
        final ActorMetrics actorMetrics = venue1.getInboundControl().getActorMetrics(ref);
        long actual = actorMetrics.getUpTime();
        assertTrue(min <= actual && actual <= max, "min=" + min +",actual=" + actual + ",max="+max);
    }

    private void assertActorProcessingTime(ActorRef ref, long min, long max) {
        final ActorMetrics actorMetrics = venue1.getInboundControl().getActorMetrics(ref);
        long actual = actorMetrics.getProcessingTime();
        assertTrue(min <= actual && actual <= max, "min=" + min +",actual=" + actual + ",max="+max);
    }

    /**
     * Also checks that the metrics carry the id of the venue they were taken from.
     */
    private void assertVenueMetricsNumActors(final Venue venue, int expectedNumActors) {
        final VenueMetrics venueMetrics = venue.getInboundControl().getVenueMetrics();
        assertEquals(venueMetrics.getVenueId(), venue.getId());
        assertEquals(venueMetrics.getNumActors(), expectedNumActors);
    }

    private void assertVenueTotalMessagesReceived(long expectedTotalMessagesReceived) {
        final VenueMetrics venueMetrics = venue1.getInboundControl().getVenueMetrics();
        assertEquals(venueMetrics.getVenueId(), venue1.getId());
        assertEquals(venueMetrics.getTotalMessagesReceived(), expectedTotalMessagesReceived);
    }

    private void assertVenueTotalMessagesSent(long expectedTotalMessagesSent) {
        final VenueMetrics venueMetrics = venue1.getInboundControl().getVenueMetrics();
        assertEquals(venueMetrics.getVenueId(), venue1.getId());
        assertEquals(venueMetrics.getTotalMessagesSent(), expectedTotalMessagesSent);
    }

    /**
     * Narrows the base-class lookup to ControllableActor so tests can call sendTo, publishTo and
     * commitSuicide directly; an actor of another type gives a ClassCastException.
     */
    @Override
    protected ControllableActor getActor(Venue venue, ActorRef actorRef) throws Exception {
        return (ControllableActor) super.getActor(venue, actorRef);
    }
}
