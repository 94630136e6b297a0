/*
 * Checks that each inbound control operation on a venue produces exactly the matching outbound
 * notification. Before each test, fresh recording outbound controls are installed on the two
 * inherited venues. A test then performs one operation, often after clearing notices caused by its
 * own setup, and polls until the recorded call list equals the expected list. Because list
 * equality is exact, an extra, missing or out-of-order notification keeps the assertion failing
 * until the timeout. CallRecord supplies the value equality this comparison needs.
 */
package monterey.venue;

import com.google.common.base.Objects;
import com.google.common.base.Predicates;
import com.google.common.base.Suppliers;

import example.qa.controllable.ControllableActor;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import monterey.actor.ActorRef;
import monterey.actor.ActorSpec;
import monterey.test.TestUtils;
import monterey.venue.jms.spi.Broker;
import monterey.venue.management.BrokerId;
import monterey.venue.management.TransitionId;
import monterey.venue.management.VenueOutboundControl;

import org.testng.Assert;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

public class VenueOutboundControlTest extends AbstractMultiVenueMultiBrokerTest {

    /**
     * Ten seconds, the polling limit passed to every assertEventually call here.
     */
    private static final long TIMEOUT = 10000L;
    protected long TIMEOUT_MS = 2000;
    
    private RecordingVenueOutboundControl outboundControl1;
    private RecordingVenueOutboundControl outboundControl2;

    @Override  
    @BeforeMethod(alwaysRun=true)
    public void setUp() throws Exception {
        super.setUp();
        // New recorders are made for every test method, so the lists compared below never hold
        // calls from an earlier test.
        outboundControl1 = new RecordingVenueOutboundControl();
        outboundControl2 = new RecordingVenueOutboundControl();
        venue1.setVenueOutboundControl(outboundControl1);
        venue2.setVenueOutboundControl(outboundControl2);
    }

    @Test
    public void testVenueShutdownGivesOutboundNotification() throws Exception {
        TransitionId transitionId = TransitionId.nextTransitionId();
        venue1.getInboundControl().shutdown(transitionId);
        // Suppliers.ofInstance hands the same live list to each poll, so the check sees calls that
        // venue threads add after this line. The expected list holds only the shutdown record, so
        // no other call may have been recorded since the recorder was installed.
        TestUtils.assertEventually(Suppliers.ofInstance(outboundControl1.calls), 
                Predicates.equalTo(Arrays.asList(
                        new CallRecord("onVenueShuttingDown", new Object[] {transitionId})
                        )), 
                TIMEOUT);
    }

    @Test
    public void testVenueShutdownGivesOutboundNotificationForTerminatedActors() throws Exception {
        ActorRef actorRef = newActor(venue1, new ActorSpec(ControllableActor.class.getName(), "actor1", "descr", Collections.<String, Object>emptyMap(), ActorSpec.ActorMovability.IMMOVABLE));
        // Clearing drops the notice from creating the actor, so only calls caused by the shutdown
        // are compared.
        outboundControl1.calls.clear();
        
        TransitionId transitionId = TransitionId.nextTransitionId();
        // The expected termination id is the shutdown id with "-1" appended as text, so an id of 5
        // gives 5-1. The shutdown notice must come first and the actor termination second.
        TransitionId subTransitionId = new TransitionId(transitionId.getId()+"-1");
        venue1.getInboundControl().shutdown(transitionId);
        TestUtils.assertEventually(Suppliers.ofInstance(outboundControl1.calls), 
                Predicates.equalTo(Arrays.asList(
                        new CallRecord("onVenueShuttingDown", new Object[] {transitionId}),
                        new CallRecord("onActorTerminated", new Object[] {subTransitionId, actorRef})
                        )), 
                TIMEOUT);
    }
    
