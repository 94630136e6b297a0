/*
 * Holds the configured properties, the known brokers with one of them primary, one shared
 * connection per broker for sessions, and weak track of every connection it opened. start must run
 * before getNaming returns anything but null. kill sets a flag that makes new connections, topic
 * look-ups and assertNotKilled fail, then closes every tracked connection the way shutdown does.
 */
package monterey.venue.jms.spi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.Session;
import javax.jms.Topic;

import monterey.logging.Logger;
import monterey.logging.LoggerFactory;
import monterey.venue.management.ActorMigrationMode;
import monterey.venue.management.BrokerId;
import monterey.venue.management.VenueId;

/**
 * Keeps the brokers a venue knows and the connections it opened to them. Subclasses say how to
 * reach a broker by its url (its id) and how to look up a topic on it.
 */
public abstract class AbstractJmsAdmin implements JmsAdmin {

    private static final Logger LOG = new LoggerFactory().getLogger(AbstractJmsAdmin.class);

    /**
     * Topics are looked up one at a time, as a broker may create them on look-up.
     */
    private static final Object LOOKUP_LOCK = new Object();

    private final Map<String, String> properties = new HashMap<String, String>();
    /**
     * Copy-on-write, so getBrokers can copy it without taking the lock.
     */
    private final List<BrokerId> brokers = new CopyOnWriteArrayList<BrokerId>();
    private volatile BrokerId primaryBroker;
    private volatile JmsNaming naming;
    private volatile boolean killed;
    /**
     * Guarded by this instance's lock; one connection per broker, without a client id, made on the
     * first newSession for that broker.
     */
    private final Map<BrokerId, Connection> sharedConnections = new HashMap<BrokerId, Connection>();
    /** Held weakly: a connection its user closed and dropped is not kept. */
    private final Set<Connection> connections = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<Connection, Boolean>()));

    protected AbstractJmsAdmin(Map<String, String> properties) {
        configure(properties);
    }

    public abstract ConnectionFactory newConnectionFactory(String brokerUrl);

    protected abstract Topic doLookupTopic(Session session, String rawName) throws JMSException;

    @Override
    public void configure(Map properties) {
        for (Object key : properties.keySet()) {
            // Keys and values are stored as strings, so a null value becomes "null"; a later call
            // overwrites the keys it repeats and keeps the rest.
            this.properties.put(String.valueOf(key), String.valueOf(properties.get(key)));
        }
    }

    @Override
    public void start(VenueId venueId) {
        naming = new JmsNaming(venueId);
    }

    @Override
    public JmsNaming getNaming() {
        return naming;
    }

    @Override
    public ActorMigrationMode getActorMigrationMode() {
        // Read from the properties on every call, so a later configure changes the mode; a name
        // that is not a mode makes Enum.valueOf throw IllegalArgumentException.
        return AbstractBroker.actorMigrationMode(properties);
    }

    @Override
    public List<BrokerId> getBrokers() {
        return new ArrayList<BrokerId>(brokers);
    }

    @Override
    public BrokerId getPrimaryBroker() {
        return primaryBroker;
    }

    @Override
    public synchronized void addBroker(BrokerId brokerId) {
        // Duplicates are ignored; the first broker added becomes primary.
        if (!brokers.contains(brokerId)) brokers.add(brokerId);
        if (primaryBroker == null) primaryBroker = brokerId;
    }

    @Override
    public synchronized void removeBroker(BrokerId brokerId) {
        // The primary cannot be removed; another must be made primary first.
        if (brokerId.equals(primaryBroker)) throw new IllegalStateException("Cannot remove primary broker " + brokerId);
        brokers.remove(brokerId);
        // Only the shared connection is closed; connections handed out by newConnection stay with
        // their users.
        Connection connection = sharedConnections.remove(brokerId);
        if (connection != null) close(connection);
    }

    @Override
    public synchronized void setPrimaryBroker(BrokerId brokerId) {
        // Only a known broker can become primary.
        if (!brokers.contains(brokerId)) throw new IllegalArgumentException("Unknown broker " + brokerId);
        primaryBroker = brokerId;
    }

    @Override
    public Session newSession(BrokerId brokerId) throws JMSException {
        Connection connection;
        synchronized (this) {
            connection = sharedConnections.get(brokerId);
            // Found or made under the lock so concurrent callers share one connection; the session
            // itself is created outside it.
            if (connection == null) {
                connection = newConnection(brokerId, null);
                sharedConnections.put(brokerId, connection);
            }
        }
        return connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
    }

    @Override
    public Connection newConnection(BrokerId brokerId, String clientId) throws JMSException {
        assertNotKilled();
        // A new factory per connection, built from the broker id, which is the broker's url.
        Connection result = newConnectionFactory(brokerId.getId()).createConnection();
        // The client id is set before start, since JMS requires it before the connection is used.
        if (clientId != null) result.setClientID(clientId);
        result.start();
        // Tracked so that shutdown can close it if its user has not.
        connections.add(result);
        return result;
    }

    @Override
    public Topic lookupTopic(Session session, String name) throws JMSException {
        synchronized (LOOKUP_LOCK) {
            // Checked inside the lock, so a look-up waiting behind another still fails once the
            // admin is killed.
            assertNotKilled();
            return doLookupTopic(session, name);
        }
    }

    @Override
    public void assertNotKilled() {
        if (killed) throw new IllegalStateException("JMS admin killed", new JMSException("JMS admin killed"));
    }

    @Override
    public void kill() {
        // The flag is set before closing, so calls racing the shutdown are refused rather than
        // opening new connections.
        killed = true;
        shutdown();
    }

    @Override
    public synchronized void shutdown() {
        List<Connection> open;
        // Copied and cleared under the set's own lock, then closed outside it, so a slow close
        // does not hold up newConnection adding to the set.
        synchronized (connections) {
            open = new ArrayList<Connection>(connections);
            connections.clear();
        }
        for (Connection connection : open) {
            close(connection);
        }
        // Cleared so the next newSession opens a fresh shared connection, unless the admin is
        // killed.
        sharedConnections.clear();
    }

    private void close(Connection connection) {
        try {
            connection.close();
        } catch (JMSException e) {
            LOG.warn(e, "Error closing connection %s", connection);
        }
    }
}
