/*
 * Runs one actor on its own single-thread worker. Inbound messages pass through an order guarantor
 * into a queue, and each kick of the worker takes one item, a pending control task before any
 * queued message. The same handler starts the actor, ends it, moves it out to another venue or in
 * from one, and switches its primary broker. Each change of sending route is announced with
 * route-change markers to every actor it sent to and every topic it published to. Lifecycle steps
 * run as control tasks so they fall between two messages, and the closed flag stops delivery and
 * sends once the actor has ended or left.
 */
package monterey.venue;

import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableMap;
import com.google.common.util.concurrent.SettableFuture;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.jms.JMSException;

import monterey.actor.ActorContext;
import monterey.actor.ActorRef;
import monterey.actor.ActorSpec;
import monterey.actor.MessageContext;
import monterey.actor.MetricSupport;
import monterey.actor.factory.ActorFactory;
import monterey.actor.impl.ActorSequencer;
import monterey.actor.impl.ActorWrapper;
import monterey.actor.impl.HandoverForwardeeReceiver;
import monterey.actor.impl.HandoverForwardeeReceiverForDurableSubscription;
import monterey.actor.impl.HandoverForwarder;
import monterey.actor.impl.HandoverForwarderForDurableSubscription;
import monterey.actor.impl.HandoverForwardingListener;
import monterey.actor.impl.InboundOrderGuarantor;
import monterey.actor.impl.Passthrough;
import monterey.logging.Logger;
import monterey.logging.LoggerFactory;
import monterey.venue.ControlMessages.FirstFromNew;
import monterey.venue.ControlMessages.FirstViaNew;
import monterey.venue.ControlMessages.ForwardedMessage;
import monterey.venue.ControlMessages.LastFromOld;
import monterey.venue.ControlMessages.LastViaOld;
import monterey.venue.jms.JmsActorContext;
import monterey.venue.jms.JmsMessageListener;
import monterey.venue.jms.spi.JmsNaming;
import monterey.venue.management.ActorMigrationMode;
import monterey.venue.management.BasicActorRef;
import monterey.venue.management.BrokerId;
import monterey.venue.management.TransitionId;
import monterey.venue.management.VenueId;
import monterey.venue.management.metrics.ActorMetrics;

/**
 * One actor in a venue: its queue and the thread that works it, its JMS side, and what stands in
 * front of it to keep its inbound messages in order (a Passthrough while it starts, then an
 * InboundOrderGuarantor; the handover receiver while it arrives from another venue).
 */
public class ActorHandler {

    private static final Logger LOG = new LoggerFactory().getLogger(ActorHandler.class);

    /**
     * Properties set on each route-change marker sent by sendMarker, flagging it under the
     * ControlMessages.CONTROL key.
     */
    private static final Map<String, Object> CONTROL = ImmutableMap.<String, Object>of(ControlMessages.CONTROL, true);

    /**
     * STARTING until start succeeds, DEPARTING from the moveOut call, ARRIVING from moveIn until
     * forwarding completes, RUNNING otherwise while alive, and ENDED once end runs.
     */
    enum State {
        STARTING, RUNNING, DEPARTING, ARRIVING, ENDED
    }

    private final Venue venue;
    private final String factoryName;
    private final ActorSpec spec;
    private final ActorRef ref;
    private final ActorWrapper wrapper;
    private final ActorMetrics metrics;
    private final ActorSequencer sequencer;
    private final VenueActorContext context = new VenueActorContext();
    /**
     * A single thread, so the actor handles one message or control task at a time.
     */
    private final ExecutorService worker;
    /**
     * The queue's lock also guards controls, so a run of the worker reads both in one step.
     */
    private final LinkedList<ForwardedMessage> queue = new LinkedList<ForwardedMessage>();
    /**
     * Tasks for the actor's thread, each taken ahead of every queued message.
     */
    private final LinkedList<Runnable> controls = new LinkedList<Runnable>();
    /**
     * Both sets travel in a Handover, and sendMarker tells each member about route changes. They
     * are synchronized because the actor's thread adds to them while moveIn fills them from the
     * caller's thread.
     */
    private final Set<ActorRef> recipients = Collections.synchronizedSet(new LinkedHashSet<ActorRef>());
    private final Set<String> publishedTopics = Collections.synchronizedSet(new LinkedHashSet<String>());
    private final InboundOrderGuarantor guarantor;
    /**
     * Replaced by start or moveIn and read from both the worker and callers, hence volatile.
     */
    private volatile JmsActorContext jms;
    /**
     * Set only by moveIn; onForwardedMessage and getHeldCount read it.
     */
    private volatile HandoverForwardeeReceiver receiver;
    private volatile State state = State.STARTING;
    /** Set once the actor may send no more: it ended or left. */
    private volatile boolean closed;

