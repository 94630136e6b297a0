package monterey.venue.management.jmx;

import java.util.Map;

import javax.management.openmbean.CompositeData;
import javax.management.openmbean.TabularData;

import monterey.actor.ActorSpec;
import monterey.venue.management.NodeDescriptions;

/**
 * A venue as a JMX MBean, named monterey:type=Venue,id=&lt;venue id without '-'&gt;. Ids cross as
 * strings; metrics as open data.
 */
public interface VenueControllerMBean {

    String[] getActorIds();

    /**
     * The period, in milliseconds, of the venue's metrics notifications; -1 when they are off.
     */
    int getMetricsNotificationPeriod();

    void setMetricsNotificationPeriod(int periodMillis);

    void moveOutActor(String transitionId, String actorId, String targetVenueId);

    void terminateActor(String transitionId, String actorId, boolean force);

    /**
     * Sends a ping notification.
     */
    void ping();

    String[] getActorsMatching(String movability);

    boolean hasActor(String actorId);

    String getPrimaryBroker();

    String[] getBrokers();

    boolean isRunning();

    void addBroker(String transitionId, String brokerId);

    void removeBroker(String transitionId, String brokerId);

    void switchoverPrimaryBroker(String transitionId, String brokerId);

    String createActor(String transitionId, String factoryName, ActorSpec spec);

    void injectActorMessage(String actorId, Object payload, String pseudoSenderId);

    void start(String transitionId);

    void shutdown(String transitionId);

    NodeDescriptions.VenueDescription getVenueDescription();

    CompositeData getActorMetrics(String actorId);

    TabularData getAllActorMetrics();

    CompositeData getVenueMetrics();

    void setActorMetricsMessageSourceCountingEnablement(boolean enabled);

    void setBrokerType(String brokerType, Map<String, String> properties);
}
