/*
 * Implements a test actor steered from outside. Each payload it receives is recorded, run if it is
 * a Commands.Command, and then passed to registered listeners. Its public helpers forward to the
 * ActorContext given in init, so they need init to have run first. suspend hands out the toy state
 * and resume takes it back, letting tests check that the state survives a move. The assertion
 * helpers poll the recorded messages through TestUtils until they match.
 */
package example.qa.controllable;

import com.google.common.base.Objects;
import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableList;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import monterey.actor.Actor;
import monterey.actor.ActorContext;
import monterey.actor.ActorRef;
import monterey.actor.ActorSpec;
import monterey.actor.MessageContext;
import monterey.actor.MessageListener;
import monterey.actor.MetricSupport;
import monterey.actor.trait.Suspendable;
import monterey.actor.trait.Terminable;
import monterey.test.TestUtils;

/**
 * An actor that tests drive: it records what it receives, runs the commands it is sent, and acts
 * on the venue when told to. Its toy state is what it hands on when it moves.
 */
public class ControllableActor implements Actor, Suspendable, Terminable {

    private volatile ActorContext context;
    /**
     * Copy-on-write, so tests can read the list while the message thread is adding to it.
     */
    private final List<Serializable> receivedMessages = new CopyOnWriteArrayList<Serializable>();
    private final List<MessageListener> listeners = new CopyOnWriteArrayList<MessageListener>();
    private volatile Serializable toyState;

    @Override
    public void init(ActorContext context) {
        this.context = context;
    }

    @Override
    public void onMessage(Object payload, MessageContext messageContext) {
        // Recorded before any command runs, so a test sees a blocking command in the list while it
        // waits; a payload that is not Serializable makes this cast throw before commands or
        // listeners run.
        receivedMessages.add((Serializable) payload);
        // The command runs before the listeners, so a blocking command holds back their
        // notification until it returns.
        if (payload instanceof Commands.Command) {
            ((Commands.Command) payload).execute(this);
        }
        for (MessageListener listener : listeners) {
            listener.onMessage(payload, messageContext);
        }
    }

    @Override
    public void start(Object state) {
    }

    @Override
    public Serializable suspend() {
        // This value is what the actor hands over as its suspended state.
        return toyState;
    }

    @Override
    public void resume(Object state) {
        // The cast requires the state passed in to be Serializable or null.
        toyState = (Serializable) state;
    }

    @Override
    public void terminate(boolean force) {
    }

    public void addMessageListener(MessageListener listener) {
        listeners.add(listener);
    }

    public void sendTo(ActorRef target, Object payload) {
        context.sendTo(target, payload);
    }

    public void sendTo(String actorId, Object payload) {
        // Looks up the id on every call, then sends to the reference it finds.
        context.sendTo(context.lookupActor(actorId), payload);
    }

    public void publishTo(String topic, Object payload) {
        context.publish(topic, payload);
    }

    public void subscribeTo(String topic) {
        context.subscribe(topic);
    }

    public void unsubscribeTo(String topic) {
        context.unsubscribe(topic);
    }

    public ActorRef newActor(ActorSpec spec) {
        return context.newActor(spec);
    }

    public void commitSuicide() {
        context.commitSuicide();
    }

    public ActorRef getSelf() {
        return context.getSelf();
    }

    public ActorRef lookupActor(String actorId) {
        return context.lookupActor(actorId);
    }

    public ActorContext getContext() {
        return context;
    }

    public MetricSupport getMetricSupport() {
        return context.getMetricSupport();
    }

    public List<Serializable> getReceivedMessages() {
        // Returns a copy, so the caller's list does not change as more messages arrive.
        return ImmutableList.copyOf(receivedMessages);
    }

    public void clearReceivedMessages() {
        receivedMessages.clear();
    }

    public Serializable getToyState() {
        return toyState;
    }

    public void setToyState(Serializable toyState) {
        this.toyState = toyState;
    }

    public void assertReceivedMessagesEventuallyEquals(final List<?> expected, long timeout) {
        TestUtils.assertEventually(new Supplier<Boolean>() {
            @Override public Boolean get() {
                // Compares the whole received list with expected, so the messages must match in
                // order with nothing extra or missing.
                return Objects.equal(new ArrayList<Object>(receivedMessages), expected);
            }
        }, timeout);
    }

    /**
     * Waits until each expected message has arrived, once each and in the given order, whatever
     * else arrived around them.
     */
    public void assertReceivedMessagesInOrderExactlyOnce(final List<?> expected, long timeout) {
        TestUtils.assertEventually(new Supplier<Boolean>() {
            @Override public Boolean get() {
                // Keeps only the received messages that appear in expected, so extra messages are
                // ignored but duplicates or wrong order fail: with expected [1, 2], received [1,
                // x, 2] passes and [1, 2, 1] does not.
                List<Object> matching = new ArrayList<Object>();
                for (Object message : receivedMessages) {
                    if (expected.contains(message)) matching.add(message);
                }
                return matching.equals(expected);
            }
        }, timeout);
    }
}
