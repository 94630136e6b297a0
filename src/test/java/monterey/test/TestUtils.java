/*
 * Provides test assertions that poll a condition every 10 ms until it holds or a timeout passes,
 * or that check it holds throughout a period. Every loop waits through sleep, which restores the
 * interrupt flag and then throws unchecked, so an interrupt ends the polling.
 */
package monterey.test;

import com.google.common.base.Objects;
import com.google.common.base.Predicate;
import com.google.common.base.Supplier;
import com.google.common.base.Throwables;

import java.util.concurrent.Callable;

/**
 * Assertions that poll until they hold, or that must hold throughout a period.
 */
public class TestUtils {

    private static final long POLL_MILLIS = 10;

    private TestUtils() {
    }

    /**
     * Only Boolean.TRUE passes, so a null from the supplier counts as not yet met.
     */
    public static void assertEventually(Supplier<Boolean> condition, long timeout) {
        assertEventually(condition, new Predicate<Boolean>() {
            @Override public boolean apply(Boolean input) {
                return Boolean.TRUE.equals(input);
            }
        }, timeout);
    }

    public static <T> void assertEventually(Supplier<? extends T> supplier, Predicate<? super T> predicate, long timeout) {
        long end = System.currentTimeMillis() + timeout;
        // The supplier is read once before any time check, so even a zero timeout passes a
        // condition that already holds.
        T value = supplier.get();
        while (!predicate.apply(value)) {
            // The last value read goes into the failure message.
            if (System.currentTimeMillis() > end) throw new AssertionError("Condition not met within " + timeout + "ms; last value " + value);
            sleep(POLL_MILLIS);
            value = supplier.get();
        }
    }

    /**
     * Calls until the call neither throws nor fails an assertion, and returns what it gave.
     */
    public static <T> T assertSucceedsEventually(Callable<T> call, long timeout) {
        long end = System.currentTimeMillis() + timeout;
        while (true) {
            try {
                return call.call();
            } catch (Throwable t) {
                // Any Throwable, AssertionError included, is retried until the deadline; then the
                // last one is rethrown, wrapped in a RuntimeException if it is checked.
                if (System.currentTimeMillis() > end) throw Throwables.propagate(t);
            }
            sleep(POLL_MILLIS);
        }
    }

    /**
     * Compares the live object (such as a list still being filled) until it equals the expected
     * value.
     */
    public static void assertEqualsEventually(final Object actual, final Object expected, long timeout) {
        assertEventually(new Supplier<Boolean>() {
            @Override public Boolean get() {
                // Locks the actual object while comparing, so a collection whose writers lock on
                // it is not read in the middle of an update.
                synchronized (actual) {
                    return Objects.equal(actual, expected);
                }
            }
        }, timeout);
    }

    public static <T> void assertContinually(Supplier<? extends T> supplier, Predicate<? super T> predicate, long duration) {
        long end = System.currentTimeMillis() + duration;
        // The do-while checks at least once even for a zero duration, and then about every 10 ms
        // until the period ends.
        do {
            T value = supplier.get();
            if (!predicate.apply(value)) throw new AssertionError("Condition not held; value " + value);
            sleep(POLL_MILLIS);
        } while (System.currentTimeMillis() < end);
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            // Restores the flag first, then throws unchecked so that polling loops stop instead of
            // carrying on.
            throw Throwables.propagate(e);
        }
    }
}
