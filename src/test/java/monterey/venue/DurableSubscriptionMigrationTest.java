package monterey.venue;

import monterey.venue.management.ActorMigrationMode;

/**
 * Moves actors between venues whose broker keeps durable subscriptions, rather than switching
 * subscribers.
 */
public class DurableSubscriptionMigrationTest extends ActorAfterMigrationTest {

    @Override
    protected ActorMigrationMode getActorMigrationMode() {
        return ActorMigrationMode.USE_DURABLE_SUBSCRIPTION;
    }
}
