/*
 * Shared helpers for the handover tests. The recording listeners store each delivery both as a
 * list of its fields and as a bare payload, so tests can assert on exact fields or just on order.
 * The delegating listeners pass calls to a wrapped JmsMessageListener and ignore completion.
 * Factory methods build Message values with JMS-style property maps, for ordinary routed messages,
 * lastToSubscriber markers and route-change control payloads, and wrap them as ForwardedMessage.
 * Message has value equality, so recorded lists can be compared with assertEquals against expected
 * lists built from the same Message objects.
 */
package monterey.actor.impl;

import com.google.common.base.Objects;
import com.google.common.collect.ImmutableMap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import monterey.actor.ActorRef;
import monterey.venue.ControlMessages;
import monterey.venue.jms.JmsMessageListener;
import monterey.venue.management.BrokerId;

public class MessageTestUtil {

    /**
     * Direct deliveries are stored as [broker, sender, Message] and published ones as [broker,
     * sender, topic, Message]; the Message wrapper lets equality cover payload and properties
     * together.
     */
    public static class RecordingMessageListener implements JmsMessageListener {
        /**
         * Each entry comes from Arrays.asList, so it compares element by element with an expected
         * list of the same shape.
         */
        public List<List<Object>> msgsReceived = Collections.synchronizedList(new ArrayList<List<Object>>());
        /**
         * Payloads only, in arrival order, for asserting delivery order such as [1, 2].
         */
        public List<Object> payloadsReceived = new ArrayList<Object>();

        @Override
        public void onPublishedMessage(BrokerId brokerId, ActorRef senderRef, String topicName, Serializable payload, Map<String, ? extends Object> properties) {
            msgsReceived.add(Arrays.<Object>asList(brokerId, senderRef, topicName, new Message(payload, properties)));
            payloadsReceived.add(payload);
        }

        @Override
        public void onDirectMessage(BrokerId brokerId, ActorRef senderRef, Serializable payload, Map<String, ? extends Object> properties) {
            msgsReceived.add(Arrays.<Object>asList(brokerId, senderRef, new Message(payload, properties)));
            payloadsReceived.add(payload);
        }
    }

    public static class RecordingForwarderListener extends RecordingMessageListener implements HandoverForwardingListener {
        /**
         * Starts false and is set once onForwardingComplete is called; tests read it to check when
         * completion fired.
         */
        final AtomicBoolean forwardingComplete = new AtomicBoolean();
        @Override public void onForwardingComplete() {
            forwardingComplete.set(true);
        }
    }

    /**
     * Same behaviour as RecordingForwarderListener, kept as a separate type for the forwardee
     * tests.
     */
    public static class RecordingForwardeeListener extends RecordingMessageListener implements HandoverForwardingListener {
        final AtomicBoolean forwardingComplete = new AtomicBoolean();
        @Override public void onForwardingComplete() {
            forwardingComplete.set(true);
        }
    }

    /**
     * Both message callbacks are passed to the wrapped listener unchanged.
     */
    public static class DelegatingMessageListener implements JmsMessageListener {
        private final JmsMessageListener delegate;
        
        DelegatingMessageListener(JmsMessageListener delegate) {
            this.delegate = delegate;
        }

        @Override public void onPublishedMessage(BrokerId brokerId, ActorRef senderRef, String topicName, Serializable payload, Map<String, ? extends Object> properties) {
            delegate.onPublishedMessage(brokerId, senderRef, topicName, payload, properties);
        }

        @Override public void onDirectMessage(BrokerId brokerId, ActorRef senderRef, Serializable payload, Map<String, ? extends Object> properties) {
            delegate.onDirectMessage(brokerId, senderRef, payload, properties);
        }
    }

    public static class DelegatingForwardeeListener extends DelegatingMessageListener implements HandoverForwardingListener {
        DelegatingForwardeeListener(JmsMessageListener delegate) {
            super(delegate);
        }

        /**
         * Completion is ignored; only message callbacks are passed on.
         */
        @Override public void onForwardingComplete() {
        }
    }

    public static class DelegatingForwarderListener extends DelegatingMessageListener implements HandoverForwardingListener {
        DelegatingForwarderListener(JmsMessageListener delegate) {
            super(delegate);
        }

        @Override public void onForwardingComplete() {
        }
    }
    
    /**
     * Rebuilds a forwarded direct message from the Message's payload and properties; the
     * subscription variant below also adds the topic.
     */
    public static ControlMessages.ForwardedMessage newForwardedDirectMessage(BrokerId brokerId, ActorRef senderRef, Message msg) {
        return ControlMessages.ForwardedMessage.newDirectMessage(brokerId, senderRef, msg.payload, msg.properties);
    }

    public static ControlMessages.ForwardedMessage newForwardedSubscriptionMessage(BrokerId brokerId, ActorRef senderRef, String topicName, Message msg) {
        return ControlMessages.ForwardedMessage.newSubscriptionMessage(brokerId, senderRef, topicName, msg.payload, msg.properties);
    }

