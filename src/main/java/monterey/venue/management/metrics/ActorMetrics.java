/*
 * Keeps one actor's message counts, queue length, processing time and up time, along with the
 * custom properties and provider-supplied metrics it reports through MetricSupport, and converts
 * them to JMX open data and back. Counters are atomics and the other fields volatile, so message
 * threads can update them while a management thread reads. Up time is split into time banked in
 * upTimeBefore and a clock started at runningSince, which is -1 while stopped. stopClock banks the
 * running time, and the copy constructor carries that bank into a fresh running object.
 * toJmxCompositeData, compositeType and fromJmxCompositeData all share the KEYS order.
 */
package monterey.venue.management.metrics;

import com.google.common.collect.ImmutableMap;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;
import javax.management.openmbean.TabularData;
import javax.management.openmbean.TabularDataSupport;
import javax.management.openmbean.TabularType;

import monterey.actor.ActorRef;
import monterey.actor.MetricProvider;
import monterey.actor.MetricSupport;
import monterey.logging.Logger;
import monterey.logging.LoggerFactory;
import monterey.venue.management.ActorStatus;
import monterey.venue.management.BasicActorRef;

/**
 * The figures of one actor. Up time is kept across moves: a suspended actor's metrics hold the time
 * it has run so far, and counting resumes when the actor runs again. It is also the actor's
 * metric support, so custom properties and the metric provider land here.
 */
public class ActorMetrics implements MetricSupport {

    private static final Logger LOG = new LoggerFactory().getLogger(ActorMetrics.class);

    /**
     * These are the item names of the composite type; compositeType lists the open types and
     * toJmxCompositeData the values in this same order, so a new key must go in at the same
     * position in all three.
     */
    private static final String[] KEYS = {"actorId", "status", "totalMessagesReceived", "totalMessagesSent",
            "queueLength", "upTime", "processingTime", "customProperties", "customMetrics", "messageSourceCounts"};

    private final ActorRef actorRef;
    private volatile ActorStatus status;
    private final AtomicLong totalMessagesReceived = new AtomicLong();
    private final AtomicLong totalMessagesSent = new AtomicLong();
    private final AtomicLong queueLength = new AtomicLong();
    private final AtomicLong processingTime = new AtomicLong();
    /**
     * Up time banked from earlier runs; getUpTime adds the current run on top of it.
     */
    private volatile long upTimeBefore;
    /**
     * Start of the current run in epoch millis, or -1 while the clock is stopped; getUpTime and
     * stopClock both test for a negative value.
     */
    private volatile long runningSince;
    private final Map<String, String> customProperties = new ConcurrentHashMap<String, String>();
    /**
     * refreshMetrics replaces this map whole rather than changing it, so a reader always gets one
     * complete snapshot; it is empty until the first refresh.
     */
    private volatile Map<String, String> customMetrics = Collections.emptyMap();
    private final Map<ActorRef, Long> messageSourceCounts = new ConcurrentHashMap<ActorRef, Long>();
    /**
     * Off by default, so onInboundMessage counts only the total until this is switched on.
     */
    private volatile boolean messageSourceCountingEnabled;
    private volatile MetricProvider metricProvider;

    public ActorMetrics(ActorRef actorRef, ActorStatus status) {
        this.actorRef = actorRef;
        this.status = status;
        // The clock starts at construction, so up time counts from here.
        this.runningSince = System.currentTimeMillis();
    }

    /**
     * The figures of a suspended actor, carried into a new metrics object for the actor that
     * resumes; up time goes on counting from now.
     */
    public ActorMetrics(ActorMetrics suspended, ActorStatus status) {
        // Queue length, custom metrics, the provider and the counting switch are not carried over:
        // the new object starts with a zero queue length, no custom metrics until a provider is
        // set and refreshed, and source counting off.
        this(suspended.actorRef, status);
        totalMessagesReceived.set(suspended.getTotalMessagesReceived());
        totalMessagesSent.set(suspended.getTotalMessagesSent());
        processingTime.set(suspended.getProcessingTime());
        // getUpTime returns the old bank plus any still-running time up to now, so the carried
        // total is fixed at this moment while this object's own clock started in the this() call
        // above.
        upTimeBefore = suspended.getUpTime();
        customProperties.putAll(suspended.customProperties);
        messageSourceCounts.putAll(suspended.messageSourceCounts);
    }

    public ActorRef getActorRef() {
        return actorRef;
    }

    public ActorStatus getStatus() {
        return status;
    }

    public void setStatus(ActorStatus status) {
        this.status = status;
    }

