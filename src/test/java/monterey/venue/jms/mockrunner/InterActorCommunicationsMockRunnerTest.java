/*
 * Runs the inherited inter-actor communication tests; the empty method carries the TestNG
 * annotation.
 */
package monterey.venue.jms.mockrunner;

import monterey.venue.AbstractInterActorCommunicationsTest;

import org.testng.annotations.Test;

public class InterActorCommunicationsMockRunnerTest extends AbstractInterActorCommunicationsTest {

    @Test
    public void testToLetEclipseSeeThisIsTestng() {
    }
}
