/*
 * Runs the inherited set-broker tests against the in-memory mock brokers, under the broker type
 * name "mock" and with a factory built from the test's actor migration mode.
 */
package monterey.venue.jms.mockrunner;

import monterey.venue.SetJmsAdminVenueTest;
import monterey.venue.jms.spi.Broker;

/**
 * Runs the set-broker-type tests against the in-memory mock brokers.
 */
public class MockSetJmsAdminVenueTest extends SetJmsAdminVenueTest {

    @Override
    protected String getBrokerType() {
        return "mock";
    }

    @Override
    protected Broker.BrokerFactory<?, ?> initBrokerFactory() throws Exception {
        return new MockBroker.MockBrokerFactory(getActorMigrationMode());
    }
}
