/*
 * Holds one venue's actor count, messages received and sent, and queue length, and converts them
 * to JMX open data and back. The message counters are atomics bumped once per message. The actor
 * count and queue length are volatile values that a caller sets whole. toJmxCompositeData and
 * compositeType pair KEYS with values and open types by position, and fromJmxCompositeData reads
 * the same keys back.
 */
package monterey.venue.management.metrics;

import java.util.concurrent.atomic.AtomicLong;

import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;

import monterey.venue.management.VenueId;

/**
 * The figures of a venue: its actors, the messages they received and sent, and the messages
 * waiting in their queues.
 */
public class VenueMetrics {

    /**
     * compositeType's open types and toJmxCompositeData's values follow this array position by
     * position, so the three must change together.
     */
    private static final String[] KEYS = {"venueId", "numActors", "totalMessagesReceived", "totalMessagesSent", "queueLength"};

    private final VenueId venueId;
    /**
     * Set rather than counted, so the last value set wins.
     */
    private volatile int numActors;
    private final AtomicLong totalMessagesReceived = new AtomicLong();
    private final AtomicLong totalMessagesSent = new AtomicLong();
    private volatile long queueLength;

    public VenueMetrics(VenueId venueId) {
        this.venueId = venueId;
    }

    public VenueId getVenueId() {
        return venueId;
    }

    public void onInboundMessage() {
        totalMessagesReceived.incrementAndGet();
    }

    public void onOutboundMessage() {
        totalMessagesSent.incrementAndGet();
    }

    public void setNumActors(int numActors) {
        this.numActors = numActors;
    }

    public void setQueueLength(long queueLength) {
        this.queueLength = queueLength;
    }

    public int getNumActors() {
        return numActors;
    }

    public long getTotalMessagesReceived() {
        return totalMessagesReceived.get();
    }

    public long getTotalMessagesSent() {
        return totalMessagesSent.get();
    }

    public long getQueueLength() {
        return queueLength;
    }

    public CompositeData toJmxCompositeData() throws OpenDataException {
        // numActors boxes to Integer to match SimpleType.INTEGER and the others to Long; a value
        // of the wrong class makes CompositeDataSupport throw OpenDataException.
        Object[] values = {venueId.getId(), numActors, getTotalMessagesReceived(), getTotalMessagesSent(), queueLength};
        return new CompositeDataSupport(compositeType(), KEYS, values);
    }

    public static VenueMetrics fromJmxCompositeData(CompositeData data) {
        VenueMetrics result = new VenueMetrics(new VenueId((String) data.get("venueId")));
        // The casts mirror the open types: numActors comes back as an Integer and the other
        // figures as Long.
        result.numActors = (Integer) data.get("numActors");
        result.totalMessagesReceived.set((Long) data.get("totalMessagesReceived"));
        result.totalMessagesSent.set((Long) data.get("totalMessagesSent"));
        result.queueLength = (Long) data.get("queueLength");
        return result;
    }

    private static CompositeType compositeType() throws OpenDataException {
        // Open types in KEYS order: the id as a string, the actor count as an integer and three
        // long figures.
        OpenType<?>[] types = {SimpleType.STRING, SimpleType.INTEGER, SimpleType.LONG, SimpleType.LONG, SimpleType.LONG};
        return new CompositeType("VenueMetrics", "Metrics of a venue", KEYS, KEYS, types);
    }

    @Override
    public String toString() {
        return "VenueMetrics[" + venueId + ", actors=" + numActors + ", received=" + getTotalMessagesReceived()
                + ", sent=" + getTotalMessagesSent() + ", queue=" + queueLength + "]";
    }
}
