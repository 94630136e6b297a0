/*
 * Sends ObjectMessages through one broker, fixed at construction, on a session the admin makes
 * from its shared connection to that broker. sendTo and publish add the sender's id and go through
 * send, which opens the session on first use and keeps one producer per destination name.
 * sendControl uses a short-lived producer with no sender and closes it after one send. Every send
 * first checks that the admin is not killed.
 */
package monterey.venue.jms;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Session;

import monterey.actor.ActorRef;
import monterey.venue.ControlMessages;
import monterey.venue.jms.spi.JmsAdmin;
import monterey.venue.jms.spi.JmsNaming;
import monterey.venue.management.BrokerId;

/**
 * Sends an actor's messages through one broker (the admin's primary unless another is named),
 * stamping each with the sender's id.
 */
public class JmsMessageProducer {

    private final JmsAdmin admin;
    private final ActorRef senderRef;
    private final BrokerId brokerId;
    private final Map<String, MessageProducer> producers = new HashMap<String, MessageProducer>();
    private Session session;

    public JmsMessageProducer(JmsAdmin admin, ActorRef senderRef) {
        // The primary broker is read once here; a later change of primary does not move this
        // producer.
        this(admin, senderRef, admin.getPrimaryBroker());
    }

    public JmsMessageProducer(JmsAdmin admin, ActorRef senderRef, BrokerId brokerId) {
        this.admin = admin;
        this.senderRef = senderRef;
        this.brokerId = brokerId;
    }

    public BrokerId getBrokerId() {
        return brokerId;
    }

    public void sendTo(ActorRef target, Serializable payload, Map<?, ?> properties) throws JMSException {
        // Example: target a2 is sent to monterey.actor.a2.
        send(JmsNaming.toJmsDestinationName(target), payload, withSender(properties));
    }

    public void publish(String topicName, Serializable payload, Map<?, ?> properties) throws JMSException {
        // The topic name goes out as the JMS name, unchanged.
        send(topicName, payload, withSender(properties));
    }

    /**
     * Sends to the named JMS topic with exactly the given properties.
     */
    public synchronized void send(String destinationName, Serializable payload, Map<?, ?> properties) throws JMSException {
        // Checked before any session is made, so with a killed admin this throws
        // IllegalStateException and nothing is opened.
        admin.assertNotKilled();
        // Made on first send and reused afterwards; the method lock keeps the session and the
        // producer cache to one thread at a time.
        if (session == null) session = admin.newSession(brokerId);
        MessageProducer producer = producers.get(destinationName);
        if (producer == null) {
            producer = session.createProducer(admin.lookupTopic(session, destinationName));
            producers.put(destinationName, producer);
        }
        ObjectMessage message = session.createObjectMessage(payload);
        // Keys must be strings, as each is cast.
        for (Map.Entry<?, ?> entry : properties.entrySet()) {
            message.setObjectProperty((String) entry.getKey(), entry.getValue());
        }
        producer.send(message);
    }

    /**
     * Sends a control message for the broker itself, with no payload and no sender.
     */
    public static void sendControl(JmsAdmin admin, BrokerId brokerId, String destinationName, Map<?, ?> properties) throws JMSException {
        JmsMessageProducer producer = new JmsMessageProducer(admin, null, brokerId);
        try {
            // A null payload gives a message with no object; the properties go out exactly as
            // given.
            producer.send(destinationName, null, properties);
        } finally {
            // The session is closed even when the send fails; the admin's shared connection stays
            // open.
            producer.close();
        }
    }

    private Map<Object, Object> withSender(Map<?, ?> properties) {
        Map<Object, Object> result = new HashMap<Object, Object>(properties);
        // Copying leaves the caller's map unchanged; the sender id replaces any value already
        // under that key.
        if (senderRef != null) result.put(ControlMessages.SENDER_ID, senderRef.getId());
        return result;
    }

    public synchronized void close() {
        // Closing the session closes its producers too, as JMS sessions do; a producer that never
        // sent has no session to close.
        if (session != null) {
            try {
                session.close();
            } catch (JMSException e) {
                // the connection may be gone already; nothing more to release
            }
        }
    }
}
