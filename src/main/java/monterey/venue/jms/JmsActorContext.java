package monterey.venue.jms;

import com.google.common.collect.ImmutableMap;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.jms.JMSException;

import monterey.actor.ActorRef;
import monterey.venue.ControlMessages;
import monterey.venue.jms.spi.JmsAdmin;
import monterey.venue.jms.spi.JmsNaming;
import monterey.venue.management.BrokerId;
import monterey.venue.management.VenueId;

/**
 * An actor's JMS side at one venue: the producer it sends through, stamping each message with the
 * producer's route id, and the consumer of its direct messages and subscribed topics (JMS topic
 * names).
 */
public class JmsActorContext {

    private final JmsAdmin admin;
    private final ActorRef selfRef;
    private final JmsMessageListener listener;
    private final Set<String> subscriptions = new LinkedHashSet<String>();
    private volatile JmsMessageProducer producer;
    private volatile int routeId;
    private JmsMessageConsumer consumer;

    public JmsActorContext(JmsAdmin admin, ActorRef selfRef, JmsMessageListener listener) {
        this.admin = admin;
        this.selfRef = selfRef;
        this.listener = listener;
    }

    /**
     * Sends from now on through the admin's primary broker, under the given route id.
     */
    public synchronized void startProducer(int routeId) {
        JmsMessageProducer old = producer;
        this.producer = new JmsMessageProducer(admin, selfRef);
        this.routeId = routeId;
        if (old != null) old.close();
    }

    public int getRouteId() {
        return routeId;
    }

    public synchronized void startNewConsumer() throws JMSException {
        consumer = new JmsMessageConsumer(admin, selfRef, listener);
        consumer.start(false);
    }

    public synchronized void addBroker(BrokerId brokerId) throws JMSException {
        consumer.addBroker(brokerId);
    }

    public synchronized void removeBroker(BrokerId brokerId) {
        consumer.removeBroker(brokerId);
    }

    /**
     * Starts consuming subscriptions that a switchover, or the far side of a handover, brings from
     * another venue.
     */
    public synchronized void startMigratedConsumer(Collection<String> topics) throws JMSException {
        consumer = new JmsMessageConsumer(admin, selfRef, listener);
        consumer.start(true);
        for (String topic : topics) {
            consumer.registerTopicListener(topic, true);
            subscriptions.add(topic);
        }
    }

    public synchronized Set<String> getSubscriptions() {
        return new LinkedHashSet<String>(subscriptions);
    }

    public synchronized void subscribe(String topicName) throws JMSException {
        if (subscriptions.add(topicName)) consumer.registerTopicListener(topicName, false);
    }

    public synchronized void unsubscribe(String topicName) throws JMSException {
        if (subscriptions.remove(topicName)) consumer.unregisterTopicListener(topicName);
    }

    /**
     * Asks every broker to move this actor's direct and topic subscriptions from the venue it
     * leaves to the one it arrives at; each broker sends its last message to the old ones.
     */
    public void switchoverSubscriptions(Collection<String> topics, VenueId fromVenue, VenueId toVenue) throws JMSException {
        JmsNaming from = new JmsNaming(fromVenue);
        JmsNaming to = new JmsNaming(toVenue);
        for (BrokerId brokerId : admin.getBrokers()) {
            JmsMessageProducer.sendControl(admin, brokerId, JmsNaming.toJmsDestinationName(selfRef),
                    switchover(from.toJmsConsumerTopicSuffix(selfRef), to.toJmsConsumerTopicSuffix(selfRef)));
            for (String topic : topics) {
                JmsMessageProducer.sendControl(admin, brokerId, topic,
                        switchover(from.toJmsConsumerTopicSuffix(topic, selfRef.getId()), to.toJmsConsumerTopicSuffix(topic, selfRef.getId())));
            }
        }
    }

    private static Map<String, Object> switchover(String oldSuffix, String newSuffix) {
        return ImmutableMap.<String, Object>of(ControlMessages.CONTROL, true, ControlMessages.BROKER, true,
                ControlMessages.SWITCHOVER_OLD, oldSuffix, ControlMessages.SWITCHOVER_NEW, newSuffix);
    }

    public synchronized void sendTo(ActorRef target, Serializable payload, Map<?, ?> properties) throws JMSException {
        producer.sendTo(target, payload, withRoute(properties));
    }

    public synchronized void publish(String topicName, Serializable payload, Map<?, ?> properties) throws JMSException {
        producer.publish(topicName, payload, withRoute(properties));
    }

    private Map<Object, Object> withRoute(Map<?, ?> properties) {
        Map<Object, Object> result = new HashMap<Object, Object>(properties);
        result.put(ControlMessages.ROUTE_ID, routeId);
        return result;
    }

    /**
     * Stops receiving; the subscriptions stay on the brokers for whoever takes them over.
     */
    public synchronized void stopConsumer() {
        if (consumer != null) consumer.close();
    }

    public synchronized void close() {
        stopConsumer();
        if (producer != null) producer.close();
    }
}
