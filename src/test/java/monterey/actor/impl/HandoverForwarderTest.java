/*
 * Checks HandoverForwarder, the side that passes messages from the old stream on to a recording
 * delegate during a handover. setUp builds it with two upstream brokers and two subscribed topics.
 * The tests expect three things: direct and published messages reach the delegate with their
 * broker, sender, topic and properties intact; completion is signalled only once lastToSubscriber
 * markers have arrived for every broker's topics and direct stream; and a marker is itself
 * forwarded as a direct message.
 */
package monterey.actor.impl;

import static org.testng.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collection;

import monterey.actor.ActorRef;
import monterey.actor.impl.MessageTestUtil.Message;
import monterey.venue.management.BasicActorRef;
import monterey.venue.management.BrokerId;
import monterey.venue.management.VenueId;

import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

public class HandoverForwarderTest {

    /**
     * Receives what the forwarder passes on, plus the completion flag; setUp replaces it before
     * each test.
     */
    private MessageTestUtil.RecordingForwarderListener delegate;
    private HandoverForwarder handoverForwarder;

    private BrokerId broker1 = new BrokerId("broker1");
    private BrokerId broker2 = new BrokerId("broker2");
    private ActorRef sender1 = new BasicActorRef("sender1");
    private String topic1 = "topic1";
    private String topic2 = "topic2";
    private ActorRef receiverRef = new BasicActorRef("myactorref");

    private Collection<BrokerId> upstreamBrokers = Arrays.asList(broker1, broker2);
    private Collection<String> subscribedTopics = Arrays.asList(topic1, topic2);

    @BeforeMethod(alwaysRun = true)
    public void setUp() throws Exception {
        delegate = new MessageTestUtil.RecordingForwarderListener();
        handoverForwarder = new HandoverForwarder(receiverRef, new VenueId("myvenueid"), upstreamBrokers, subscribedTopics, delegate);
    }

    @Test
    public void testPassedThroughMessagesPreservesAllFields() throws Exception {
        Message msg1 = MessageTestUtil.newMessage(1, 1);
        Message msg2 = MessageTestUtil.newMessage(2, 1);

        // The overload that takes a sender is used here so the recorded fields can be checked
        // against sender1 explicitly.
        onDirectMessage(broker1, sender1, msg1);
        onPublishedMessage(broker1, sender1, "topic1", msg2);
        
        assertEquals(delegate.msgsReceived, Arrays.asList(Arrays.asList(broker1, sender1, msg1), Arrays.asList(broker1, sender1, "topic1", msg2)));
    }

    @Test
    public void testDetectsForwardingCompletion() throws Exception {
        int count = 0;
        // With 2 brokers and 2 topics this is 2 * (2 + 1) = 6 markers.
        int expectedRequiredCompletes = upstreamBrokers.size()*(subscribedTopics.size()+1);
        
        for (BrokerId broker : upstreamBrokers) {
            for (String topicName : subscribedTopics) {
                Message lastToSubscriber = MessageTestUtil.newEmptyLastToSubscriber();
                // Here the markers arrive as ordinary published and direct messages, not wrapped
                // in ForwardedMessage as in the forwardee test.
                onPublishedMessage(broker, topicName, lastToSubscriber);
                boolean expectedComplete = (++count == expectedRequiredCompletes);
                // The flag must be false for markers 1 to 5 and true only after the sixth,
                // broker2's direct marker.
                assertEquals(delegate.forwardingComplete.get(), expectedComplete, "count="+count);
            }
            Message lastToSubscriber = MessageTestUtil.newEmptyLastToSubscriber();
            onDirectMessage(broker, lastToSubscriber);
            boolean expectedComplete = (++count == expectedRequiredCompletes);
            assertEquals(delegate.forwardingComplete.get(), expectedComplete, "count="+count);
        }
    }
    
    @Test
    public void testForwardsLastToSubscriber() throws Exception {
        Message lastToSubscriber = MessageTestUtil.newEmptyLastToSubscriber();

        onDirectMessage(broker1, lastToSubscriber);
        
        // The marker reaches the delegate unchanged, with its null payload and control properties,
        // under broker1 and sender1.
        assertEquals(delegate.msgsReceived, Arrays.asList(Arrays.asList(broker1, sender1, lastToSubscriber)));
    }

    /**
     * Overloads without a sender default to sender1.
     */
    private void onDirectMessage(BrokerId brokerId, Message msg) {
        handoverForwarder.onDirectMessage(brokerId, sender1, msg.payload, msg.properties);
    }

    private void onDirectMessage(BrokerId brokerId, ActorRef senderRef, Message msg) {
        handoverForwarder.onDirectMessage(brokerId, senderRef, msg.payload, msg.properties);
    }

    private void onPublishedMessage(BrokerId brokerId, String topicName, Message msg) {
        handoverForwarder.onPublishedMessage(brokerId, sender1, topicName, msg.payload, msg.properties);
    }

    private void onPublishedMessage(BrokerId brokerId, ActorRef senderRef, String topicName, Message msg) {
        handoverForwarder.onPublishedMessage(brokerId, senderRef, topicName, msg.payload, msg.properties);
    }
}
