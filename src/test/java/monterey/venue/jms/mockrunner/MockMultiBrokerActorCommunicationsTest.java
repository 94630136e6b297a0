/*
 * Runs the shared multi-broker actor communication tests against mock brokers, supplying a
 * MockBrokerFactory built for whatever migration mode the base class reports. The two overrides
 * add no logic: each carries @Test and delegates to the inherited test.
 */
package monterey.venue.jms.mockrunner;

import monterey.venue.AbstractMultiBrokerActorCommunicationsTest;
import monterey.venue.jms.spi.Broker;

import org.testng.annotations.Test;

public class MockMultiBrokerActorCommunicationsTest extends AbstractMultiBrokerActorCommunicationsTest {

    protected static long TIMEOUT_MS = 2000;
    protected static final long SLEEP_TIME = 500;
    
    @Override
    protected Broker.BrokerFactory<?, ?> initBrokerFactory() throws Exception {
        return new MockBroker.MockBrokerFactory(getActorMigrationMode());
    }
    
    @Override
    @Test
    public void testActorSendsViaBrokerReceivedByOtherActors() throws Exception {
        super.testActorSendsViaBrokerReceivedByOtherActors();
    }
    
    @Override
    @Test
    public void testActorPublishesViaBrokerReceivedByOtherActors() throws Exception {
        super.testActorPublishesViaBrokerReceivedByOtherActors();
    }
}