    ActorHandler(Venue venue, String factoryName, ActorFactory factory, ActorSpec spec, ActorMetrics metrics) {
        this.venue = venue;
        this.factoryName = factoryName;
        this.spec = spec;
        this.ref = new BasicActorRef(spec.getId());
        this.wrapper = new ActorWrapper(factory, spec, ref);
        this.metrics = metrics;
        this.sequencer = new ActorSequencer(wrapper, metrics, venue.metrics());
        this.worker = Executors.newSingleThreadExecutor();
        // The guarantor's output turns each ordered message back into a ForwardedMessage and
        // queues it for the worker.
        this.guarantor = new InboundOrderGuarantor(ref, venue.getId(), new JmsMessageListener() {
            @Override public void onPublishedMessage(BrokerId brokerId, ActorRef senderRef, String topicName, Serializable payload, Map<String, ? extends Object> properties) {
                enqueue(ForwardedMessage.newSubscriptionMessage(brokerId, senderRef, topicName, payload, properties));
            }
            @Override public void onDirectMessage(BrokerId brokerId, ActorRef senderRef, Serializable payload, Map<String, ? extends Object> properties) {
                enqueue(ForwardedMessage.newDirectMessage(brokerId, senderRef, payload, properties));
            }
        });
    }

    public ActorSpec getSpecification() {
        return spec;
    }

    public ActorRef getRef() {
        return ref;
    }

    ActorWrapper getWrapper() {
        return wrapper;
    }

    ActorMetrics getMetrics() {
        return metrics;
    }

    State getState() {
        return state;
    }

    /**
     * The arriving actor's held new stream, or 0.
     */
    int getHeldCount() {
        HandoverForwardeeReceiver r = receiver;
        // The field is read once so the null check and the call see the same receiver. Outside
        // ARRIVING the count is 0, even if a receiver remains from an earlier move in.
        return (state == State.ARRIVING && r != null) ? r.getHeldCount() : 0;
    }

    /**
     * Opens the actor's JMS side, then starts it; what arrives meanwhile waits in a Passthrough.
     */
    void start(Object initialState) throws JMSException {
        // Messages that reach the new consumers before the sequencer has started are held here.
        Passthrough passthrough = new Passthrough(ref, venue.getId());
        jms = new JmsActorContext(venue.getJmsAdmin(), ref, passthrough);
        try {
            // A fresh actor sends on route 1; a moved-in one continues from the route id in its
            // handover.
            jms.startProducer(1);
            jms.startNewConsumer();
            sequencer.start(context, initialState);
        } catch (RuntimeException e) {
            jms.close();
            worker.shutdownNow();
            throw e;
        }
        // RUNNING is set before the held messages are flushed into the guarantor, which then
        // receives every later message directly.
        state = State.RUNNING;
        passthrough.start(guarantor);
    }

    /**
     * Each call adds one message and schedules one worker run, so the count of runs keeps pace
     * with the count of items.
     */
    void enqueue(ForwardedMessage message) {
        synchronized (queue) {
            queue.add(message);
            metrics.setQueueLength(queue.size());
        }
        kick();
    }

    /**
     * Runs the task on the actor's thread once the message it is handling is done, before any
     * queued message.
     */
    private void control(Runnable task) {
        synchronized (queue) {
            controls.add(task);
        }
        kick();
    }

