/*
 * Publishes one venue over JMX in both directions. Inbound, the MBean methods wrap string ids as
 * typed ids and pass them to the venue's inbound control. Outbound, each VenueOutboundControl call
 * becomes a notification carrying the transition id and the affected actor or broker id in a Map.
 * register installs the venue bean and starts one timer thread that pushes metrics. unregister
 * stops that timer and removes every actor bean recorded in actorNames, then the venue bean
 * itself.
 */
package monterey.venue.management.impl.jmx;

import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableMap;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.ObjectName;
import javax.management.StandardEmitterMBean;
import javax.management.StandardMBean;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.TabularData;
import javax.management.openmbean.TabularDataSupport;
import javax.management.openmbean.TabularType;

import monterey.actor.ActorRef;
import monterey.actor.ActorSpec;
import monterey.actor.ActorSpec.ActorMovability;
import monterey.logging.Logger;
import monterey.logging.LoggerFactory;
import monterey.venue.management.BasicActorRef;
import monterey.venue.management.BrokerId;
import monterey.venue.management.NodeDescriptions;
import monterey.venue.management.TransitionId;
import monterey.venue.management.VenueId;
import monterey.venue.management.VenueInboundControl;
import monterey.venue.management.VenueOutboundControl;
import monterey.venue.management.jmx.VenueControllerMBean;
import monterey.venue.management.metrics.ActorMetrics;
import monterey.venue.management.metrics.VenueMetrics;

/**
 * A venue's MBean on the platform MBean server, and the MBeans of its actors. As an outbound
 * control it sends each call as a notification (type monterey.event.&lt;call&gt;) whose source is
 * the venue's name; it also sends the venue's and its actors' metrics every
 * MetricsNotificationPeriod milliseconds.
 */
public class VenueController implements VenueControllerMBean, VenueOutboundControl {

    private static final Logger LOG = new LoggerFactory().getLogger(VenueController.class);

    /**
     * Every notification type sent here starts with this prefix, and the listener on the manager
     * side strips the same string.
     */
    public static final String EVENT_PREFIX = "monterey.event.";
    /**
     * Both metrics types carry the event prefix too, so a filter on the prefix alone still lets
     * them through.
     */
    public static final String VENUE_METRICS = EVENT_PREFIX + "metrics.venue";
    public static final String ACTOR_METRICS = EVENT_PREFIX + "metrics.actors";

    /**
     * Milliseconds between metrics notifications until setMetricsNotificationPeriod changes it.
     */
    private static final int DEFAULT_METRICS_PERIOD = 500;

    private final VenueInboundControl venue;
    private final MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
    /**
     * The StandardEmitterMBean wrapper adds listeners here, and every send goes through it, so
     * only listeners added after register get notifications.
     */
    private final NotificationBroadcasterSupport broadcaster = new NotificationBroadcasterSupport();
    /**
     * Numbers every notification, events and metrics alike, from 1 upward.
     */
    private final AtomicLong sequence = new AtomicLong();
    /**
     * registerActor and unregisterActor take no lock, so this concurrent map, not the monitor,
     * keeps them consistent with unregister's loop over the keys.
     */
    private final Map<ActorRef, ObjectName> actorNames = new ConcurrentHashMap<ActorRef, ObjectName>();
    private final ObjectName name;
    /**
     * Created by register and set to null by unregister; it and metricsTask change only under this
     * object's monitor.
     */
    private ScheduledExecutorService timer;
    private ScheduledFuture<?> metricsTask;
    /**
     * Volatile so the getter can read it without the lock; any value of zero or less leaves
     * metrics unscheduled.
     */
    private volatile int metricsNotificationPeriod = DEFAULT_METRICS_PERIOD;

    public VenueController(VenueInboundControl venue) {
        this.venue = venue;
        this.name = objectName("monterey:type=Venue,id=" + jmxId(venue.getVenueId()));
    }

    /**
     * Two ids that differ only in dashes map to the same name: "a-b" and "ab" both give "ab".
     */
    private static String jmxId(VenueId venueId) {
        return venueId.getId().replaceAll("-", "");
    }

