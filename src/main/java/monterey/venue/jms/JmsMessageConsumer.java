/*
 * Opens one connection and session per broker, with the actor's id as client id, and keeps one
 * consumer per topic and broker so that every broker delivers to the same listener. start must run
 * first: it opens the sessions that registerTopicListener uses, and the null-keyed entry it puts
 * into consumers is what lets addBroker re-create direct consumers on a new broker. Each consumer
 * gets its own JMS listener, which turns an incoming message into sender, payload and property map
 * and passes it on as a direct or published message. Every public method locks the instance, so
 * the three maps change together.
 */
package monterey.venue.jms;

import com.google.common.collect.ImmutableMap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.jms.Session;

import monterey.actor.ActorRef;
import monterey.logging.Logger;
import monterey.logging.LoggerFactory;
import monterey.venue.ControlMessages;
import monterey.venue.jms.spi.JmsAdmin;
import monterey.venue.jms.spi.JmsNaming;
import monterey.venue.management.ActorMigrationMode;
import monterey.venue.management.BasicActorRef;
import monterey.venue.management.BrokerId;

/**
 * Receives an actor's direct messages and the topics it registers for, on every broker the admin
 * knows, over one connection per broker whose client id is the actor's id. On a broker that
 * switches subscriptions it reads its own &lt;name&gt;:&lt;suffix&gt; topics, registering each
 * with the broker unless a switchover hands it over from another venue; otherwise it holds a
 * durable subscription on the name itself.
 */
public class JmsMessageConsumer {

    private static final Logger LOG = new LoggerFactory().getLogger(JmsMessageConsumer.class);

    private final JmsAdmin admin;
    private final ActorRef receiverRef;
    private final JmsMessageListener listener;
    /**
     * Keeps opening order, so registration runs over brokers in the order they were opened; its
     * key set is the set of brokers this consumer reads from.
     */
    private final Map<BrokerId, Session> sessions = new LinkedHashMap<BrokerId, Session>();
    private final Map<BrokerId, Connection> connections = new HashMap<BrokerId, Connection>();
    /** Consumers by topic (null for direct messages) and broker. */
    private final Map<String, Map<BrokerId, MessageConsumer>> consumers = new HashMap<String, Map<BrokerId, MessageConsumer>>();

    public JmsMessageConsumer(JmsAdmin admin, ActorRef receiverRef, JmsMessageListener listener) {
        this.admin = admin;
        this.receiverRef = receiverRef;
        this.listener = listener;
    }

    /**
     * Starts receiving direct messages; migrated says whether a switchover will hand the
     * subscription over.
     */
    public synchronized void start(boolean migrated) throws JMSException {
        // Only brokers the admin knows at this moment get a connection; brokers added later come
        // in through addBroker.
        for (BrokerId brokerId : admin.getBrokers()) {
            open(brokerId);
        }
        // Puts the null key into consumers, which addBroker later relies on to re-create direct
        // consumers on a new broker.
        register(null, migrated, sessions.keySet());
    }

    public synchronized void registerTopicListener(String topicName, boolean migrated) throws JMSException {
        register(topicName, migrated, sessions.keySet());
    }

    /**
     * Starts receiving through one more broker: direct messages and every registered topic.
     */
    public synchronized void addBroker(BrokerId brokerId) throws JMSException {
        // A broker already open is left alone, so a repeated call does not open a second
        // connection with the same client id.
        if (sessions.containsKey(brokerId)) return;
        open(brokerId);
        // Once start has run, the keys include null for direct messages; migrated is false, so in
        // switching mode every topic is announced to the new broker. A copy of the keys is
        // iterated, as register writes each key back into consumers.
        for (String topicName : new ArrayList<String>(consumers.keySet())) {
            register(topicName, false, Collections.singleton(brokerId));
        }
    }

    public synchronized void removeBroker(BrokerId brokerId) {
        // The entries are dropped first; closing the connection then closes the session and
        // consumers they held, as closing a JMS connection does. A broker never opened gives a
        // null connection, which close ignores.
        sessions.remove(brokerId);
        for (Map<BrokerId, MessageConsumer> topicConsumers : consumers.values()) {
            topicConsumers.remove(brokerId);
        }
        close(connections.remove(brokerId));
    }

    private void open(BrokerId brokerId) throws JMSException {
        // The actor's id becomes the client id, which a JMS durable subscriber needs; the admin
        // returns the connection already started, so listeners receive as soon as they are set.
        Connection connection = admin.newConnection(brokerId, receiverRef.getId());
        connections.put(brokerId, connection);
        sessions.put(brokerId, connection.createSession(false, Session.AUTO_ACKNOWLEDGE));
    }

