/*
 * Runs the inherited inter-actor communication tests across ten venues on one broker instead of a
 * single venue. setupVenue builds the venues and a cyclic iterator over them, and newActor walks
 * that cycle so that successive actors land in different venues. getActor therefore cannot assume
 * a venue and searches all of them, retrying until the actor appears. shutdownVenue drains the
 * same cycle, shutting down and removing each venue.
 */
package monterey.venue.multivenue;

import com.google.common.collect.Iterators;

import example.qa.controllable.ControllableActor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.Callable;

import monterey.actor.Actor;
import monterey.actor.ActorRef;
import monterey.logging.Logger;
import monterey.logging.LoggerFactory;
import monterey.test.TestUtils;
import monterey.venue.AbstractInterActorCommunicationsTest;
import monterey.venue.Venue;
import monterey.venue.management.TransitionId;

public abstract class AbstractMultiVenueActorCommunicationsTest extends AbstractInterActorCommunicationsTest {
    
    private static final Logger LOG = new LoggerFactory().getLogger(AbstractMultiVenueActorCommunicationsTest.class);

    protected List<Venue> venues;
    protected Iterator<Venue> venuesCyclicIterator;
    
    @Override
    protected void setupVenue() throws Exception {
        venues = new ArrayList<Venue>();
        for (int i = 0; i < 10; i++) {
            venues.add(newVenue(broker.getId()));
        }
        venuesCyclicIterator = Iterators.cycle(venues);
        // The inherited venue field starts as the first venue, index 0.
        venue = venuesCyclicIterator.next();
    }

    @Override
    protected void shutdownVenue() throws Exception {
        if (venues != null) {
            // Removing through the cycle iterator also removes from the list, and the cycle
            // reports no next element once the list is empty, so the loop ends after all ten
            // venues are shut down.
            while (venuesCyclicIterator.hasNext()) {
                Venue venue = venuesCyclicIterator.next();
                venue.shutdown(TransitionId.nextTransitionId());
                venuesCyclicIterator.remove();
            }
        }
    }

    /**
     * Creates the actor in the next venue of the cycle.
     * 
     * @see #getActor(ActorRef)
     */
    @Override
    protected ActorRef newActor(String displayName) throws Exception {
        // The cycle moves on before creating the actor, so the first actor goes to index 1, the
        // ninth to index 9 and the tenth wraps round to index 0.
        venue = venuesCyclicIterator.next();
        return super.newActor(venue, ControllableActor.class, displayName);
    }
    
    /**
     * @see #newActor(String)
     */
    protected ActorRef newActor(Venue venue, String displayName) throws Exception {
         // Unlike newActor(String), this overload neither advances the cycle nor changes the venue
         // field.
         return super.newActor(venue, ControllableActor.class, displayName);
    }

    @Override
    protected ControllableActor getActor(final ActorRef actorRef) throws Exception {
        // Each attempt scans every venue and throws if none holds the actor; the call is retried
        // until an attempt succeeds or the 10000 limit runs out.
        return (ControllableActor) TestUtils.assertSucceedsEventually(new Callable<Actor>() {
            @Override public Actor call() {
                for (Venue venue : venues) {
                    if (venue.hasActor(actorRef)) {
                        return venue.getActor(actorRef);
                    }
                }
                throw new NoSuchElementException("Actor "+actorRef+" not found in any venue");
            }}, 10000L);
    }

}
