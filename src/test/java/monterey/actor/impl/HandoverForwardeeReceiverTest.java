/*
 * Checks how HandoverForwardeeReceiver orders messages during a handover. It receives forwarded
 * ControlMessages.ForwardedMessage values and new-stream direct or published messages, and a
 * recording listener captures what it passes on. setUp builds a fresh receiver and listener for
 * each test, with two upstream brokers and two subscribed topics. The tests expect three things:
 * forwarded messages go through at once with all their fields; completion is signalled only after
 * a lastToSubscriber marker has come for every broker's topics and direct stream; and new-stream
 * messages are held per broker and stream until that stream's marker is forwarded.
 */
package monterey.actor.impl;

import static org.testng.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collection;

import monterey.actor.ActorRef;
import monterey.actor.impl.MessageTestUtil.Message;
import monterey.venue.ControlMessages;
import monterey.venue.management.BasicActorRef;
import monterey.venue.management.BrokerId;
import monterey.venue.management.VenueId;

import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

public class HandoverForwardeeReceiverTest {

    /**
     * Records every delivery and whether completion was signalled; setUp replaces it before each
     * test so no state leaks between tests.
     */
    private MessageTestUtil.RecordingForwardeeListener listener;
    private HandoverForwardeeReceiver handoverForwardee;

    private BrokerId broker1 = new BrokerId("broker1");
    private BrokerId broker2 = new BrokerId("broker2");
    private ActorRef sender1 = new BasicActorRef("sender1");
    private String topic1 = "topic1";
    private String topic2 = "topic2";
    private ActorRef receiverRef = new BasicActorRef("myactorref");

    /**
     * These two collections set which streams need a marker, one per broker per topic plus one
     * direct stream per broker.
     */
    private Collection<BrokerId> upstreamBrokers = Arrays.asList(broker1, broker2);
    private Collection<String> subscribedTopics = Arrays.asList(topic1, topic2);

    /**
     * alwaysRun makes TestNG run setUp even when tests are selected by group, so each test always
     * gets a fresh receiver.
     */
    @BeforeMethod(alwaysRun = true)
    public void setUp() throws Exception {
        listener = new MessageTestUtil.RecordingForwardeeListener();
        handoverForwardee = new HandoverForwardeeReceiver(receiverRef, new VenueId("myvenueid"), upstreamBrokers, subscribedTopics, listener);
    }

    @Test
    public void testPassedThroughMessagesPreservesAllFields() throws Exception {
        Message msg1 = MessageTestUtil.newMessage(1, 99);
        Message msg2 = MessageTestUtil.newMessage(2, 99);
        // The direct form is recorded as three fields and the subscription form as four, with the
        // topic; both keep the broker and sender that the forwarded message carries.
        onForwardedMessage(MessageTestUtil.newForwardedDirectMessage(broker2, sender1, msg1));
        onForwardedMessage(MessageTestUtil.newForwardedSubscriptionMessage(broker2, sender1, "topic1", msg2));

        assertEquals(listener.msgsReceived, Arrays.asList(Arrays.asList(broker2, sender1, msg1), Arrays.asList(broker2, sender1, "topic1", msg2)));
    }

    @Test
    public void testDetectsForwardingCompletion() throws Exception {
        int count = 0;
        // With 2 brokers and 2 topics this is 2 * (2 + 1) = 6 markers before completion.
        int expectedRequiredCompletes = upstreamBrokers.size()*(subscribedTopics.size()+1);
        
        for (BrokerId broker : upstreamBrokers) {
            for (String topicName : subscribedTopics) {
                Message lastToSubscriber = MessageTestUtil.newEmptyLastToSubscriber();
                // The markers carry a null sender; only the broker, the topic and the control
                // properties identify them.
                onForwardedMessage(MessageTestUtil.newForwardedSubscriptionMessage(broker, null, topicName, lastToSubscriber));
                // count is incremented before the comparison, so the flag must stay false for
                // markers 1 to 5 and become true exactly on the sixth.
                boolean expectedComplete = (++count == expectedRequiredCompletes);
                assertEquals(listener.forwardingComplete.get(), expectedComplete, "count="+count);
            }
            Message lastToSubscriber = MessageTestUtil.newEmptyLastToSubscriber();
            // Each broker's direct-stream marker follows its topic markers, so the sixth and last
            // marker is broker2's direct one.
            onForwardedMessage(MessageTestUtil.newForwardedDirectMessage(broker, null, lastToSubscriber));
            boolean expectedComplete = (++count == expectedRequiredCompletes);
            assertEquals(listener.forwardingComplete.get(), expectedComplete, "count="+count);
        }
    }
    
