package monterey.venue.jms.spi;

import monterey.actor.ActorRef;
import monterey.venue.management.VenueId;

/**
 * Names of the JMS topics that carry actors' messages. An actor's direct messages go to
 * monterey.actor.&lt;actorId&gt; and a topic's to monterey.topic.&lt;topic&gt;; a consumer on a
 * broker that switches subscriptions reads &lt;name&gt;:&lt;suffix&gt;, where the suffix names
 * the venue, so that an actor moving between venues gets a new subscription.
 */
public class JmsNaming {

    public static final String ACTOR_PREFIX = "monterey.actor.";
    public static final String TOPIC_PREFIX = "monterey.topic.";

    private final VenueId venueId;

    public JmsNaming(VenueId venueId) {
        this.venueId = venueId;
    }

    public static String toJmsDestinationName(ActorRef actorRef) {
        return ACTOR_PREFIX + actorRef.getId();
    }

    public static String toJmsTopicName(String topic) {
        return TOPIC_PREFIX + topic;
    }

    public static String fromJmsTopicName(String jmsTopicName) {
        return jmsTopicName.substring(TOPIC_PREFIX.length());
    }

    public String toJmsConsumerTopicSuffix(ActorRef actorRef) {
        return venueId.getId() + "." + actorRef.getId();
    }

    public String toJmsConsumerTopicSuffix(String topic, String actorId) {
        return venueId.getId() + "." + actorId;
    }
}
