package monterey.actor.impl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import monterey.actor.ActorRef;
import monterey.venue.ControlMessages;
import monterey.venue.ControlMessages.ForwardedMessage;
import monterey.venue.jms.JmsMessageListener;
import monterey.venue.management.BrokerId;
import monterey.venue.management.VenueId;

/**
 * At the venue an actor arrives at: delivers the messages forwarded from the old venue at once,
 * and holds the new stream of each broker's direct messages and of each topic until that stream's
 * last message to the old subscription has been forwarded. The markers are not delivered.
 */
public class HandoverForwardeeReceiver implements JmsMessageListener {

    private final ActorRef actorRef;
    private final VenueId venueId;
    protected final HandoverForwardingListener listener;
    private final Set<List<Object>> awaitedStreams;
    private final List<ForwardedMessage> held = new ArrayList<ForwardedMessage>();
    private boolean complete;

    public HandoverForwardeeReceiver(ActorRef actorRef, VenueId venueId, Collection<BrokerId> upstreamBrokers, Collection<String> topics, HandoverForwardingListener listener) {
        this.actorRef = actorRef;
        this.venueId = venueId;
        this.listener = listener;
        this.awaitedStreams = HandoverForwarder.streams(upstreamBrokers, topics);
    }

    public synchronized void onForwardedMessage(ForwardedMessage message) {
        if (message.isControl()) {
            complete();
        } else if (ControlMessages.isLastToSubscriber(message.getProperties())) {
            awaitedStreams.remove(Arrays.<Object>asList(message.getBrokerId(), message.getTopicName()));
            releaseHeld();
            if (awaitedStreams.isEmpty()) complete();
        } else {
            message.deliverTo(listener);
        }
    }

    public synchronized int getHeldCount() {
        return held.size();
    }

    @Override
    public void onPublishedMessage(BrokerId brokerId, ActorRef senderRef, String topicName, Serializable payload, Map<String, ? extends Object> properties) {
        onNewStreamMessage(ForwardedMessage.newSubscriptionMessage(brokerId, senderRef, topicName, payload, properties));
    }

    @Override
    public void onDirectMessage(BrokerId brokerId, ActorRef senderRef, Serializable payload, Map<String, ? extends Object> properties) {
        onNewStreamMessage(ForwardedMessage.newDirectMessage(brokerId, senderRef, payload, properties));
    }

    private synchronized void onNewStreamMessage(ForwardedMessage message) {
        if (isHeld(message)) {
            held.add(message);
        } else {
            message.deliverTo(listener);
        }
    }

    /**
     * Whether a new-stream message waits for its stream's marker.
     */
    protected boolean isHeld(ForwardedMessage message) {
        return awaitedStreams.contains(Arrays.<Object>asList(message.getBrokerId(), message.getTopicName()));
    }

    /**
     * Releases the held new stream that waits no more, and says the handover is complete.
     */
    protected void complete() {
        if (!complete) {
            complete = true;
            awaitedStreams.clear();
            releaseHeld();
            listener.onForwardingComplete();
        }
    }

    private void releaseHeld() {
        for (Iterator<ForwardedMessage> it = held.iterator(); it.hasNext();) {
            ForwardedMessage message = it.next();
            if (!isHeld(message)) {
                it.remove();
                message.deliverTo(listener);
            }
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + actorRef + "@" + venueId + "]";
    }
}
