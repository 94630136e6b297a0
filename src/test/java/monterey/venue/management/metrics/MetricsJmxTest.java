/*
 * Checks that actor and venue metrics survive a round trip through JMX open data. Each test builds
 * metrics, converts them to CompositeData, reads a copy back and compares the copy's own composite
 * data with the first.
 */
package monterey.venue.management.metrics;

import static org.testng.Assert.assertEquals;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

import javax.management.openmbean.CompositeData;

import monterey.actor.MetricProvider;
import monterey.venue.management.ActorStatus;
import monterey.venue.management.BasicActorRef;
import monterey.venue.management.VenueId;

import org.testng.annotations.Test;

/**
 * Metrics cross JMX as open data and must come back with the same figures.
 */
public class MetricsJmxTest {

    @Test
    public void testActorMetricsComeBackEqualThroughJmx() throws Exception {
        ActorMetrics metrics = new ActorMetrics(new BasicActorRef("a1"), ActorStatus.RUNNING);
        // Without this the source s1 would not be counted.
        metrics.setMessageSourceCountingEnabled(true);
        metrics.onInboundMessage(new BasicActorRef("s1"));
        metrics.onOutboundMessage();
        metrics.addProcessingTime(5);
        metrics.setQueueLength(3);
        metrics.setProperty("key1", "val1");
        metrics.setMetricProvider(new MetricProvider() {
            @Override public Map<String, String> getMetrics() {
                return ImmutableMap.of("metric1", "1");
            }
        });
        // refreshMetrics pulls the provider's map into the custom metrics; setting the provider
        // alone leaves them empty.
        metrics.refreshMetrics();
        metrics.stopClock();

        CompositeData data = metrics.toJmxCompositeData();
        ActorMetrics copy = ActorMetrics.fromJmxCompositeData(data);

        // Composite equality compares the type and every item, including the three tables, so all
        // ten figures are covered.
        assertEquals(copy.toJmxCompositeData(), data);
        // The copy rebuilds source refs from ids, so this checks that a rebuilt ref matches one
        // made from the same id.
        assertEquals(copy.getMessageSourceCounts(), ImmutableMap.of(new BasicActorRef("s1"), 1L));
        assertEquals(copy.getCustomMetrics(), ImmutableMap.of("metric1", "1"));
    }

    @Test
    public void testVenueMetricsComeBackEqualThroughJmx() throws Exception {
        VenueMetrics metrics = new VenueMetrics(new VenueId("v1"));
        metrics.onInboundMessage();
        metrics.onOutboundMessage();
        metrics.onOutboundMessage();
        metrics.setNumActors(2);
        metrics.setQueueLength(4);

        CompositeData data = metrics.toJmxCompositeData();

        assertEquals(VenueMetrics.fromJmxCompositeData(data).toJmxCompositeData(), data);
    }
}
