/*
 * Decodes the notifications VenueController sends and replays each as the matching
 * VenueOutboundControl call. Types are matched after the event prefix is stripped. The user data
 * is either the ActorSpec itself, for requestNewActor, or a Map holding transitionId plus an
 * actorRef or brokerId string.
 */
package monterey.venue.management.jmx;

import java.util.Map;

import javax.management.Notification;
import javax.management.NotificationListener;

import monterey.actor.ActorSpec;
import monterey.venue.management.BasicActorRef;
import monterey.venue.management.BrokerId;
import monterey.venue.management.TransitionId;
import monterey.venue.management.VenueOutboundControl;

/**
 * Turns a venue MBean's notifications back into calls on an outbound control. Metrics and ping
 * notifications call nothing.
 */
public class VenueNotificationListenerToVenueOutboundListener implements NotificationListener {

    /**
     * Must equal VenueController.EVENT_PREFIX; a type without it returns at once.
     */
    private static final String PREFIX = "monterey.event.";

    private final VenueOutboundControl outboundControl;

    public VenueNotificationListenerToVenueOutboundListener(VenueOutboundControl outboundControl) {
        this.outboundControl = outboundControl;
    }

    @Override
    public void handleNotification(Notification notification, Object handback) {
        String type = notification.getType();
        if (!type.startsWith(PREFIX)) return;
        String event = type.substring(PREFIX.length());
        // Handled before the Map check because its user data is the ActorSpec itself.
        if (event.equals("requestNewActor")) {
            outboundControl.requestNewActor((ActorSpec) notification.getUserData());
            return;
        }
        // A notification whose user data isn't a Map stops here, such as ping (null) or venue
        // metrics (CompositeData).
        if (!(notification.getUserData() instanceof Map)) return;
        Map<?, ?> data = (Map<?, ?>) notification.getUserData();
        // All three keys are read for every event, and a missing key gives null; for
        // onVenueStarted, for example, actorId and brokerId are null and unused.
        TransitionId transitionId = new TransitionId((String) data.get("transitionId"));
        String actorId = (String) data.get("actorRef");
        String brokerId = (String) data.get("brokerId");
        switch (event) {
            case "onVenueStarted":
                outboundControl.onVenueStarted(transitionId);
                break;
            case "onVenueShuttingDown":
                outboundControl.onVenueShuttingDown(transitionId);
                break;
            case "onActorCreated":
                outboundControl.onActorCreated(transitionId, new BasicActorRef(actorId));
                break;
            case "onActorTerminated":
                outboundControl.onActorTerminated(transitionId, new BasicActorRef(actorId));
                break;
            case "onActorMoveOutComplete":
                outboundControl.onActorMoveOutComplete(transitionId, new BasicActorRef(actorId));
                break;
            case "onActorMoveInComplete":
                outboundControl.onActorMoveInComplete(transitionId, new BasicActorRef(actorId));
                break;
            case "onBrokerSwitchedOver":
                outboundControl.onBrokerSwitchedOver(transitionId, new BrokerId(brokerId));
                break;
            case "onBrokerAdded":
                outboundControl.onBrokerAdded(transitionId, new BrokerId(brokerId));
                break;
            case "onBrokerRemoved":
                outboundControl.onBrokerRemoved(transitionId, new BrokerId(brokerId));
                break;
            case "onTransitionError":
                Throwable cause = (Throwable) data.get("error");
                // The outbound control gets a new Exception whose message holds the transition id
                // and the cause's text, with the sent Throwable as its cause.
                outboundControl.onTransitionError(transitionId, new Exception("Transition " + transitionId + " failed: " + cause, cause));
                break;
            // Event names must match exactly, case included; any other name is ignored without
            // error.
            default:
                break;
        }
    }
}
