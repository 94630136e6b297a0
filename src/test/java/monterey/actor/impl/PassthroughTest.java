/*
 * Checks that Passthrough holds direct and published messages that arrive before start(delegate),
 * hands them to the delegate in arrival order when started, and forwards later messages at once.
 * The delegate is an in-test JmsMessageListener that records each call into two lists rebuilt
 * before every test. One list keeps every argument, so tests can check that broker, sender, topic,
 * payload and properties reach the delegate unchanged. The other keeps only the payloads, so tests
 * can check order. The private helpers feed Passthrough with broker1 and sender1 unless the caller
 * gives others.
 */
package monterey.actor.impl;

import static monterey.actor.impl.MessageTestUtil.newMessage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import monterey.actor.ActorRef;
import monterey.actor.impl.MessageTestUtil.Message;
import monterey.venue.jms.JmsMessageListener;
import monterey.venue.management.BasicActorRef;
import monterey.venue.management.BrokerId;
import monterey.venue.management.VenueId;

import org.testng.Assert;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

public class PassthroughTest {

    /**
     * One entry per delegate call: broker, sender, topic (published messages only), then a Message
     * wrapping payload and properties; direct calls add three elements, published calls four, so
     * the two kinds compare unequal.
     */
    private List<List<Object>> msgsReceived;
    /**
     * Payloads are cast to Integer in the delegate, so every test sends integer payloads; any
     * other type would throw ClassCastException inside the delegate.
     */
    private List<Integer> payloadsReceived;

    private JmsMessageListener delegate;
    private Passthrough passthrough;
    
    private BrokerId broker1 = new BrokerId("broker1");

    private ActorRef sender1 = new BasicActorRef("sender1");
   
    // FIXME Need tests of ordering - if message is received, buffered, and then the first is passed through before
    // the second message has been delivered by the underlying MLC.
    
    @BeforeMethod(alwaysRun=true)
    public void setUp() throws Exception {
        msgsReceived = new ArrayList<>();
        payloadsReceived = new ArrayList<>();
        delegate = new JmsMessageListener() {
            @Override public void onPublishedMessage(BrokerId brokerId, ActorRef senderRef, String topicName, Serializable payload, Map<String,? extends Object> properties) {
                msgsReceived.add(Arrays.asList(brokerId, senderRef, topicName, new MessageTestUtil.Message(payload, properties)));
                payloadsReceived.add((Integer)payload);
            }
            @Override public void onDirectMessage(BrokerId brokerId, ActorRef senderRef, Serializable payload, Map<String,? extends Object> properties) {
                msgsReceived.add(Arrays.asList(brokerId, senderRef, new MessageTestUtil.Message(payload, properties)));
                payloadsReceived.add((Integer)payload);
            }
        };
        // Created with no listener; each test decides whether messages arrive before or after
        // start(delegate) supplies one.
        passthrough = new Passthrough(new BasicActorRef("myactorref"), new VenueId("myvenueid"));
    }

    @Test
    public void testPassedThroughMessagesPreservesAllFields() throws Exception {
        passthrough.start(delegate);
        
        Message msg1 = newMessage(1, 1);
        Message msg2 = newMessage(2, 1);
        onDirectMessage(broker1, sender1, msg1);
        onPublishedMessage(broker1, sender1, "topic1", msg2);

        Assert.assertEquals(msgsReceived, Arrays.asList(Arrays.asList(broker1, sender1, msg1), Arrays.asList(broker1, sender1, "topic1", msg2)));
    }
    
    @Test
    public void testBufferedMessagesPreservesAllFields() throws Exception {
        Message msg1 = newMessage(1, 2);
        Message msg2 = newMessage(2, 2);
        // Both messages reach Passthrough before start, so this test checks the held copies keep
        // all their fields.
        onDirectMessage(broker1, sender1, msg1);
        onPublishedMessage(broker1, sender1, "topic1", msg2);

        // Starting here must release the two held messages in the order they were sent.
        passthrough.start(delegate);
        
        Assert.assertEquals(msgsReceived, Arrays.asList(Arrays.asList(broker1, sender1, msg1), Arrays.asList(broker1, sender1, "topic1", msg2)));
    }
    
    @Test
    public void testMessagesPassedThroughOnceStarted() throws Exception {
        passthrough.start(delegate);

        onDirectMessage(1, 1);
        onPublishedMessage("topic1", 2, 1);

        Assert.assertEquals(payloadsReceived, Arrays.asList(1, 2));
    }
    
    @Test
    public void testMessagesBufferedUntilStart() throws Exception {
        onDirectMessage(1, 1);
        onPublishedMessage("topic1", 2, 1);
        
        // Before start nothing may reach the delegate.
        Assert.assertEquals(payloadsReceived, Arrays.asList());

        passthrough.start(delegate);
        Assert.assertEquals(payloadsReceived, Arrays.asList(1, 2));
    }

    /**
     * Sends with the default broker1 and sender1; the routeId argument is passed straight to
     * newMessage.
     */
    private void onDirectMessage(int payload, int routeId) {
        Message msg = newMessage(payload, routeId);
        onDirectMessage(msg);
    }

    private void onPublishedMessage(String topicName, int payload, int routeId) {
        Message msg = newMessage(payload, routeId);
        onPublishedMessage(topicName, msg);
    }

    private void onDirectMessage(Message msg) {
        passthrough.onDirectMessage(broker1, sender1, msg.payload, msg.properties);
    }

    private void onPublishedMessage(String topicName, Message msg) {
        passthrough.onPublishedMessage(broker1, sender1, topicName, msg.payload, msg.properties);
    }

    private void onDirectMessage(BrokerId brokerId, ActorRef senderRef, Message msg) {
        passthrough.onDirectMessage(brokerId, senderRef, msg.payload, msg.properties);
    }

    private void onPublishedMessage(BrokerId brokerId, ActorRef senderRef, String topicName, Message msg) {
        passthrough.onPublishedMessage(brokerId, senderRef, topicName, msg.payload, msg.properties);
    }
}