    /**
     * Wraps the checked JMException in an unchecked one, so the constructor and registerActor
     * needn't declare it.
     */
    private static ObjectName objectName(String name) {
        try {
            return new ObjectName(name);
        } catch (JMException e) {
            throw Throwables.propagate(e);
        }
    }

    /**
     * Registers the wrapper, not this object; the wrapper exposes the VenueControllerMBean
     * interface and routes subscriptions to broadcaster. The timer starts only after registration
     * succeeds. A second call fails at registerMBean, so it never leaves two timers.
     */
    public synchronized void register() {
        try {
            mbs.registerMBean(new StandardEmitterMBean(this, VenueControllerMBean.class, broadcaster), name);
        } catch (JMException e) {
            throw Throwables.propagate(e);
        }
        timer = Executors.newSingleThreadScheduledExecutor();
        scheduleMetrics();
    }

    /**
     * Stops the metrics first, and shutdownNow also interrupts a report already running. Calling
     * this twice, or with no register, does nothing more, because the timer check and isRegistered
     * skip what isn't there.
     */
    public synchronized void unregister() {
        if (timer != null) timer.shutdownNow();
        timer = null;
        for (ActorRef actorRef : actorNames.keySet()) {
            unregisterActor(actorRef);
        }
        unregister(name);
    }

    /**
     * The name carries the stripped venue id, so actors of different venues don't clash. A failed
     * registration is only logged, and the actor then stays out of actorNames, so unregisterActor
     * skips it.
     */
    public void registerActor(ActorRef actorRef, ActorSpec spec) {
        ObjectName actorName = objectName("monterey:type=Actor,venue=" + jmxId(venue.getVenueId()) + ",id=" + actorRef.getId());
        try {
            mbs.registerMBean(new StandardMBean(new ActorController(venue, actorRef, spec), ActorControllerMBean.class), actorName);
            actorNames.put(actorRef, actorName);
        } catch (JMException e) {
            LOG.warn(e, "Failed to register MBean of actor %s", actorRef);
        }
    }

    public void unregisterActor(ActorRef actorRef) {
        // Removing first means a second call for the same actor finds null and does nothing.
        ObjectName actorName = actorNames.remove(actorRef);
        if (actorName != null) unregister(actorName);
    }

    /**
     * The isRegistered check skips beans that are already gone, and other failures are logged
     * rather than thrown, so unregister goes on with the rest.
     */
    private void unregister(ObjectName objectName) {
        try {
            if (mbs.isRegistered(objectName)) mbs.unregisterMBean(objectName);
        } catch (JMException e) {
            LOG.warn(e, "Failed to unregister MBean %s", objectName);
        }
    }

