package monterey.venue;

import example.qa.controllable.ControllableActor;

import java.util.ArrayList;
import java.util.List;

import monterey.actor.ActorRef;
import monterey.venue.management.TransitionId;

import org.testng.annotations.Test;

/**
 * The sender's venue switches its primary broker while the sender sends: its messages then reach
 * the receiver by two brokers, and must still arrive in order.
 */
public class BrokerSwitchoverTest extends AbstractMultiVenueMultiBrokerTest {

    @Test
    public void testSwitchoverOfPrimaryBrokerKeepsSendersOrder() throws Exception {
        ActorRef senderRef = newActor(venue1, "sender");
        ActorRef receiverRef = newActor(venue2, "receiver");
        ControllableActor sender = getActor(senderRef);
        ControllableActor receiver = getActor(receiverRef);
        List<Object> expected = new ArrayList<Object>();
        for (int i = 0; i < 200; i++) {
            if (i == 50) venue1.getInboundControl().switchoverPrimaryBroker(TransitionId.nextTransitionId(), broker2.getId());
            sender.sendTo(receiverRef, i);
            expected.add(i);
        }
        receiver.assertReceivedMessagesEventuallyEquals(expected, 10000);
    }
}
