/*
 * Defines the JMS property keys carried on monterey traffic and the serializable messages that
 * venues exchange. ForwardedMessage wraps a message passed from one venue to another so that it
 * can be replayed to a JmsMessageListener as it first arrived. The RouteChange family marks the
 * end of a sender's old route and the start of its new one. Both markers of a pair carry the same
 * old and new route ids.
 */
package monterey.venue;

import com.google.common.base.Objects;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import monterey.actor.ActorRef;
import monterey.venue.jms.JmsMessageListener;
import monterey.venue.management.BrokerId;

/**
 * The messages and message properties with which venues keep an actor's messages in order while
 * routes change and actors move.
 */
public class ControlMessages {

    /**
     * Keys of JMS message properties; of these, only SWITCHOVER_OLD is read within this class.
     */
    public static final String SENDER_ID = "JMS_monterey_senderId";
    public static final String ROUTE_ID = "JMS_monterey_routeId";
    public static final String CONTROL = "JMS_monterey_control";
    public static final String BROKER = "JMS_monterey_broker";
    public static final String NEW_SUBSCRIPTION = "JMS_monterey_broker_newSubscription";
    public static final String SWITCHOVER_OLD = "JMS_monterey_broker_switchoverSubscription_old";
    public static final String SWITCHOVER_NEW = "JMS_monterey_broker_switchoverSubscription_new";

    private ControlMessages() {
    }

    /**
     * Whether the message is the broker's last message to an old subscription.
     */
    public static boolean isLastToSubscriber(Map<String, ? extends Object> properties) {
        // Null properties count as no switchover mark, so the check returns false instead of
        // failing.
        return properties != null && properties.containsKey(SWITCHOVER_OLD);
    }

    /**
     * A message passed on from one venue to another: a direct or published message with the broker
     * it came through, or a control message between the venues.
     */
    public static class ForwardedMessage implements Serializable {
        private static final long serialVersionUID = 1L;

        /**
         * Null for a control message.
         */
        private final BrokerId brokerId;
        private final ActorRef senderRef;
        private final String topicName;
        private final Serializable payload;
        private final Map<String, Object> properties;
        /**
         * At most one flag is true: direct for a direct message, control for a control message,
         * neither for a published one.
         */
        private final boolean direct;
        private final boolean control;

        private ForwardedMessage(BrokerId brokerId, ActorRef senderRef, String topicName, Serializable payload,
                Map<String, ? extends Object> properties, boolean direct, boolean control) {
            this.brokerId = brokerId;
            this.senderRef = senderRef;
            this.topicName = topicName;
            this.payload = payload;
            // Properties are copied into an unmodifiable map that keeps their order, so later
            // changes to the caller's map do not show here. Null becomes an empty map.
            this.properties = (properties == null) ? Collections.<String, Object>emptyMap() : Collections.unmodifiableMap(new LinkedHashMap<String, Object>(properties));
            this.direct = direct;
            this.control = control;
        }

        public static ForwardedMessage newDirectMessage(BrokerId brokerId, ActorRef senderRef, Serializable payload, Map<String, ? extends Object> properties) {
            return new ForwardedMessage(brokerId, senderRef, null, payload, properties, true, false);
        }

        public static ForwardedMessage newSubscriptionMessage(BrokerId brokerId, ActorRef senderRef, String topicName, Serializable payload, Map<String, ? extends Object> properties) {
            return new ForwardedMessage(brokerId, senderRef, topicName, payload, properties, false, false);
        }

        /**
         * Has no broker, sender or topic.
         */
        public static ForwardedMessage newControlMessage(Serializable payload, Map<String, ? extends Object> properties) {
            return new ForwardedMessage(null, null, null, payload, properties, false, true);
        }

        public BrokerId getBrokerId() {
            return brokerId;
        }

        public ActorRef getSenderRef() {
            return senderRef;
        }

        /**
         * Null for a direct or control message.
         */
        public String getTopicName() {
            return topicName;
        }

        public Serializable getPayload() {
            return payload;
        }

        public Map<String, Object> getProperties() {
            return properties;
        }

        public boolean isControl() {
            return control;
        }

        /**
         * Hands a direct or published message to the listener as it first arrived.
         */
        public void deliverTo(JmsMessageListener listener) {
            // The branch depends on the direct flag alone, so any message not built as direct,
            // including a control message, goes to onPublishedMessage.
            if (direct) {
                listener.onDirectMessage(brokerId, senderRef, payload, properties);
            } else {
                listener.onPublishedMessage(brokerId, senderRef, topicName, payload, properties);
            }
        }

