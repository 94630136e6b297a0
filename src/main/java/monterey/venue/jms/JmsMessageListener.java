package monterey.venue.jms;

import java.io.Serializable;
import java.util.Map;

import monterey.actor.ActorRef;
import monterey.venue.management.BrokerId;

/**
 * Receives an actor's messages as they came off JMS: the broker they came through, the sender
 * (null when unknown), the topic for a published message, the payload and every property.
 */
public interface JmsMessageListener {

    JmsMessageListener NOOP = new JmsMessageListener() {
        @Override public void onPublishedMessage(BrokerId brokerId, ActorRef senderRef, String topicName, Serializable payload, Map<String, ? extends Object> properties) {
        }
        @Override public void onDirectMessage(BrokerId brokerId, ActorRef senderRef, Serializable payload, Map<String, ? extends Object> properties) {
        }
    };

    void onPublishedMessage(BrokerId brokerId, ActorRef senderRef, String topicName, Serializable payload, Map<String, ? extends Object> properties);

    void onDirectMessage(BrokerId brokerId, ActorRef senderRef, Serializable payload, Map<String, ? extends Object> properties);
}
