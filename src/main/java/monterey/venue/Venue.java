/*
 * Hosts actors on one node and reports each change to an outbound control, which starts as the JMX
 * controller and can be replaced. A manager drives the venue through the inbound control, whose
 * calls reach per-actor handlers, and the handlers report back through the package-private onActor
 * callbacks. These callbacks update the shared handler map and the set of active transitions
 * before telling the outbound control. Between venues, sendToVenue writes to the pseudo actor of
 * the target venue. That venue's channel listener either rebuilds a handed-over actor or passes a
 * forwarded message to the named actor's handler. A JMS admin must exist, from the builder or
 * setBrokerType, before start; shutdown and kill come after start.
 */
package monterey.venue;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.jms.JMSException;
import javax.management.openmbean.CompositeData;

import monterey.actor.Actor;
import monterey.actor.ActorRef;
import monterey.actor.ActorSpec;
import monterey.actor.ActorSpec.ActorMovability;
import monterey.actor.factory.ActorFactoryRegistry;
import monterey.actor.factory.pojo.PojoFactory;
import monterey.logging.Logger;
import monterey.logging.LoggerFactory;
import monterey.util.IdGenerator;
import monterey.venue.ControlMessages.ForwardedMessage;
import monterey.venue.jms.JmsMessageConsumer;
import monterey.venue.jms.JmsMessageListener;
import monterey.venue.jms.JmsMessageProducer;
import monterey.venue.jms.mockrunner.MockBroker;
import monterey.venue.jms.mockrunner.MockJmsAdmin;
import monterey.venue.jms.spi.AbstractBroker.AbstractBrokerFactory;
import monterey.venue.jms.spi.JmsAdmin;
import monterey.venue.management.ActorStatus;
import monterey.venue.management.BasicActorRef;
import monterey.venue.management.BrokerId;
import monterey.venue.management.NodeDescriptions;
import monterey.venue.management.TransitionId;
import monterey.venue.management.VenueId;
import monterey.venue.management.VenueInboundControl;
import monterey.venue.management.VenueOutboundControl;
import monterey.venue.management.impl.jmx.VenueController;
import monterey.venue.management.metrics.ActorMetrics;
import monterey.venue.management.metrics.VenueMetrics;

/**
 * Hosts actors: creates them, delivers their messages through the brokers of its JMS admin, moves
 * them to other venues and ends them, telling its outbound control of each outcome. Venues reach
 * each other over the brokers too, each reading the direct messages of a pseudo actor named after
 * it.
 */
public class Venue {

    private static final Logger LOG = new LoggerFactory().getLogger(Venue.class);

    /**
     * Set by sendToVenue on every venue-to-venue message and read by the channel listener to find
     * the handler that a forwarded message is for.
     */
    private static final String ACTOR_ID_PROPERTY = "JMS_monterey_actorId";

    /**
     * The type of the in-memory brokers; an admin of this type reaches every running mock broker.
     */
    private static final String MOCK_BROKER_TYPE = "mock";

    /**
     * The display name defaults to the id, and the factory registry defaults to one holding a
     * "pojo" factory. The JMS admin may be left unset, but then start fails unless setBrokerType
     * supplies one first.
     */
    public static Builder builder(String id) {
        return new Builder(id);
    }

    public static class Builder {
        private final String id;
        private String displayName;
        private ActorFactoryRegistry actorFactoryRegistry;
        private JmsAdmin jmsAdmin;

        Builder(String id) {
            this.id = id;
        }

        public Builder displayName(String displayName) {
            this.displayName = displayName;
            return this;
        }

        public Builder actorFactoryRegistry(ActorFactoryRegistry actorFactoryRegistry) {
            this.actorFactoryRegistry = actorFactoryRegistry;
            return this;
        }

        public Builder jmsAdmin(JmsAdmin jmsAdmin) {
            this.jmsAdmin = jmsAdmin;
            return this;
        }

        public Venue build() {
            return new Venue(this);
        }
    }

