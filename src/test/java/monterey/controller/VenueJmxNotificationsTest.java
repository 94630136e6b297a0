/*
 * Tests that two in-process venues, started on one mock JMS broker, emit JMX notifications through
 * the platform MBean server. Each test triggers something on venue1, either by a direct call or by
 * an MBean operation or attribute change. It then checks the notifications that a shared recording
 * listener has collected from both venues. setUp must register the venues and attach the listener
 * before any test runs, and tests that care only about later events clear the recorded list first.
 * Periodic metrics notifications are checked by comparing the spacing between the timestamps of
 * the newest ones.
 */
package monterey.controller;

import com.google.common.base.Predicate;
import com.google.common.base.Suppliers;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableMap;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.management.Attribute;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.TabularData;

import monterey.actor.ActorRef;
import monterey.actor.ActorSpec;
import monterey.actor.factory.ActorFactoryRegistry;
import monterey.actor.factory.pojo.PojoFactory;
import monterey.test.TestUtils;
import monterey.util.IdGenerator;
import monterey.venue.Venue;
import monterey.venue.jms.mockrunner.MockBroker;
import monterey.venue.jms.spi.Broker;
import monterey.venue.jms.spi.JmsAdmin;
import monterey.venue.management.TransitionId;
import monterey.venue.management.VenueId;
import monterey.venue.management.metrics.ActorMetrics;
import monterey.venue.management.metrics.VenueMetrics;

import org.testng.Assert;
import org.testng.annotations.AfterMethod;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

public class VenueJmxNotificationsTest {

    /**
     * Bound of 10,000 passed to every assertEventually and assertSucceedsEventually call in this
     * class.
     */
    private static final int TIMEOUT = 10*1000;
    
    protected MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
    /**
     * Incremented by newActorSpec, so successive specs in one instance get ids "1", "2" and so on.
     */
    private int counter = 0;
    
    private ObjectName venueName1;
    private ObjectName venueName2;
    protected Venue venue1;
    protected Venue venue2;
    protected JmsAdmin admin;
    protected Broker.BrokerFactory<?, ?> brokerFactory;
    protected Broker broker;
    /**
     * Source of transition ids for actor creation, MBean operations and venue shutdown, so each
     * call gets a distinct id.
     */
    private final AtomicInteger nextId = new AtomicInteger();
    /**
     * Shared by both venue MBeans, so its list mixes notifications from venue1 and venue2 unless
     * one registration is removed.
     */
    private RecordingNotificationListener listener;
    
    @BeforeMethod(alwaysRun=true)
    public void setUp() throws Exception {
        // Both venues get JmsAdmin instances for this one broker, so actors can migrate between
        // them in testMigrateActorReportsMoveInAndComplete.
        brokerFactory = new MockBroker.MockBrokerFactory();
        broker = brokerFactory.newBroker();
        broker.start();
        
        ActorFactoryRegistry actors = new ActorFactoryRegistry();
        // The "pojo" key registered here is the factory name that newActor passes to createActor.
        actors.addFactory("pojo", new PojoFactory());
        
        venue1 = Venue.builder("test-venue-"+IdGenerator.makeRandomId(4))
                .displayName("test-venue")
                .actorFactoryRegistry(actors)
                .jmsAdmin(brokerFactory.newJmsAdmin(broker.getId()))
                .build();
        venue1.start();
        
        venue2 = Venue.builder("test-venue-"+IdGenerator.makeRandomId(4))
                .displayName("test-venue")
                .actorFactoryRegistry(actors)
                .jmsAdmin(brokerFactory.newJmsAdmin(broker.getId()))
                .build();
        venue2.start();
        
        // The query pattern strips hyphens from the venue id, matching the MBean's id key;
        // iterator().next() takes the first match and throws if the venue registered no such
        // MBean.
        venueName1 = mbs.queryMBeans(newVenueObjectName(venue1.getId()), null).iterator().next().getObjectName();
        venueName2 = mbs.queryMBeans(newVenueObjectName(venue2.getId()), null).iterator().next().getObjectName();
        
        listener = new RecordingNotificationListener();
        // Registered with no filter, so every notification type from both venues is recorded,
        // including the periodic metrics notifications.
        mbs.addNotificationListener(venueName1, listener, null, null);
        mbs.addNotificationListener(venueName2, listener, null, null);
    }
    
