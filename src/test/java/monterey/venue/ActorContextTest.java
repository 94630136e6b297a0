/*
 * Exercises the actor context an actor sees inside a venue: self references, lookup by id, and
 * topic subscriptions made from lifecycle stages. Each test builds an ActorSpec whose
 * configuration params name a stage prefix ("init.", "start." or "resume.") and an action, and
 * MySubscribingActor runs those actions when the matching lifecycle hook fires. Delivery is then
 * checked by publishing or sending and polling the actor's received messages. The migration tests
 * move the actor from venue1 to venue2 with moveOutActor and inspect the instance fetched from
 * venue2.
 */
package monterey.venue;

import com.google.common.collect.ImmutableMap;

import example.qa.controllable.ControllableActor;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import monterey.actor.ActorContext;
import monterey.actor.ActorRef;
import monterey.actor.ActorSpec;
import monterey.actor.annotation.PostResume;
import monterey.actor.annotation.PostStart;
import monterey.venue.management.TransitionId;

import org.testng.Assert;
import org.testng.annotations.Test;

public class ActorContextTest extends AbstractMultiVenueTest {
    /**
     * Upper bound for the polling assertions that wait for a message that is expected to arrive.
     */
    private static final long TIMEOUT_MS = 2000;
    private static final long SHORT_WAIT = 250; // time to wait for messages that "shouldn't" arrive

    @Test
    public void testGetSelfReturnsUsableActorRef() throws Exception {
        ActorRef ref1 = newActor("1");
        ControllableActor a1 = getActor(ref1);
        // The ref from getSelf must equal the ref returned at creation, and a message sent to it
        // must loop back to the same actor.
        ActorRef retrievedActorRef = a1.getSelf();
        Assert.assertEquals(retrievedActorRef, ref1);
        a1.sendTo(retrievedActorRef, "abc");
        a1.assertReceivedMessagesEventuallyEquals(Arrays.asList("abc"), TIMEOUT_MS);
    }

    @Test
    public void testLookupSelfByIdReturnsUsableActorRef() throws Exception {
        ActorRef ref1 = newActor("1");
        ControllableActor a1 = getActor(ref1);
        // Looking up the actor's own id through its context must give back a ref that both equals
        // and delivers like the original.
        ActorRef retrievedActorRef = a1.lookupActor(ref1.getId());
        Assert.assertEquals(retrievedActorRef, ref1);
        a1.sendTo(retrievedActorRef, "abc");
        a1.assertReceivedMessagesEventuallyEquals(Arrays.asList("abc"), TIMEOUT_MS);
    }

    @Test
    public void testLookupActorByIdReturnsUsableActorRef() throws Exception {
        ActorRef ref1 = newActor("1");
        ActorRef ref2 = newActor("2");
        ControllableActor a1 = getActor(ref1);
        ControllableActor a2 = getActor(ref2);
        // a1 resolves a2's id, so delivery is checked on a2 rather than on the sender.
        ActorRef retrievedActorRef = a1.lookupActor(ref2.getId());
        Assert.assertEquals(retrievedActorRef, ref2);
        a1.sendTo(retrievedActorRef, "abc");
        a2.assertReceivedMessagesEventuallyEquals(Arrays.asList("abc"), TIMEOUT_MS);
    }

    @Test
    public void testSubscriptionInInitTakesEffect() throws Exception {
        runSubscriptionInStageTakesEffect("init");
    }

    @Test
    public void testSubscriptionInStartTakesEffect() throws Exception {
        runSubscriptionInStageTakesEffect("start");
    }

    private void runSubscriptionInStageTakesEffect(String stage) throws Exception {
        // The key is built from the stage, so "init" gives "init.subscriptions" = "topic1", which
        // doActions reads when that hook runs; the actor then publishes to topic1 itself and must
        // receive its own message.
        ActorSpec spec = new ActorSpec(MySubscribingActor.class.getName(), "1", ImmutableMap.<String, String>of(stage + ".subscriptions", "topic1"));
        ActorRef ref1 = newActor(venue1, spec);
        ControllableActor a1 = getActor(ref1);
        a1.publishTo("topic1", "abc");
        a1.assertReceivedMessagesEventuallyEquals(Arrays.asList("abc"), TIMEOUT_MS);
    }

    /**
     * A subscription made and un-made in an earlier stage than start should not take effect.
     */
    @Test
    public void testSubscribeUnsubscribePreStartTakesEffect() throws Exception {
        // Both keys name topic1 under the init prefix, and doActions applies subscriptions before
        // unsubscriptions, so the actor leaves init with no subscription and the publish below
        // must not reach it.
        ActorSpec spec = new ActorSpec(MySubscribingActor.class.getName(), "1",
            ImmutableMap.<String, String>of("init.subscriptions", "topic1", "init.unsubscriptions", "topic1"));
        ActorRef ref1 = newActor(venue1, spec);
        ControllableActor a1 = getActor(ref1);
        a1.publishTo("topic1", "abc");
        Thread.sleep(SHORT_WAIT); // brief pause as "shouldn't" arrive
        Assert.assertEquals(a1.getReceivedMessages(), Collections.emptyList());
    }