    private final VenueId id;
    private final String displayName;
    private final ActorFactoryRegistry actorFactoryRegistry;
    private final VenueInboundControl inboundControl = new InboundControl();
    private final VenueMetrics venueMetrics;
    /**
     * Insertion-ordered and synchronized; the check-then-put in createActor and the snapshot in
     * handlers() lock the map itself so that they act as one step.
     */
    private final Map<ActorRef, ActorHandler> handlers = Collections.synchronizedMap(new LinkedHashMap<ActorRef, ActorHandler>());
    /**
     * Holds moves in progress: added when a move out or handover begins, removed by the
     * move-complete and error callbacks, and copied into the venue description.
     */
    private final Set<TransitionId> activeTransitions = Collections.newSetFromMap(new ConcurrentHashMap<TransitionId, Boolean>());
    /**
     * Volatile because setBrokerType may replace the admin from a management thread before start.
     */
    private volatile JmsAdmin jmsAdmin;
    private final VenueController controller;
    private volatile VenueOutboundControl outboundControl;
    private volatile boolean running;
    /**
     * Set only by kill and never cleared.
     */
    private volatile boolean killed;
    /**
     * The counting setting given to the metrics of actors created or handed over later; existing
     * actors are updated directly when it changes.
     */
    private volatile boolean messageSourceCounting;
    /**
     * Created in start and closed in closeChannel; the producer below is only created on the first
     * sendToVenue.
     */
    private JmsMessageConsumer venueConsumer;
    private JmsMessageProducer venueProducer;

    private Venue(Builder builder) {
        this.id = new VenueId(builder.id);
        this.displayName = (builder.displayName == null) ? builder.id : builder.displayName;
        if (builder.actorFactoryRegistry != null) {
            this.actorFactoryRegistry = builder.actorFactoryRegistry;
        } else {
            this.actorFactoryRegistry = new ActorFactoryRegistry();
            this.actorFactoryRegistry.addFactory("pojo", new PojoFactory());
        }
        this.jmsAdmin = builder.jmsAdmin;
        this.venueMetrics = new VenueMetrics(id);
        // The controller exposes the inbound control and also serves as the first outbound control
        // until setVenueOutboundControl replaces it.
        this.controller = new VenueController(inboundControl);
        this.outboundControl = controller;
    }

    public VenueId getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public VenueInboundControl getInboundControl() {
        return inboundControl;
    }

    public void setVenueOutboundControl(VenueOutboundControl outboundControl) {
        this.outboundControl = outboundControl;
    }

    public JmsAdmin getJmsAdmin() {
        return jmsAdmin;
    }

    VenueMetrics metrics() {
        return venueMetrics;
    }

    /**
     * The venue's totals, with its number of actors and the sum of their queue lengths as of now.
     */
    public VenueMetrics getVenueMetrics() {
        // One snapshot supplies both the count and the sum; for example, two actors with queues of
        // 3 and 5 give 2 actors and a queue length of 8. The same metrics object is updated and
        // returned on each call.
        List<ActorHandler> current = handlers();
        long queueLength = 0;
        for (ActorHandler handler : current) {
            queueLength += handler.getMetrics().getQueueLength();
        }
        venueMetrics.setNumActors(current.size());
        venueMetrics.setQueueLength(queueLength);
        return venueMetrics;
    }

    boolean isKilled() {
        return killed;
    }

    /**
     * Makes the venue's controls usable; it reaches no broker until started.
     */
    public void protoStart() {
        LOG.debug("Venue %s proto-started", id);
    }

    public void start() {
        protoStart();
        start(TransitionId.nextTransitionId());
    }

    /**
     * Starts the admin, then consumes on the venue's own pseudo actor so handovers and forwarded
     * messages can arrive. If the consumer fails, the error is reported, running stays false and
     * IllegalStateException is thrown.
     */
    public synchronized void start(TransitionId transitionId) {
        Preconditions.checkNotNull(jmsAdmin, "No JMS admin for venue %s", id);
        jmsAdmin.start(id);
        try {
            venueConsumer = new JmsMessageConsumer(jmsAdmin, venueRef(id), new VenueChannelListener());
            venueConsumer.start(false);
        } catch (JMSException e) {
            outboundControl.onTransitionError(transitionId, e);
            throw new IllegalStateException("Venue " + id + " failed to start", e);
        }
        // Set only once the venue consumer exists, because addBroker and removeBroker touch that
        // consumer whenever running is true.
        running = true;
        controller.register();
        outboundControl.onVenueStarted(transitionId);
    }

    /**
     * Ends every actor, telling each under a sub-transition of this one, and leaves the brokers.
     */
    public void shutdown(TransitionId transitionId) {
        // The check and clear happen under the lock, so only the first of several concurrent
        // shutdowns goes on; a venue that is not running returns at once.
        synchronized (this) {
            if (!running) return;
            running = false;
        }
        outboundControl.onVenueShuttingDown(transitionId);
        int count = 0;
        for (ActorHandler handler : handlers()) {
            // Each actor gets a forced sub-transition numbered in handler order; for example,
            // parent id "t7" gives "t7-1", "t7-2" and so on.
            handler.terminate(new TransitionId(transitionId.getId() + "-" + (++count)), true);
        }
        // The actors are ended first, then the venue channel is closed, then the admin is shut
        // down, and only then is the controller unregistered.
        closeChannel();
        jmsAdmin.shutdown();
        controller.unregister();
    }

