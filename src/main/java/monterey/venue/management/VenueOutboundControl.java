package monterey.venue.management;

import monterey.actor.ActorRef;
import monterey.actor.ActorSpec;

/**
 * What a venue tells its manager. Each outcome of an operation that took a transition id is told
 * under that id.
 */
public interface VenueOutboundControl {

    /**
     * An actor asks for a new actor; the manager chooses the venue to create it on.
     */
    void requestNewActor(ActorSpec spec);

    void onVenueStarted(TransitionId transitionId);

    void onBrokerSwitchedOver(TransitionId transitionId, BrokerId newPrimaryBroker);

    void onBrokerAdded(TransitionId transitionId, BrokerId brokerId);

    void onBrokerRemoved(TransitionId transitionId, BrokerId brokerId);

    void onActorCreated(TransitionId transitionId, ActorRef actorRef);

    void onActorTerminated(TransitionId transitionId, ActorRef actorRef);

    void onActorMoveOutComplete(TransitionId transitionId, ActorRef actorRef);

    void onActorMoveInComplete(TransitionId transitionId, ActorRef actorRef);

    void onVenueShuttingDown(TransitionId transitionId);

    void onTransitionError(TransitionId transitionId, Throwable cause);
}
