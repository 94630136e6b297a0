/*
 * Exercises MockBroker through the JMS actor plumbing. Each test gets a broker from
 * MockBrokerFactory, starts JmsAdmins bound to venues, wires producers and consumers, and waits
 * until recording listeners hold the expected entries. setUp builds a fresh broker in
 * atomic-subscriber-switch mode with two admins on it, one for venue1 and one for venue2. The
 * durable-subscription test builds its own factory in another mode and shuts it down in finally.
 * Each expected entry lists the broker id, the sender, the topic name for publications only, and
 * the message.
 */
package monterey.venue.jms.mockrunner;

import static java.util.Arrays.asList;
import static monterey.actor.impl.MessageTestUtil.newLastToSubscriber;
import static monterey.actor.impl.MessageTestUtil.newMessage;
import static monterey.test.TestUtils.assertEqualsEventually;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import monterey.actor.ActorRef;
import monterey.actor.impl.MessageTestUtil.Message;
import monterey.actor.impl.MessageTestUtil.RecordingMessageListener;
import monterey.venue.jms.JmsActorContext;
import monterey.venue.jms.JmsMessageConsumer;
import monterey.venue.jms.JmsMessageListener;
import monterey.venue.jms.JmsMessageProducer;
import monterey.venue.jms.spi.Broker;
import monterey.venue.jms.spi.JmsAdmin;
import monterey.venue.jms.spi.JmsNaming;
import monterey.venue.management.ActorMigrationMode;
import monterey.venue.management.BasicActorRef;
import monterey.venue.management.VenueId;

import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

public class MockBrokerTest {
    /**
     * Upper bound for each eventual assertion; SHORT_WAIT only lets the subscription switchover
     * settle before anything is sent.
     */
    private static final long TIMEOUT = 10000;
    private static final long SHORT_WAIT = 200;
    
    private MockBroker.MockBrokerFactory brokerFactory;
    
    private Broker broker;
    private JmsAdmin jmsAdmin1;
    private JmsAdmin jmsAdmin2;
    private JmsNaming jmsNaming1;
    private JmsNaming jmsNaming2;
    private ActorRef senderRef = new BasicActorRef("mysender1");
    private ActorRef receiverRef = new BasicActorRef("myreceiver1");
    private VenueId venue1 = new VenueId("myvenue1");
    private VenueId venue2 = new VenueId("myvenue2");
    
    @BeforeMethod(alwaysRun=true)
    public void setUp() throws Exception {
        brokerFactory = new MockBroker.MockBrokerFactory(ActorMigrationMode.USE_BROKER_WITH_ATOMIC_SUBSCRIBER_SWITCH);
        
        broker = brokerFactory.newBroker();
        broker.start();
        // Both admins get the same broker id, so the two venues share one broker; each admin is
        // started with its venue before its naming is read.
        jmsAdmin1 = brokerFactory.newJmsAdmin(broker.getId());
        jmsAdmin1.start(venue1);
        jmsNaming1 = jmsAdmin1.getNaming();
        jmsAdmin2 = brokerFactory.newJmsAdmin(broker.getId());
        jmsAdmin2.start(venue2);
        jmsNaming2 = jmsAdmin2.getNaming();
    }
    
    @Test
    public void testSendsAndPublishesDelivered() throws Exception {
        String topicName = "monterey.topic.topic1";
        RecordingMessageListener listener = new RecordingMessageListener();
        JmsMessageProducer producer = new JmsMessageProducer(jmsAdmin1, senderRef);
        JmsMessageConsumer consumer = new JmsMessageConsumer(jmsAdmin1, receiverRef, listener);
        // Started and subscribed before anything is sent, so both the direct send and the
        // publication have a consumer waiting.
        consumer.start(false);
        consumer.registerTopicListener(topicName, false);
        
        Message msg1 = newMessage(1, 1, Collections.singletonMap("JMS_monterey_senderId", senderRef.getId()));
        Message msg2 = newMessage(2, 1, Collections.singletonMap("JMS_monterey_senderId", senderRef.getId()));
        
        producer.sendTo(receiverRef, msg1.payload, msg1.properties);
        producer.publish(topicName, msg2.payload, msg2.properties);
        
        // Order matters: the direct send is expected first, as three items, and the publication
        // second, as four, the extra item being the topic name.
        List<List> expectedReceived = ImmutableList.of(
                ImmutableList.of(broker.getId(), senderRef, msg1),
                ImmutableList.of(broker.getId(), senderRef, topicName, msg2));
        assertEqualsEventually(listener.msgsReceived, expectedReceived, TIMEOUT);
    }
    
