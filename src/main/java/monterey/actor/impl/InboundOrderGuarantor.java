package monterey.actor.impl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import monterey.actor.ActorRef;
import monterey.venue.ControlMessages;
import monterey.venue.ControlMessages.ForwardedMessage;
import monterey.venue.ControlMessages.RouteChange;
import monterey.venue.jms.JmsMessageListener;
import monterey.venue.management.BrokerId;
import monterey.venue.management.VenueId;

/**
 * Keeps each sender's messages in order, per stream (the sender's direct messages, or its
 * publications on one topic), while the sender's route changes. A message's route is its
 * JMS_monterey_routeId property. A FirstFromNew or FirstViaNew opens a changeover: messages via
 * the new route are held until the matching LastFromOld or LastViaOld arrives via the old route.
 * Changeovers may overlap and their markers may arrive in any order; markers are consumed.
 */
public class InboundOrderGuarantor implements JmsMessageListener {

    private final ActorRef selfRef;
    private final VenueId venueId;
    private JmsMessageListener delegate;
    private boolean redirected;
    private long nextSequence;
    private final Map<List<Object>, Stream> streams = new HashMap<List<Object>, Stream>();

    public InboundOrderGuarantor(ActorRef selfRef, VenueId venueId, JmsMessageListener delegate) {
        this.selfRef = selfRef;
        this.venueId = venueId;
        this.delegate = delegate;
    }

    @Override
    public void onPublishedMessage(BrokerId brokerId, ActorRef senderRef, String topicName, Serializable payload, Map<String, ? extends Object> properties) {
        onMessage(ForwardedMessage.newSubscriptionMessage(brokerId, senderRef, topicName, payload, properties));
    }

    @Override
    public void onDirectMessage(BrokerId brokerId, ActorRef senderRef, Serializable payload, Map<String, ? extends Object> properties) {
        onMessage(ForwardedMessage.newDirectMessage(brokerId, senderRef, payload, properties));
    }

    public synchronized void setActiveRoute(ActorRef senderRef, String topicName, int routeId) {
        stream(senderRef, topicName).activeRoute = routeId;
    }

    /**
     * The changeovers still open: those waiting for their last message via the old route, and
     * those whose last message came before their first.
     */
    public synchronized List<Object> getActiveChangeovers() {
        List<Object> result = new ArrayList<Object>();
        for (Stream stream : streams.values()) {
            result.addAll(stream.pending.values());
            for (Held held : stream.early.values()) {
                result.add(held.message.getPayload());
            }
        }
        return result;
    }

    /**
     * Hands everything held, markers included, to the new delegate in arrival order; from then on
     * every message passes straight to it.
     */
    public synchronized void drainAndRedirectTo(JmsMessageListener newDelegate) {
        List<Held> held = new ArrayList<Held>();
        for (Stream stream : streams.values()) {
            for (Changeover changeover : stream.pending.values()) {
                held.add(changeover.first);
                held.addAll(changeover.queue);
            }
            held.addAll(stream.early.values());
        }
        Collections.sort(held, new Comparator<Held>() {
            @Override public int compare(Held h1, Held h2) {
                return Long.compare(h1.sequence, h2.sequence);
            }
        });
        streams.clear();
        redirected = true;
        delegate = newDelegate;
        for (Held h : held) {
            h.message.deliverTo(newDelegate);
        }
    }

    private synchronized void onMessage(ForwardedMessage message) {
        if (redirected) {
            message.deliverTo(delegate);
        } else {
            process(new Held(nextSequence++, message));
        }
    }

    private void process(Held held) {
        ForwardedMessage message = held.message;
        Object route = message.getProperties().get(ControlMessages.ROUTE_ID);
        Stream stream = stream(message.getSenderRef(), message.getTopicName());
        Changeover waiting = stream.pending.get(route);
        if (waiting != null) {
            waiting.queue.add(held);
        } else if (message.getPayload() instanceof RouteChange) {
            RouteChange change = (RouteChange) message.getPayload();
            List<Integer> routes = Arrays.asList(change.getOldRouteId(), change.getNewRouteId());
            if (change.isFirst()) {
                if (stream.early.remove(routes) == null) {
                    stream.pending.put(change.getNewRouteId(), new Changeover(change, held));
                }
            } else {
                Changeover changeover = stream.pending.get(change.getNewRouteId());
                if (changeover != null && changeover.oldRoute == change.getOldRouteId()) {
                    stream.pending.remove(change.getNewRouteId());
                    stream.activeRoute = change.getNewRouteId();
                    for (Held h : changeover.queue) {
                        process(h);
                    }
                } else {
                    stream.early.put(routes, held);
                }
            }
        } else {
            message.deliverTo(delegate);
        }
    }

    private Stream stream(ActorRef senderRef, String topicName) {
        List<Object> key = Arrays.<Object>asList(senderRef, topicName);
        Stream result = streams.get(key);
        if (result == null) {
            result = new Stream();
            streams.put(key, result);
        }
        return result;
    }

    @Override
    public String toString() {
        return "InboundOrderGuarantor[" + selfRef + "@" + venueId + "]";
    }

    private static class Held {
        final long sequence;
        final ForwardedMessage message;

        Held(long sequence, ForwardedMessage message) {
            this.sequence = sequence;
            this.message = message;
        }
    }

    private static class Changeover {
        final int oldRoute;
        final int newRoute;
        final Held first;
        final List<Held> queue = new ArrayList<Held>();

        Changeover(RouteChange change, Held first) {
            this.oldRoute = change.getOldRouteId();
            this.newRoute = change.getNewRouteId();
            this.first = first;
        }

        @Override
        public String toString() {
            return "changeover " + oldRoute + "->" + newRoute + " holding " + queue.size();
        }
    }

    private static class Stream {
        /** Changeovers by new route, waiting for the old route's last message. */
        final Map<Integer, Changeover> pending = new HashMap<Integer, Changeover>();
        /** Last messages by (old, new) route that came before their changeover's first. */
        final Map<List<Integer>, Held> early = new HashMap<List<Integer>, Held>();
        Integer activeRoute;
    }
}
