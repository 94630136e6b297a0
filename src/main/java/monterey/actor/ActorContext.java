package monterey.actor;

import java.util.Map;

/**
 * What an actor may ask of the venue that hosts it.
 */
public interface ActorContext {

    ActorRef getSelf();

    ActorRef lookupActor(String actorId);

    void sendTo(ActorRef target, Object payload);

    void publish(String topic, Object payload);

    void subscribe(String topic);

    void unsubscribe(String topic);

    Map<String, Object> getConfigurationParams();

    MetricSupport getMetricSupport();

    /**
     * Asks for a new actor; it may be placed on any venue.
     */
    ActorRef newActor(ActorSpec spec);

    /**
     * Terminates this actor once the message it is handling is done.
     */
    void commitSuicide();
}