    /**
     * cancel(false) lets a report already running finish. Nothing is scheduled before register
     * (the timer is null) or when the period is zero or less. The first report comes one period
     * later: a period of 500 gives reports at 500, 1000, 1500 ms and so on. Callers hold the
     * monitor.
     */
    private void scheduleMetrics() {
        if (metricsTask != null) metricsTask.cancel(false);
        metricsTask = null;
        int period = metricsNotificationPeriod;
        if (timer != null && period > 0) {
            metricsTask = timer.scheduleAtFixedRate(new Runnable() {
                @Override public void run() {
                    reportMetrics();
                }
            }, period, period, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Catches everything, because an exception escaping a scheduleAtFixedRate task cancels all
     * later runs. Venue metrics go first, then the actor table; a null from either call skips only
     * that notification.
     */
    private void reportMetrics() {
        try {
            VenueMetrics venueMetrics = venue.getVenueMetrics();
            if (venueMetrics != null) onVenueMetricsReport(venueMetrics);
            Map<ActorRef, ActorMetrics> actorMetrics = venue.getAllActorMetrics();
            if (actorMetrics != null) send(ACTOR_METRICS, toTable(actorMetrics));
        } catch (Exception e) {
            LOG.warn(e, "Failed to report metrics of venue %s", venue.getVenueId());
        }
    }

    /**
     * Uses only the map's values, and the composite's actorId item indexes the rows; put rejects a
     * second row with the same actorId. An empty map gives an empty table.
     */
    private static TabularData toTable(Map<ActorRef, ActorMetrics> metrics) throws OpenDataException {
        TabularDataSupport result = new TabularDataSupport(new TabularType("ActorMetricsTable", "Metrics of the venue's actors",
                ActorMetrics.compositeType(), new String[] {"actorId"}));
        for (ActorMetrics actorMetrics : metrics.values()) {
            result.put(actorMetrics.toJmxCompositeData());
        }
        return result;
    }

    private void send(String type, Object userData) {
        // The source is the venue's ObjectName, so a listener on several venues can tell them
        // apart.
        Notification notification = new Notification(type, name, sequence.incrementAndGet(), System.currentTimeMillis());
        notification.setUserData(userData);
        broadcaster.sendNotification(notification);
    }

    /**
     * The map holds exactly transitionId and the given key. ImmutableMap rejects null, so a null
     * id or value throws here and nothing is sent.
     */
    private void send(String event, TransitionId transitionId, String key, String value) {
        send(EVENT_PREFIX + event, ImmutableMap.of("transitionId", transitionId.getId(), key, value));
    }

    /**
     * A conversion failure is logged and that notification is skipped.
     */
    public void onVenueMetricsReport(VenueMetrics metrics) {
        try {
            send(VENUE_METRICS, metrics.toJmxCompositeData());
        } catch (OpenDataException e) {
            LOG.warn(e, "Failed to report metrics of venue %s", metrics.getVenueId());
        }
    }

    // Outbound control

    @Override
    public void requestNewActor(ActorSpec spec) {
        // The user data is the spec itself, not a Map; the listener depends on this to pass it
        // straight on.
        send(EVENT_PREFIX + "requestNewActor", spec);
    }

    @Override
    public void onVenueStarted(TransitionId transitionId) {
        // The map holds only transitionId, with no actor or broker key.
        send(EVENT_PREFIX + "onVenueStarted", ImmutableMap.of("transitionId", transitionId.getId()));
    }

    @Override
    public void onBrokerSwitchedOver(TransitionId transitionId, BrokerId newPrimaryBroker) {
        send("onBrokerSwitchedOver", transitionId, "brokerId", newPrimaryBroker.getId());
    }

    @Override
    public void onBrokerAdded(TransitionId transitionId, BrokerId brokerId) {
        send("onBrokerAdded", transitionId, "brokerId", brokerId.getId());
    }

    @Override
    public void onBrokerRemoved(TransitionId transitionId, BrokerId brokerId) {
        send("onBrokerRemoved", transitionId, "brokerId", brokerId.getId());
    }

    @Override
    public void onActorCreated(TransitionId transitionId, ActorRef actorRef) {
        send("onActorCreated", transitionId, "actorRef", actorRef.getId());
    }

    @Override
    public void onActorTerminated(TransitionId transitionId, ActorRef actorRef) {
        send("onActorTerminated", transitionId, "actorRef", actorRef.getId());
    }

    @Override
    public void onActorMoveOutComplete(TransitionId transitionId, ActorRef actorRef) {
        send("onActorMoveOutComplete", transitionId, "actorRef", actorRef.getId());
    }

    @Override
    public void onActorMoveInComplete(TransitionId transitionId, ActorRef actorRef) {
        send("onActorMoveInComplete", transitionId, "actorRef", actorRef.getId());
    }

    @Override
    public void onVenueShuttingDown(TransitionId transitionId) {
        send(EVENT_PREFIX + "onVenueShuttingDown", ImmutableMap.of("transitionId", transitionId.getId()));
    }

    @Override
    public void onTransitionError(TransitionId transitionId, Throwable cause) {
        // Explicit type arguments because the values mix String and Throwable; the cause object
        // itself travels in the notification.
        send(EVENT_PREFIX + "onTransitionError", ImmutableMap.<String, Object>of("transitionId", transitionId.getId(), "error", cause));
    }

    // MBean

    @Override
    public String[] getActorIds() {
        List<String> ids = venue.getActorIds();
        return ids.toArray(new String[ids.size()]);
    }

    @Override
    public int getMetricsNotificationPeriod() {
        return metricsNotificationPeriod;
    }

    @Override
    public synchronized void setMetricsNotificationPeriod(int periodMillis) {
        metricsNotificationPeriod = periodMillis;
        scheduleMetrics();
    }

    @Override
    public void moveOutActor(String transitionId, String actorId, String targetVenueId) {
        venue.moveOutActor(new TransitionId(transitionId), new BasicActorRef(actorId), new VenueId(targetVenueId));
    }

    @Override
    public void terminateActor(String transitionId, String actorId, boolean force) {
        venue.terminateActor(new TransitionId(transitionId), new BasicActorRef(actorId), force);
    }

    @Override
    public void ping() {
        // The user data is null, so the listener stops at its Map check.
        send(EVENT_PREFIX + "ping", null);
    }

    @Override
    public String[] getActorsMatching(String movability) {
        // valueOf throws IllegalArgumentException for any string that isn't exactly a constant
        // name, case included.
        return ids(venue.getActorsMatching(ActorMovability.valueOf(movability)));
    }

    private static String[] ids(Iterable<? extends ActorRef> refs) {
        List<String> result = new ArrayList<String>();
        for (ActorRef ref : refs) {
            result.add(ref.getId());
        }
        return result.toArray(new String[result.size()]);
    }

    @Override
    public boolean hasActor(String actorId) {
        return venue.hasActor(new BasicActorRef(actorId));
    }

    @Override
    public String getPrimaryBroker() {
        BrokerId primary = venue.getPrimaryBroker();
        // A venue with no primary broker gives null to the JMX caller.
        return (primary == null) ? null : primary.getId();
    }

    @Override
    public String[] getBrokers() {
        List<String> result = new ArrayList<String>();
        for (BrokerId brokerId : venue.getBrokers()) {
            result.add(brokerId.getId());
        }
        return result.toArray(new String[result.size()]);
    }

    @Override
    public boolean isRunning() {
        return venue.isRunning();
    }

    @Override
    public void addBroker(String transitionId, String brokerId) {
        venue.addBroker(new TransitionId(transitionId), new BrokerId(brokerId));
    }

    @Override
    public void removeBroker(String transitionId, String brokerId) {
        venue.removeBroker(new TransitionId(transitionId), new BrokerId(brokerId));
    }

    @Override
    public void switchoverPrimaryBroker(String transitionId, String brokerId) {
        venue.switchoverPrimaryBroker(new TransitionId(transitionId), new BrokerId(brokerId));
    }

    @Override
    public String createActor(String transitionId, String factoryName, ActorSpec spec) {
        ActorRef result = venue.createActor(new TransitionId(transitionId), factoryName, spec);
        // When the venue returns no ref, the JMX caller gets null.
        return (result == null) ? null : result.getId();
    }

    @Override
    public void injectActorMessage(String actorId, Object payload, String pseudoSenderId) {
        // A null sender id stays null rather than becoming a ref with a null id.
        venue.injectActorMessage(new BasicActorRef(actorId), payload, (pseudoSenderId == null) ? null : new BasicActorRef(pseudoSenderId));
    }

    @Override
    public void start(String transitionId) {
        venue.start(new TransitionId(transitionId));
    }

    @Override
    public void shutdown(String transitionId) {
        venue.shutdown(new TransitionId(transitionId));
    }

    @Override
    public NodeDescriptions.VenueDescription getVenueDescription() {
        return venue.getVenueDescription();
    }

    @Override
    public CompositeData getActorMetrics(String actorId) {
        ActorMetrics metrics = venue.getActorMetrics(new BasicActorRef(actorId));
        try {
            return (metrics == null) ? null : metrics.toJmxCompositeData();
        } catch (OpenDataException e) {
            // OpenDataException is checked and not declared by the MBean interface, so it is
            // rethrown unchecked.
            throw Throwables.propagate(e);
        }
    }

    @Override
    public TabularData getAllActorMetrics() {
        try {
            return toTable(venue.getAllActorMetrics());
        } catch (OpenDataException e) {
            throw Throwables.propagate(e);
        }
    }

    @Override
    public CompositeData getVenueMetrics() {
        try {
            return venue.getVenueMetrics().toJmxCompositeData();
        } catch (OpenDataException e) {
            throw Throwables.propagate(e);
        }
    }

    @Override
    public void setActorMetricsMessageSourceCountingEnablement(boolean enabled) {
        venue.setActorMetricsMessageSourceCountingEnablement(enabled);
    }

    @Override
    public void setBrokerType(String brokerType, Map<String, String> properties) {
        venue.setBrokerType(brokerType, properties);
    }
}
