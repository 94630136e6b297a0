/*
 * Adapts low-level JMS interceptor callbacks into the actor-level CommsInterceptor calls of a
 * delegate. Creation events pass on the broker id, reached through the session, connection and
 * connection factory of the producer or consumer. Each message hook reads the sender id property,
 * copies the message properties into a map and unwraps the ObjectMessage payload. It then
 * classifies the destination name by prefix: an actor prefix yields an actor reference and a topic
 * prefix yields a bare topic name. Every override runs the inherited trace logging first and then
 * the delegate call.
 */
package monterey.venue.jms.mockrunner;

import com.google.common.base.Throwables;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.ObjectMessage;

import monterey.actor.ActorRef;
import monterey.venue.management.BasicActorRef;
import monterey.venue.management.BrokerId;

public class CommsToJmsInterceptor extends BasicJmsInterceptor {

    /**
     * Receives every translated notification; it is set once in the constructor and never
     * replaced.
     */
    private final CommsInterceptor delegate;

    public CommsToJmsInterceptor(CommsInterceptor delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onNewBroker(BrokerId brokerId) {
        super.onNewBroker(brokerId);
        delegate.onNewBroker(brokerId);
    }
    
    @Override
    public void onNewProducer(ProducerInfo producer) {
        super.onNewProducer(producer);
        ActorRef actorRef = null; // no actor ref is available for the producer
        // The broker id is read through the chain producer, session, connection, connection
        // factory, so each link must be set by the time this callback runs.
        delegate.onNewProducer(actorRef, producer.session.connection.connectionFactory.brokerId);
    }
    
    @Override
    public void onNewConsumer(ConsumerInfo consumer) {
        super.onNewConsumer(consumer);
        ActorRef actorRef = null; // no actor ref is available for the consumer
        delegate.onNewConsumer(actorRef, consumer.session.connection.connectionFactory.brokerId);
    }
    
    @Override
    public void preMessageSendAtProducer(ProducerInfo producer, Message msg) {
        super.preMessageSendAtProducer(producer, msg);
        try {
            String destinationId = producer.destination.name;
            String senderId = msg.getStringProperty("JMS_monterey_senderId");
            ActorRef senderRef = new BasicActorRef(senderId);
            Map<String, Object> properties = extractProperties(msg);
            // The cast requires every message seen here to be an ObjectMessage; any other Message
            // type ends in a ClassCastException before the delegate is reached.
            Serializable payload = ((ObjectMessage)msg).getObject();
            
            // A destination with neither prefix produces no delegate call.
            if (isActorDestination(destinationId)) {
                ActorRef destinationRef = destinationToActorRef(destinationId);
                delegate.preMessageSendAtProducer(senderRef, destinationRef, payload, properties);
                
            } else if (isTopicDestination(destinationId)) {
                String topicName = destinationToTopicName(destinationId);
                delegate.preMessageSendAtProducer(senderRef, topicName, payload, properties);
            }
        } catch (JMSException e) {
            // Throwables.propagate wraps the checked JMSException in a RuntimeException, since the
            // overriding signature declares no checked exceptions.
            throw Throwables.propagate(e);
        }
    }
    
    @Override
    public void postMessageSendAtBroker(ConsumerInfo consumer, Message msg) {
        super.postMessageSendAtBroker(consumer, msg);
        try {
            // Unlike the producer hook, the destination here comes from the consumer the broker is
            // delivering to.
            String destinationId = consumer.destination.name;
            String senderId = msg.getStringProperty("JMS_monterey_senderId");
            ActorRef senderRef = new BasicActorRef(senderId);
            Map<String, Object> properties = extractProperties(msg);
            Serializable payload = ((ObjectMessage)msg).getObject();
            
            if (isActorDestination(destinationId)) {
                ActorRef destinationRef = destinationToActorRef(destinationId);
                delegate.postMessageSendAtBroker(senderRef, destinationRef, payload, properties);
                
            } else if (isTopicDestination(destinationId)) {
                String topicName = destinationToTopicName(destinationId);
                delegate.postMessageSendAtBroker(senderRef, topicName, payload, properties);
            }
        } catch (JMSException e) {
            throw Throwables.propagate(e);
        }
    }
    
    @Override
    public void preMessageReceiveAtConsumer(ConsumerInfo consumer, Message msg) {
        super.preMessageReceiveAtConsumer(consumer, msg);
        try {
            String destinationId = consumer.destination.name;
            String senderId = msg.getStringProperty("JMS_monterey_senderId");
            ActorRef senderRef = new BasicActorRef(senderId);
            Map<String, Object> properties = extractProperties(msg);
            Serializable payload = ((ObjectMessage)msg).getObject();
            
            if (isActorDestination(destinationId)) {
                ActorRef destinationRef = destinationToActorRef(destinationId);
                delegate.preMessageReceiveAtConsumer(senderRef, destinationRef, payload, properties);
                
            } else if (isTopicDestination(destinationId)) {
                // A topic name carries no receiving actor, so the receiver is taken from the
                // consuming connection's client id and passed as the destination reference.
                String connectionClientId = consumer.session.connection.clientId;
                ActorRef destinationRef = new BasicActorRef(connectionClientId);
                String topicName = destinationToTopicName(destinationId);
                delegate.preMessageReceiveAtConsumer(senderRef, destinationRef, topicName, payload, properties);
            }
        } catch (JMSException e) {
            throw Throwables.propagate(e);
        }
    }

    /**
     * Builds a new map on each call by walking the message's property names; the LinkedHashMap
     * keeps the order the enumeration yields them in. A message without properties gives an empty
     * map, not null.
     */
    private Map<String, Object> extractProperties(Message msg) throws JMSException {
        Map<String, Object> properties = new LinkedHashMap<String, Object>();
        Enumeration<?> e = msg.getPropertyNames();
        while (e.hasMoreElements()) {
            String name = (String) e.nextElement();
            properties.put(name, msg.getObjectProperty(name));
        }
        return properties;
    }
    
    private boolean isActorDestination(String rawName) {
        return rawName.startsWith("monterey.actor.");
    }
    
    private boolean isTopicDestination(String rawName) {
        return rawName.startsWith("monterey.topic.");
    }
    
    /**
     * Strips the actor prefix and keeps the rest as the actor id, so a destination named
     * monterey.actor.a1 becomes a reference to a1. It is called only after isActorDestination has
     * matched.
     */
    private ActorRef destinationToActorRef(String rawName) {
        return new BasicActorRef(rawName.substring("monterey.actor.".length()));
    }
    
    /**
     * Strips the topic prefix, so monterey.topic.prices yields prices. It is called only after
     * isTopicDestination has matched.
     */
    private String destinationToTopicName(String rawName) {
        return rawName.substring("monterey.topic.".length());
    }
}
