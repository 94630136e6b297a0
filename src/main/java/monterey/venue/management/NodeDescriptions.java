package monterey.venue.management;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

import monterey.actor.ActorRef;

/**
 * Descriptions of the nodes a manager oversees.
 */
public class NodeDescriptions {

    private NodeDescriptions() {
    }

    /**
     * A venue's transitions under way: the actors leaving it, the actors arriving, the arriving
     * actors' held messages by actor, and the transition ids.
     */
    public static class VenueDescription implements Serializable {
        private static final long serialVersionUID = 1L;

        public final VenueId venueId;
        public final Set<ActorRef> actorsDeparting;
        public final Set<ActorRef> actorsArriving;
        public final Map<ActorRef, Integer> actorsBuffering;
        public final Set<TransitionId> activeTransitions;

        public VenueDescription(VenueId venueId, Set<ActorRef> actorsDeparting, Set<ActorRef> actorsArriving,
                Map<ActorRef, Integer> actorsBuffering, Set<TransitionId> activeTransitions) {
            this.venueId = venueId;
            this.actorsDeparting = actorsDeparting;
            this.actorsArriving = actorsArriving;
            this.actorsBuffering = actorsBuffering;
            this.activeTransitions = activeTransitions;
        }

        @Override
        public String toString() {
            return "VenueDescription[" + venueId + ", departing=" + actorsDeparting + ", arriving=" + actorsArriving
                    + ", buffering=" + actorsBuffering + ", transitions=" + activeTransitions + "]";
        }
    }
}
