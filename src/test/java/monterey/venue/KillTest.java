/*
 * Checks that killing a venue cuts off messaging for the actors hosted in it. Each test first
 * proves that direct and topic delivery work with a "pre" message, clears the received list, kills
 * the venue, and then requires the list to stay empty for a short period. The first test also
 * requires sends and publishes from the killed actor to throw with a JMSException somewhere in the
 * cause chain, which assertIsJmsException checks.
 */
package monterey.venue;

import com.google.common.base.Predicates;
import com.google.common.base.Supplier;

import example.qa.controllable.ControllableActor;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.jms.JMSException;

import monterey.actor.ActorRef;
import monterey.test.TestUtils;

import org.testng.Assert;
import org.testng.annotations.Test;

public class KillTest extends AbstractMultiVenueTest {
    /**
     * How long the received list must stay empty after the kill; TIMEOUT bounds the wait for the
     * pre-kill messages.
     */
    private static final long SHORT_DURATION = 100L;
    private static final long TIMEOUT = 10000L;

    @Test
    public void testKillVenuePreventsActorSendingAndPublishing() throws Exception {
        Venue venueToKill = venuesCyclicIterator.next();
        ActorRef actorRef = newActor(venueToKill, ControllableActor.class, "actor1");
        final ControllableActor actor = getActor(actorRef);

        actor.subscribeTo("topic1");
        actor.sendTo(actorRef, "pre");
        actor.publishTo("topic1", "pre");
        actor.assertReceivedMessagesEventuallyEquals(Arrays.<Serializable>asList("pre", "pre"), TIMEOUT);
        // Cleared so that the post-kill check starts from an empty list and sees only later
        // deliveries.
        actor.clearReceivedMessages();

        venueToKill.kill();

        try {
            actor.sendTo(actorRef, "abc");
            // Assert.fail throws an AssertionError, which the catch of Exception does not take, so
            // a send that succeeds fails the test.
            Assert.fail();
        } catch (Exception e) {
            assertIsJmsException(e);
        }

        try {
            actor.publishTo("topic1", "def");
            Assert.fail();
        } catch (Exception e) {
            assertIsJmsException(e);
        }

        TestUtils.assertContinually(
            new Supplier<List<Serializable>>() {
                @Override public List<Serializable> get() { return actor.getReceivedMessages(); }
            },
            Predicates.equalTo(Collections.<Serializable>emptyList()),
            SHORT_DURATION);
    }

    @Test
    public void testKillVenuePreventsOtherVenuesSendingAndPublishingToActor() throws Exception {
        final Venue venueToKill = venuesCyclicIterator.next();
        final Venue venueOther = venuesCyclicIterator.next();
        final ActorRef actorInKilledRef = newActor(venueToKill, ControllableActor.class, "actor1");
        // The sender lives in the other venue, so its sends after the kill are expected not to
        // throw; they just must not arrive.
        final ActorRef senderRef = newActor(venueOther, ControllableActor.class, "actor1");

        final ControllableActor senderActor = getActor(senderRef);
        final ControllableActor actorInKilled = getActor(actorInKilledRef);

        actorInKilled.subscribeTo("topic1");
        senderActor.sendTo(actorInKilledRef, "pre");
        senderActor.publishTo("topic1", "pre");
        actorInKilled.assertReceivedMessagesEventuallyEquals(Arrays.<Serializable>asList("pre", "pre"), TIMEOUT);
        actorInKilled.clearReceivedMessages();

        venueToKill.kill();

        senderActor.sendTo(actorInKilledRef, "abc");
        senderActor.publishTo("topic1", "def");

        TestUtils.assertContinually(
            new Supplier<List<Serializable>>() {
                @Override public List<Serializable> get() { return actorInKilled.getReceivedMessages(); }
            },
            Predicates.equalTo(Collections.<Serializable>emptyList()),
            SHORT_DURATION);
    }

    /**
     * Walks the cause chain from e and returns at the first JMSException. The visited set stops
     * the walk at a cause cycle, and in that case, as when the chain ends without a match, the
     * original exception is rethrown.
     */
    private void assertIsJmsException(Exception e) throws Exception {
        Set<Throwable> visited = new HashSet<>();
        Throwable next = e;
        while (next != null) {
            if (visited.contains(next)) throw e; // reached infinite loop
            visited.add(next);

            if (next instanceof JMSException) return; // success!

            next = next.getCause();
        }
        throw e;
    }
}