    /**
     * The marker has a null payload, so everything that identifies it is in the properties: the
     * control and broker flags plus placeholder old and new subscription names.
     */
    public static Message newEmptyLastToSubscriber() {
        ImmutableMap<String, Object> properties = new ImmutableMap.Builder<String, Object>()
                .put("JMS_monterey_control", true)
                .put("JMS_monterey_broker", true)
                .put("JMS_monterey_broker_switchoverSubscription_old", "dummyOld")
                .put("JMS_monterey_broker_switchoverSubscription_new", "dummyNew")
                .build();
        return new Message(null, properties);
    }

    /**
     * Same as newEmptyLastToSubscriber, but the caller picks the old and new subscription names.
     */
    public static Message newLastToSubscriber(String oldSuffix, String newSuffix) {
        ImmutableMap<String, Object> properties = new ImmutableMap.Builder<String, Object>()
                .put("JMS_monterey_control", true)
                .put("JMS_monterey_broker", true)
                .put("JMS_monterey_broker_switchoverSubscription_old", oldSuffix)
                .put("JMS_monterey_broker_switchoverSubscription_new", newSuffix)
                .build();
        return new Message(null, properties);
    }

    /**
     * Route-change control messages carry the sender and both route ids in the payload; the
     * routeId property holds the old id for LastFromOld and LastViaOld, and the new id for
     * FirstFromNew and FirstViaNew.
     */
    public static Message newLastFromOld(ActorRef senderRef, int oldRouteId, int newRouteId) {
        ImmutableMap<String, Object> properties = new ImmutableMap.Builder<String, Object>()
                .put("JMS_monterey_routeId", oldRouteId)
                .put("JMS_monterey_control", true)
                .build();
        return new Message(new ControlMessages.LastFromOld(senderRef, oldRouteId, newRouteId), properties);
    }
    
    public static Message newFirstFromNew(ActorRef senderRef, int oldRouteId, int newRouteId) {
        ImmutableMap<String, Object> properties = new ImmutableMap.Builder<String, Object>()
                .put("JMS_monterey_routeId", newRouteId)
                .put("JMS_monterey_control", true)
                .build();
        return new Message(new ControlMessages.FirstFromNew(senderRef, oldRouteId, newRouteId), properties);
    }

    public static Message newLastViaOld(ActorRef senderRef, int oldRouteId, int newRouteId) {
        ImmutableMap<String, Object> properties = new ImmutableMap.Builder<String, Object>()
                .put("JMS_monterey_routeId", oldRouteId)
                .put("JMS_monterey_control", true)
                .build();
        return new Message(new ControlMessages.LastViaOld(senderRef, oldRouteId, newRouteId), properties);
    }
    
    public static Message newFirstViaNew(ActorRef senderRef, int oldRouteId, int newRouteId) {
        ImmutableMap<String, Object> properties = new ImmutableMap.Builder<String, Object>()
                .put("JMS_monterey_routeId", newRouteId)
                .put("JMS_monterey_control", true)
                .build();
        return new Message(new ControlMessages.FirstViaNew(senderRef, oldRouteId, newRouteId), properties);
    }

    /**
     * Has no extra properties beyond the route id and the per-payload key.
     */
    public static Message newMessage(Serializable payload, int routeId) {
        return newMessage(payload, routeId, Collections.<String,String>emptyMap());
    }
    
    public static Message newMessage(Serializable payload, int routeId, Map<String, String> additionalProps) {
        // Adds a key built from the payload; for example payload 2 gives "mykey2"="myval2", so two
        // messages differ in their properties as well as their payloads. Guava's builder throws on
        // duplicate keys, so additionalProps must not repeat either key.
        ImmutableMap<String, Object> properties = new ImmutableMap.Builder<String, Object>()
                .put("JMS_monterey_routeId", routeId)
                .put("mykey"+payload, "myval"+payload)
                .putAll(additionalProps)
                .build();
        return new Message(payload, properties);
    }
        
    /**
     * A plain value pair; tests compare recorded Messages against the ones they built.
     */
    public static class Message {
        public final Serializable payload;
        public final Map<String, ? extends Object> properties; 

        Message(Serializable payload, Map<String, ? extends Object> properties) {
            this.payload = payload;
            this.properties = properties;
        }

        @Override
        public boolean equals(Object obj) {
            // Objects.equal treats two nulls as equal, so two markers with null payloads are equal
            // when their properties match.
            return (obj instanceof Message) &&
                    Objects.equal(this.payload, ((Message)obj).payload) &&
                    Objects.equal(this.properties, ((Message)obj).properties);
        }
        @Override
        public int hashCode() {
            // Hashes the same two fields as equals, so the two stay consistent.
            return Objects.hashCode(payload, properties);
        }
        @Override
        public String toString() {
            // Shows in TestNG assertion failures when recorded lists differ from the expected
            // ones.
            return "payload="+payload+"; properties="+properties;
        }
    }
}
