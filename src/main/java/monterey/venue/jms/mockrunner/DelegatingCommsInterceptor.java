/*
 * Forwards every CommsInterceptor callback unchanged to a target that can be swapped at run time.
 * The wrapper can be handed out once, and setDelegate can later point it at a different
 * interceptor. Each call reads the current target once and passes all arguments straight through.
 */
package monterey.venue.jms.mockrunner;

import java.io.Serializable;
import java.util.Map;

import monterey.actor.ActorRef;
import monterey.venue.management.BrokerId;

public class DelegatingCommsInterceptor implements CommsInterceptor {

    /**
     * Volatile, so a target set on one thread is seen by the next callback made on any other
     * thread. A null target makes every callback throw NullPointerException, so a non-null target
     * must be in place before events arrive.
     */
    private volatile CommsInterceptor delegate;
    
    public DelegatingCommsInterceptor(CommsInterceptor delegate) {
        this.delegate = delegate;
    }
    /**
     * Takes effect for the next callback; a call already running keeps the target it has read.
     */
    public void setDelegate(CommsInterceptor delegate) {
        this.delegate = delegate;
    }
    
    @Override
    public void onNewBroker(BrokerId brokerId) {
        delegate.onNewBroker(brokerId);
    }
    
    @Override
    public void onNewProducer(ActorRef producer, BrokerId brokerId) {
        delegate.onNewProducer(producer, brokerId);
    }
    
    @Override
    public void onNewConsumer(ActorRef consumer, BrokerId brokerId) {
        delegate.onNewConsumer(consumer, brokerId);
    }
    
    @Override
    public void preMessageSendAtProducer(ActorRef source, ActorRef destination, Serializable payload, Map<String, Object> properties) {
        delegate.preMessageSendAtProducer(source, destination, payload, properties);
    }
    
    @Override
    public void preMessageSendAtProducer(ActorRef source, String topicName, Serializable payload, Map<String, Object> properties) {
        delegate.preMessageSendAtProducer(source, topicName, payload, properties);
    }

    @Override
    public void postMessageSendAtBroker(ActorRef source, ActorRef destination, Serializable payload, Map<String, Object> properties) {
        delegate.postMessageSendAtBroker(source, destination, payload, properties);
    }

    @Override
    public void postMessageSendAtBroker(ActorRef source, String topicName, Serializable payload, Map<String, Object> properties) {
        delegate.postMessageSendAtBroker(source, topicName, payload, properties);
    }

    @Override
    public void preMessageReceiveAtConsumer(ActorRef source, ActorRef destination, Serializable payload, Map<String, Object> properties) {
        delegate.preMessageReceiveAtConsumer(source, destination, payload, properties);
    }

    @Override
    public void preMessageReceiveAtConsumer(ActorRef source, ActorRef destination, String topicName, Serializable payload, Map<String, Object> properties) {
        delegate.preMessageReceiveAtConsumer(source, destination, topicName, payload, properties);
    }
}