    @AfterMethod(alwaysRun=true)
    public void shutdownVenue() throws Exception {
        // Venues are shut down before the broker they connect through, and each shutdown consumes
        // a fresh transition id.
        if (venue1 != null) venue1.shutdown(getNextTransitionId());
        if (venue2 != null) venue2.shutdown(getNextTransitionId());
        if (broker != null) broker.shutdown();
    }

    @Test
    public void testRequestNewActorEmitsNotifiction() throws Exception {
        final ActorSpec spec = newActorSpec();

        venue1.requestNewActor(spec);
        
        // Suppliers.ofInstance hands over the live listener list, so the predicate sees
        // notifications that arrive after requestNewActor returns.
        TestUtils.assertEventually(Suppliers.ofInstance(listener.notifications), 
                new Predicate<List<Notification>>() {
                    @Override public boolean apply(List<Notification> input) {
                        List<Notification> notifs = filterNotificationsByType(input, "monterey.event.requestNewActor");
                        // Exactly one requestNewActor notification must exist, sourced from
                        // venue1, with the ActorSpec itself as user data.
                        return (notifs.size() == 1) &&
                                notificationEquals(notifs.get(0), venueName1, "monterey.event.requestNewActor", spec);
                    }}, TIMEOUT);
    }

    @Test
    public void testMigrateActorReportsMoveInAndComplete() throws Exception {
        final ActorRef actorRef = newActor();
        // Clearing here drops the notifications produced while newActor created the actor, so only
        // those from the migration are counted.
        listener.notifications.clear();

        final String transitionId = getNextTransitionId().getId();
        // The MBean operation takes string ids for the transition, the actor and the target venue,
        // so venue2's VenueId is unwrapped to its string form.
        mbs.invoke(venueName1, "moveOutActor", new Object[] {transitionId, actorRef.getId(), venue2.getId().getId()}, new String[] {String.class.getName(), String.class.getName(), String.class.getName()});
        
        TestUtils.assertEventually(Suppliers.ofInstance(listener.notifications),
                new Predicate<List<Notification>>() {
                    @Override public boolean apply(List<Notification> input) {
                        List<Notification> moveOutNotifs = filterNotificationsByType(input, "monterey.event.onActorMoveOutComplete");
                        List<Notification> moveInNotifs = filterNotificationsByType(input, "monterey.event.onActorMoveInComplete");
                        if (moveOutNotifs.size() != 1) return false;
                        if (moveInNotifs.size() != 1) return false;
                        // Move-out must be reported by venue1 and move-in by venue2, each with the
                        // same transition id and actor id as user data.
                        return notificationEquals(moveOutNotifs.get(0), venueName1, "monterey.event.onActorMoveOutComplete", ImmutableMap.of("transitionId", transitionId, "actorRef", actorRef.getId())) &&
                                notificationEquals(moveInNotifs.get(0), venueName2, "monterey.event.onActorMoveInComplete", ImmutableMap.of("transitionId", transitionId, "actorRef", actorRef.getId()));
                    }}, TIMEOUT);
    }

