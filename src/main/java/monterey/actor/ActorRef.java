package monterey.actor;

/**
 * Names an actor wherever it runs.
 */
public interface ActorRef {

    String getId();
}