    @Test
    public void testSendsAndPublicationsDeliveredAfterMigration() throws Exception {
        String topicName = "monterey.topic.topic1";
        RecordingMessageListener listener1 = new RecordingMessageListener();
        RecordingMessageListener listener2 = new RecordingMessageListener();
        
        // The producer never consumes, hence the no-op listener.
        JmsActorContext producer = new JmsActorContext(jmsAdmin1, senderRef, JmsMessageListener.NOOP);
        producer.startProducer(1);
        
        JmsActorContext consumer = new JmsActorContext(jmsAdmin1, receiverRef, listener1);
        consumer.startNewConsumer();
        consumer.subscribe(topicName);
        
        JmsActorContext consumer2 = new JmsActorContext(jmsAdmin2, receiverRef, listener2);
        // Same receiverRef on venue2, so this consumer takes over the actor: it starts already
        // knowing the topic and then switches subscriptions from venue1 to venue2.
        consumer2.startMigratedConsumer(asList(topicName));
        consumer2.switchoverSubscriptions(asList(topicName), venue1, venue2);
        Thread.sleep(SHORT_WAIT);
        
        Message msg1 = newMessage(1, 1, Collections.singletonMap("JMS_monterey_senderId", senderRef.getId()));
        Message msg2 = newMessage(2, 1, Collections.singletonMap("JMS_monterey_senderId", senderRef.getId()));
        
        producer.sendTo(receiverRef, msg1.payload, msg1.properties);
        producer.publish(topicName, msg2.payload, msg2.properties);

        // listener1 should have received the "last" msgs on the venue1-specific subscription
        List<List> expectedReceived1 = asList(
                asList(broker.getId(), null, newLastToSubscriber(
                        jmsNaming1.toJmsConsumerTopicSuffix(receiverRef),
                        jmsNaming2.toJmsConsumerTopicSuffix(receiverRef))),
                asList(broker.getId(), null, topicName, newLastToSubscriber(
                        jmsNaming1.toJmsConsumerTopicSuffix(topicName, receiverRef.getId()),
                        jmsNaming2.toJmsConsumerTopicSuffix(topicName, receiverRef.getId()))));
        // The marker entries carry a null sender and pair the venue1 and venue2 consumer suffixes,
        // first for the actor's own destination and then for its topic subscription.
        assertEqualsEventually(listener1.msgsReceived, expectedReceived1, TIMEOUT);

        // listener2 should have received the unicast sendTo and publish
        List<List> expectedReceived2 = asList(
                asList(broker.getId(), senderRef, msg1),
                asList(broker.getId(), senderRef, topicName, msg2));
        assertEqualsEventually(listener2.msgsReceived, expectedReceived2, TIMEOUT);
    }

    /**
     * A witness on the same topic shows when the broker has passed each publication on.
     */
    @Test
    public void testDurableSubscriptionKeepsMessagesWhileClosedUntilUnsubscribed() throws Exception {
        // A separate factory in durable-subscription mode, so its broker and admin never mix with
        // the ones from setUp; finally releases them even when an assertion fails.
        MockBroker.MockBrokerFactory durableFactory = new MockBroker.MockBrokerFactory(ActorMigrationMode.USE_DURABLE_SUBSCRIPTION);
        try {
            Broker durableBroker = durableFactory.newBroker();
            durableBroker.start();
            JmsAdmin admin = durableFactory.newJmsAdmin(durableBroker.getId());
            admin.start(venue1);
            String topicName = "monterey.topic.topic1";
            JmsMessageProducer producer = new JmsMessageProducer(admin, senderRef);
            RecordingMessageListener witness = new RecordingMessageListener();
            JmsMessageConsumer witnessConsumer = new JmsMessageConsumer(admin, new BasicActorRef("witness"), witness);
            witnessConsumer.start(false);
            witnessConsumer.registerTopicListener(topicName, false);
            RecordingMessageListener listener = new RecordingMessageListener();
            JmsMessageConsumer closed = new JmsMessageConsumer(admin, receiverRef, listener);
            closed.start(false);
            closed.registerTopicListener(topicName, false);
            // Closed right after subscribing, which leaves a durable subscription with no live
            // consumer for messages 1 to 3.
            closed.close();

            // The reopened subscription gets what came while it was closed; an unsubscribe drops
            // what comes before the next subscribe.
            JmsMessageConsumer reopened = new JmsMessageConsumer(admin, receiverRef, listener);
            List<List> published = new ArrayList<List>();
            // Trace: 1, 2 and 3 are published while closed; at i=4 the reopened consumer must
            // first show 1 to 3 and then unsubscribes before 4 is published; at i=5 it subscribes
            // again before 5 is published.
            for (int i = 1; i <= 5; i++) {
                if (i == 4) {
                    reopened.start(false);
                    reopened.registerTopicListener(topicName, false);
                    // At this point published holds exactly messages 1 to 3, so this checks the
                    // backlog kept while closed.
                    assertEqualsEventually(listener.msgsReceived, published, TIMEOUT);
                    reopened.unregisterTopicListener(topicName);
                } else if (i == 5) {
                    reopened.registerTopicListener(topicName, false);
                }
                Message msg = newMessage(i, 1, Collections.singletonMap("JMS_monterey_senderId", senderRef.getId()));
                producer.publish(topicName, msg.payload, msg.properties);
                published.add(ImmutableList.of(durableBroker.getId(), senderRef, topicName, msg));
                // Waiting for the witness after every publication orders each subscribe and
                // unsubscribe step after the previous message has passed through the broker.
                assertEqualsEventually(witness.msgsReceived, published, TIMEOUT);
            }
            // Index 3 is message 4, the one published while unsubscribed, so the listener should
            // end with 1, 2, 3 and 5.
            published.remove(3);
            assertEqualsEventually(listener.msgsReceived, published, TIMEOUT);
        } finally {
            durableFactory.shutdownAll();
        }
    }
}
