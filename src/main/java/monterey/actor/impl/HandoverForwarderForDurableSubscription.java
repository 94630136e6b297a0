/*
 * Forwards every message straight to the listener and registers a callback on the completion
 * future. When the future completes, the callback sends the listener a control direct message,
 * with null broker, sender and payload and CONTROL set to true, and then calls
 * onForwardingComplete. Because of the same-thread executor, the callback runs on whichever thread
 * completes the future, or inside the constructor if the future is already done.
 */
package monterey.actor.impl;

import com.google.common.collect.ImmutableMap;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;

import java.io.Serializable;
import java.util.Map;

import monterey.actor.ActorRef;
import monterey.venue.ControlMessages;
import monterey.venue.jms.JmsMessageListener;
import monterey.venue.management.BrokerId;
import monterey.venue.management.VenueId;

/**
 * The leaving side of a handover over durable subscriptions: passes every message on; when the
 * future completes it tells the far side with a control message (a direct message with no broker)
 * and then tells the listener that forwarding is complete.
 */
public class HandoverForwarderForDurableSubscription implements JmsMessageListener {

    private final ActorRef actorRef;
    private final VenueId venueId;
    private final HandoverForwardingListener listener;

    public HandoverForwarderForDurableSubscription(ActorRef actorRef, VenueId venueId, ListenableFuture<?> completion, final HandoverForwardingListener listener) {
        this.actorRef = actorRef;
        this.venueId = venueId;
        this.listener = listener;
        // addListener runs the callback on success, failure or cancellation alike, since the
        // future's result is never inspected.
        completion.addListener(new Runnable() {
            @Override public void run() {
                // Takes the same lock as the forwarding methods, so the control message cannot
                // interleave with a message being forwarded.
                synchronized (HandoverForwarderForDurableSubscription.this) {
                    // Sent before onForwardingComplete, so the control message reaches the
                    // listener behind every message forwarded so far.
                    listener.onDirectMessage(null, null, null, ImmutableMap.of(ControlMessages.CONTROL, true));
                    listener.onForwardingComplete();
                }
            }
        }, MoreExecutors.sameThreadExecutor());
    }

    @Override
    public synchronized void onPublishedMessage(BrokerId brokerId, ActorRef senderRef, String topicName, Serializable payload, Map<String, ? extends Object> properties) {
        listener.onPublishedMessage(brokerId, senderRef, topicName, payload, properties);
    }

    @Override
    public synchronized void onDirectMessage(BrokerId brokerId, ActorRef senderRef, Serializable payload, Map<String, ? extends Object> properties) {
        listener.onDirectMessage(brokerId, senderRef, payload, properties);
    }

    @Override
    public String toString() {
        return "HandoverForwarderForDurableSubscription[" + actorRef + "@" + venueId + "]";
    }
}
