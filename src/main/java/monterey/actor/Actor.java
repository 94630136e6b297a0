package monterey.actor;

/**
 * An actor receives messages one at a time, through the context that init hands it.
 */
public interface Actor {

    void init(ActorContext context);

    void onMessage(Object payload, MessageContext messageContext);
}
