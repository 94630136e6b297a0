/*
 * Checks that a message injected through the venue's inbound control reaches an actor as though it
 * had been sent to it. One test injects directly and polls the actor's received messages. A
 * disabled test keeps the receiver busy with sleep commands, injects from another thread, and
 * bounds the elapsed time.
 */
package monterey.venue;

import com.google.common.base.Stopwatch;
import com.google.common.collect.ImmutableList;

import example.qa.controllable.Commands;
import example.qa.controllable.ControllableActor;

import java.io.Serializable;

import monterey.actor.ActorRef;

import org.testng.Assert;
import org.testng.annotations.Test;

public class MessageInjectionTest extends AbstractSingleVenueTest {
    private static final long TIMEOUT_MS = 2000;
    private static final long SMALL_OVERHEAD_MS = 500;
    private static final int SHORT_WAIT_MS = 250;
    private static final int LONG_WAIT_MS = 2000;

    @Test
    public void testInjectedMessageArrivesAtActor() throws Exception {
        ActorRef ref1 = newActor("1");
        
        // The payload goes in from outside any actor, through the venue's control interface rather
        // than an actor's context.
        venue.getInboundControl().injectActorMessage(ref1, "abc", null);

        ControllableActor actor = getActor(ref1);
        actor.assertReceivedMessagesEventuallyEquals(ImmutableList.<Serializable>of("abc"), TIMEOUT_MS);
    }

    @Test(enabled=false)
    public void testInjectedMessageOvertakesQueuedMessages() throws Exception {
        final ActorRef receiverRef = newActor("1");
        final ActorRef senderRef = newActor("2");
        final ControllableActor receiver = getActor(receiverRef);
        final ControllableActor sender = getActor(senderRef);

        Stopwatch stopwatch = new Stopwatch();
        stopwatch.start();

        // The receiver is kept busy for 250 ms and then 2000 ms, so the injected message can only
        // meet the time bound below by being handled before the second sleep.
        sender.sendTo(receiverRef, new Commands.SleepCommand(SHORT_WAIT_MS));
        sender.sendTo(receiverRef, new Commands.SleepCommand(LONG_WAIT_MS));

        Thread t = new Thread(new Runnable() {
            @Override public void run() {
                venue.getInboundControl().injectActorMessage(receiverRef, "abc", null);
            }
        });
        try {
            t.start();
        } finally {
            t.interrupt();
        }

        receiver.assertReceivedMessagesInOrderExactlyOnce(ImmutableList.<Serializable>of("abc"), TIMEOUT_MS);

        long elapsedMillis = stopwatch.elapsedMillis();
        // The bound is 250 + 500 = 750 ms, well under the 2000 ms sleep.
        Assert.assertTrue(elapsedMillis < (SHORT_WAIT_MS + SMALL_OVERHEAD_MS) , "elapsed="+elapsedMillis);
    }

    private ActorRef newActor(String displayName) throws Exception {
        return newActor(venue, ControllableActor.class, displayName);
    }

    protected ControllableActor getActor(ActorRef actorRef) throws Exception {
        return (ControllableActor)getActor(venue, actorRef);
    }
}