    @Test
    public void testTerminateActorEmitsNotification() throws Exception {
        final ActorRef actorRef = newActor();
        listener.notifications.clear();

        final String transitionId = getNextTransitionId().getId();
        // The boolean argument is false here; its signature entry must be boolean.class, not
        // Boolean, to match the operation's primitive parameter.
        mbs.invoke(venueName1, "terminateActor", new Object[]{transitionId, actorRef.getId(), false}, new String[] {String.class.getName(), String.class.getName(), boolean.class.getName()});
        
        TestUtils.assertEventually(Suppliers.ofInstance(listener.notifications),
                new Predicate<List<Notification>>() {
                    @Override public boolean apply(List<Notification> input) {
                        List<Notification> notifs = filterNotificationsByType(input, "monterey.event.onActorTerminated");
                        return (notifs.size() == 1) && 
                                notificationEquals(notifs.get(0), venueName1, "monterey.event.onActorTerminated", ImmutableMap.of("transitionId", transitionId, "actorRef", actorRef.getId()));
                    }}, TIMEOUT);
    }

    @Test
    public void testVenueEmitsVenueMetrics() throws Exception {
        // No actor is created in this test, so the first recorded venue metrics notification, from
        // either venue, is expected to report zero actors.
        listener.notifications.clear();

        TestUtils.assertEventually(Suppliers.ofInstance(listener.notifications),
                new Predicate<List<Notification>>() {
                    @Override public boolean apply(List<Notification> input) {
                        try {
                            List<Notification> notifs = filterNotificationsByType(input, "monterey.event.metrics.venue");
                            if (notifs.isEmpty()) return false;
                            CompositeData data = (CompositeData) notifs.get(0).getUserData();
                            VenueMetrics metrics = VenueMetrics.fromJmxCompositeData(data);
                            return metrics.getNumActors() == 0;
                        } catch (Exception e) {
                            // Checked exceptions from decoding the CompositeData are rethrown
                            // unchecked, because Predicate.apply cannot declare them.
                            throw Throwables.propagate(e);
                        }
                    }}, TIMEOUT);
    }
    
    @Test
    public void testVenueEmitsActorMetrics() throws Exception {
        final ActorRef actorRef = newActor();
        // Hyphens are removed because the MBean ObjectName id omits them, and the match below is a
        // substring test on the notification source.
        final String venueOfActor = venue1.getId().getId().replaceAll("-", "");
        
        listener.notifications.clear();

        TestUtils.assertEventually(Suppliers.ofInstance(listener.notifications),
                new Predicate<List<Notification>>() {
                    @Override public boolean apply(List<Notification> input) {
                        try {
                            List<Notification> notifs = filterNotificationsByType(input, "monterey.event.metrics.actors");
                            Notification notif = null;
                            for (Notification contender : notifs) {
                                // Both venues publish actor metrics, so only a notification whose
                                // source names venue1 can hold the new actor.
                                if (contender.getSource().toString().contains(venueOfActor)) {
                                    notif = contender;
                                    break;
                                }
                            }
                            if (notif == null) return false;

                            TabularData table = (TabularData) notif.getUserData();
                            if (table.isEmpty()) return false;
                            // The actor metrics table is indexed by actor id, so the row for
                            // actorRef is looked up with that id as the single key value.
                            CompositeData data = table.get(new Object[] {actorRef.getId()});
                            ActorMetrics metrics = ActorMetrics.fromJmxCompositeData(data);
                            return actorRef.equals(metrics.getActorRef());
                        } catch (Exception e) {
                            throw Throwables.propagate(e);
                        }
                    }}, TIMEOUT);
    }
    
    @Test
    public void testPingEmitsNotification() throws Exception {
        listener.notifications.clear();

        mbs.invoke(venueName1, "ping", new Object[] {}, new String[] {});
        
        TestUtils.assertEventually(Suppliers.ofInstance(listener.notifications),
                new Predicate<List<Notification>>() {
                    @Override public boolean apply(List<Notification> input) {
                        List<Notification> notifs = filterNotificationsByType(input, "monterey.event.ping");
                        // Only the count decides the result, because the filter has already fixed
                        // the type.
                        return (notifs.size() == 1) && 
                                (notifs.get(0).getType().equals("monterey.event.ping"));
                    }}, TIMEOUT);
    }
    
