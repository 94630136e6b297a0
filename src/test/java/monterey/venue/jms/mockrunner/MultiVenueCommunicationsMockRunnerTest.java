/*
 * Runs the inherited multi-venue actor communication tests with mock brokers; the empty method
 * only gives this class a TestNG @Test member.
 */
package monterey.venue.jms.mockrunner;

import monterey.venue.multivenue.AbstractMultiVenueActorCommunicationsTest;

import org.testng.annotations.Test;

public class MultiVenueCommunicationsMockRunnerTest extends AbstractMultiVenueActorCommunicationsTest {

    @Test
    public void testThatLetsEclipseSeeItIsTestng() {
    }
}
