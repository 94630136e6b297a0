package monterey.venue.management;

/**
 * The states an actor passes through in a venue.
 */
public enum ActorStatus {
    STARTING, RUNNING, SUSPENDING, TERMINATING, TERMINATED
}