    @Test
    public void testMetricsNotificationsDefaultsTo500millis() throws Exception {
        // Only venue1's notifications stay recorded, because interleaved timestamps from two
        // venues would break the spacing check.
        mbs.removeNotificationListener(venueName2, listener, null, null);
        listener.notifications.clear();
        
        // Asserts it emits at least 2 notifications 500 millis apart.
        assertApproxNotificationInterval("monterey.event.metrics.actors", 500, 2);
        assertApproxNotificationInterval("monterey.event.metrics.venue", 500, 2);
    }
    
    @Test
    public void testReconfigureMetricsNotificationsPeriodCanTurnOffNotifications() throws Exception {
        mbs.removeNotificationListener(venueName2, listener, null, null);
        listener.notifications.clear();
        
        // A period of -1 is written to venue1's MBean attribute; the assertions below then expect
        // the periodic metrics notifications to stop.
        mbs.setAttribute(venueName1, new Attribute("MetricsNotificationPeriod", -1));

        // Passes once the newest recorded notification of each metrics type is more than 1000 ms
        // old, or none exist.
        assertNoRecentNotifications("monterey.event.metrics.actors", 1000);
        assertNoRecentNotifications("monterey.event.metrics.venue", 1000);
    }
    
    @Test
    public void testReconfigureMetricsNotificationsPeriodTakesEffect() throws Exception {
        mbs.removeNotificationListener(venueName2, listener, null, null);
        listener.notifications.clear();
        
        // With a 25 ms period, five consecutive notifications span about 100 ms, which lets this
        // test finish well inside the timeout.
        mbs.setAttribute(venueName1, new Attribute("MetricsNotificationPeriod", 25));
        
        // Asserts it emits at least 5 notifications 25 millis apart.
        assertApproxNotificationInterval("monterey.event.metrics.actors", 25, 5);
        assertApproxNotificationInterval("monterey.event.metrics.venue", 25, 5);
    }

