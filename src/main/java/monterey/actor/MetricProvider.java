package monterey.actor;

import java.util.Map;

/**
 * Supplies an actor's custom metrics when the venue refreshes them.
 */
public interface MetricProvider {

    Map<String, String> getMetrics();
}
