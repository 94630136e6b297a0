/*
 * Runs messaging tests over four venues, each with its own primary broker, and checks that direct
 * sends and topic publications reach actors in every venue. Before each test one ControllableActor
 * is created per venue, so actors.get(i) lives in venues.get(i). TestNG runs the inherited setUp
 * first, so the venues already exist. The sender is always actors.get(0), which also sends to
 * itself and subscribes like the others. Subclasses must supply the broker factory, because
 * initBrokerFactory is redeclared abstract here.
 */
package monterey.venue;

import example.qa.controllable.ControllableActor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import monterey.actor.ActorRef;
import monterey.venue.jms.spi.Broker;

import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

public abstract class AbstractMultiBrokerActorCommunicationsTest extends AbstractMultiVenueMultiBrokerTest {

    /**
     * Poll bound for each target's assertion; it is static but not final.
     */
    protected static long TIMEOUT_MS = 10000;
    /**
     * Returned as both the broker count and the venue count, which pairs venues with brokers one
     * to one.
     */
    private static final int NUM_BROKERS_VENUE_PAIRS = 4;

    protected List<ActorRef> actors;

    @Override
    protected int getNumBrokersToSetup() {
        return NUM_BROKERS_VENUE_PAIRS;
    }

    @Override
    protected int getNumVenuesToSetup() {
        return NUM_BROKERS_VENUE_PAIRS;
    }

    @BeforeMethod(alwaysRun = true)
    protected void setUpActors() throws Exception {
        actors = new ArrayList<ActorRef>(NUM_BROKERS_VENUE_PAIRS);
        for (int i=0; i<NUM_BROKERS_VENUE_PAIRS; i++) {
            ActorRef ref1 = newActor(venues.get(i), ControllableActor.class, "actor" + i);
            actors.add(ref1);
        }
    }

    @Override
    protected abstract Broker.BrokerFactory<?, ?> initBrokerFactory() throws Exception;

    @Test
    public void testActorSendsViaBrokerReceivedByOtherActors() throws Exception {
        ActorRef actorRef = actors.get(0);
        ControllableActor actor = getActor(actorRef);

        for (ActorRef targetRef : actors) {
            // The text embeds the target's ref, so each target can confirm it got exactly its own
            // message, including the sender addressing itself.
            actor.sendTo(targetRef, "to-"+targetRef);
        }
        for (ActorRef targetRef : actors) {
            ControllableActor target = getActor(targetRef);
            target.assertReceivedMessagesEventuallyEquals(Arrays.<Object>asList("to-"+targetRef), TIMEOUT_MS);
        }
    }

    @Test
    public void testActorPublishesViaBrokerReceivedByOtherActors() throws Exception {
        // Every actor subscribes before the single publish, including the publisher, so all four
        // are expected to receive "abc".
        for (ActorRef targetRef : actors) {
            ControllableActor target = getActor(targetRef);
            target.subscribeTo("topic1");
        }
        ActorRef actorRef = actors.get(0);
        ControllableActor actor = getActor(actorRef);
        actor.publishTo("topic1", "abc");
        for (ActorRef targetRef : actors) {
            ControllableActor target = getActor(targetRef);
            target.assertReceivedMessagesEventuallyEquals(Arrays.<Object>asList("abc"), TIMEOUT_MS);
        }
    }

}
