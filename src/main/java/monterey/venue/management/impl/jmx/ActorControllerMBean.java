package monterey.venue.management.impl.jmx;

import monterey.actor.ActorSpec;

/**
 * An actor as a JMX MBean, named monterey:type=Actor,venue=&lt;venue id without '-'&gt;,id=&lt;actor id&gt;.
 */
public interface ActorControllerMBean {

    String getId();

    /**
     * The name of the actor's ActorStatus.
     */
    String getStatus();

    ActorSpec getSpecification();

    void migrate(String transitionId, String targetVenueId);

    void terminate(String transitionId, boolean force);
}
