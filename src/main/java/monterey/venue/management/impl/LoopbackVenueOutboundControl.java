/*
 * Lets a venue run with no separate manager. New-actor requests go straight back to the same
 * venue's createActor under a fresh transition id. Each outcome report becomes a log line tagged
 * with the venue id and the transition id. Errors are logged at warn level with their cause; every
 * other event is logged at debug.
 */
package monterey.venue.management.impl;

import monterey.actor.ActorRef;
import monterey.actor.ActorSpec;
import monterey.logging.Logger;
import monterey.logging.LoggerFactory;
import monterey.venue.management.BrokerId;
import monterey.venue.management.TransitionId;
import monterey.venue.management.VenueInboundControl;
import monterey.venue.management.VenueOutboundControl;

/**
 * The outbound control of a venue that manages itself: a requested actor is created on that same
 * venue, with the "pojo" factory; every other event is logged.
 */
public class LoopbackVenueOutboundControl implements VenueOutboundControl {

    private static final Logger LOG = new LoggerFactory().getLogger(LoopbackVenueOutboundControl.class);

    /**
     * The venue that both reports to this control and receives its actor requests; its id is read
     * again for each log line.
     */
    private final VenueInboundControl venue;

    public LoopbackVenueOutboundControl(VenueInboundControl venue) {
        this.venue = venue;
    }

    @Override
    public void requestNewActor(ActorSpec spec) {
        // A fresh id from nextTransitionId keeps this creation's later report apart from others.
        // The factory name is fixed, so the spec can't pick another factory, and the returned ref
        // is not kept here.
        venue.createActor(TransitionId.nextTransitionId(), "pojo", spec);
    }

    @Override
    public void onVenueStarted(TransitionId transitionId) {
        LOG.debug("Venue %s started (%s)", venue.getVenueId(), transitionId);
    }

    @Override
    public void onBrokerSwitchedOver(TransitionId transitionId, BrokerId newPrimaryBroker) {
        LOG.debug("Venue %s switched over to broker %s (%s)", venue.getVenueId(), newPrimaryBroker, transitionId);
    }

    @Override
    public void onBrokerAdded(TransitionId transitionId, BrokerId brokerId) {
        LOG.debug("Venue %s added broker %s (%s)", venue.getVenueId(), brokerId, transitionId);
    }

    @Override
    public void onBrokerRemoved(TransitionId transitionId, BrokerId brokerId) {
        LOG.debug("Venue %s removed broker %s (%s)", venue.getVenueId(), brokerId, transitionId);
    }

    @Override
    public void onActorCreated(TransitionId transitionId, ActorRef actorRef) {
        LOG.debug("Venue %s created actor %s (%s)", venue.getVenueId(), actorRef, transitionId);
    }

    @Override
    public void onActorTerminated(TransitionId transitionId, ActorRef actorRef) {
        LOG.debug("Venue %s terminated actor %s (%s)", venue.getVenueId(), actorRef, transitionId);
    }

    @Override
    public void onActorMoveOutComplete(TransitionId transitionId, ActorRef actorRef) {
        LOG.debug("Venue %s moved out actor %s (%s)", venue.getVenueId(), actorRef, transitionId);
    }

    @Override
    public void onActorMoveInComplete(TransitionId transitionId, ActorRef actorRef) {
        LOG.debug("Venue %s moved in actor %s (%s)", venue.getVenueId(), actorRef, transitionId);
    }

    @Override
    public void onVenueShuttingDown(TransitionId transitionId) {
        LOG.debug("Venue %s shutting down (%s)", venue.getVenueId(), transitionId);
    }

    @Override
    public void onTransitionError(TransitionId transitionId, Throwable cause) {
        // Unlike the other events, this goes out at warn level, and the Throwable is handed to the
        // logger together with the message.
        LOG.warn(cause, "Venue %s transition %s failed", venue.getVenueId(), transitionId);
    }
}