    /**
     * Reversing the filtered copy puts the latest-arriving notification first, and only its
     * timestamp is compared with the current time minus period; an empty list also passes.
     */
    private void assertNoRecentNotifications(final String notificationType, final int period) throws Exception {
        TestUtils.assertSucceedsEventually(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                List<Notification> notifs = filterNotificationsByType(listener.notifications, notificationType);
                Collections.reverse(notifs);
                Assert.assertTrue(notifs.isEmpty() || 
                        notifs.get(0).getTimeStamp() < System.currentTimeMillis() - period,
                        "notifs="+notifs);
                return null;
            }}, TIMEOUT);
    }
    
    /**
     * The predicate takes the newest minNumNotifs notifications of the type and requires each
     * consecutive pair to be about interval ms apart.
     */
    private void assertApproxNotificationInterval(final String notificationType, final int interval, final int minNumNotifs) {
        TestUtils.assertEventually(Suppliers.ofInstance(listener.notifications), 
                new Predicate<List<Notification>>() {
                    @Override public boolean apply(List<Notification> input) {
                        List<Notification> notifs = filterNotificationsByType(input, notificationType);
                        List<Long> timestamps = getLastTimestamps(notifs, minNumNotifs);
                        return timestamps.size() >= minNumNotifs &&
                                isAcceptableIntervals(timestamps);
                    }
                    
                    private List<Long> getLastTimestamps(List<Notification> notifs, int numNotifs) {
                        // Reversing affects only the filtered copy, not the listener's list, and
                        // puts the most recent notification at index 0.
                        Collections.reverse(notifs);
                        List<Long> timestamps = new ArrayList<Long>();
                        // The loop is capped by minNumNotifs, so at most that many timestamps are
                        // kept and the size check in apply fails until enough have arrived.
                        for (int i = 0; i < notifs.size() && i < minNumNotifs; i++) {
                            timestamps.add(notifs.get(i).getTimeStamp());
                        }
                        return timestamps; 
                    }
                    
                    // Timestamps arrive newest first, so each should be near the previous one
                    // minus interval; for interval 500, the list 2000, 1500, 1010 passes because
                    // 1500 matches exactly and 1010 is 10 from 1000.
                    private boolean isAcceptableIntervals(List<Long> timestamps) {
                        // The -1 start marks that no earlier timestamp exists, so the first entry
                        // is only recorded and never compared.
                        long lastTimestamp = -1;
                        for (Long l : timestamps) {
                            long notifTimestamp = l.longValue();
                            if (lastTimestamp >= 0 && !numCloseTo(notifTimestamp, lastTimestamp - interval)) {
                                return false;
                            } else {
                                lastTimestamp = notifTimestamp;
                            }
                        }
                        return true;
                    }                    
                    
                    private boolean numCloseTo(long actual, long expected) {
                        // The tolerance is fixed at 100 ms whatever the interval, so with a 25 ms
                        // period a gap anywhere from just over -75 to just under 125 ms is
                        // accepted.
                        int ACCEPTABLE_VARIANCE = 100;
                        
                        return Math.abs(actual-expected) < ACCEPTABLE_VARIANCE;
                    }
                }, TIMEOUT);
    }
    
    /**
     * Returns a new list holding the matching notifications in their recorded order, so callers
     * may reverse or change it without touching the listener's list.
     */
    private List<Notification> filterNotificationsByType(List<Notification> all, String type) {
        List<Notification> result = new ArrayList<Notification>();
        for (Notification contender : all) {
            if (type.equals(contender.getType())) {
                result.add(contender);
            }
        }
        return result;
    }

    /**
     * Source, type and user data must all match; user data is compared with the actual object's
     * equals method.
     */
    private boolean notificationEquals(Notification actual, ObjectName expectedSource, String expectedType, Object expectedUserData) {
        return actual.getSource().equals(expectedSource) && 
                actual.getType().equals(expectedType) && 
                actual.getUserData().equals(expectedUserData);
    }

    private ActorSpec newActorSpec() throws Exception {
        // The pre-increment makes the first id "1", and the id doubles as the spec's display name.
        String id = Integer.toString(++counter);
        return new ActorSpec(VenueJmxControllerTest.SuspendableTerminableActor.class.getName(), id);
    }
    
    private ActorRef newActor() throws Exception {
        ActorSpec spec = newActorSpec();
        // The spec id is set to the display name, so the id used for lookup is the counter string.
        spec.setId(spec.getDisplayName());
        // Creating through the inbound control with a fresh transition id uses the "pojo" factory
        // registered in setUp.
        venue1.getInboundControl().createActor(getNextTransitionId(), "pojo", spec);
        ActorRef actorRef = venue1.lookupActorRef(spec.getId());
        // Fetching the actor right after lookup checks that it exists on venue1 before the test
        // continues.
        venue1.getActor(actorRef);
        return actorRef;
    }
    
    private ObjectName newVenueObjectName(VenueId id) throws MalformedObjectNameException {
        // Builds the pattern used in setUp: the venue id with hyphens removed, under the
        // "monterey" domain with type Venue.
        return new ObjectName("monterey:type=Venue,id="+id.getId().replaceAll("-", ""));
    }

    private static class RecordingNotificationListener implements NotificationListener {
        /**
         * CopyOnWriteArrayList lets the notification delivery threads add while the test thread
         * iterates, and each iteration works on a stable snapshot.
         */
        final List<Notification> notifications = new CopyOnWriteArrayList<Notification>();
        
        @Override
        public void handleNotification(Notification notification, Object handback) {
            notifications.add(notification);   
        }
    }
    
    private TransitionId getNextTransitionId() {
        // Ids count up from "1" per test instance; the atomic counter keeps them distinct when
        // called from different threads.
        return new TransitionId(""+nextId.incrementAndGet());
    }
}
