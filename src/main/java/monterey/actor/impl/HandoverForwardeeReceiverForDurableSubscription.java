package monterey.actor.impl;

import java.util.Collections;

import monterey.actor.ActorRef;
import monterey.venue.ControlMessages.ForwardedMessage;
import monterey.venue.management.BrokerId;
import monterey.venue.management.VenueId;

/**
 * The receiving side of a handover over durable subscriptions: the whole new stream is held until
 * the old venue's control message says forwarding is complete.
 */
public class HandoverForwardeeReceiverForDurableSubscription extends HandoverForwardeeReceiver {

    private boolean complete;

    public HandoverForwardeeReceiverForDurableSubscription(ActorRef actorRef, VenueId venueId, HandoverForwardingListener listener) {
        super(actorRef, venueId, Collections.<BrokerId>emptySet(), Collections.<String>emptySet(), listener);
    }

    @Override
    protected boolean isHeld(ForwardedMessage message) {
        return !complete;
    }

    @Override
    protected void complete() {
        complete = true;
        super.complete();
    }
}