    /**
     * Counts one message received, and its source when source counting is on.
     */
    public void onInboundMessage(ActorRef source) {
        totalMessagesReceived.incrementAndGet();
        if (messageSourceCountingEnabled && source != null) {
            // The get and put form a read-modify-write, so the lock keeps two threads counting the
            // same source from losing an increment; two concurrent messages from s1 leave its
            // count at 2, not 1.
            synchronized (messageSourceCounts) {
                Long count = messageSourceCounts.get(source);
                messageSourceCounts.put(source, (count == null) ? 1L : count + 1);
            }
        }
    }

    public void onOutboundMessage() {
        totalMessagesSent.incrementAndGet();
    }

    public void addProcessingTime(long millis) {
        processingTime.addAndGet(millis);
    }

    public void setQueueLength(long length) {
        queueLength.set(length);
    }

    public void setMessageSourceCountingEnabled(boolean enabled) {
        messageSourceCountingEnabled = enabled;
    }

    /**
     * Stops the up-time clock; the time run so far is kept.
     */
    public void stopClock() {
        // Without this guard a second stop would add now minus -1; for example, started at 1000
        // and stopped at 1500 banks 500, and a later stop adds nothing.
        if (runningSince >= 0) {
            upTimeBefore += System.currentTimeMillis() - runningSince;
            runningSince = -1;
        }
    }

    public long getTotalMessagesReceived() {
        return totalMessagesReceived.get();
    }

    public long getTotalMessagesSent() {
        return totalMessagesSent.get();
    }

    public long getQueueLength() {
        return queueLength.get();
    }

    public long getUpTime() {
        // Reads the volatile once so a concurrent stopClock cannot set it to -1 between the test
        // and the subtraction.
        long since = runningSince;
        return upTimeBefore + ((since >= 0) ? System.currentTimeMillis() - since : 0);
    }

    public long getProcessingTime() {
        return processingTime.get();
    }

    public Map<String, String> getCustomProperties() {
        // Returns a snapshot, so callers cannot change the live properties and later changes do
        // not show in the returned map.
        return ImmutableMap.copyOf(customProperties);
    }

    public Map<String, String> getCustomMetrics() {
        return customMetrics;
    }

    public Map<ActorRef, Long> getMessageSourceCounts() {
        return ImmutableMap.copyOf(messageSourceCounts);
    }

    /**
     * Reads the custom metrics from the actor's provider. A provider that throws leaves the
     * custom metrics empty.
     */
    public void refreshMetrics() {
        // Reads the field once so a concurrent clearMetricProvider cannot null it between the
        // check and the call.
        MetricProvider provider = metricProvider;
        Map<String, String> result = Collections.emptyMap();
        if (provider != null) {
            try {
                // Copying fixes the provider's map at this moment; a null map or a null key or
                // value makes the copy throw NullPointerException, which is caught below and also
                // leaves the metrics empty.
                result = ImmutableMap.copyOf(provider.getMetrics());
            } catch (RuntimeException e) {
                LOG.warn(e, "Metric provider of actor %s failed", actorRef);
            }
        }
        // Assigned even when there is no provider or it failed, so clearing the provider also
        // drops the old metrics at the next refresh.
        customMetrics = result;
    }

    @Override
    public void setProperty(String key, String value) {
        customProperties.put(key, value);
    }

    @Override
    public void clearProperty(String key) {
        customProperties.remove(key);
    }

    @Override
    public void clearAllProperties() {
        customProperties.clear();
    }

    @Override
    public void setMetricProvider(MetricProvider provider) {
        metricProvider = provider;
    }

    @Override
    public void clearMetricProvider() {
        metricProvider = null;
    }

    public CompositeData toJmxCompositeData() throws OpenDataException {
        // Source refs become their id strings because the table keys are strings; refs sharing an
        // id end up in one row.
        Map<String, Object> sourceCounts = new LinkedHashMap<String, Object>();
        for (Map.Entry<ActorRef, Long> entry : messageSourceCounts.entrySet()) {
            sourceCounts.put(entry.getKey().getId(), entry.getValue());
        }
        // Status must be non-null because name() is called on it; up time is read now, so two
        // calls differ while the clock runs.
        Object[] values = {actorRef.getId(), status.name(), getTotalMessagesReceived(), getTotalMessagesSent(),
                getQueueLength(), getUpTime(), getProcessingTime(),
                MetricsTables.toTable(customProperties, SimpleType.STRING), MetricsTables.toTable(customMetrics, SimpleType.STRING),
                MetricsTables.toTable(sourceCounts, SimpleType.LONG)};
        return new CompositeDataSupport(compositeType(), KEYS, values);
    }