    @Test
    public void testCreateActorGivesOutboundNotification() throws Exception {
        String actorId = "actor1";
        ActorSpec actorSpec = new ActorSpec(ControllableActor.class.getName(), "myactor");
        // The id is set on the spec before creation; the expected record then uses the reference
        // that the create call returned.
        actorSpec.setId(actorId);
        
        TransitionId transitionId = TransitionId.nextTransitionId();
        ActorRef actorRef = venue1.getInboundControl().createActor(transitionId, "pojo", actorSpec);
        TestUtils.assertEventually(Suppliers.ofInstance(outboundControl1.calls), 
                Predicates.equalTo(Arrays.asList(
                        new CallRecord("onActorCreated", new Object[] {transitionId, actorRef})
                        )), 
                TIMEOUT);
    }

    @Test
    public void testTerminateActorGivesOutboundNotification() throws Exception {
        ActorRef actorRef = newActor(venue1, "actor1");
        // Discards the creation notice so the list holds only the termination record.
        outboundControl1.calls.clear();
        
        TransitionId transitionId = TransitionId.nextTransitionId();
        venue1.getInboundControl().terminateActor(transitionId, actorRef, true);
        TestUtils.assertEventually(Suppliers.ofInstance(outboundControl1.calls), 
                Predicates.equalTo(Arrays.asList(
                        new CallRecord("onActorTerminated", new Object[] {transitionId, actorRef})
                        )), 
                TIMEOUT);
    }

    @Test
    public void testMigrateActorGivesOutboundNotification() throws Exception {
        ActorRef actorRef = newActor(venue1, "actor1");
        outboundControl1.calls.clear();
        
        TransitionId transitionId = TransitionId.nextTransitionId();
        // The move spans both venues: venue1 must report the move-out and venue2 the move-in, and
        // both records carry the same transition id and actor reference.
        venue1.getInboundControl().moveOutActor(transitionId, actorRef, venue2.getId());
        TestUtils.assertEventually(Suppliers.ofInstance(outboundControl1.calls), 
                Predicates.equalTo(Arrays.asList(
                        new CallRecord("onActorMoveOutComplete", new Object[] {transitionId, actorRef})
                        )), 
                TIMEOUT);
        
        TestUtils.assertEventually(Suppliers.ofInstance(outboundControl2.calls), 
                Predicates.equalTo(Arrays.asList(
                        new CallRecord("onActorMoveInComplete", new Object[] {transitionId, actorRef})
                        )), 
                TIMEOUT);
    }
    
    @Test
    public void testSwitchoverBrokerGivesOutboundNotification() throws Exception {
        // Confirms that broker1 is the primary, so switching to broker2 is a real change and
        // onBrokerSwitchedOver names the new primary.
        Assert.assertEquals(venue1.getInboundControl().getPrimaryBroker(), broker1.getId());
        outboundControl1.calls.clear();
        
        TransitionId transitionId = TransitionId.nextTransitionId();
        venue1.getInboundControl().switchoverPrimaryBroker(transitionId, broker2.getId());
        TestUtils.assertEventually(Suppliers.ofInstance(outboundControl1.calls), 
                Predicates.equalTo(Arrays.asList(
                        new CallRecord("onBrokerSwitchedOver", new Object[] {transitionId, broker2.getId()})
                        )), 
                TIMEOUT);
    }
    
    @Test
    public void testRemoveBrokerGivesOutboundNotification() throws Exception {
        Assert.assertEquals(venue1.getInboundControl().getPrimaryBroker(), broker1.getId());
        outboundControl1.calls.clear();
        
        TransitionId transitionId = TransitionId.nextTransitionId();
        // broker2 is not the primary here, as checked above, so this removes a secondary broker.
        venue1.getInboundControl().removeBroker(transitionId, broker2.getId());
        TestUtils.assertEventually(Suppliers.ofInstance(outboundControl1.calls), 
                Predicates.equalTo(Arrays.asList(
                        new CallRecord("onBrokerRemoved", new Object[] {transitionId, broker2.getId()})
                        )), 
                TIMEOUT);
    }
    