    /**
     * Schedules one run that takes one item: a pending control task first, else the oldest queued
     * message, else nothing.
     */
    private void kick() {
        try {
            worker.execute(new Runnable() {
                @Override public void run() {
                    Runnable task;
                    ForwardedMessage message;
                    synchronized (queue) {
                        task = controls.poll();
                        message = (task == null) ? queue.poll() : null;
                        metrics.setQueueLength(queue.size());
                    }
                    if (task != null) {
                        task.run();
                    } else if (message != null) {
                        deliver(message);
                    }
                }
            });
        } catch (RuntimeException e) {
            LOG.debug("Actor %s no longer takes messages: %s", ref, e);
        }
    }

    private void deliver(ForwardedMessage message) {
        // Messages still queued when the actor ends or leaves, or after the venue is killed, are
        // dropped here instead of reaching the actor.
        if (venue.isKilled() || closed) return;
        // The topic goes from its JMS name back to the actor's naming. Direct messages carry no
        // topic and keep null.
        String topic = (message.getTopicName() == null) ? null : JmsNaming.fromJmsTopicName(message.getTopicName());
        try {
            sequencer.onMessage(message.getPayload(), new VenueMessageContext(message.getSenderRef(), topic));
        } catch (RuntimeException e) {
            LOG.warn(e, "Actor %s failed on message %s", ref, message);
        }
    }

    /**
     * Ends the actor: forced at once, else once the message it is handling is done.
     */
    void terminate(final TransitionId transitionId, final boolean force) {
        // Only the first call gets past this check. A later call, or one after a move out has set
        // closed, returns at once.
        synchronized (this) {
            if (closed) return;
            closed = true;
        }
        Runnable finish = new Runnable() {
            @Override public void run() {
                try {
                    sequencer.terminate(force);
                } catch (RuntimeException e) {
                    LOG.warn(e, "Actor %s failed to terminate", ref);
                }
                end();
                venue.onActorTerminated(ActorHandler.this, transitionId);
            }
        };
        // When forced, the worker is interrupted and the ending runs on the caller's thread.
        // Otherwise it waits as a control task behind the current message but ahead of queued
        // ones, which deliver then drops because closed is set.
        if (force) {
            worker.shutdownNow();
            finish.run();
        } else {
            control(finish);
        }
    }

    /**
     * Stops at once and tells nobody, as when the venue is killed.
     */
    void kill() {
        // State and the closed flag are left unchanged.
        worker.shutdownNow();
    }

    /**
     * Reached from terminate and from a completed move out. shutdown lets a run already started
     * finish but takes no new ones.
     */
    private void end() {
        state = State.ENDED;
        jms.close();
        worker.shutdown();
    }

    /**
     * Suspends the actor once the message it is handling is done and hands it to the target venue:
     * its spec, state, subscriptions, metrics and queued messages, then whatever still reaches it
     * here until the brokers have handed its subscriptions over.
     */
    void moveOut(final TransitionId transitionId, final VenueId targetVenueId) {
        // DEPARTING shows at once, while the hand over itself waits for the current message to
        // finish.
        state = State.DEPARTING;
        control(new Runnable() {
            @Override public void run() {
                try {
                    doMoveOut(transitionId, targetVenueId);
                } catch (Exception e) {
                    venue.onTransitionError(transitionId, e);
                }
            }
        });
    }