    /**
     * A stopped copy of the metrics that toJmxCompositeData gave.
     */
    public static ActorMetrics fromJmxCompositeData(CompositeData data) {
        // Reference and status are rebuilt from the id and name strings written by
        // toJmxCompositeData; a status name that ActorStatus does not know makes valueOf throw.
        ActorMetrics result = new ActorMetrics(new BasicActorRef((String) data.get("actorId")), ActorStatus.valueOf((String) data.get("status")));
        // The constructor started the clock; -1 stops it, so getUpTime returns exactly the
        // recorded figure instead of growing.
        result.runningSince = -1;
        result.upTimeBefore = (Long) data.get("upTime");
        result.totalMessagesReceived.set((Long) data.get("totalMessagesReceived"));
        result.totalMessagesSent.set((Long) data.get("totalMessagesSent"));
        result.queueLength.set((Long) data.get("queueLength"));
        result.processingTime.set((Long) data.get("processingTime"));
        result.customProperties.putAll(MetricsTables.<String>fromTable((TabularData) data.get("customProperties")));
        // Stored as a plain map, not through a provider; a later refreshMetrics with no provider
        // replaces it with an empty map.
        result.customMetrics = MetricsTables.<String>fromTable((TabularData) data.get("customMetrics"));
        for (Map.Entry<String, Long> entry : MetricsTables.<Long>fromTable((TabularData) data.get("messageSourceCounts")).entrySet()) {
            // Each source id is wrapped in a new BasicActorRef, so the counts are keyed by refs
            // built from the id alone.
            result.messageSourceCounts.put(new BasicActorRef(entry.getKey()), entry.getValue());
        }
        return result;
    }

    public static CompositeType compositeType() throws OpenDataException {
        // Matches KEYS position by position: id and status strings, five long figures (received,
        // sent, queue, up time, processing), two string tables and a long table of source counts.
        OpenType<?>[] types = {SimpleType.STRING, SimpleType.STRING, SimpleType.LONG, SimpleType.LONG,
                SimpleType.LONG, SimpleType.LONG, SimpleType.LONG,
                MetricsTables.tableType(SimpleType.STRING), MetricsTables.tableType(SimpleType.STRING),
                MetricsTables.tableType(SimpleType.LONG)};
        // KEYS serve as both the item names and the item descriptions.
        return new CompositeType("ActorMetrics", "Metrics of an actor", KEYS, KEYS, types);
    }

    @Override
    public String toString() {
        return "ActorMetrics[" + actorRef + ", received=" + getTotalMessagesReceived() + ", sent=" + getTotalMessagesSent()
                + ", queue=" + getQueueLength() + "]";
    }

    /**
     * Maps as open-type tables of key and value rows.
     */
    static class MetricsTables {
        static TabularType tableType(SimpleType<?> valueType) throws OpenDataException {
            // Row and table type names embed the value type name; for SimpleType.LONG they are
            // Entryjava.lang.Long and Mapjava.lang.Long.
            CompositeType rowType = new CompositeType("Entry" + valueType.getTypeName(), "A key and its value",
                    new String[] {"key", "value"}, new String[] {"key", "value"}, new OpenType<?>[] {SimpleType.STRING, valueType});
            // The key column indexes the table, so each key appears in at most one row.
            return new TabularType("Map" + valueType.getTypeName(), "Keys and values", rowType, new String[] {"key"});
        }

        /**
         * Builds one row per map entry, and an empty map gives an empty table; a value that is not
         * of valueType makes CompositeDataSupport throw OpenDataException.
         */
        static TabularData toTable(Map<String, ?> map, SimpleType<?> valueType) throws OpenDataException {
            TabularType type = tableType(valueType);
            TabularDataSupport result = new TabularDataSupport(type);
            for (Map.Entry<String, ?> entry : map.entrySet()) {
                result.put(new CompositeDataSupport(type.getRowType(), new String[] {"key", "value"}, new Object[] {entry.getKey(), entry.getValue()}));
            }
            return result;
        }

        @SuppressWarnings("unchecked")
        static <T> Map<String, T> fromTable(TabularData table) {
            Map<String, T> result = new LinkedHashMap<String, T>();
            for (Object row : table.values()) {
                CompositeData data = (CompositeData) row;
                result.put((String) data.get("key"), (T) data.get("value"));
            }
            return result;
        }
    }
}
