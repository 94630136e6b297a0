/*
 * Plumbs HandoverForwarderForDurableSubscription into
 * HandoverForwardeeReceiverForDurableSubscription in one process. An anonymous listener turns each
 * forwarder callback into a ControlMessages.ForwardedMessage and hands it straight to the
 * forwardee, whose recording delegate captures the final output. Completion is driven by a
 * SettableFuture given to the forwarder rather than by markers. Setting the future must mark
 * completion both on the forwardee's delegate and on the forwarder's own listener flag. The tests
 * check that fields are kept, that completion is detected, and that forwarded messages overtake
 * new-stream messages held earlier.
 */
package monterey.actor.impl;

import static org.testng.Assert.assertEquals;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.SettableFuture;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import monterey.actor.ActorRef;
import monterey.actor.impl.MessageTestUtil.Message;
import monterey.venue.ControlMessages;
import monterey.venue.management.BasicActorRef;
import monterey.venue.management.BrokerId;
import monterey.venue.management.VenueId;

import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

/**
 * Tests for the HandoverForwarderForDurableSubscription and HandoverForwardeeReceiverForDurableSubscription, 
 * by plumbing them together.
 */
public class HandoverForwardingForDurableSubscriptionTest {

    private BrokerId broker1 = new BrokerId("broker1");
    private ActorRef sender1 = new BasicActorRef("sender1");
    private ActorRef receiverRef = new BasicActorRef("myactorref");

    private HandoverForwardingListener handoverForwardeeListener;

    /**
     * Setting this future with null, the only value a Void future can take, is what starts
     * completion in the tests.
     */
    private SettableFuture<Void> completionFuture;

    private HandoverForwarderForDurableSubscription handoverForwarder;
    // The HandoverForwardee is "on the same broker" as the handoverForwarder;
    // to simulate this, it just receives the forwarded messages directly.
    private HandoverForwardeeReceiverForDurableSubscription handoverForwardee;

    private MessageTestUtil.RecordingForwarderListener delegate;
    /**
     * Set by the forwarder's listener; it is separate from the delegate's flag, which reports
     * completion as seen by the forwardee.
     */
    private AtomicBoolean forwarderComplete = new AtomicBoolean();

    @BeforeMethod(alwaysRun = true)
    public void setUp() throws Exception {
        delegate = new MessageTestUtil.RecordingForwarderListener();
        completionFuture = SettableFuture.<Void> create();
        final VenueId venueId = new VenueId("myvenueid");

        // The forwardee must exist before the forwarder is built, since the anonymous listener
        // reads this field whenever the forwarder calls it.
        handoverForwardee = new HandoverForwardeeReceiverForDurableSubscription(receiverRef, venueId, delegate);
        handoverForwardeeListener = new HandoverForwardingListener() {
            @Override public void onPublishedMessage(BrokerId brokerId, ActorRef senderRef, String topicId, Serializable payload, Map<String, ? extends Object> properties) {
                handoverForwardee.onForwardedMessage(ControlMessages.ForwardedMessage.newSubscriptionMessage(brokerId, senderRef, topicId, payload, properties));
            }
            @Override public void onDirectMessage(BrokerId brokerId, ActorRef senderRef, Serializable payload, Map<String, ? extends Object> properties) {
                ControlMessages.ForwardedMessage msg;
                // A null broker id becomes a control message; otherwise it becomes a direct
                // message carrying the broker and sender.
                if (brokerId == null) {
                    msg = ControlMessages.ForwardedMessage.newControlMessage(payload, properties);
                } else {
                    msg = ControlMessages.ForwardedMessage.newDirectMessage(brokerId, senderRef, payload, properties);
                }
                handoverForwardee.onForwardedMessage(msg);
            }
            @Override public void onForwardingComplete() {
                forwarderComplete.set(true);
            }
        };
        handoverForwarder = new HandoverForwarderForDurableSubscription(receiverRef, venueId, completionFuture, handoverForwardeeListener);
    }

    @Test
    public void testPassedThroughMessagesPreservesAllFields() throws Exception {
        Message msg1 = MessageTestUtil.newMessage(1, 1);
        Message msg2 = MessageTestUtil.newMessage(2, 1);
    
        handoverForwarder.onDirectMessage(broker1, sender1, msg1.payload, msg1.properties);
        handoverForwarder.onPublishedMessage(broker1, sender1, "topic1", msg2.payload, msg2.properties);
        
        assertEquals(delegate.msgsReceived, Arrays.asList(Arrays.asList(broker1, sender1, msg1), Arrays.asList(broker1, sender1, "topic1", msg2)));
    }

    @Test
    public void testDetectsForwardingCompletion() throws Exception {
        // Before the future is set, completion must not have reached the forwardee's delegate.
        assertEquals(delegate.forwardingComplete.get(), false);
        
        // The assertions right after this call rely on completion reaching both listeners during
        // set itself.
        completionFuture.set(null);
        
        assertEquals(delegate.forwardingComplete.get(), true);
        // Both flags must be true: the forwarder told its listener, and the forwardee told its
        // delegate.
        assertEquals(forwarderComplete.get(), true);
    }

    @Test
    public void testForwardedMessagesOvertakeOutOfOrderMessages() throws Exception {
        Message msg1 = MessageTestUtil.newMessage(1, 1);
        Message msg2 = MessageTestUtil.newMessage(2, 1);
    
        // No forwarder or completion, so message is buffered:
        handoverForwardee.onDirectMessage(broker1, sender1, msg2.payload, msg2.properties);
        assertEquals(delegate.payloadsReceived, Collections.emptyList());
        
        // Now forwarder overtakes msg2:
        handoverForwarder.onDirectMessage(broker1, sender1, msg1.payload, msg1.properties);
        assertEquals(delegate.payloadsReceived, ImmutableList.of(1));
        
        // Now forward completes; msg2 is passed to new stream:
        completionFuture.set(null);
        assertEquals(delegate.payloadsReceived, ImmutableList.of(1, 2));
    }
}
