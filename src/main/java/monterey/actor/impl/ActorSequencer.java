/*
 * Wraps one ActorWrapper and gates delivery on a running flag. start and resume build the actor
 * and then set the flag. onMessage counts and times each delivery. suspend and terminate clear the
 * flag before tearing the actor down. Every lifecycle and delivery method synchronizes on the
 * sequencer, so no message runs alongside another message or a lifecycle change.
 */
package monterey.actor.impl;

import monterey.actor.ActorContext;
import monterey.actor.MessageContext;
import monterey.venue.management.ActorStatus;
import monterey.venue.management.metrics.ActorMetrics;
import monterey.venue.management.metrics.VenueMetrics;

/**
 * Hands messages to one actor, one at a time, counting each on the actor's and the venue's
 * metrics. Once the actor is suspended or terminated no message reaches it.
 */
public class ActorSequencer {

    private final ActorWrapper actorWrapper;
    private final ActorMetrics actorMetrics;
    private final VenueMetrics venueMetrics;
    /**
     * Stays false until start or resume succeeds, so a message sent before then is refused.
     */
    private volatile boolean running;

    public ActorSequencer(ActorWrapper actorWrapper, ActorMetrics actorMetrics, VenueMetrics venueMetrics) {
        this.actorWrapper = actorWrapper;
        this.actorMetrics = actorMetrics;
        this.venueMetrics = venueMetrics;
    }

    public ActorWrapper getActorWrapper() {
        return actorWrapper;
    }

    public ActorMetrics getActorMetrics() {
        return actorMetrics;
    }

    public synchronized void start(ActorContext context, Object state) {
        actorWrapper.start(context, state);
        // Set only after the wrapper has built the instance, so an exception in start or resume
        // leaves the actor refusing messages.
        running = true;
        actorMetrics.setStatus(ActorStatus.RUNNING);
    }

    public synchronized void resume(ActorContext context, Object state) {
        actorWrapper.resume(context, state);
        running = true;
        actorMetrics.setStatus(ActorStatus.RUNNING);
    }

    public synchronized void onMessage(Object payload, MessageContext messageContext) {
        // Refuses with an exception rather than queueing or dropping, so the caller has to deal
        // with messages that reach a stopped actor.
        if (!running) throw new IllegalStateException("Actor " + actorWrapper.getRef() + " is not running");
        // Counted before the actor runs, so a message whose handler throws still counts as
        // received.
        actorMetrics.onInboundMessage(messageContext.getSource());
        venueMetrics.onInboundMessage();
        long startTime = System.currentTimeMillis();
        try {
            actorWrapper.getActor().onMessage(payload, messageContext);
        } finally {
            // In the finally block, so time spent in a handler that throws is still added; for
            // example, a start at 1000 ms and an end at 1012 ms adds 12 ms.
            actorMetrics.addProcessingTime(System.currentTimeMillis() - startTime);
        }
    }

    public synchronized Object suspend() {
        // Cleared first, so even if the wrapper's suspend throws, the actor keeps refusing
        // messages and its status stays SUSPENDING.
        running = false;
        actorMetrics.setStatus(ActorStatus.SUSPENDING);
        Object state = actorWrapper.suspend();
        actorMetrics.stopClock();
        return state;
    }

    public synchronized void terminate(boolean force) {
        running = false;
        actorMetrics.setStatus(ActorStatus.TERMINATING);
        try {
            actorWrapper.terminate(force);
        } finally {
            // The finally block marks the actor TERMINATED and stops its clock even when a hook or
            // Terminable.terminate throws.
            actorMetrics.setStatus(ActorStatus.TERMINATED);
            actorMetrics.stopClock();
        }
    }
}