    private void doMoveOut(final TransitionId transitionId, final VenueId targetVenueId) throws Exception {
        // Suspending first fixes the state that travels. From here on closed makes deliver drop
        // messages and the actor's own sends fail in checkOpen.
        Object actorState = sequencer.suspend();
        closed = true;
        venue.onActorDeparted(this);
        // The marker ends route routeId and announces routeId + 1, the id the target's producer
        // starts with. With routeId 3, recipients get LastFromOld(3->4) from here and
        // FirstFromNew(3->4) from the target.
        int routeId = jms.getRouteId();
        LastFromOld last = new LastFromOld(ref, routeId, routeId + 1);
        sendMarker(last);
        boolean durable = isDurable();
        // With durable subscriptions the local consumer is stopped before the forwarding is set
        // up.
        if (durable) jms.stopConsumer();
        List<String> topics = new ArrayList<String>(jms.getSubscriptions());
        // Sends whatever still reaches the actor here on to the target venue. A direct message
        // with no broker is treated as a control message between venues and sent as one.
        HandoverForwardingListener transport = new HandoverForwardingListener() {
            @Override public void onPublishedMessage(BrokerId brokerId, ActorRef senderRef, String topicName, Serializable payload, Map<String, ? extends Object> properties) {
                venue.sendToVenue(targetVenueId, ref, ForwardedMessage.newSubscriptionMessage(brokerId, senderRef, topicName, payload, properties));
            }
            @Override public void onDirectMessage(BrokerId brokerId, ActorRef senderRef, Serializable payload, Map<String, ? extends Object> properties) {
                venue.sendToVenue(targetVenueId, ref, (brokerId == null) ? ForwardedMessage.newControlMessage(payload, properties)
                        : ForwardedMessage.newDirectMessage(brokerId, senderRef, payload, properties));
            }
            // Once forwarding is done, the actor ends here and the venue learns that the move out
            // is complete.
            @Override public void onForwardingComplete() {
                end();
                venue.onActorMoveOutComplete(ActorHandler.this, transitionId);
            }
        };
        // Completed only after the handover has been sent and the guarantor redirected, so the
        // future given to the durable forwarder cannot be done before then.
        SettableFuture<Void> stopped = SettableFuture.create();
        // While the guarantor's lock is held, queued messages are taken out and sent inside the
        // Handover, and only then is the guarantor redirected. Messages not yet handled therefore
        // travel with the actor instead of being delivered here.
        synchronized (guarantor) {
            List<ForwardedMessage> queued;
            synchronized (queue) {
                queued = new ArrayList<ForwardedMessage>(queue);
                queue.clear();
                metrics.setQueueLength(0);
            }
            venue.sendToVenue(targetVenueId, ref, new Handover(transitionId, venue.getId(), factoryName, spec, (Serializable) actorState,
                    topics, (Serializable) metrics.toJmxCompositeData(), queued, routeId + 1, new ArrayList<ActorRef>(recipients), new ArrayList<String>(publishedTopics)));
            // The forwarder follows the migration mode. The durable one is given the stopped
            // future; the other gets the brokers and topics so it can follow the subscription
            // switch.
            guarantor.drainAndRedirectTo(durable ? new HandoverForwarderForDurableSubscription(ref, venue.getId(), stopped, transport)
                    : new HandoverForwarder(ref, venue.getId(), venue.getJmsAdmin().getBrokers(), topics, transport));
        }
        stopped.set(null);
    }

    /**
     * Takes the actor over from the venue it leaves, and resumes it with the state it handed on.
     */
    void moveIn(final Handover handover) throws JMSException {
        // Until forwarding completes, the state is ARRIVING and getHeldCount reports the
        // receiver's count.
        state = State.ARRIVING;
        // Messages the receiver releases go into the guarantor and from there into the queue, like
        // any other inbound message.
        HandoverForwardingListener toGuarantor = new HandoverForwardingListener() {
            @Override public void onPublishedMessage(BrokerId brokerId, ActorRef senderRef, String topicName, Serializable payload, Map<String, ? extends Object> properties) {
                guarantor.onPublishedMessage(brokerId, senderRef, topicName, payload, properties);
            }
            @Override public void onDirectMessage(BrokerId brokerId, ActorRef senderRef, Serializable payload, Map<String, ? extends Object> properties) {
                guarantor.onDirectMessage(brokerId, senderRef, payload, properties);
            }
            @Override public void onForwardingComplete() {
                state = State.RUNNING;
                venue.onActorMoveInComplete(ActorHandler.this, handover.transitionId);
            }
        };
        boolean durable = isDurable();
        // The receiver stands in front of the new consumers; onForwardedMessage feeds it what the
        // old venue sends on.
        receiver = durable ? new HandoverForwardeeReceiverForDurableSubscription(ref, venue.getId(), toGuarantor)
                : new HandoverForwardeeReceiver(ref, venue.getId(), venue.getJmsAdmin().getBrokers(), handover.topics, toGuarantor);
        jms = new JmsActorContext(venue.getJmsAdmin(), ref, receiver);
        // Sending continues on the route id the old venue announced in its LastFromOld marker.
        jms.startProducer(handover.routeId);
        jms.startMigratedConsumer(handover.topics);
        // Without durable subscriptions, the topics are switched over from the source venue to
        // this one.
        if (!durable) jms.switchoverSubscriptions(handover.topics, handover.sourceVenueId, venue.getId());
        // Recipients and topics are restored before the marker, so FirstFromNew reaches the same
        // actors and topics that got LastFromOld. With routeId 4 it carries 3->4.
        recipients.addAll(handover.recipients);
        publishedTopics.addAll(handover.publishedTopics);
        sendMarker(new FirstFromNew(ref, handover.routeId - 1, handover.routeId));
        Runnable resume = new Runnable() {
            @Override public void run() {
                sequencer.resume(context, handover.state);
            }
        };
        // The resume task and the queued messages go in under one lock, and controls are taken
        // first. The actor therefore resumes before it handles any of those messages.
        synchronized (queue) {
            controls.add(resume);
            queue.addAll(handover.queued);
            metrics.setQueueLength(queue.size());
        }
        // One kick per item: one for the resume task plus one per queued message, so 2 queued
        // messages give 3 kicks.
        for (int i = 0; i <= handover.queued.size(); i++) {
            kick();
        }
    }

