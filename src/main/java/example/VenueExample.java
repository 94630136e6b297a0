/*
 * Runs two venues against one mock broker and creates two ListeningActor instances on venue-1,
 * subscribing the receiver to "news". The sender then messages the receiver directly and publishes
 * on that topic. The receiver moves to venue-2 and main polls until venue-2 hosts it with no
 * transitions open, then sends once more. Finally it prints each actor's received list and
 * metrics, reads each venue's ActorIds attribute from the platform MBean server, and shuts
 * everything down. The fixed sleeps give the asynchronous deliveries time to land, since nothing
 * is acknowledged.
 */
package example;

import java.io.Serializable;
import java.lang.management.ManagementFactory;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.management.ObjectName;

import monterey.actor.Actor;
import monterey.actor.ActorContext;
import monterey.actor.ActorRef;
import monterey.actor.ActorSpec;
import monterey.actor.MessageContext;
import monterey.actor.trait.Suspendable;
import monterey.venue.Venue;
import monterey.venue.jms.mockrunner.MockBroker;
import monterey.venue.management.ActorMigrationMode;
import monterey.venue.management.TransitionId;
import monterey.venue.management.metrics.ActorMetrics;

/**
 * Two venues on one in-memory mock broker: an actor sends to another and publishes to a topic the
 * other subscribed to; the receiver moves to the other venue and is sent to again.
 */
public class VenueExample {

    /**
     * Keeps what it receives, and carries it along when it moves.
     */
    public static class ListeningActor implements Actor, Suspendable {
        /**
         * A CopyOnWriteArrayList, so main can print or copy it while deliveries add entries
         * without a ConcurrentModificationException.
         */
        private final List<Serializable> received = new CopyOnWriteArrayList<Serializable>();
        private ActorContext context;

        @Override public void init(ActorContext context) {
            this.context = context;
        }

        @Override public void onMessage(Object payload, MessageContext messageContext) {
            // Each entry is the payload, then the source's string form, then the topic for
            // published messages only, because getTopic is null for direct ones.
            received.add(payload + " (from " + messageContext.getSource()
                    + ((messageContext.getTopic() == null) ? "" : " on " + messageContext.getTopic()) + ")");
        }

        @Override public void start(Object state) {
        }

        @Override public Serializable suspend() {
            // The copy becomes the state that suspend hands back; resume below adds such a state
            // to a fresh instance's empty list.
            return new CopyOnWriteArrayList<Serializable>(received);
        }

        @SuppressWarnings("unchecked")
        @Override public void resume(Object state) {
            // The state must be the List that suspend produced, or the cast fails.
            received.addAll((List<Serializable>) state);
        }
    }

    public static void main(String[] args) throws Exception {
        MockBroker.MockBrokerFactory brokerFactory = new MockBroker.MockBrokerFactory(ActorMigrationMode.USE_BROKER_WITH_ATOMIC_SUBSCRIBER_SWITCH);
        MockBroker broker = brokerFactory.newBroker();
        broker.start();
        // Both venues get an admin for the same broker id, so they share one broker.
        Venue venue1 = Venue.builder("venue-1").jmsAdmin(brokerFactory.newJmsAdmin(broker.getId())).build();
        Venue venue2 = Venue.builder("venue-2").jmsAdmin(brokerFactory.newJmsAdmin(broker.getId())).build();
        venue1.start();
        venue2.start();

        ActorRef sender = venue1.getInboundControl().createActor(TransitionId.nextTransitionId(), "pojo",
                new ActorSpec(ListeningActor.class.getName(), "sender").id("sender"));
        ActorRef receiver = venue1.getInboundControl().createActor(TransitionId.nextTransitionId(), "pojo",
                new ActorSpec(ListeningActor.class.getName(), "receiver").id("receiver"));
        // getActor gives the live instance, so main can use its context directly instead of going
        // through a message.
        ListeningActor senderActor = (ListeningActor) venue1.getActor(sender);
        ((ListeningActor) venue1.getActor(receiver)).context.subscribe("news");

        senderActor.context.sendTo(receiver, "hello");
        senderActor.context.publish("news", "extra");
        // Delivery is asynchronous and nothing is awaited; the sleep only gives it time.
        Thread.sleep(500);

        venue1.getInboundControl().moveOutActor(TransitionId.nextTransitionId(), receiver, venue2.getId());
        // Polls every 50 ms with no timeout until venue-2 both hosts the receiver and reports no
        // active transitions, so the next send happens after the move; a move that never finishes
        // hangs the run.
        while (!venue2.hasActor(receiver) || !venue2.getInboundControl().getVenueDescription().activeTransitions.isEmpty()) {
            Thread.sleep(50);
        }
        senderActor.context.sendTo(receiver, "hello again");
        Thread.sleep(500);

        print(venue1, sender);
        print(venue2, receiver);
        for (Venue venue : Arrays.asList(venue1, venue2)) {
            // The MBean name uses the venue id with hyphens removed, so an id of venue-1 gives
            // id=venue1; getAttribute throws if no such MBean is registered.
            ObjectName name = new ObjectName("monterey:type=Venue,id=" + venue.getId().getId().replaceAll("-", ""));
            String[] actorIds = (String[]) ManagementFactory.getPlatformMBeanServer().getAttribute(name, "ActorIds");
            System.out.println(venue.getId() + " hosts " + Arrays.asList(actorIds));
        }

        venue1.shutdown(TransitionId.nextTransitionId());
        venue2.shutdown(TransitionId.nextTransitionId());
        brokerFactory.shutdownAll();
    }

    /**
     * ref must name a ListeningActor hosted on this venue, both for the cast and for the metrics
     * lookup.
     */
    private static void print(Venue venue, ActorRef ref) {
        ActorMetrics metrics = venue.getInboundControl().getActorMetrics(ref);
        System.out.println(ref + " on " + venue.getId() + " received " + ((ListeningActor) venue.getActor(ref)).received);
        System.out.println(ref + " metrics: received=" + metrics.getTotalMessagesReceived() + ", sent=" + metrics.getTotalMessagesSent()
                + ", upTime=" + metrics.getUpTime() + "ms, processingTime=" + metrics.getProcessingTime() + "ms");
    }
}