    @Test
    public void testUnsubscriptionForUnknownTopicInStartIsNoop() throws Exception {
        // no corresponding subscription made in init
        ActorSpec spec = new ActorSpec(MySubscribingActor.class.getName(), "1",
            ImmutableMap.<String, String>of("start.unsubscriptions", "doesnotexist"));
        // Only creation is exercised here: the test passes as long as building an actor whose
        // start stage unsubscribes a topic it never subscribed to does not throw.
        ActorRef ref1 = newActor(venue1, spec);
        ControllableActor a1 = getActor(ref1);
    }

    @Test
    public void testUnsubscriptionInResumeOfMigratedSubscriptionTakesEffect() throws Exception {
        ActorSpec spec = new ActorSpec(MySubscribingActor.class.getName(), "1",
            ImmutableMap.<String, String>of("resume.unsubscriptions", "topic1"));
        ActorRef ref1 = newActor(venue1, spec);
        ControllableActor a1 = getActor(ref1);
        // This subscription is made at runtime on venue1 rather than through config, so after the
        // move only the resume stage's unsubscription can remove it.
        a1.subscribeTo("topic1");
        // Migrates ref1 to venue2, where the new instance runs its @PostResume hook and so reads
        // "resume.unsubscriptions".
        venue1.getInboundControl().moveOutActor(TransitionId.nextTransitionId(), ref1, venue2.getId());
        ControllableActor a1PostMove = (ControllableActor) getActor(venue2, ref1);

        a1PostMove.publishTo("topic1", "abc");
        Thread.sleep(SHORT_WAIT); // "shouldn't" arrive so brief wait
        // Waiting for every transition to finish means an unfinished move cannot account for the
        // empty list checked next.
        assertAllTransitionsCompleteEventually(TIMEOUT_MS); // make extra-sure everything completed before we test
        Assert.assertEquals(a1PostMove.getReceivedMessages(), Collections.emptyList());
    }

    @Test
    public void testResubscriptionInResumeOfMigratedSubscriptionIsNoop() throws Exception {
        ActorSpec spec = new ActorSpec(MySubscribingActor.class.getName(), "1",
            ImmutableMap.<String, String>of("resume.subscriptions", "topic1"));
        ActorRef ref1 = newActor(venue1, spec);
        ControllableActor a1 = getActor(ref1);
        a1.subscribeTo("topic1");
        // The resume hook subscribes to topic1 again while the migrated subscription is still
        // held; the expected list holds a single "abc", so the repeated subscription must not
        // deliver the message twice.
        venue1.getInboundControl().moveOutActor(TransitionId.nextTransitionId(), ref1, venue2.getId());
        ControllableActor a1PostMove = (ControllableActor) getActor(venue2, ref1);
        
        a1PostMove.publishTo("topic1", "abc");
        assertAllTransitionsCompleteEventually(TIMEOUT_MS); // make sure everything completed before we test
        a1PostMove.assertReceivedMessagesEventuallyEquals(Arrays.asList("abc"), TIMEOUT_MS);
    }

    @Test(enabled = false)
    public void testSendAndPublishInStartTakeEffect() throws Exception {
        String actorId = "myid";
        ActorSpec spec = new ActorSpec(MySubscribingActor.class.getName(), "1",
            ImmutableMap.<String, String>of("start.subscriptions", "topic1", "start.publishTo", "topic1", "start.sendTo", actorId, "msg", "abc"));
        // Fixing the id lets "start.sendTo" name the actor itself, so it expects two copies of
        // "msg": one through its topic and one sent directly.
        spec.id(actorId);
        ActorRef ref1 = newActor(venue1, spec);
        ControllableActor a1 = getActor(ref1);
        a1.assertReceivedMessagesEventuallyEquals(Arrays.asList("abc", "abc"), TIMEOUT_MS); // should send to itself then receive
    }
                        
    /**
     * Test actor driven only by its configuration params: each lifecycle hook passes its stage
     * prefix to doActions.
     */
    public static class MySubscribingActor extends ControllableActor {

        @Override
        public void init(ActorContext context) {
            // doActions reads everything through getContext(), so it runs only after super.init
            // has been handed the context.
            super.init(context);
            doActions("init.");
        }

        @PostStart
        public void start() {
            doActions("start.");
        }

        @PostResume
        public void resume() {
            doActions("resume.");
        }

        /**
         * Runs four steps in a fixed order: subscribe, unsubscribe, publish, send. Publish and
         * send both use the shared "msg" param as payload, and a missing key gives that step no
         * iterations.
         */
        public void doActions(String prefix) {
            for (String topic : splitConfigParam(prefix + "subscriptions")) {
                getContext().subscribe(topic);
            }
            for (String topic : splitConfigParam(prefix + "unsubscriptions")) {
                getContext().unsubscribe(topic);
            }
            for (String topic : splitConfigParam(prefix + "publishTo")) {
                getContext().publish(topic, getContext().getConfigurationParams().get("msg"));
            }
            for (String actorId : splitConfigParam(prefix + "sendTo")) {
                getContext().sendTo(getContext().lookupActor(actorId), getContext().getConfigurationParams().get("msg"));
            }
        }

        /**
         * For example "topic1,topic2" gives ["topic1", "topic2"] and an absent key gives an empty
         * list; parts are not trimmed, so "a, b" yields " b".
         */
        private List<String> splitConfigParam(String param) {
            String subscriptionsBlob = (String) getContext().getConfigurationParams().get(param);
            return subscriptionsBlob != null ? Arrays.asList(subscriptionsBlob.split(",")) : Collections.<String>emptyList();
        }
    } // class

} // class
