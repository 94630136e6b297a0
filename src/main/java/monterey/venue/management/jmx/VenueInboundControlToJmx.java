/*
 * Gives a manager the typed VenueInboundControl view of a venue, given its VenueControllerMBean,
 * with each call going to one bean operation. Typed ids go out as strings through getId and come
 * back wrapped in new BasicActorRef or BrokerId objects. Metrics come back from open data through
 * the fromJmxCompositeData factories. The venue id is supplied at construction instead of being
 * asked of the bean.
 */
package monterey.venue.management.jmx;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.management.openmbean.CompositeData;

import monterey.actor.ActorRef;
import monterey.actor.ActorSpec;
import monterey.actor.ActorSpec.ActorMovability;
import monterey.venue.management.BasicActorRef;
import monterey.venue.management.BrokerId;
import monterey.venue.management.NodeDescriptions;
import monterey.venue.management.TransitionId;
import monterey.venue.management.VenueId;
import monterey.venue.management.VenueInboundControl;
import monterey.venue.management.metrics.ActorMetrics;
import monterey.venue.management.metrics.VenueMetrics;

/**
 * The inbound control of a venue reached through its MBean: each call goes through the MBean once.
 */
public class VenueInboundControlToJmx implements VenueInboundControl {

    /**
     * Held here, so getVenueId makes no call to the bean.
     */
    private final VenueId venueId;
    private final VenueControllerMBean mbean;

    public VenueInboundControlToJmx(VenueId venueId, VenueControllerMBean mbean) {
        this.venueId = venueId;
        this.mbean = mbean;
    }

    @Override
    public VenueId getVenueId() {
        return venueId;
    }

    @Override
    public List<String> getActorIds() {
        // Copied into a new mutable list, so the caller's changes don't reach the bean.
        List<String> result = new ArrayList<String>();
        for (String id : mbean.getActorIds()) {
            result.add(id);
        }
        return result;
    }

    @Override
    public Set<ActorRef> getActorRefs() {
        // The refs are new BasicActorRef objects built from the ids alone, not the ref objects the
        // venue holds.
        return toRefs(mbean.getActorIds());
    }

    @Override
    public Set<ActorRef> getActorsMatching(ActorMovability movability) {
        // Sends the enum's name, which the bean side turns back with valueOf, so the constants
        // must match on both sides.
        return toRefs(mbean.getActorsMatching(movability.name()));
    }

    private static Set<ActorRef> toRefs(String[] ids) {
        // LinkedHashSet keeps the order in which the bean returned the ids.
        Set<ActorRef> result = new LinkedHashSet<ActorRef>();
        for (String id : ids) {
            result.add(new BasicActorRef(id));
        }
        return result;
    }

    @Override
    public boolean hasActor(ActorRef actorRef) {
        return mbean.hasActor(actorRef.getId());
    }

    @Override
    public BrokerId getPrimaryBroker() {
        String id = mbean.getPrimaryBroker();
        // A null from the bean means no primary broker and stays null.
        return (id == null) ? null : new BrokerId(id);
    }

    @Override
    public List<BrokerId> getBrokers() {
        List<BrokerId> result = new ArrayList<BrokerId>();
        for (String id : mbean.getBrokers()) {
            result.add(new BrokerId(id));
        }
        return result;
    }

    @Override
    public boolean isRunning() {
        return mbean.isRunning();
    }

    @Override
    public void addBroker(TransitionId transitionId, BrokerId brokerId) {
        mbean.addBroker(transitionId.getId(), brokerId.getId());
    }

    @Override
    public void removeBroker(TransitionId transitionId, BrokerId brokerId) {
        mbean.removeBroker(transitionId.getId(), brokerId.getId());
    }

    @Override
    public void switchoverPrimaryBroker(TransitionId transitionId, BrokerId brokerId) {
        mbean.switchoverPrimaryBroker(transitionId.getId(), brokerId.getId());
    }

    @Override
    public void moveOutActor(TransitionId transitionId, ActorRef actorRef, VenueId targetVenueId) {
        mbean.moveOutActor(transitionId.getId(), actorRef.getId(), targetVenueId.getId());
    }

    @Override
    public void terminateActor(TransitionId transitionId, ActorRef actorRef, boolean force) {
        mbean.terminateActor(transitionId.getId(), actorRef.getId(), force);
    }

    @Override
    public ActorRef createActor(TransitionId transitionId, String factoryName, ActorSpec spec) {
        String id = mbean.createActor(transitionId.getId(), factoryName, spec);
        // A null id means the venue made no actor, and it is passed on as null.
        return (id == null) ? null : new BasicActorRef(id);
    }

    @Override
    public void injectActorMessage(ActorRef actorRef, Object payload, ActorRef pseudoSenderRef) {
        // A null pseudo sender crosses as a null string, which VenueController turns back into
        // null.
        mbean.injectActorMessage(actorRef.getId(), payload, (pseudoSenderRef == null) ? null : pseudoSenderRef.getId());
    }

    @Override
    public void start(TransitionId transitionId) {
        mbean.start(transitionId.getId());
    }

    @Override
    public void shutdown(TransitionId transitionId) {
        mbean.shutdown(transitionId.getId());
    }

    @Override
    public NodeDescriptions.VenueDescription getVenueDescription() {
        return mbean.getVenueDescription();
    }

    @Override
    public ActorMetrics getActorMetrics(ActorRef actorRef) {
        CompositeData data = mbean.getActorMetrics(actorRef.getId());
        // A null composite means the venue has no metrics for that actor.
        return (data == null) ? null : ActorMetrics.fromJmxCompositeData(data);
    }

    @Override
    public Map<ActorRef, ActorMetrics> getAllActorMetrics() {
        Map<ActorRef, ActorMetrics> result = new LinkedHashMap<ActorRef, ActorMetrics>();
        // Each table row is rebuilt and keyed by the ref its metrics carry, not by the table
        // index. LinkedHashMap keeps the table's iteration order, and a later row with the same
        // ref replaces an earlier one.
        for (Object row : mbean.getAllActorMetrics().values()) {
            ActorMetrics metrics = ActorMetrics.fromJmxCompositeData((CompositeData) row);
            result.put(metrics.getActorRef(), metrics);
        }
        return result;
    }

    @Override
    public VenueMetrics getVenueMetrics() {
        return VenueMetrics.fromJmxCompositeData(mbean.getVenueMetrics());
    }

    @Override
    public void setActorMetricsMessageSourceCountingEnablement(boolean enabled) {
        mbean.setActorMetricsMessageSourceCountingEnablement(enabled);
    }

    @Override
    public void setBrokerType(String brokerType, Map<String, String> properties) {
        mbean.setBrokerType(brokerType, properties);
    }
}
