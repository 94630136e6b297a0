package monterey.venue.management;

/**
 * How a broker lets an actor's subscriptions move between venues.
 */
public enum ActorMigrationMode {
    USE_BROKER_WITH_ATOMIC_SUBSCRIBER_SWITCH, USE_DURABLE_SUBSCRIPTION
}
