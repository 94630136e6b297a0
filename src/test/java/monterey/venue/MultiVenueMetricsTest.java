/*
 * Checks that an actor's metrics move with it when it migrates from venue1 to venue2: queue
 * length, message counts, uptime and processing time. The tests drive ref1 with command messages
 * from a sender actor, read ActorMetrics through each venue's inbound control, and then call
 * moveOutActor. The polling helpers wrap single-shot assertions in
 * TestUtils.assertSucceedsEventually, so each check is retried until it passes or TIMEOUT_MS runs
 * out. The queue test coordinates with BlockingOnStaticsCommand through its static latches and
 * resets them before and after.
 */
package monterey.venue;

import com.google.common.base.Predicate;
import com.google.common.base.Supplier;

import example.qa.controllable.Commands;
import example.qa.controllable.ControllableActor;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import monterey.actor.ActorRef;
import monterey.logging.Logger;
import monterey.logging.LoggerFactory;
import monterey.test.TestUtils;
import monterey.venue.management.TransitionId;
import monterey.venue.management.metrics.ActorMetrics;

import org.testng.Assert;
import org.testng.annotations.Test;

public class MultiVenueMetricsTest extends AbstractMultiVenueTest {
    private static final Logger LOG = new LoggerFactory().getLogger(MultiVenueMetricsTest.class);

    private static final long TIMEOUT_MS = 10000;
    private static final long SHORT_WAIT_MS = 500; // Wait for conditions that shouldn't happen so less reliable
    private static final long SMALL_OVERHEAD_MS = 500;

    @Test
    public void testQueueLengthMigratedWithActor() throws Exception {
        try {
            LOG.info("testQueueLengthMigratedWithActor starting");
            // The latches are static and shared across tests, so they are reset to a known state
            // before this test uses them.
            Commands.BlockingOnStaticsCommand.reset();
            ActorRef senderRef = newActor(venue1, "sender");
            final ActorRef ref1 = newActor(venue1, "1");
            ControllableActor sender = (ControllableActor) getActor(venue1, senderRef);
            // The 1000 ms sleep keeps ref1 busy so that the later commands pile up in its queue.
            sender.sendTo(ref1, new Commands.SleepCommand(1000));
            sender.sendTo(ref1, new Commands.BlockingOnStaticsCommand());
            for (int i = 0; i < 10; i++) {
                sender.sendTo(ref1, new Commands.NoopCommand()); // 11 queued behind the sleep (blocking command + 10 noops)
            }
            assertActorQueueLengthEventually(venue1, ref1, 11);
            // A count of 1 means the blocking command has not begun yet, so it is still queued
            // when the move starts.
            Assert.assertEquals(Commands.BlockingOnStaticsCommand.begunExecuting.getCount(), 1);
            venue1.getInboundControl().moveOutActor(TransitionId.nextTransitionId(), ref1, venue2.getId());

            // Wait for the blocking command to begin executing
            Commands.BlockingOnStaticsCommand.begunExecuting.await(TIMEOUT_MS, TimeUnit.MILLISECONDS);

            // Make sure that i gets migrated and hasn't lost the queued messages.
            TestUtils.assertContinually(
                new Supplier<Long>() {
                    @Override public Long get() {
                        return venue2.getInboundControl().getActorMetrics(ref1).getQueueLength();
                    }
                },
                new Predicate<Long>() {
                    @Override public boolean apply(Long input) {
                        return input >= 10;
                    }
                },
                SHORT_WAIT_MS);
            // Lets the blocking command finish so that ref1 can process its remaining queue.
            Commands.BlockingOnStaticsCommand.resumeExecuting.countDown();
        } finally { // Don't leave the processing thread of 'ref1' blocked. This might leak into other tests.
            Commands.BlockingOnStaticsCommand.reset();
        }
    }

