/*
 * Checks that a single venue creates an actor on request and then reports it: within 500 ms its
 * actor refs must equal a one-element list holding the returned reference, and hasActor must
 * agree.
 */
package monterey.venue;

import example.qa.controllable.ControllableActor;

import java.util.Arrays;

import monterey.actor.ActorRef;
import monterey.actor.ActorSpec;
import monterey.test.TestUtils;

import org.testng.Assert;
import org.testng.annotations.Test;

public class VenueTest extends AbstractSingleVenueTest {

    @Test
    public void testCreatesActor() throws Exception {
        ActorRef ref = venue.requestNewActor(new ActorSpec(ControllableActor.class.getName(), "testActor"));

        TestUtils.assertEqualsEventually(venue.getActorRefs(), Arrays.asList(ref), 500);
        Assert.assertEquals(venue.getActorRefs().size(), 1);
        Assert.assertTrue(venue.hasActor(ref));
    }
}
