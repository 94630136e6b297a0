package monterey.venue.jms.spi;

import com.google.common.base.Predicates;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import monterey.logging.Logger;
import monterey.logging.LoggerFactory;
import monterey.venue.management.ActorMigrationMode;
import monterey.venue.management.BrokerId;

/**
 * A broker on a JMS port, whose id is its url. Its properties choose the actor migration mode
 * ("actor.migration.mode"; durable subscriptions when absent).
 */
public abstract class AbstractBroker<B extends AbstractBroker<B, A>, A extends JmsAdmin> implements Broker {

    protected static final Logger LOG = new LoggerFactory().getLogger(AbstractBroker.class);

    public static final String ACTOR_MIGRATION_MODE = "actor.migration.mode";

    /**
     * Keeps the brokers it makes by id; ports are handed out from a counter shared by every
     * factory, so ids stay unique within the process.
     */
    public abstract static class AbstractBrokerFactory<B extends AbstractBroker<B, A>, A extends JmsAdmin> implements BrokerFactory<B, A> {
        private static final AtomicInteger NEXT_PORT_OFFSET = new AtomicInteger();
        private static final Map<BrokerId, AbstractBroker<?, ?>> LIVE_BROKERS = new ConcurrentHashMap<BrokerId, AbstractBroker<?, ?>>();

        private final int jmsPort;
        private final int jmxPort;
        protected final Map<String, String> properties;
        protected final Map<BrokerId, B> brokers = new ConcurrentHashMap<BrokerId, B>();

        protected AbstractBrokerFactory(int jmsPort, int jmxPort, Map<String, String> properties) {
            this.jmsPort = jmsPort;
            this.jmxPort = jmxPort;
            this.properties = properties;
        }

        @Override
        public B newBroker() throws Exception {
            int offset = NEXT_PORT_OFFSET.getAndIncrement();
            return newBroker(jmsPort + offset, jmxPort + offset);
        }

        protected void addBroker(B broker) {
            brokers.put(broker.getId(), broker);
            LIVE_BROKERS.put(broker.getId(), broker);
        }

        public void removeBroker(B broker) {
            brokers.remove(broker.getId());
            LIVE_BROKERS.remove(broker.getId());
        }

        /**
         * A live view of the brokers of that type that any factory made and has not shut down.
         */
        @SuppressWarnings("unchecked")
        public static <T extends AbstractBroker<?, ?>> Map<BrokerId, T> getLiveBrokers(Class<T> type) {
            return (Map<BrokerId, T>) (Map<BrokerId, ?>) Maps.filterValues(LIVE_BROKERS, Predicates.instanceOf(type));
        }

        @Override
        public A newJmsAdmin(BrokerId primaryBrokerId) {
            A result = newEmptyJmsAdmin();
            result.addBroker(primaryBrokerId);
            for (BrokerId brokerId : brokers.keySet()) {
                result.addBroker(brokerId);
            }
            result.setPrimaryBroker(primaryBrokerId);
            return result;
        }

        @Override
        public void shutdownAll() throws Exception {
            for (B broker : new ArrayList<B>(brokers.values())) {
                broker.shutdown();
            }
            brokers.clear();
        }
    }

    protected final AbstractBrokerFactory<B, A> factory;
    protected final int port;
    protected final BrokerId bid;
    protected final ActorMigrationMode actorMigrationMode;
    protected final AtomicBoolean started = new AtomicBoolean();

    /**
     * @param id the broker's number, which callers may also use as its port
     */
    protected AbstractBroker(AbstractBrokerFactory<B, A> factory, int id, int port, Map<String, String> properties) {
        this.factory = factory;
        this.port = port;
        this.bid = new BrokerId(getUrl());
        this.actorMigrationMode = actorMigrationMode(properties);
    }

    /**
     * The mode the properties name, durable subscriptions when they name none.
     */
    static ActorMigrationMode actorMigrationMode(Map<String, String> properties) {
        String mode = properties.get(ACTOR_MIGRATION_MODE);
        return (mode == null) ? ActorMigrationMode.USE_DURABLE_SUBSCRIPTION : ActorMigrationMode.valueOf(mode);
    }

    public abstract String getUrl();

    @Override
    public BrokerId getId() {
        return bid;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + bid + "]";
    }
}
