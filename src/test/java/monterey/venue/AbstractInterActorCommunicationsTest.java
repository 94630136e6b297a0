/*
 * Exercises messaging between ControllableActor instances hosted in one venue: direct sends by
 * reference, a send to an unknown id, an actor created by another actor, topic publish and
 * subscribe, ordering, and sending after termination. Each test creates actors with newActor,
 * which places them in the inherited single venue, then fetches the live instance with getActor so
 * it can drive sends and read received messages. Delivery is asynchronous, so positive checks poll
 * with assertReceivedMessagesEventuallyEquals for up to TIMEOUT_MS. Checks that expect nothing
 * read getReceivedMessages once.
 */
package monterey.venue;

import example.qa.controllable.ControllableActor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import monterey.actor.ActorRef;
import monterey.actor.ActorSpec;

import org.testng.Assert;
import org.testng.annotations.Test;

public abstract class AbstractInterActorCommunicationsTest extends AbstractSingleVenueTest {
    /**
     * Upper bound for each polling assertion that waits on asynchronous delivery.
     */
    public static final long TIMEOUT_MS = 2000;
    /**
     * Pause after an actor terminates, before the test tries to use it again.
     */
    public static final long SHORT_WAIT_MS = 100;

    @Test
    public void testActorsSendsDirectlyToOtherActor() throws Exception {
        ActorRef ref1 = newActor("1");
        ActorRef ref2 = newActor("2");
        ControllableActor a1 = getActor(ref1);
        ControllableActor a2 = getActor(ref2);
        a1.sendTo(ref2, "abc");
        a2.assertReceivedMessagesEventuallyEquals(Arrays.<Object>asList("abc"), TIMEOUT_MS);
        // The sender's own list must stay empty, so a direct send is not echoed back to the
        // sender.
        a1.assertReceivedMessagesEventuallyEquals(Collections.emptyList(), TIMEOUT_MS);
    }

    @Test
    public void testActorsSendsDirectlyToNonExistentActor() throws Exception {
        ActorRef ref1 = newActor("1");
        ControllableActor a1 = getActor(ref1);
        // Uses the String-id overload of sendTo; the test passes only if a send to an unknown id
        // does not throw and nothing comes back to the sender.
        a1.sendTo("doesnotexist", "abc");
        Assert.assertEquals(a1.getReceivedMessages(), Collections.emptyList());
    }

    @Test
    public void testActorInstantiatesAndSendsToNewActor() throws Exception {
        ActorRef ref1 = newActor("1");
        ControllableActor a1 = getActor(ref1);
        // The second actor is created by the first actor rather than by the test's venue control,
        // yet it is looked up through the venue like any other.
        ActorRef ref2 = a1.newActor(new ActorSpec(ControllableActor.class.getName(), "2"));
        ControllableActor a2 = getActor(ref2);
        a1.sendTo(ref2, "abc");
        a2.assertReceivedMessagesEventuallyEquals(Arrays.<Object>asList("abc"), TIMEOUT_MS);
    }

    @Test
    public void testActorPublishesAndIsReceivedBySubscribingActor() throws Exception {
        ActorRef ref1 = newActor("1");
        ActorRef ref2 = newActor("2");
        // a1 wraps the actor created as "2" and a2 the one created as "1"; the rest of the test
        // relies only on these local names.
        ControllableActor a1 = getActor(ref2);
        ControllableActor a2 = getActor(ref1);

        a2.subscribeTo("topic1");
        a1.publishTo("topic1", "abc");
        a2.assertReceivedMessagesEventuallyEquals(Arrays.<Object>asList("abc"), TIMEOUT_MS);

        a2.unsubscribeTo("topic1");
        a1.publishTo("topic1", "def");
        // The 50 ms gap separates the publish of "def" from the resubscribe, so the expected list
        // ["abc", "ghi"] shows that a message published while unsubscribed is not delivered later.
        Thread.sleep(50);
        a2.subscribeTo("topic1");
        a1.publishTo("topic1", "ghi");
        // Received messages accumulate for the whole test, so the expected list includes "abc"
        // from the first round.
        a2.assertReceivedMessagesEventuallyEquals(Arrays.<Object>asList("abc", "ghi"), TIMEOUT_MS);
    }

    @Test
    public void testActorPublishesWhenNoSubscriber() throws Exception {
        ActorRef ref1 = newActor("1");
        ControllableActor a1 = getActor(ref1);
        // With no subscriber the publish must not throw, and the publisher does not receive its
        // own message.
        a1.publishTo("topic1", "abc");
        Assert.assertEquals(a1.getReceivedMessages(), Collections.emptyList());
    }

    @Test
    public void testActorSubscribesWhenNoSender() throws Exception {
        ActorRef ref1 = newActor("1");
        ControllableActor a1 = getActor(ref1);
        a1.subscribeTo("topic1");
        Assert.assertEquals(a1.getReceivedMessages(), Collections.emptyList());
    }

    @Test
    public void testMessagesInOrderWhenActorsSendsDirectlyToOtherActor() throws Exception {
        ActorRef ref1 = newActor("1");
        ActorRef ref2 = newActor("2");
        ControllableActor a1 = getActor(ref1);
        ControllableActor a2 = getActor(ref2);
        List<Object> expected = new ArrayList<Object>();
        // Sends 0 to 99 back to back; the expected list mirrors that order, so equality checks
        // both that all 100 arrive and that they arrive in send order.
        for (int i=0; i<100; i++) {
            a1.sendTo(ref2, i);
            expected.add(i);
        }
        a2.assertReceivedMessagesEventuallyEquals(expected, TIMEOUT_MS);
    }

    @Test
    public void testMessagesInOrderWhenActorSubscribesToTopic() throws Exception {
        ActorRef ref1 = newActor("1");
        ActorRef ref2 = newActor("2");
        ControllableActor a1 = getActor(ref1);
        ControllableActor a2 = getActor(ref2);
        // Subscribes before the first publish, so all 100 messages are expected.
        a2.subscribeTo("topic1");
        List<Object> expected = new ArrayList<Object>();
        for (int i=0; i<100; i++) {
            a1.publishTo("topic1", i);
            expected.add(i);
        }
        a2.assertReceivedMessagesEventuallyEquals(expected, TIMEOUT_MS);
    }

    @Test
    public void testTerminatedActorCannotSend() throws Exception {
        ActorRef ref1 = newActor("1");
        // Both actors get display name "1"; they are still distinct because the base newActor
        // gives each spec its own random id.
        ActorRef ref2 = newActor("1");
        ControllableActor a1 = getActor(ref1);
        ControllableActor a2 = getActor(ref2);
        a1.commitSuicide();
        Thread.sleep(SHORT_WAIT_MS);
        // After the actor has terminated, sending must throw IllegalStateException; returning
        // normally reaches Assert.fail.
        try {
            a1.sendTo(ref2, "abc");
            Assert.fail();
        } catch (IllegalStateException e) {
            // ok
        }
        // The failed send must not have delivered anything to the target.
        Assert.assertEquals(a2.getReceivedMessages(), Collections.emptyList());
    }

    /**
     * Binds creation to the inherited venue and to the ControllableActor class.
     */
    protected ActorRef newActor(String displayName) throws Exception {
        return newActor(venue, ControllableActor.class, displayName);
    }

    /**
     * Waits through the base getActor until the venue exposes the instance, then casts it; every
     * actor these tests create is a ControllableActor.
     */
    protected ControllableActor getActor(ActorRef actorRef) throws Exception {
        return (ControllableActor) getActor(venue, actorRef);
    }

}
