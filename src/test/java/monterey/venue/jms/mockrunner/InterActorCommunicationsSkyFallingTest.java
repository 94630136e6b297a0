/*
 * Reruns the inherited inter-actor tests with the mock admin's refuse-to-create-topics flag
 * switched on before every test method. TestNG runs base-class @BeforeMethod methods before
 * subclass ones, so beBad runs after the parent's setup. Each inherited test is overridden only to
 * change its annotations. Most are disabled, while the two publishing tests stay enabled and pass
 * only if they throw RuntimeException. newActor lowers the flag just for actor creation.
 */
package monterey.venue.jms.mockrunner;

import monterey.actor.ActorRef;

import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

/**
 * Runs the inter-actor communication tests while the JMS admin refuses to
 * create topics. Tests that need topics to be created are disabled or are
 * expected to fail.
 */
public class InterActorCommunicationsSkyFallingTest extends InterActorCommunicationsMockRunnerTest {
    
    /**
     * alwaysRun=true keeps TestNG from skipping this step when tests are filtered by group, so the
     * refusal applies in every run.
     */
    @BeforeMethod(alwaysRun=true)
    public void beBad() throws Exception {
        ((MockJmsAdmin)venue.getJmsAdmin()).setRefuseToCreateTopics(true);
    }
    
    /**
     * Disabled with no expected exception, so it neither runs nor has a recorded outcome under
     * refusal.
     */
    @Override
    @Test(enabled = false)
    public void testActorsSendsDirectlyToOtherActor() throws Exception {
        super.testActorsSendsDirectlyToOtherActor();
    }

    /**
     * While enabled=false stays in place, the expectedExceptions value has no effect; it only
     * matters if the test is re-enabled.
     */
    @Override
    @Test(enabled = false, expectedExceptions = RuntimeException.class)
    public void testMessagesInOrderWhenActorsSendsDirectlyToOtherActor() throws Exception {
        super.testMessagesInOrderWhenActorsSendsDirectlyToOtherActor();
    }

    @Override
    @Test(enabled = false, expectedExceptions = RuntimeException.class)
    public void testActorsSendsDirectlyToNonExistentActor() throws Exception {
        super.testActorsSendsDirectlyToNonExistentActor();
    }

    @Override
    @Test(enabled = false, expectedExceptions = RuntimeException.class)
    public void testActorInstantiatesAndSendsToNewActor() throws Exception {
        super.testActorInstantiatesAndSendsToNewActor();
    }

    /**
     * Enabled: publishing needs topic creation, which is refused, so this passes only when a
     * RuntimeException escapes.
     */
    @Override
    @Test(expectedExceptions = RuntimeException.class)
    public void testActorPublishesAndIsReceivedBySubscribingActor() throws Exception {
        super.testActorPublishesAndIsReceivedBySubscribingActor();
    }
    
    /**
     * Enabled as well: even with no subscriber, the publish path must throw RuntimeException for
     * this to pass.
     */
    @Override
    @Test(expectedExceptions = RuntimeException.class)
    public void testActorPublishesWhenNoSubscriber() throws Exception {
        super.testActorPublishesWhenNoSubscriber();
    }
    
    @Override
    @Test(enabled = false, expectedExceptions = RuntimeException.class)
    public void testActorSubscribesWhenNoSender() throws Exception {
        super.testActorSubscribesWhenNoSender();
    }

    @Override
    @Test(enabled = false, expectedExceptions = RuntimeException.class)
    public void testMessagesInOrderWhenActorSubscribesToTopic() throws Exception {
        super.testMessagesInOrderWhenActorSubscribesToTopic();
    }
    
    
    /**
     * Raising the flag again before returning keeps the refusal in force for the test body that
     * uses the new actor.
     */
    @Override
    protected ActorRef newActor(String displayName) throws Exception {
        // Temporarily allow the actor to be created
        ((MockJmsAdmin)venue.getJmsAdmin()).setRefuseToCreateTopics(false);
        ActorRef result = super.newActor(displayName);
        ((MockJmsAdmin)venue.getJmsAdmin()).setRefuseToCreateTopics(true);
        return result;
    }
}
