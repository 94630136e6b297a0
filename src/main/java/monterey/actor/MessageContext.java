package monterey.actor;

public interface MessageContext {

    /**
     * The sender of the message, or null.
     */
    ActorRef getSource();

    /**
     * The topic the message was published to, or null for a direct message.
     */
    String getTopic();
}
