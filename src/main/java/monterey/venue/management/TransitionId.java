/*
 * An id for one transition, used to match a venue's outcome report with the request that started
 * it.
 */
package monterey.venue.management;

import java.util.concurrent.atomic.AtomicLong;

import monterey.util.IdGenerator;

public class TransitionId extends AbstractId {
    private static final long serialVersionUID = 1L;

    /**
     * All calls share this counter, and incrementAndGet gives each call a different suffix, even
     * across threads.
     */
    private static final AtomicLong COUNTER = new AtomicLong();

    public TransitionId(String id) {
        super(id);
    }

    /**
     * A new id, unique within this run.
     */
    public static TransitionId nextTransitionId() {
        return new TransitionId(IdGenerator.makeRandomId(8) + "-" + COUNTER.incrementAndGet());
    }
}
