/*
 * Exposes one actor of a venue as a JMX bean. Every read and command goes to the venue's inbound
 * control for this one actor ref, with the string ids from JMX wrapped as TransitionId and
 * VenueId.
 */
package monterey.venue.management.impl.jmx;

import monterey.actor.ActorRef;
import monterey.actor.ActorSpec;
import monterey.venue.management.TransitionId;
import monterey.venue.management.VenueId;
import monterey.venue.management.VenueInboundControl;
import monterey.venue.management.metrics.ActorMetrics;

public class ActorController implements ActorControllerMBean {

    private final VenueInboundControl venue;
    private final ActorRef actorRef;
    /**
     * Kept as given at registration; getSpecification returns it without asking the venue.
     */
    private final ActorSpec spec;

    public ActorController(VenueInboundControl venue, ActorRef actorRef, ActorSpec spec) {
        this.venue = venue;
        this.actorRef = actorRef;
        this.spec = spec;
    }

    @Override
    public String getId() {
        return actorRef.getId();
    }

    @Override
    public String getStatus() {
        ActorMetrics metrics = venue.getActorMetrics(actorRef);
        // Null when the venue has no metrics for this actor; otherwise it is the enum constant's
        // name.
        return (metrics == null) ? null : metrics.getStatus().name();
    }

    @Override
    public ActorSpec getSpecification() {
        return spec;
    }

    @Override
    public void migrate(String transitionId, String targetVenueId) {
        venue.moveOutActor(new TransitionId(transitionId), actorRef, new VenueId(targetVenueId));
    }

    @Override
    public void terminate(String transitionId, boolean force) {
        venue.terminateActor(new TransitionId(transitionId), actorRef, force);
    }
}
