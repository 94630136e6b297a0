package monterey.venue.jms.spi;

import monterey.venue.management.BrokerId;

/**
 * A JMS broker that venues send and receive through.
 */
public interface Broker {

    BrokerId getId();

    void start() throws Exception;

    void shutdown() throws Exception;

    /**
     * Makes brokers of one kind, and the admins through which venues reach them.
     */
    interface BrokerFactory<B extends Broker, A extends JmsAdmin> {

        /**
         * A new broker on the next free ports.
         */
        B newBroker() throws Exception;

        B newBroker(int jmsPort, int jmxPort) throws Exception;

        /**
         * An admin that knows this factory's brokers, with the given one as primary.
         */
        A newJmsAdmin(BrokerId primaryBrokerId);

        /**
         * An admin that knows no broker yet.
         */
        A newEmptyJmsAdmin();

        /**
         * Shuts down every broker this factory made.
         */
        void shutdownAll() throws Exception;
    }
}
