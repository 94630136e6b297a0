package monterey.actor;

/**
 * Lets an actor publish custom properties and metrics alongside the venue's own figures.
 */
public interface MetricSupport {

    void setProperty(String key, String value);

    void clearProperty(String key);

    void clearAllProperties();

    void setMetricProvider(MetricProvider provider);

    void clearMetricProvider();
}