    public synchronized void unregisterTopicListener(String topicName) throws JMSException {
        // Removing the entry first means an unknown topic returns without touching any broker.
        Map<BrokerId, MessageConsumer> topicConsumers = consumers.remove(topicName);
        if (topicConsumers == null) return;
        for (Map.Entry<BrokerId, MessageConsumer> entry : topicConsumers.entrySet()) {
            entry.getValue().close();
            if (admin.getActorMigrationMode() == ActorMigrationMode.USE_DURABLE_SUBSCRIPTION) {
                // In durable mode the subscription is deleted after its consumer is closed, as JMS
                // will not unsubscribe while a consumer is active; the name must match the one
                // register used.
                sessions.get(entry.getKey()).unsubscribe(subscriptionName(topicName));
            }
        }
    }

    public synchronized void close() {
        for (Connection connection : connections.values()) {
            close(connection);
        }
        // Clearing all three maps leaves the consumer as if start had never run.
        connections.clear();
        sessions.clear();
        consumers.clear();
    }

    private void close(Connection connection) {
        try {
            if (connection != null) connection.close();
        } catch (JMSException e) {
            LOG.debug("Error closing connection of %s: %s", receiverRef, e);
        }
    }

    private void register(String topicName, boolean migrated, Collection<BrokerId> brokerIds) throws JMSException {
        // An existing entry is extended rather than replaced, so a call for one broker keeps the
        // consumers on the others.
        Map<BrokerId, MessageConsumer> topicConsumers = consumers.get(topicName);
        if (topicConsumers == null) topicConsumers = new LinkedHashMap<BrokerId, MessageConsumer>();
        // Direct messages use the actor's destination name; a topic name is used unchanged, so
        // callers pass the JMS topic name.
        String name = (topicName == null) ? JmsNaming.toJmsDestinationName(receiverRef) : topicName;
        for (BrokerId brokerId : new ArrayList<BrokerId>(brokerIds)) {
            Session session = sessions.get(brokerId);
            MessageConsumer consumer;
            // The mode is asked of the admin for each broker, and the admin reads it from its
            // properties each time.
            if (admin.getActorMigrationMode() == ActorMigrationMode.USE_BROKER_WITH_ATOMIC_SUBSCRIBER_SWITCH) {
                // Example: actor a1 in venue v1 has direct name monterey.actor.a1 and suffix
                // v1.a1, so its consumer reads monterey.actor.a1:v1.a1. getNaming must not be null
                // here, so the admin must have been started.
                String suffix = (topicName == null) ? admin.getNaming().toJmsConsumerTopicSuffix(receiverRef)
                        : admin.getNaming().toJmsConsumerTopicSuffix(topicName, receiverRef.getId());
                consumer = session.createConsumer(admin.lookupTopic(session, name + ":" + suffix));
                // Unless a switchover hands the subscription over, a control message on the plain
                // name, sent through that broker, gives the broker the new suffix.
                if (!migrated) {
                    JmsMessageProducer.sendControl(admin, brokerId, name,
                            ImmutableMap.of(ControlMessages.CONTROL, true, ControlMessages.BROKER, true, ControlMessages.NEW_SUBSCRIPTION, suffix));
                }
            } else {
                // A durable subscription on the plain name, named by subscriptionName; JMS brokers
                // keep its messages while no consumer with this client id is connected.
                consumer = session.createDurableSubscriber(admin.lookupTopic(session, name), subscriptionName(topicName));
            }
            // Each consumer gets its own listener so that its broker and topic reach the
            // JmsMessageListener with every message.
            consumer.setMessageListener(newListener(brokerId, topicName));
            topicConsumers.put(brokerId, consumer);
        }
        consumers.put(topicName, topicConsumers);
    }

    private String subscriptionName(String topicName) {
        // Example: actor a1 gets a1:direct for its direct messages and a1:orders for topic orders.
        return receiverRef.getId() + ":" + ((topicName == null) ? "direct" : topicName);
    }

    private MessageListener newListener(final BrokerId brokerId, final String topicName) {
        return new MessageListener() {
            @Override public void onMessage(Message message) {
                try {
                    // A message without the sender property yields a null sender.
                    String senderId = message.getStringProperty(ControlMessages.SENDER_ID);
                    ActorRef senderRef = (senderId == null) ? null : new BasicActorRef(senderId);
                    Map<String, Object> properties = new LinkedHashMap<String, Object>();
                    // Every property is copied, the sender id and any control properties included,
                    // in the order the message lists them.
                    for (Enumeration<?> names = message.getPropertyNames(); names.hasMoreElements();) {
                        String propertyName = (String) names.nextElement();
                        properties.put(propertyName, message.getObjectProperty(propertyName));
                    }
                    Serializable payload = ((ObjectMessage) message).getObject();
                    if (topicName == null) {
                        listener.onDirectMessage(brokerId, senderRef, payload, properties);
                    } else {
                        listener.onPublishedMessage(brokerId, senderRef, topicName, payload, properties);
                    }
                } catch (JMSException e) {
                    // The message is logged and dropped; the JmsMessageListener is not called.
                    LOG.warn(e, "Error receiving message for %s: %s", receiverRef, message);
                }
            }
        };
    }
}