    /**
     * Stops all messaging at once and tells nobody.
     */
    public void kill() {
        // Clearing running makes any later shutdown return at once.
        killed = true;
        running = false;
        jmsAdmin.kill();
        for (ActorHandler handler : handlers()) {
            handler.kill();
        }
        controller.unregister();
    }

    private synchronized void closeChannel() {
        if (venueConsumer != null) venueConsumer.close();
        if (venueProducer != null) venueProducer.close();
    }

    /**
     * Gives the spec an id if it has none, and asks the outbound control to place the actor.
     */
    public ActorRef requestNewActor(ActorSpec spec) {
        // The returned ref only names the actor; where it is created is left to the outbound
        // control.
        if (!spec.hasId()) spec.setId(IdGenerator.makeRandomId(8));
        outboundControl.requestNewActor(spec);
        return new BasicActorRef(spec.getId());
    }

    /**
     * Creates and starts the actor, returning once it runs.
     */
    public ActorRef createActor(TransitionId transitionId, String factoryName, ActorSpec spec, Object state) {
        try {
            // Thrown inside the try so that a venue that is not running is also reported as a
            // transition error.
            if (!running) throw new IllegalStateException("Venue " + id + " is not running");
            if (!spec.hasId()) spec.setId(IdGenerator.makeRandomId(8));
            // The new metrics begin in STARTING and take the venue's current counting setting.
            ActorHandler handler = new ActorHandler(this, factoryName, actorFactoryRegistry.getFactory(factoryName), spec, newActorMetrics(new ActorMetrics(new BasicActorRef(spec.getId()), ActorStatus.STARTING)));
            // The duplicate check and the put share the map's lock, so two creations with the same
            // id cannot both register; the second one throws and is reported.
            synchronized (handlers) {
                if (handlers.containsKey(handler.getRef())) throw new IllegalStateException("Actor " + handler.getRef() + " already in venue " + id);
                handlers.put(handler.getRef(), handler);
            }
            // A failed start removes the entry so the id can be used again, then rethrows to the
            // outer catch, which reports the error.
            try {
                handler.start(state);
            } catch (Exception e) {
                handlers.remove(handler.getRef());
                throw e;
            }
            controller.registerActor(handler.getRef(), spec);
            outboundControl.onActorCreated(transitionId, handler.getRef());
            return handler.getRef();
        } catch (Exception e) {
            outboundControl.onTransitionError(transitionId, e);
            // Runtime exceptions are rethrown unchanged; checked ones are wrapped in
            // IllegalStateException.
            throw (e instanceof RuntimeException) ? (RuntimeException) e : new IllegalStateException(e);
        }
    }

    private ActorMetrics newActorMetrics(ActorMetrics metrics) {
        metrics.setMessageSourceCountingEnabled(messageSourceCounting);
        return metrics;
    }

    /**
     * The actor instance, or null when the actor is not running here.
     */
    public Actor getActor(ActorRef ref) {
        // Null both when there is no handler and when the handler's wrapper holds no actor.
        ActorHandler handler = handlers.get(ref);
        return (handler == null) ? null : handler.getWrapper().getActor();
    }

    /**
     * Lists only handlers whose wrapper currently holds an actor, so it can be shorter than the
     * handler map.
     */
    public List<ActorRef> getActorRefs() {
        List<ActorRef> result = new ArrayList<ActorRef>();
        for (ActorHandler handler : handlers()) {
            if (handler.getWrapper().getActor() != null) result.add(handler.getRef());
        }
        return result;
    }

    public boolean hasActor(ActorRef ref) {
        return getActor(ref) != null;
    }

    /**
     * Builds a ref from the id without checking that the actor is here.
     */
    public ActorRef lookupActorRef(String actorId) {
        return new BasicActorRef(actorId);
    }

    public ActorHandler getActorHandler(ActorRef ref) {
        return handlers.get(ref);
    }