    void addBroker(BrokerId brokerId) throws JMSException {
        jms.addBroker(brokerId);
    }

    void removeBroker(BrokerId brokerId) {
        jms.removeBroker(brokerId);
    }

    /**
     * Once the message it is handling is done, the actor sends through the new primary broker
     * under a new route; those it sent to are told of the change with LastViaOld and FirstViaNew.
     */
    void switchoverPrimaryBroker() {
        control(new Runnable() {
            @Override public void run() {
                // Holding the JMS context's lock keeps the actor's own sends out of the change.
                synchronized (jms) {
                    // With routeId 2, LastViaOld(2->3) goes out on the old producer. The producer
                    // then restarts as route 3, and FirstViaNew(2->3) goes out on it.
                    int routeId = jms.getRouteId();
                    try {
                        sendMarker(new LastViaOld(ref, routeId, routeId + 1));
                        jms.startProducer(routeId + 1);
                        sendMarker(new FirstViaNew(ref, routeId, routeId + 1));
                    } catch (JMSException e) {
                        LOG.warn(e, "Actor %s failed to switch over its route", ref);
                    }
                }
            }
        });
    }

    /**
     * Forwarded messages go to the receiver set by moveIn, so this is meant only for an actor that
     * has moved in.
     */
    void onForwardedMessage(ForwardedMessage message) {
        receiver.onForwardedMessage(message);
    }

    /**
     * Tells each actor this one sent to, and each topic it published to, where its route changes.
     */
    private void sendMarker(Serializable marker) throws JMSException {
        // Both sets are copied first, so the loops do not run while sends add to them.
        for (ActorRef recipient : new ArrayList<ActorRef>(recipients)) {
            jms.sendTo(recipient, marker, CONTROL);
        }
        for (String topic : new ArrayList<String>(publishedTopics)) {
            jms.publish(topic, marker, CONTROL);
        }
    }

    /**
     * moveOut and moveIn both pick their forwarding classes from this mode.
     */
    private boolean isDurable() {
        return venue.getJmsAdmin().getActorMigrationMode() == ActorMigrationMode.USE_DURABLE_SUBSCRIPTION;
    }

    /**
     * Used by the actor's sendTo and publish; subscribe and unsubscribe do not check it.
     */
    private void checkOpen() {
        if (closed) throw new IllegalStateException("Actor " + ref + " has ended or left venue " + venue.getId());
    }

    /**
     * Wraps the checked JMSException in an unchecked one. The return type lets callers write throw
     * propagate(e).
     */
    private static RuntimeException propagate(JMSException e) {
        return Throwables.propagate(e);
    }

    @Override
    public String toString() {
        return "ActorHandler[" + ref + "@" + venue.getId() + ", " + state + "]";
    }

    /**
     * What the actor is told as it leaves one venue for another.
     */
    static class Handover implements Serializable {
        private static final long serialVersionUID = 1L;

