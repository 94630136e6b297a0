package monterey.venue.management;

import java.util.List;
import java.util.Map;
import java.util.Set;

import monterey.actor.ActorRef;
import monterey.actor.ActorSpec;
import monterey.actor.ActorSpec.ActorMovability;
import monterey.venue.management.metrics.ActorMetrics;
import monterey.venue.management.metrics.VenueMetrics;

/**
 * What a manager asks of a venue. The operations that take a transition id tell their outcome to
 * the venue's outbound control under that id.
 */
public interface VenueInboundControl {

    VenueId getVenueId();

    List<String> getActorIds();

    Set<ActorRef> getActorRefs();

    Set<ActorRef> getActorsMatching(ActorMovability movability);

    boolean hasActor(ActorRef actorRef);

    BrokerId getPrimaryBroker();

    List<BrokerId> getBrokers();

    boolean isRunning();

    void addBroker(TransitionId transitionId, BrokerId brokerId);

    void removeBroker(TransitionId transitionId, BrokerId brokerId);

    void switchoverPrimaryBroker(TransitionId transitionId, BrokerId brokerId);

    void moveOutActor(TransitionId transitionId, ActorRef actorRef, VenueId targetVenueId);

    void terminateActor(TransitionId transitionId, ActorRef actorRef, boolean force);

    ActorRef createActor(TransitionId transitionId, String factoryName, ActorSpec spec);

    /**
     * Delivers a message to the actor as if the pseudo sender (which may be null) had sent it.
     */
    void injectActorMessage(ActorRef actorRef, Object payload, ActorRef pseudoSenderRef);

    void start(TransitionId transitionId);

    void shutdown(TransitionId transitionId);

    NodeDescriptions.VenueDescription getVenueDescription();

    ActorMetrics getActorMetrics(ActorRef actorRef);

    Map<ActorRef, ActorMetrics> getAllActorMetrics();

    VenueMetrics getVenueMetrics();

    void setActorMetricsMessageSourceCountingEnablement(boolean enabled);

    /**
     * Before start, gives the venue an empty admin for brokers of that type, configured with the
     * properties.
     */
    void setBrokerType(String brokerType, Map<String, String> properties);
}
