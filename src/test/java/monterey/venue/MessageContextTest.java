/*
 * Checks the MessageContext that a listener receives alongside each payload, for both direct sends
 * and topic publishes in a single venue. createActors builds two fresh actors before every test.
 * The listener on a2 stores the context it receives in an AtomicReference, the test polls until
 * that reference is set, and then it asserts the source and topic.
 */
package monterey.venue;

import com.google.common.base.Predicates;
import com.google.common.base.Supplier;

import example.qa.controllable.ControllableActor;

import java.util.concurrent.atomic.AtomicReference;

import monterey.actor.ActorRef;
import monterey.actor.MessageContext;
import monterey.actor.MessageListener;
import monterey.test.TestUtils;

import org.testng.Assert;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

public class MessageContextTest extends AbstractSingleVenueTest {
    private static final long TIMEOUT_MS = 2000;

    private ActorRef ref1, ref2;
    private ControllableActor a1, a2;

    /**
     * alwaysRun keeps the setup running even when group filtering applies, so each test starts
     * with new actors and listeners do not carry over.
     */
    @BeforeMethod(alwaysRun=true)
    public void createActors() throws Exception {
        ref1 = newActor("1");
        ref2 = newActor("2");
        a1 = getActor(ref1);
        a2 = getActor(ref2);
    }

    @Test
    public void testActorContextSetsSourceAndTopicForDirectMessage() throws Exception {
        // The listener runs on the actor's delivery thread; the AtomicReference hands the captured
        // context to the test thread, which polls it.
        final AtomicReference<MessageContext> messageContextRef = new AtomicReference<>();
        a2.addMessageListener(new MessageListener() {
            @Override public void onMessage(Object payload, MessageContext messageContext) {
                messageContextRef.set(messageContext);
            }
        });
        a1.sendTo(ref2, "abc");
        assertEventuallyRefNotNull(messageContextRef, TIMEOUT_MS);
        Assert.assertEquals(messageContextRef.get().getSource(), ref1);
        // A direct send carries no topic, so getTopic is null while the source is still the
        // sender.
        Assert.assertNull(messageContextRef.get().getTopic());
    }

    @Test
    public void testActorContextSetsSourceAndTopicForSubscribedMessage() throws Exception {
        final AtomicReference<MessageContext> messageContextRef = new AtomicReference<>();
        a2.subscribeTo("topic1");
        a2.addMessageListener(new MessageListener() {
            @Override public void onMessage(Object payload, MessageContext messageContext) {
                messageContextRef.set(messageContext);
            }
        });
        a1.publishTo("topic1", "abc");
        assertEventuallyRefNotNull(messageContextRef, TIMEOUT_MS);
        Assert.assertEquals(messageContextRef.get().getSource(), ref1);
        // For a publish, the source is still the publishing actor and the topic is the one it was
        // published on.
        Assert.assertEquals(messageContextRef.get().getTopic(), "topic1");
    }
    
    private ActorRef newActor(String displayName) throws Exception {
        return newActor(venue, ControllableActor.class, displayName);
    }

    protected ControllableActor getActor(ActorRef actorRef) throws Exception {
        return (ControllableActor)getActor(venue, actorRef);
    }

    /**
     * Passes once ref.get() is non-null within the timeout, meaning the listener has been called
     * at least once.
     */
    private void assertEventuallyRefNotNull(final AtomicReference<?> ref, long timeoutMillis) {
        TestUtils.assertEventually(
            new Supplier<Object>() {
                @Override public Object get() { return ref.get(); }
            },
            Predicates.notNull(),
            timeoutMillis);
    }
}