    /**
     * The live metrics of each actor, with custom metrics just read from their providers.
     */
    public Map<ActorRef, ActorMetrics> getAllActorMetrics() {
        Map<ActorRef, ActorMetrics> result = new LinkedHashMap<ActorRef, ActorMetrics>();
        for (ActorHandler handler : handlers()) {
            // Custom metrics are refreshed before each entry is added.
            handler.getMetrics().refreshMetrics();
            result.put(handler.getRef(), handler.getMetrics());
        }
        return result;
    }

    /**
     * Iterating a synchronized map's views requires holding its lock, so the copy is taken under
     * it; callers loop over the copy while handlers are added or removed.
     */
    private List<ActorHandler> handlers() {
        synchronized (handlers) {
            return ImmutableList.copyOf(handlers.values());
        }
    }

    /**
     * Termination removes the handler. A departure only unregisters the actor from the controller
     * and keeps the handler until the move out completes.
     */
    void onActorTerminated(ActorHandler handler, TransitionId transitionId) {
        handlers.remove(handler.getRef());
        controller.unregisterActor(handler.getRef());
        outboundControl.onActorTerminated(transitionId, handler.getRef());
    }

    void onActorDeparted(ActorHandler handler) {
        controller.unregisterActor(handler.getRef());
    }

    void onActorMoveOutComplete(ActorHandler handler, TransitionId transitionId) {
        handlers.remove(handler.getRef());
        activeTransitions.remove(transitionId);
        outboundControl.onActorMoveOutComplete(transitionId, handler.getRef());
    }

    void onActorMoveInComplete(ActorHandler handler, TransitionId transitionId) {
        activeTransitions.remove(transitionId);
        outboundControl.onActorMoveInComplete(transitionId, handler.getRef());
    }

    /**
     * Drops the transition and reports it; the handler stays in the map.
     */
    void onTransitionError(TransitionId transitionId, Throwable cause) {
        activeTransitions.remove(transitionId);
        outboundControl.onTransitionError(transitionId, cause);
    }

    /**
     * For example, venue id "v1" gives the pseudo actor "venue.v1", which is both the consumer
     * name in start and the target name in sendToVenue.
     */
    private static ActorRef venueRef(VenueId venueId) {
        return new BasicActorRef("venue." + venueId.getId());
    }

    /**
     * Sends a message about one of its actors to another venue, through this venue's primary
     * broker, in the order of the calls.
     */
    synchronized void sendToVenue(VenueId targetVenueId, ActorRef actorRef, Serializable payload) {
        try {
            // The producer is rebuilt when there is none yet or the primary broker has changed
            // since it was made, such as after a switchover; the old producer is closed first.
            if (venueProducer == null || !venueProducer.getBrokerId().equals(jmsAdmin.getPrimaryBroker())) {
                if (venueProducer != null) venueProducer.close();
                venueProducer = new JmsMessageProducer(jmsAdmin, venueRef(id));
            }
            venueProducer.sendTo(venueRef(targetVenueId), payload, ImmutableMap.of(ACTOR_ID_PROPERTY, actorRef.getId()));
        } catch (JMSException e) {
            throw new IllegalStateException("Venue " + id + " failed to send to venue " + targetVenueId, e);
        }
    }

    /**
     * The transition is marked active before anything can fail, so onTransitionError can clear it.
     * The handler is put without a duplicate check, which replaces any handler already under that
     * ref.
     */
    private void onHandover(ActorHandler.Handover handover) {
        ActorSpec spec = handover.spec;
        activeTransitions.add(handover.transitionId);
        try {
            // The metrics arrive as JMX composite data, are rebuilt from it and restart in
            // STARTING.
            ActorMetrics metrics = new ActorMetrics(ActorMetrics.fromJmxCompositeData((CompositeData) handover.metrics), ActorStatus.STARTING);
            ActorHandler handler = new ActorHandler(this, handover.factoryName, actorFactoryRegistry.getFactory(handover.factoryName), spec, newActorMetrics(metrics));
            handlers.put(handler.getRef(), handler);
            handler.moveIn(handover);
            controller.registerActor(handler.getRef(), spec);
        } catch (Exception e) {
            onTransitionError(handover.transitionId, e);
        }
    }

    /**
     * Reads what other venues send this one: actors handed over, and their forwarded messages.
     */
    private class VenueChannelListener implements JmsMessageListener {
        /**
         * Venues subscribe to no topics, so a publication is only logged.
         */
        @Override public void onPublishedMessage(BrokerId brokerId, ActorRef senderRef, String topicName, Serializable payload, Map<String, ? extends Object> properties) {
            LOG.warn("Venue %s ignores publication on %s: %s", id, topicName, payload);
        }