    @Test
    public void testNewStreamPassedThroughWhenLastToSubscriberArrivesFirst() throws Exception {
        Message lastToSubscriber = MessageTestUtil.newEmptyLastToSubscriber();
        Message msg1 = MessageTestUtil.newMessage(1, 2);
        // The direct marker for broker1 comes before any new-stream message, so the later direct
        // message must not be held.
        onForwardedMessage(MessageTestUtil.newForwardedDirectMessage(broker1, sender1, lastToSubscriber));
        onDirectMessage(broker1, msg1);
        assertEquals(listener.payloadsReceived, Arrays.asList(1));
    }
    
    @Test
    public void testForwardedMessagesPassedThroughWhenArriveFirst() throws Exception {
        // No marker has arrived, but a forwarded message is still delivered at once.
        Message msg1 = MessageTestUtil.newMessage(1, 1);
        onForwardedMessage(MessageTestUtil.newForwardedDirectMessage(broker1, sender1, msg1));
        assertEquals(listener.payloadsReceived, Arrays.asList(1));
    }

    @Test
    public void testBuffersNewStreamUntilLastToSubscriberForwarded() throws Exception {
        Message lastToSubscriberDirect = MessageTestUtil.newEmptyLastToSubscriber(); 
        Message lastToSubscriberTopic1 = MessageTestUtil.newEmptyLastToSubscriber(); 
        Message msg1 = MessageTestUtil.newMessage(1, 1);
        Message msg2 = MessageTestUtil.newMessage(2, 1);
        Message msg3 = MessageTestUtil.newMessage(3, 1);

        // Should be buffered until the direct lastToSubscriber is forwarded.
        onDirectMessage(broker1, msg1);
        // At this point only msg1 is held, waiting for broker1's direct marker.
        assertEquals(listener.payloadsReceived, Arrays.asList(/*nothing*/));
        
        // This lastToSubscriber drains the buffered direct messages
        onForwardedMessage(MessageTestUtil.newForwardedDirectMessage(broker1, sender1, lastToSubscriberDirect));
        assertEquals(listener.payloadsReceived, Arrays.asList(1));
        
        // Should now be passed-through immediately
        onDirectMessage(broker1, msg2);
        assertEquals(listener.payloadsReceived, Arrays.asList(1, 2));
        
        // Should *not* be passed-through immediately, as waiting for lastToSubscriberTopic1
        onPublishedMessage(broker1, "topic1", msg3);
        assertEquals(listener.payloadsReceived, Arrays.asList(1, 2));

        // The lastForSub means:
        //     * buffer used for "topic1" is drained, in order
        //     * future messages on "topic1" from broker1 passed through immediately (whereas above needed
        //       to be buffered)
        onForwardedMessage(MessageTestUtil.newForwardedSubscriptionMessage(broker1, sender1, "topic1", lastToSubscriberTopic1));
        assertEquals(listener.payloadsReceived, Arrays.asList(1, 2, 3));
    }

    @Test
    public void testForwardedMessagesPassedThroughImmediatelyWhenBufferingNewStream() throws Exception {
        Message lastToSubscriber = MessageTestUtil.newEmptyLastToSubscriber(); 
        Message msg1 = MessageTestUtil.newMessage(1, 1);
        Message msg2 = MessageTestUtil.newMessage(2, 1);

        // Should be buffered because is new-stream.
        onDirectMessage(broker1, msg2);
        
        // This forwarded message should be passed through immediately (rather than being buffered).
        onForwardedMessage(MessageTestUtil.newForwardedDirectMessage(broker1, sender1, msg1));
        
        // This lastToSubscriber releases the buffered new-stream message.
        onForwardedMessage(MessageTestUtil.newForwardedDirectMessage(broker1, sender1, lastToSubscriber));

        assertEquals(listener.payloadsReceived, Arrays.asList(1, 2));
    }
    
    /**
     * All helpers send as sender1 and split a Message into its payload and properties.
     */
    private void onDirectMessage(BrokerId brokerId, Message msg) {
        handoverForwardee.onDirectMessage(brokerId, sender1, msg.payload, msg.properties);
    }

    private void onPublishedMessage(BrokerId brokerId, String topicName, Message msg) {
        handoverForwardee.onPublishedMessage(brokerId, sender1, topicName, msg.payload, msg.properties);
    }

    private void onForwardedMessage(ControlMessages.ForwardedMessage msg) {
        handoverForwardee.onForwardedMessage(msg);
    }
}