        final TransitionId transitionId;
        final VenueId sourceVenueId;
        final String factoryName;
        final ActorSpec spec;
        /**
         * The value suspend returned, which the target resumes the actor with.
         */
        final Serializable state;
        final List<String> topics;
        final Serializable metrics;
        /**
         * Messages taken from the source queue before they were handled; the target queues them
         * behind the resume task.
         */
        final List<ForwardedMessage> queued;
        /**
         * The route the target's producer starts with, one past the source's last.
         */
        final int routeId;
        final List<ActorRef> recipients;
        final List<String> publishedTopics;

        Handover(TransitionId transitionId, VenueId sourceVenueId, String factoryName, ActorSpec spec, Serializable state, List<String> topics,
                Serializable metrics, List<ForwardedMessage> queued, int routeId, List<ActorRef> recipients, List<String> publishedTopics) {
            this.transitionId = transitionId;
            this.sourceVenueId = sourceVenueId;
            this.factoryName = factoryName;
            this.spec = spec;
            this.state = state;
            this.topics = topics;
            this.metrics = metrics;
            this.queued = queued;
            this.routeId = routeId;
            this.recipients = recipients;
            this.publishedTopics = publishedTopics;
        }
    }

    /**
     * What the actor sees of each delivered message: its sender, and its topic in the actor's
     * naming, null for a direct message.
     */
    private static class VenueMessageContext implements MessageContext {
        private final ActorRef source;
        private final String topic;

        VenueMessageContext(ActorRef source, String topic) {
            this.source = source;
            this.topic = topic;
        }

        @Override public ActorRef getSource() {
            return source;
        }

        @Override public String getTopic() {
            return topic;
        }
    }

    /**
     * The actor's view of its venue.
     */
    private class VenueActorContext implements ActorContext {

        @Override public ActorRef getSelf() {
            return ref;
        }

        /**
         * Builds a reference from the id alone, with no check that such an actor exists.
         */
        @Override public ActorRef lookupActor(String actorId) {
            return new BasicActorRef(actorId);
        }

        /**
         * The payload must be Serializable or the cast fails. The target is recorded only after
         * the send succeeds, so markers go only to actors actually sent to.
         */
        @Override public void sendTo(ActorRef target, Object payload) {
            checkOpen();
            try {
                jms.sendTo(target, (Serializable) payload, Collections.emptyMap());
            } catch (JMSException e) {
                throw propagate(e);
            }
            recipients.add(target);
            metrics.onOutboundMessage();
            venue.metrics().onOutboundMessage();
        }

        @Override public void publish(String topic, Object payload) {
            checkOpen();
            // publishedTopics holds the JMS topic name, and sendMarker publishes to that name.
            String topicName = JmsNaming.toJmsTopicName(topic);
            try {
                jms.publish(topicName, (Serializable) payload, Collections.emptyMap());
            } catch (JMSException e) {
                throw propagate(e);
            }
            publishedTopics.add(topicName);
            metrics.onOutboundMessage();
            venue.metrics().onOutboundMessage();
        }

        /**
         * Subscription changes are not refused once closed is set.
         */
        @Override public void subscribe(String topic) {
            try {
                jms.subscribe(JmsNaming.toJmsTopicName(topic));
            } catch (JMSException e) {
                throw propagate(e);
            }
        }

        @Override public void unsubscribe(String topic) {
            try {
                jms.unsubscribe(JmsNaming.toJmsTopicName(topic));
            } catch (JMSException e) {
                throw propagate(e);
            }
        }

        @Override public Map<String, Object> getConfigurationParams() {
            return spec.getConfiguration();
        }

        @Override public MetricSupport getMetricSupport() {
            return metrics;
        }

        @Override public ActorRef newActor(ActorSpec newSpec) {
            return venue.requestNewActor(newSpec);
        }

        @Override public void commitSuicide() {
            // Ends this actor through the venue's inbound control, with a new transition id and
            // without force, so it stops after the current message.
            venue.getInboundControl().terminateActor(TransitionId.nextTransitionId(), ref, false);
        }
    }
}
