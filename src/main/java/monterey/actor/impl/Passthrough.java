/*
 * Every entry point locks the instance, so a message arriving while start replays the held ones
 * waits until the delegate is set. Each message is therefore handed on after all messages that
 * came before it. Held messages keep the shape in which they arrived: direct messages are replayed
 * as direct and published ones as published.
 */
package monterey.actor.impl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import monterey.actor.ActorRef;
import monterey.venue.ControlMessages.ForwardedMessage;
import monterey.venue.jms.JmsMessageListener;
import monterey.venue.management.BrokerId;
import monterey.venue.management.VenueId;

/**
 * Holds an actor's messages until it is started, then hands them on in arrival order and passes
 * later ones straight through.
 */
public class Passthrough implements JmsMessageListener {

    private final ActorRef actorRef;
    private final VenueId venueId;
    /**
     * Filled only while delegate is null; emptied by start.
     */
    private final List<ForwardedMessage> held = new ArrayList<ForwardedMessage>();
    private JmsMessageListener delegate;

    public Passthrough(ActorRef actorRef, VenueId venueId) {
        this.actorRef = actorRef;
        this.venueId = venueId;
    }

    /**
     * Replays each held message to the new delegate in arrival order, then clears the list.
     * ActorHandler calls this once the actor's sequencer has started.
     */
    public synchronized void start(JmsMessageListener delegate) {
        for (ForwardedMessage message : held) {
            message.deliverTo(delegate);
        }
        held.clear();
        // The delegate is set only after the replay. Until then the lock keeps new messages out,
        // so none can overtake one that was held.
        this.delegate = delegate;
    }

    @Override
    public synchronized void onPublishedMessage(BrokerId brokerId, ActorRef senderRef, String topicName, Serializable payload, Map<String, ? extends Object> properties) {
        if (delegate != null) {
            delegate.onPublishedMessage(brokerId, senderRef, topicName, payload, properties);
        } else {
            // The broker, sender, topic and properties are all kept, so the replay passes the
            // delegate the same arguments as a direct call would.
            held.add(ForwardedMessage.newSubscriptionMessage(brokerId, senderRef, topicName, payload, properties));
        }
    }

    @Override
    public synchronized void onDirectMessage(BrokerId brokerId, ActorRef senderRef, Serializable payload, Map<String, ? extends Object> properties) {
        if (delegate != null) {
            delegate.onDirectMessage(brokerId, senderRef, payload, properties);
        } else {
            held.add(ForwardedMessage.newDirectMessage(brokerId, senderRef, payload, properties));
        }
    }

    @Override
    public String toString() {
        return "Passthrough[" + actorRef + "@" + venueId + "]";
    }
}
