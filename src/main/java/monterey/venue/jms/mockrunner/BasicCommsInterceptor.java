/*
 * Provides a do-nothing implementation of every CommsInterceptor callback, so a subclass can
 * override only the notifications it needs and inherit empty bodies for the rest.
 */
package monterey.venue.jms.mockrunner;

import java.io.Serializable;
import java.util.Map;

import monterey.actor.ActorRef;
import monterey.venue.management.BrokerId;

/**
 * Each method body is empty, covering the broker, producer and consumer notices and the message
 * hooks for both actor and topic destinations. Each returns at once without reading its arguments,
 * so null arguments pass through harmlessly.
 */
public class BasicCommsInterceptor implements CommsInterceptor {

    @Override
    public void onNewBroker(BrokerId brokerId) {
    }

    @Override
    public void onNewProducer(ActorRef producer, BrokerId brokerId) {
    }

    @Override
    public void onNewConsumer(ActorRef consumer, BrokerId brokerId) {
    }

    @Override
    public void preMessageSendAtProducer(ActorRef source, ActorRef destination, Serializable payload, Map<String, Object> properties) {
    }

    @Override
    public void preMessageSendAtProducer(ActorRef source, String topicName, Serializable payload, Map<String, Object> properties) {
    }

    @Override
    public void postMessageSendAtBroker(ActorRef source, ActorRef destination, Serializable payload, Map<String, Object> properties) {
    }

    @Override
    public void postMessageSendAtBroker(ActorRef source, String topicName, Serializable payload, Map<String, Object> properties) {
    }

    @Override
    public void preMessageReceiveAtConsumer(ActorRef source, ActorRef destination, Serializable payload, Map<String, Object> properties) {
    }

    @Override
    public void preMessageReceiveAtConsumer(ActorRef source, ActorRef destination, String topicName, Serializable payload, Map<String, Object> properties) {
    }
}
