package monterey.venue.jms.mockrunner;

import java.io.Serializable;
import java.util.Map;

import monterey.actor.ActorRef;
import monterey.venue.management.BrokerId;

/**
 * Interceptor for JMS communications.
 * This provides notifications about inter-Actor communications.
 */
public interface CommsInterceptor {

    /**
     * Called for each new broker.
     */
    void onNewBroker(BrokerId brokerId);
    
    /**
     * Notification of a new message producer.
     * 
     * @param producer The producer that was created
     * @param brokerId The broker id that it was created in the context of
     */
    void onNewProducer(ActorRef producer, BrokerId brokerId);
    
    /**
     * Notification of a new message consumer.
     * 
     * @param consumer The consumer that was created
     * @param brokerId The broker id that it was created in the context of
     */
    void onNewConsumer(ActorRef consumer, BrokerId brokerId);

    /**
     * Called just before the message is sent from a producer
     */
    void preMessageSendAtProducer(ActorRef source, ActorRef destination, Serializable payload, Map<String, Object> properties);

    /**
     * Called just before the message is sent from a producer
     */
    void preMessageSendAtProducer(ActorRef source, String topicName, Serializable payload, Map<String, Object> properties);

    /**
     * Called just after the broker has received the message
     */
    void postMessageSendAtBroker(ActorRef source, ActorRef destination, Serializable payload, Map<String, Object> properties);

    /**
     * Called just after the broker has received the message
     */
    void postMessageSendAtBroker(ActorRef source, String topicName, Serializable payload, Map<String, Object> properties);

    /**
     * Called just before the message is received at a consumer
     */
    void preMessageReceiveAtConsumer(ActorRef source, ActorRef destination, Serializable payload, Map<String, Object> properties);

    /**
     * Called just before the message is received at a consumer
     */
    void preMessageReceiveAtConsumer(ActorRef source, ActorRef destination, String topicName, Serializable payload, Map<String, Object> properties);
}
