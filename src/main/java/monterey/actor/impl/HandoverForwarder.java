/*
 * At the venue an actor leaves during a handover, passes each direct and published message to the
 * listener unchanged. After each message it checks whether that message was the last-to-subscriber
 * marker of an awaited stream. The awaited set is built once from the upstream brokers and topics,
 * and the listener gets onForwardingComplete when the marker that empties it arrives. Both entry
 * points synchronize, so forwarding and the check happen as one step per message.
 */
package monterey.actor.impl;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import monterey.actor.ActorRef;
import monterey.venue.ControlMessages;
import monterey.venue.jms.JmsMessageListener;
import monterey.venue.management.BrokerId;
import monterey.venue.management.VenueId;

/**
 * At the venue an actor leaves: passes every message on unchanged, markers included, and tells
 * the listener once each broker's direct stream and each of its topic streams has delivered the
 * broker's last message to the old subscription.
 */
public class HandoverForwarder implements JmsMessageListener {

    private final ActorRef actorRef;
    private final VenueId venueId;
    private final HandoverForwardingListener listener;
    private final Set<List<Object>> awaitedStreams;

    public HandoverForwarder(ActorRef actorRef, VenueId venueId, Collection<BrokerId> upstreamBrokers, Collection<String> topics, HandoverForwardingListener listener) {
        this.actorRef = actorRef;
        this.venueId = venueId;
        this.listener = listener;
        // With no upstream brokers the set starts empty and completion is never signalled.
        this.awaitedStreams = streams(upstreamBrokers, topics);
    }

    /**
     * Each broker's direct stream (topic null) and its stream of each topic.
     */
    static Set<List<Object>> streams(Collection<BrokerId> brokers, Collection<String> topics) {
        Set<List<Object>> result = new HashSet<List<Object>>();
        for (BrokerId broker : brokers) {
            result.add(Arrays.<Object>asList(broker, null));
            for (String topic : topics) {
                result.add(Arrays.<Object>asList(broker, topic));
            }
        }
        return result;
    }

    @Override
    public synchronized void onPublishedMessage(BrokerId brokerId, ActorRef senderRef, String topicName, Serializable payload, Map<String, ? extends Object> properties) {
        // Forwarded before the check, so the listener receives the marker itself before
        // onForwardingComplete.
        listener.onPublishedMessage(brokerId, senderRef, topicName, payload, properties);
        onMessage(brokerId, topicName, properties);
    }

    @Override
    public synchronized void onDirectMessage(BrokerId brokerId, ActorRef senderRef, Serializable payload, Map<String, ? extends Object> properties) {
        listener.onDirectMessage(brokerId, senderRef, payload, properties);
        onMessage(brokerId, null, properties);
    }

    private void onMessage(BrokerId brokerId, String topicName, Map<String, ? extends Object> properties) {
        // A marker for a stream that is not awaited, or was already removed, changes nothing, and
        // completion fires only on the removal that empties the set, so a repeated marker cannot
        // fire it twice.
        if (ControlMessages.isLastToSubscriber(properties) && awaitedStreams.remove(Arrays.<Object>asList(brokerId, topicName)) && awaitedStreams.isEmpty()) {
            listener.onForwardingComplete();
        }
    }

    @Override
    public String toString() {
        return "HandoverForwarder[" + actorRef + "@" + venueId + "]";
    }
}
