package monterey.venue.jms.spi;

import java.util.List;
import java.util.Map;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Session;
import javax.jms.Topic;

import monterey.venue.management.ActorMigrationMode;
import monterey.venue.management.BrokerId;
import monterey.venue.management.VenueId;

/**
 * A venue's way to its brokers: the brokers it knows (one of them primary), sessions on them and
 * the topics they carry.
 */
public interface JmsAdmin {

    void configure(Map properties);

    void start(VenueId venueId);

    JmsNaming getNaming();

    ActorMigrationMode getActorMigrationMode();

    List<BrokerId> getBrokers();

    BrokerId getPrimaryBroker();

    void addBroker(BrokerId brokerId);

    void removeBroker(BrokerId brokerId);

    void setPrimaryBroker(BrokerId brokerId);

    /**
     * A new session on the connection this admin shares for that broker.
     */
    Session newSession(BrokerId brokerId) throws JMSException;

    /**
     * A new started connection to the broker with that client id; the admin closes it when it is
     * killed or shut down, if its user has not.
     */
    Connection newConnection(BrokerId brokerId, String clientId) throws JMSException;

    /**
     * The topic of that name on the session's broker, created there if need be.
     */
    Topic lookupTopic(Session session, String name) throws JMSException;

    /**
     * Throws, with a JMSException as cause, once the admin is killed.
     */
    void assertNotKilled();

    /**
     * Stops all messaging at once: every connection is closed and no send is allowed.
     */
    void kill();

    void shutdown();
}