        /**
         * Compares every field, both flags included, so a direct and a published message with the
         * same content are not equal. hashCode uses the same fields.
         */
        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof ForwardedMessage)) return false;
            ForwardedMessage o = (ForwardedMessage) obj;
            return Objects.equal(brokerId, o.brokerId) && Objects.equal(senderRef, o.senderRef) && Objects.equal(topicName, o.topicName)
                    && Objects.equal(payload, o.payload) && Objects.equal(properties, o.properties) && direct == o.direct && control == o.control;
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(brokerId, senderRef, topicName, payload, properties, direct, control);
        }

        @Override
        public String toString() {
            // Labels the message by kind, or by its topic when it was published.
            return "ForwardedMessage[" + (control ? "control" : direct ? "direct" : topicName) + ", broker=" + brokerId
                    + ", sender=" + senderRef + ", payload=" + payload + ", properties=" + properties + "]";
        }
    }

    /**
     * Marks a change of a sender's route: the old route's last message or the new route's first.
     */
    public abstract static class RouteChange implements Serializable {
        private static final long serialVersionUID = 1L;

        private final ActorRef senderRef;
        /**
         * The route that ends; newRouteId is the route that begins. For example, LastFromOld(a, 3,
         * 4) and FirstFromNew(a, 3, 4) form one pair.
         */
        private final int oldRouteId;
        private final int newRouteId;

        RouteChange(ActorRef senderRef, int oldRouteId, int newRouteId) {
            this.senderRef = senderRef;
            this.oldRouteId = oldRouteId;
            this.newRouteId = newRouteId;
        }

        public ActorRef getSenderRef() {
            return senderRef;
        }

        public int getOldRouteId() {
            return oldRouteId;
        }

        public int getNewRouteId() {
            return newRouteId;
        }

        /**
         * Whether this is the first message via the new route, rather than the last via the old.
         */
        public abstract boolean isFirst();

        @Override
        public boolean equals(Object obj) {
            // Requires the exact same class, so LastFromOld(a, 1, 2) does not equal LastViaOld(a,
            // 1, 2) even though their fields match. hashCode mixes in the class to agree with
            // this.
            return obj != null && obj.getClass() == getClass() && Objects.equal(senderRef, ((RouteChange) obj).senderRef)
                    && oldRouteId == ((RouteChange) obj).oldRouteId && newRouteId == ((RouteChange) obj).newRouteId;
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(getClass(), senderRef, oldRouteId, newRouteId);
        }

        @Override
        public String toString() {
            // Prints, for example, LastViaOld[ref, 2->3].
            return getClass().getSimpleName() + "[" + senderRef + ", " + oldRouteId + "->" + newRouteId + "]";
        }
    }

    /**
     * The last message from an actor at its old venue.
     */
    public static class LastFromOld extends RouteChange {
        private static final long serialVersionUID = 1L;

        /**
         * Sent by the venue the actor leaves: oldRouteId is its last route there, and newRouteId
         * is the route the target starts with.
         */
        public LastFromOld(ActorRef senderRef, int oldRouteId, int newRouteId) {
            super(senderRef, oldRouteId, newRouteId);
        }

        @Override public boolean isFirst() {
            return false;
        }
    }

    /**
     * The first message from an actor at its new venue.
     */
    public static class FirstFromNew extends RouteChange {
        private static final long serialVersionUID = 1L;

        /**
         * Sent by the venue the actor arrives at, with the same ids as the matching LastFromOld.
         */
        public FirstFromNew(ActorRef senderRef, int oldRouteId, int newRouteId) {
            super(senderRef, oldRouteId, newRouteId);
        }

        @Override public boolean isFirst() {
            return true;
        }
    }

    /**
     * The last message from an actor through its old broker.
     */
    public static class LastViaOld extends RouteChange {
        private static final long serialVersionUID = 1L;

        /**
         * Sent on the old producer before the primary broker changes.
         */
        public LastViaOld(ActorRef senderRef, int oldRouteId, int newRouteId) {
            super(senderRef, oldRouteId, newRouteId);
        }

        @Override public boolean isFirst() {
            return false;
        }
    }

    /**
     * The first message from an actor through its new broker.
     */
    public static class FirstViaNew extends RouteChange {
        private static final long serialVersionUID = 1L;

        /**
         * Sent on the restarted producer, with the same ids as its LastViaOld.
         */
        public FirstViaNew(ActorRef senderRef, int oldRouteId, int newRouteId) {
            super(senderRef, oldRouteId, newRouteId);
        }

        @Override public boolean isFirst() {
            return true;
        }
    }
}