    @Test
    public void testActorMetricsMigratedWithActor() throws Exception {
        ActorRef senderRef = newActor(venue1, "sender");
        final ActorRef ref1 = newActor(venue1, "1");
        ControllableActor sender = getActor(senderRef);
        sender.sendTo(ref1, new Commands.SleepCommand(10));
        sender.sendTo(ref1, new Commands.PublishCommand("mytopic", "mymsg"));
        // There are 2 messages received (sleep and publish) and 1 sent (the publish), and these
        // counts must be seen on venue1 before the move.
        assertActorMetricsMessageCountsEventually(venue1, ref1, 2, 1);

        // These are read before the move and serve as lower bounds on venue2.
        long processingTime = venue1.getInboundControl().getActorMetrics(ref1).getProcessingTime();
        long upTime = venue1.getInboundControl().getActorMetrics(ref1).getUpTime();

        venue1.getInboundControl().moveOutActor(TransitionId.nextTransitionId(), ref1, venue2.getId());
        // The same 2/1 counts on venue2 show that the counters moved over rather than restarting
        // from zero.
        assertActorMetricsMessageCountsEventually(venue2, ref1, 2, 1);

        // Uptime must carry over rather than reset: from upTime up to upTime + 500.
        assertActorUpTime(venue2, ref1, upTime, upTime + SMALL_OVERHEAD_MS);
        // Processing time must carry over too: from processingTime up to processingTime + 500.
        assertActorProcessingTime(venue2, ref1, processingTime, processingTime + SMALL_OVERHEAD_MS);
    }
    
    // Test helpers

    private void assertActorMetricsMessageCounts(Venue venue, ActorRef ref, long expectedInbound, long expectedOutbound) throws Exception {
        // Single-shot check; the Eventually variant below retries it.
        ActorMetrics actorMetrics = venue.getInboundControl().getActorMetrics(ref);
        Assert.assertEquals(actorMetrics.getTotalMessagesReceived(), expectedInbound);
        Assert.assertEquals(actorMetrics.getTotalMessagesSent(), expectedOutbound);
    }

    private void assertActorUpTime(Venue venue, ActorRef ref, long min, long max) {
        ActorMetrics actorMetrics = venue.getInboundControl().getActorMetrics(ref);
        long actual = actorMetrics.getUpTime();
        // Bounds are inclusive on both ends, and the message shows all three values when the check
        // fails.
        Assert.assertTrue(min <= actual && actual <= max, "min="+min+",actual="+actual+",max="+max);
    }

    private void assertActorProcessingTime(Venue venue, ActorRef ref, long min, long max) {
        ActorMetrics actorMetrics = venue.getInboundControl().getActorMetrics(ref);
        long actual = actorMetrics.getProcessingTime();
        Assert.assertTrue(min <= actual && actual <= max, "min="+min+",actual="+actual+",max="+max);
    }

    private void assertActorQueueLength(Venue venue, ActorRef ref, long expectedQueueLength) throws Exception {
        ActorMetrics actorMetrics = venue.getInboundControl().getActorMetrics(ref);
        Assert.assertEquals(actorMetrics.getQueueLength(), expectedQueueLength);
    }

    /**
     * Retries assertActorQueueLength until it passes or TIMEOUT_MS elapses, which absorbs the
     * delay before sent commands show up in the metrics.
     */
    private void assertActorQueueLengthEventually(final Venue venue, final ActorRef ref, final int expectedQueueLength) throws Exception {
        TestUtils.assertSucceedsEventually(
            new Callable<Void>() {
                @Override public Void call() throws Exception {
                    MultiVenueMetricsTest.this.assertActorQueueLength(venue, ref, expectedQueueLength);
                    return null; // Callable API requires a return, but we only care about the assert
                }
            },
            TIMEOUT_MS);
    }

    /**
     * Same retry wrapper as above, applied to the received and sent counts.
     */
    private void assertActorMetricsMessageCountsEventually(
        final Venue venue, final ActorRef ref, final long expectedInbound, final long expectedOutbound) throws Exception {
        TestUtils.assertSucceedsEventually(
            new Callable<Void>() {
                @Override public Void call() throws Exception {
                    MultiVenueMetricsTest.this.assertActorMetricsMessageCounts(venue, ref, expectedInbound, expectedOutbound);
                    return null; // Callable API requires a return, but we only care about the assert
                }
            },
            TIMEOUT_MS);
    }
}