        @Override public void onDirectMessage(BrokerId brokerId, ActorRef senderRef, Serializable payload, Map<String, ? extends Object> properties) {
            if (payload instanceof ActorHandler.Handover) {
                onHandover((ActorHandler.Handover) payload);
            } else if (payload instanceof ForwardedMessage) {
                // The target actor comes from the actor id property; an unknown actor means the
                // message is logged and dropped. Payloads of other types are ignored without a
                // log.
                ActorHandler handler = handlers.get(new BasicActorRef((String) properties.get(ACTOR_ID_PROPERTY)));
                if (handler != null) {
                    handler.onForwardedMessage((ForwardedMessage) payload);
                } else {
                    LOG.warn("Venue %s has no actor %s for forwarded message %s", id, properties.get(ACTOR_ID_PROPERTY), payload);
                }
            }
        }
    }

    @Override
    public String toString() {
        return "Venue[" + id + "]";
    }

    /**
     * The venue as its manager sees it.
     */
    private class InboundControl implements VenueInboundControl {

        @Override public VenueId getVenueId() {
            return id;
        }

        @Override public List<String> getActorIds() {
            List<String> result = new ArrayList<String>();
            for (ActorRef ref : getActorRefs()) {
                result.add(ref.getId());
            }
            return result;
        }

        @Override public Set<ActorRef> getActorRefs() {
            // Copying into a LinkedHashSet keeps the insertion order of the handler map.
            return new LinkedHashSet<ActorRef>(Venue.this.getActorRefs());
        }

        @Override public Set<ActorRef> getActorsMatching(ActorMovability movability) {
            Set<ActorRef> result = new LinkedHashSet<ActorRef>();
            for (ActorHandler handler : handlers()) {
                // Enum identity compare; each handler lands in at most one movability class.
                if (handler.getSpecification().getMovability() == movability) result.add(handler.getRef());
            }
            return result;
        }

        @Override public boolean hasActor(ActorRef actorRef) {
            return Venue.this.hasActor(actorRef);
        }

        @Override public BrokerId getPrimaryBroker() {
            return jmsAdmin.getPrimaryBroker();
        }

        @Override public List<BrokerId> getBrokers() {
            return jmsAdmin.getBrokers();
        }

        @Override public boolean isRunning() {
            return running;
        }

        /**
         * The admin learns of the broker first. The venue consumer and actor handlers join only
         * while running, since before start there is no consumer. Any failure reports an error and
         * skips onBrokerAdded, leaving earlier steps done.
         */
        @Override public void addBroker(TransitionId transitionId, BrokerId brokerId) {
            try {
                jmsAdmin.addBroker(brokerId);
                if (running) {
                    venueConsumer.addBroker(brokerId);
                    for (ActorHandler handler : handlers()) {
                        handler.addBroker(brokerId);
                    }
                }
            } catch (Exception e) {
                outboundControl.onTransitionError(transitionId, e);
                return;
            }
            outboundControl.onBrokerAdded(transitionId, brokerId);
        }

        /**
         * Same order and failure handling as addBroker, for leaving a broker.
         */
        @Override public void removeBroker(TransitionId transitionId, BrokerId brokerId) {
            try {
                jmsAdmin.removeBroker(brokerId);
                if (running) {
                    venueConsumer.removeBroker(brokerId);
                    for (ActorHandler handler : handlers()) {
                        handler.removeBroker(brokerId);
                    }
                }
            } catch (Exception e) {
                outboundControl.onTransitionError(transitionId, e);
                return;
            }
            outboundControl.onBrokerRemoved(transitionId, brokerId);
        }

        @Override public void switchoverPrimaryBroker(TransitionId transitionId, BrokerId brokerId) {
            try {
                // Only this step is inside the try; handler failures in the loop below propagate
                // to the caller. sendToVenue notices the new primary on its next send by comparing
                // broker ids.
                jmsAdmin.setPrimaryBroker(brokerId);
            } catch (Exception e) {
                outboundControl.onTransitionError(transitionId, e);
                return;
            }
            for (ActorHandler handler : handlers()) {
                handler.switchoverPrimaryBroker();
            }
            outboundControl.onBrokerSwitchedOver(transitionId, brokerId);
        }