    @Test
    public void testAddBrokerGivesOutboundNotification() throws Exception {
        // broker3 is created from the inherited factory just for this test; clearing afterwards
        // drops any notices its creation caused.
        Broker broker3 = brokerFactory.newBroker();
        outboundControl1.calls.clear();
        
        TransitionId transitionId = TransitionId.nextTransitionId();
        venue1.getInboundControl().addBroker(transitionId, broker3.getId());
        TestUtils.assertEventually(Suppliers.ofInstance(outboundControl1.calls), 
                Predicates.equalTo(Arrays.asList(
                        new CallRecord("onBrokerAdded", new Object[] {transitionId, broker3.getId()})
                        )), 
                TIMEOUT);
    }

    /**
     * Records every outbound callback as a CallRecord holding the method name and its arguments in
     * order, without acting on it. The CopyOnWriteArrayList lets venue threads append while the
     * test thread reads and compares the list.
     */
    private static class RecordingVenueOutboundControl implements VenueOutboundControl {
        /**
         * Package-visible so the tests can read and clear it directly.
         */
        final List<CallRecord> calls = new CopyOnWriteArrayList<CallRecord>();
        
        public void requestNewActor(ActorSpec spec) { 
            calls.add(new CallRecord("requestNewActor", new Object[] {spec})); 
        }
        
        @Override
        public void onVenueStarted(TransitionId transitionId) { 
            calls.add(new CallRecord("onVenueStarted", new Object[] {transitionId})); 
        }
        
        @Override
        public void onBrokerSwitchedOver(TransitionId transitionId, BrokerId newPrimaryBroker) { 
            calls.add(new CallRecord("onBrokerSwitchedOver", new Object[] {transitionId, newPrimaryBroker})); 
        }
        
        @Override
        public void onBrokerAdded(TransitionId transitionId, BrokerId brokerId) { 
            calls.add(new CallRecord("onBrokerAdded", new Object[] {transitionId, brokerId})); 
        }
        
        @Override
        public void onBrokerRemoved(TransitionId transitionId, BrokerId brokerId) { 
            calls.add(new CallRecord("onBrokerRemoved", new Object[] {transitionId, brokerId})); 
        }
        
        @Override
        public void onActorCreated(TransitionId transitionId, ActorRef actorRef) { 
            calls.add(new CallRecord("onActorCreated", new Object[] {transitionId, actorRef})); 
        }
        
        @Override
        public void onActorTerminated(TransitionId transitionId, ActorRef actorRef) { 
            calls.add(new CallRecord("onActorTerminated", new Object[] {transitionId, actorRef})); 
        }
        
        @Override
        public void onActorMoveOutComplete(TransitionId transitionId, ActorRef actorRef) { 
            calls.add(new CallRecord("onActorMoveOutComplete", new Object[] {transitionId, actorRef})); 
        }
        
        @Override
        public void onActorMoveInComplete(TransitionId transitionId, ActorRef actorRef) { 
            calls.add(new CallRecord("onActorMoveInComplete", new Object[] {transitionId, actorRef})); 
        }
        
        public void onVenueShuttingDown(TransitionId transitionId) {
            calls.add(new CallRecord("onVenueShuttingDown", new Object[] {transitionId}));
        }
        
        @Override
        public void onTransitionError(TransitionId transitionId, Throwable cause) { 
            calls.add(new CallRecord("onTransitionError", new Object[] {transitionId, cause})); 
        }
    }
    
    /**
     * Value object for one recorded call; two records are equal when their method names match and
     * their argument arrays are equal element by element.
     */
    private static class CallRecord {
        final String method;
        final Object[] args;
        
        CallRecord(String method, Object[] args) {
            this.method = method;
            this.args = args;
        }
        
        @Override
        public int hashCode() {
            // Hashes the array by content, matching equals; hashing the array object itself would
            // give different codes for equal records.
            return Objects.hashCode(method, Arrays.hashCode(args));
        }
        
        @Override
        public boolean equals(Object o) {
            return (o instanceof CallRecord) && method.equals(((CallRecord)o).method) && Arrays.equals(args, ((CallRecord)o).args);
        }
        
        @Override
        public String toString() {
            // Gives a readable form such as onBrokerAdded([t, b]), so a mismatch between lists can
            // be read.
            return method+"("+Arrays.toString(args)+")";
        }
    }
}