        @Override public void moveOutActor(TransitionId transitionId, ActorRef actorRef, VenueId targetVenueId) {
            ActorHandler handler = handlers.get(actorRef);
            // Only a running actor can move; a missing or busy one is reported as an error and no
            // transition is recorded.
            if (handler == null || handler.getState() != ActorHandler.State.RUNNING) {
                outboundControl.onTransitionError(transitionId, new IllegalStateException("No running actor " + actorRef + " in venue " + id));
                return;
            }
            // Recorded before moveOut so the completion or error callback can remove it.
            activeTransitions.add(transitionId);
            handler.moveOut(transitionId, targetVenueId);
        }

        @Override public void terminateActor(TransitionId transitionId, ActorRef actorRef, boolean force) {
            ActorHandler handler = handlers.get(actorRef);
            if (handler == null) {
                outboundControl.onTransitionError(transitionId, new IllegalStateException("No actor " + actorRef + " in venue " + id));
            } else {
                handler.terminate(transitionId, force);
            }
        }

        @Override public ActorRef createActor(TransitionId transitionId, String factoryName, ActorSpec spec) {
            // An actor created by the manager starts with null state.
            return Venue.this.createActor(transitionId, factoryName, spec, null);
        }

        @Override public void injectActorMessage(ActorRef actorRef, Object payload, ActorRef pseudoSenderRef) {
            ActorHandler handler = handlers.get(actorRef);
            if (handler == null) throw new IllegalStateException("No actor " + actorRef + " in venue " + id);
            // Wrapped as a direct message from the pseudo sender with no properties; a payload
            // that is not Serializable fails the cast with ClassCastException.
            handler.enqueue(ForwardedMessage.newDirectMessage(null, pseudoSenderRef, (Serializable) payload, Collections.<String, Object>emptyMap()));
        }

        @Override public void start(TransitionId transitionId) {
            Venue.this.start(transitionId);
        }

        @Override public void shutdown(TransitionId transitionId) {
            Venue.this.shutdown(transitionId);
        }

        @Override public NodeDescriptions.VenueDescription getVenueDescription() {
            Set<ActorRef> departing = new LinkedHashSet<ActorRef>();
            Set<ActorRef> arriving = new LinkedHashSet<ActorRef>();
            Map<ActorRef, Integer> buffering = new HashMap<ActorRef, Integer>();
            // A handler with a held count of 3 gives buffering an entry of 3; handlers holding
            // nothing are left out. Each handler has one state, so it appears in at most one of
            // departing and arriving.
            for (ActorHandler handler : handlers()) {
                if (handler.getState() == ActorHandler.State.DEPARTING) departing.add(handler.getRef());
                if (handler.getState() == ActorHandler.State.ARRIVING) arriving.add(handler.getRef());
                if (handler.getHeldCount() > 0) buffering.put(handler.getRef(), handler.getHeldCount());
            }
            // The active transitions are copied so that the description does not change as moves
            // finish.
            return new NodeDescriptions.VenueDescription(id, departing, arriving, buffering, new LinkedHashSet<TransitionId>(activeTransitions));
        }

        @Override public ActorMetrics getActorMetrics(ActorRef actorRef) {
            ActorHandler handler = handlers.get(actorRef);
            return (handler == null) ? null : handler.getMetrics();
        }

        @Override public Map<ActorRef, ActorMetrics> getAllActorMetrics() {
            return Venue.this.getAllActorMetrics();
        }

        @Override public VenueMetrics getVenueMetrics() {
            return Venue.this.getVenueMetrics();
        }

        @Override public void setActorMetricsMessageSourceCountingEnablement(boolean enabled) {
            // Sets the default for actors added later, then updates the existing actors' metrics.
            messageSourceCounting = enabled;
            for (ActorHandler handler : handlers()) {
                handler.getMetrics().setMessageSourceCountingEnabled(enabled);
            }
        }

        /**
         * Accepts only the mock type, only before start and only while any existing admin has no
         * brokers. It then replaces the admin with a mock admin over every live mock broker, built
         * with the given properties.
         */
        @Override public void setBrokerType(String brokerType, Map<String, String> properties) {
            if (!MOCK_BROKER_TYPE.equals(brokerType)) throw new IllegalArgumentException("Unknown broker type " + brokerType);
            if (running) throw new IllegalStateException("Venue " + id + " already started");
            if (jmsAdmin != null && !jmsAdmin.getBrokers().isEmpty()) throw new IllegalStateException("Venue " + id + " already has brokers");
            jmsAdmin = new MockJmsAdmin(AbstractBrokerFactory.getLiveBrokers(MockBroker.class), properties);
        }
    }
}
