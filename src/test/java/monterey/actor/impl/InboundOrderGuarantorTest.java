/*
 * Tests InboundOrderGuarantor, which takes direct and published messages from a broker, passes
 * them to a RecordingMessageListener, and keeps them in order when a sender's route moves. When
 * firstFromNew arrives before lastFromOld, messages on the new route are expected to be held until
 * lastFromOld arrives on that same stream. A stream is one sender on the direct path or one sender
 * on one topic. Handwritten tests replay fixed arrival orders, including overlapping moves, and
 * check which payloads have reached the listener at each point. Randomised tests split numbered
 * messages into per-route groups and send them in a random interleaving, sometimes chaining
 * guarantors with drainAndRedirectTo. They then check that no changeover is left active and that
 * payloads 0..N-1 arrived in order.
 */
package monterey.actor.impl;

import static monterey.actor.impl.MessageTestUtil.newFirstFromNew;
import static monterey.actor.impl.MessageTestUtil.newFirstViaNew;
import static monterey.actor.impl.MessageTestUtil.newLastFromOld;
import static monterey.actor.impl.MessageTestUtil.newLastViaOld;
import static monterey.actor.impl.MessageTestUtil.newMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import monterey.actor.ActorRef;
import monterey.actor.impl.MessageTestUtil.Message;
import monterey.actor.impl.MessageTestUtil.RecordingMessageListener;
import monterey.logging.Logger;
import monterey.logging.LoggerFactory;
import monterey.test.TestUtils;
import monterey.venue.management.BasicActorRef;
import monterey.venue.management.BrokerId;
import monterey.venue.management.VenueId;

import org.testng.Assert;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

public class InboundOrderGuarantorTest {
    private static final Logger LOG = new LoggerFactory().getLogger(InboundOrderGuarantorTest.class);
    
    /**
     * Recreated for every test by setUp, so recorded messages never carry over between tests.
     */
    private RecordingMessageListener listener;
    private InboundOrderGuarantor guarantor;
    /**
     * Fixed identities used by the helpers below: sender1 is the sender whose routes move, and
     * sender2 is an unrelated sender.
     */
    private BrokerId broker1 = new BrokerId("broker1");
    private ActorRef sender1 = new BasicActorRef("sender1");
    private ActorRef sender2 = new BasicActorRef("sender2");
    private ActorRef selfRef = new BasicActorRef("myactorid");
    private VenueId selfVenueId = new VenueId("myvenueid");
    
    /**
     * alwaysRun makes TestNG run this set-up even when only the Integration group is selected, so
     * those tests also get a fresh guarantor.
     */
    @BeforeMethod(alwaysRun = true)
    public void setUp() throws Exception {
        listener = new RecordingMessageListener();
        guarantor = new InboundOrderGuarantor(selfRef, selfVenueId, listener);
    }
    
    /**
     * msgsReceived records [broker, sender, message] for a direct message and [broker, sender,
     * topic, message] for a published one, so the equality checks that nothing was dropped or
     * swapped.
     */
    @Test
    public void testPassedThroughMessagesPreservesAllFields() throws Exception {
        Message msg1 = newMessage(1, 1);
        Message msg2 = newMessage(2, 1);
        onDirectMessage(broker1, sender1, msg1);
        onPublishedMessage(broker1, sender1, "topic1", msg2);
        Assert.assertEquals(listener.msgsReceived, Arrays.asList(
        		Arrays.asList(broker1, sender1, msg1),
        		Arrays.asList(broker1, sender1, "topic1", msg2)));
    }

    /**
     * Both the direct stream and the topic1 stream see firstFromNew(1->2) first, so msg1 and msg2
     * via route 2 must be held. Once each stream gets lastFromOld, the held messages must reach
     * the listener with the same fields as if they had passed straight through.
     */
    @Test
    public void testBufferedMessagesPreservesAllFields() throws Exception {
        Message msg1 = newMessage(1, 2);
        Message msg2 = newMessage(2, 2);
        Message lastFromOld = newLastFromOld(sender1, 1, 2);
        Message firstFromNew = newFirstFromNew(sender1, 1, 2);
        onDirectMessage(firstFromNew);
        onPublishedMessage("topic1", firstFromNew);
        onDirectMessage(broker1, sender1, msg1);
        onPublishedMessage(broker1, sender1, "topic1", msg2);
        // Nothing delivered yet: the control messages are not recorded by the listener, and both
        // route-2 messages are held.
        Assert.assertEquals(listener.msgsReceived, Collections.emptyList());
        // Now we get back messages from old, should open up buffer
        onDirectMessage(lastFromOld);
        onPublishedMessage("topic1", lastFromOld);
        Assert.assertEquals(listener.msgsReceived, Arrays.asList(
        		Arrays.asList(broker1, sender1, msg1),
        		Arrays.asList(broker1, sender1, "topic1", msg2)));
    }
    
    @Test
    public void testMessagesPassedThroughWhenNoHandovers() throws Exception {
        onDirectMessage(1, 1);
        onPublishedMessage("topic1", 2, 1);
        Assert.assertEquals(listener.payloadsReceived, Arrays.asList(1, 2));
    }

    /**
     * lastFromOld arrives first, so by the time route-2 messages appear the changeover is already
     * complete and nothing needs holding.
     */
    @Test
    public void testMessagesPassedThroughWhenLastFromOldThenFirstFromNew() throws Exception {
        Message lastFromOld = newLastFromOld(sender1, 1, 2);
        Message firstFromNew = newFirstFromNew(sender1, 1, 2);
        onDirectMessage(lastFromOld);
        onPublishedMessage("topic1", lastFromOld);
        onDirectMessage(firstFromNew);
        onPublishedMessage("topic1", firstFromNew);
        onDirectMessage(1, 2);
        onPublishedMessage("topic1", 2, 2);
        Assert.assertEquals(listener.payloadsReceived, Arrays.asList(1, 2));
    }

    /**
     * While waiting for lastFromOld, messages still arriving via the old route 1 must not be held.
     */
    @Test
    public void testMessagesFromOldPassedThroughWhenFirstFromNewReceivedBeforeLastFromOld() throws Exception {
        Message firstFromNew = newFirstFromNew(sender1, 1, 2);
        onDirectMessage(firstFromNew);
        onPublishedMessage("topic1", firstFromNew);
        onDirectMessage(1, 1);
        onPublishedMessage("topic1", 2, 1);
        Assert.assertEquals(listener.payloadsReceived, Arrays.asList(1, 2));
    }

    /**
     * Payloads 3 and 4 via route 2 are held while 1 and 2 via route 1 pass. lastFromOld then
     * releases 3 on the direct stream and 4 on topic1, giving 1,2,3,4.
     */
    @Test
    public void testMessagesFromOldProcessedImmediatelyWhenFirstFromNewOvertookLastFromOld() throws Exception {
        Message lastFromOld = newLastFromOld(sender1, 1, 2);
        Message firstFromNew = newFirstFromNew(sender1, 1, 2);
        onDirectMessage(firstFromNew);
        onPublishedMessage("topic1", firstFromNew);
        onDirectMessage(3, 2);
        onPublishedMessage("topic1", 4, 2);
        onDirectMessage(1, 1);
        onPublishedMessage("topic1", 2, 1);
        Assert.assertEquals(listener.payloadsReceived, Arrays.asList(1, 2));
        onDirectMessage(lastFromOld);
        onPublishedMessage("topic1", lastFromOld);
        Assert.assertEquals(listener.payloadsReceived, Arrays.asList(1, 2, 3, 4));
    }

    /**
     * Two overlapping moves, 1->2 and 2->3, where firstFromNewer (2->3) arrives even before
     * firstFromNew (1->2). Payloads 5, 6 and 7 via route 3 and 3 via route 2 are held, and 1 and 2
     * via route 1 pass. On topic1, lastFromOld lets 4 via route 2 pass at once. lastFromNew then
     * releases 5 and 6 on the direct stream and 7 on topic1, and 8 via route 3 passes, giving
     * 1..8.
     */
    @Test
    public void testBasicMessagesFromOverlappingMovesDontGetMixedUp() throws Exception {
        // Start with two active old routes
        guarantor.setActiveRoute(sender1, null, 1);
        guarantor.setActiveRoute(sender1, "topic1", 1);
        Message lastFromOld = newLastFromOld(sender1, 1, 2);
        Message firstFromNew = newFirstFromNew(sender1, 1, 2);
        // Built with newLastFromOld because it is the last message from route 2 when moving to
        // route 3.
        Message lastFromNew = newLastFromOld(sender1, 2, 3);
        Message firstFromNewer = newFirstFromNew(sender1, 2, 3);
        // Now we start getting messages from new routes (and second new route)
        onDirectMessage(firstFromNewer);
        onDirectMessage(5, 3);
        onPublishedMessage("topic1", firstFromNewer);
        onPublishedMessage("topic1", 7, 3);
        onDirectMessage(6, 3);
        onDirectMessage(firstFromNew);
        onPublishedMessage("topic1", firstFromNew);
		onDirectMessage(3, 2);
        onDirectMessage(1, 1);
        onPublishedMessage("topic1", 2, 1);
        // Messages up to now should have come through
        Assert.assertEquals(listener.payloadsReceived, Arrays.asList(1, 2));
		onDirectMessage(lastFromOld);
		onPublishedMessage("topic1", lastFromOld);
        onPublishedMessage("topic1", 4, 2);
        onDirectMessage(lastFromNew);
        onPublishedMessage("topic1", lastFromNew);
        onPublishedMessage("topic1", 8, 3);
        
        // Once every lastFromOld has arrived, no changeover may remain active. The failure message
        // includes the recorded messages to help diagnose a failure.
        Assert.assertEquals(guarantor.getActiveChangeovers(), Collections.emptyList(),
        	guarantor.getActiveChangeovers() + " : payloads=" + listener.msgsReceived);
        Assert.assertEquals(listener.payloadsReceived, Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8));
    }

    /**
     * Three moves, 1->2, 2->3 and 3->4, whose control messages arrive out of order. On the direct
     * stream, lastFromNew (2->3) arrives before lastFromOld (1->2), so nothing is released until
     * lastFromOld. It then releases 3 followed by 4 and 5, while 9 via route 4 waits for
     * lastFromNewer. topic1 likewise releases 6 and then 7, and 8 passes, ending in 1..9.
     */
    @Test
    public void testOutofOrderRoutesFromMovesDontGetMixedUp() throws Exception {
        // Start with two active old routes
        guarantor.setActiveRoute(sender1, null, 1);
        guarantor.setActiveRoute(sender1, "topic1", 1);
        Message lastFromOld = newLastFromOld(sender1, 1, 2);
        Message firstFromNew = newFirstFromNew(sender1, 1, 2);
        Message lastFromNew = newLastFromOld(sender1, 2, 3);
        Message firstFromNewer = newFirstFromNew(sender1, 2, 3);
        Message lastFromNewer = newLastFromOld(sender1, 3, 4);
        Message firstFromNewest = newFirstFromNew(sender1, 3, 4);
        
        // Now we start getting messages from new routes (and second new route)
        // But we get them in the wrong order
        onDirectMessage(firstFromNew);
        onPublishedMessage("topic1", firstFromNew);
        onDirectMessage(firstFromNewer);
        onDirectMessage(4, 3);
        onPublishedMessage("topic1", firstFromNewer);
        onDirectMessage(firstFromNewest);
        onPublishedMessage("topic1", firstFromNewest);
        onDirectMessage(9, 4);
        onPublishedMessage("topic1", 7, 3);
        onDirectMessage(5, 3);
		onDirectMessage(3, 2);
        onDirectMessage(1, 1);
        onPublishedMessage("topic1", 2, 1);
        // Messages up to now should have come through
        Assert.assertEquals(listener.payloadsReceived, Arrays.asList(1, 2));
        onPublishedMessage("topic1", 6, 2);
		onDirectMessage(lastFromNew);
		onPublishedMessage("topic1", lastFromNew);
		onDirectMessage(lastFromOld);
		onPublishedMessage("topic1", lastFromOld);
        onPublishedMessage("topic1", 8, 3);
		onDirectMessage(lastFromNewer);
		onPublishedMessage("topic1", lastFromNewer);
        Assert.assertEquals(listener.payloadsReceived, Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8, 9));
    }

    
    /**
     * Release happens per stream. Direct lastFromOld frees only the direct message 1, and topic1's
     * message 2 waits for topic1's own lastFromOld. After both, further route-2 messages 3 and 4
     * pass immediately.
     */
    @Test
    public void testMessagesFromNewBufferedWhenFirstFromNewReceivedBeforeLastFromOld() throws Exception {
        Message lastFromOld = newLastFromOld(sender1, 1, 2);
        Message firstFromNew = newFirstFromNew(sender1, 1, 2);
        onDirectMessage(firstFromNew);
        onPublishedMessage("topic1", firstFromNew);
        onDirectMessage(1, 2);
        onPublishedMessage("topic1", 2, 2);
        Assert.assertEquals(listener.msgsReceived.size(), 0);
        onDirectMessage(lastFromOld);
        Assert.assertEquals(listener.payloadsReceived, Arrays.asList(1));
		onPublishedMessage("topic1", lastFromOld);
        Assert.assertEquals(listener.payloadsReceived, Arrays.asList(1, 2));
        onDirectMessage(3, 2);
        onPublishedMessage("topic1", 4, 2);
        Assert.assertEquals(listener.payloadsReceived, Arrays.asList(1, 2, 3, 4));
    }
    

    /**
     * Holding is keyed by sender and topic, so sender2 on either path and sender1 on topic2 pass
     * while sender1's direct and topic1 streams are waiting.
     */
    @Test
    public void testBufferingDoesNotAffectInboundFromUnrelatedSenders() throws Exception {
        Message firstFromNew = newFirstFromNew(sender1, 1, 2);
        onDirectMessage(firstFromNew);
        onPublishedMessage("topic1", firstFromNew);
        // Send from unrelated senders; should pass straight through
        onDirectMessage(broker1, sender2, newMessage(1, 1));
        onPublishedMessage(broker1, sender2, "topic1", newMessage(2, 1));
        // publish from unrelated topic
        onPublishedMessage("topic2", newMessage(3, 1));
        Assert.assertEquals(listener.payloadsReceived, Arrays.asList(1, 2, 3));
    }

    /**
     * Same ordering as the lastFromOld/firstFromNew case, using the Via variants of the control
     * messages.
     */
    @Test
    public void testMessagesPassedThroughWhenLastViaOldThenFirstViaNew() throws Exception {
        Message lastViaOld = newLastViaOld(sender1, 1, 2);
        Message firstViaNew = newFirstViaNew(sender1, 1, 2);
        onDirectMessage(lastViaOld);
        onPublishedMessage("topic1", lastViaOld);
        onDirectMessage(firstViaNew);
        onPublishedMessage("topic1", firstViaNew);
        onDirectMessage(1, 2);
        onPublishedMessage("topic1", 2, 2);
        Assert.assertEquals(listener.payloadsReceived, Arrays.asList(1, 2));
    }

    @Test
    public void testMessagesFromOldPassedThroughWhenFirstViaNewReceivedBeforeLastViaOld() throws Exception {
        Message firstViaNew = newFirstFromNew(sender1, 1, 2);
        onDirectMessage(firstViaNew);
        onPublishedMessage("topic1", firstViaNew);
        onDirectMessage(1, 1);
        onPublishedMessage("topic1", 2, 1);
        Assert.assertEquals(listener.payloadsReceived, Arrays.asList(1, 2));
    }

    @Test
    public void testMessagesFromOldProcessedImmediatelyWhenFirstViaNewOvertookLastViaOld() throws Exception {
        Message lastViaOld = newLastFromOld(sender1, 1, 2);
        Message firstViaNew = newFirstFromNew(sender1, 1, 2);
        onDirectMessage(firstViaNew);
        onPublishedMessage("topic1", firstViaNew);
        onDirectMessage(3, 2);
        onPublishedMessage("topic1", 4, 2);
        onDirectMessage(1, 1);
        onPublishedMessage("topic1", 2, 1);
        Assert.assertEquals(listener.payloadsReceived, Arrays.asList(1, 2));
        onDirectMessage(lastViaOld);
        onPublishedMessage("topic1", lastViaOld);
        Assert.assertEquals(listener.payloadsReceived, Arrays.asList(1, 2, 3, 4));
    }

    @Test
    public void testMessagesFromNewBufferedWhenFirstViaNewReceivedBeforeLastViaOld() throws Exception {
        Message lastViaOld = newLastFromOld(sender1, 1, 2);
        Message firstViaNew = newFirstFromNew(sender1, 1, 2);
        onDirectMessage(firstViaNew);
        onPublishedMessage("topic1", firstViaNew);
        onDirectMessage(1, 2);
        onPublishedMessage("topic1", 2, 2);
        Assert.assertEquals(listener.msgsReceived.size(), 0);
        onDirectMessage(lastViaOld);
        Assert.assertEquals(listener.payloadsReceived, Arrays.asList(1));
		onPublishedMessage("topic1", lastViaOld);
        Assert.assertEquals(listener.payloadsReceived, Arrays.asList(1, 2));
        onDirectMessage(3, 2);
        onPublishedMessage("topic1", 4, 2);
        Assert.assertEquals(listener.payloadsReceived, Arrays.asList(1, 2, 3, 4));
    }
    

    /**
     * After drainAndRedirectTo, new messages go only to the new delegate, and the original
     * listener receives nothing.
     */
    @Test
    public void testDrainAndRedirectPassesNewMessagesToNewDelegate() throws Exception {
        RecordingMessageListener newListener = new RecordingMessageListener();
        guarantor.drainAndRedirectTo(newListener);
        onDirectMessage(1, 1);
        onPublishedMessage("topic1", 2, 1);
        Assert.assertEquals(newListener.payloadsReceived, Arrays.asList(1, 2));
        Assert.assertEquals(listener.payloadsReceived, Arrays.asList());
    }

    /**
     * After a drain, control messages are expected to reach the new delegate as ordinary payloads
     * rather than being consumed.
     */
    @Test
    public void testDrainAndRedirectPassesNewControlMessagesToNewDelegate() throws Exception {
        Message lastFromOld = newLastFromOld(sender1, 1, 2);
        Message firstFromNew = newFirstFromNew(sender1, 1, 2);
        RecordingMessageListener newListener = new RecordingMessageListener();
        guarantor.drainAndRedirectTo(newListener);
        onDirectMessage(lastFromOld);
        onDirectMessage(firstFromNew);
        Assert.assertEquals(newListener.payloadsReceived, Arrays.asList(lastFromOld.payload, firstFromNew.payload));
        Assert.assertEquals(listener.payloadsReceived, Arrays.asList());
    }

    /**
     * Draining flushes what was held, firstFromNew and then payload 2, to the new delegate in
     * arrival order. Later messages 1, 3 and lastFromOld then pass straight through, so any
     * reordering becomes the new delegate's job.
     */
    @Test
    public void testDrainAndRedirectSendsBufferedMessagesAlongWithControlMessages() throws Exception {
        Message lastFromOld = newLastFromOld(sender1, 1, 2);
        Message firstFromNew = newFirstFromNew(sender1, 1, 2);
        onDirectMessage(firstFromNew);
        onDirectMessage(2, 2);
        RecordingMessageListener newListener = new RecordingMessageListener();
        guarantor.drainAndRedirectTo(newListener);
        Assert.assertEquals(newListener.payloadsReceived, Arrays.asList(firstFromNew.payload, 2));
        
        // Put new messages through
        onDirectMessage(1, 1);
        Assert.assertEquals(newListener.payloadsReceived, Arrays.asList(firstFromNew.payload, 2, 1));
        onDirectMessage(3, 2);
        Assert.assertEquals(newListener.payloadsReceived, Arrays.asList(firstFromNew.payload, 2, 1, 3));
        
        // Put final control message through
        onDirectMessage(lastFromOld);
        Assert.assertEquals(newListener.payloadsReceived, 
        		Arrays.asList(firstFromNew.payload, 2, 1, 3, lastFromOld.payload));
    }

    /**
     * The int overloads build a message with newMessage(payload, viaRouteId). The Message-only
     * overloads default to broker1 and sender1.
     */
    private void onDirectMessage(int payload, int viaRouteId) {
        Message msg = newMessage(payload, viaRouteId);
        onDirectMessage(msg);
    }
    
    private void onPublishedMessage(String topicName, int payload, int viaRouteId) {
        Message msg = newMessage(payload, viaRouteId);
        onPublishedMessage(topicName, msg);
    }

    private void onDirectMessage(Message msg) {
    	guarantor.onDirectMessage(broker1, sender1, 
                msg.payload, msg.properties);
    }

    private void onPublishedMessage(String topicName, Message msg) {
    	guarantor.onPublishedMessage(broker1, sender1, 
                topicName, msg.payload, msg.properties);
    }

    private void onDirectMessage(BrokerId brokerId, ActorRef senderRef, Message msg) {
    	guarantor.onDirectMessage(brokerId, senderRef, 
                msg.payload, msg.properties);
    }

    private void onPublishedMessage(BrokerId brokerId, ActorRef senderRef, String topicName, Message msg) {
    	guarantor.onPublishedMessage(brokerId, senderRef, 
                topicName, msg.payload, msg.properties);
    }

    /**
     * Repeated because the run is random. With a drain probability of 0.9, most loop steps add
     * another guarantor to the chain, while 2 groups of 2 messages still have to get through.
     */
    @Test(invocationCount=10)
    public void testMessagesFromOutofOrderMovesDontGetMixedUpWhenDraining() throws Exception {
        assertMessagesFromOverlappingMovesDontGetMixedUp(2, 2, 0.9);
    }

    @Test(invocationCount=10)
    public void testMessagesFromSmallOutofOrderMovesDontGetMixedUp() throws Exception {
        assertMessagesFromOverlappingMovesDontGetMixedUp(1, 10);
    }

    @Test
    public void testMessagesFromOutofOrderMovesDontGetMixedUp() throws Exception {
        assertMessagesFromOverlappingMovesDontGetMixedUp(1, 100);
    }

    /**
     * Larger runs are placed in the Integration group to keep the default suite short.
     */
    @Test(groups="Integration")
    public void testManyGroupsFromOutofOrderMovesDontGetMixedUp() throws Exception {
        assertMessagesFromOverlappingMovesDontGetMixedUp(1, 1000);
    }

    @Test(groups="Integration")
    public void testManyMessagesFromOverlappingMovesDontGetMixedUp() throws Exception {
        assertMessagesFromOverlappingMovesDontGetMixedUp(100, 20);
    }

    public void assertMessagesFromOverlappingMovesDontGetMixedUp(int messagesPerGroup, int numGroups) throws Exception {
    	assertMessagesFromOverlappingMovesDontGetMixedUp(messagesPerGroup, numGroups, 0);
    }
    	
    /**
     * Messages always enter through the first guarantor via the helpers. Each drained guarantor
     * then redirects to its successor, so later messages pass down the chain to the newest
     * guarantor, whose delegate is listener.
     */
    public void assertMessagesFromOverlappingMovesDontGetMixedUp(int messagesPerGroup, int numGroups, double probabilityOfDrain) throws Exception {
        InboundOrderGuarantor lastGuarantor = guarantor;
        
        List<InboundOrderGuarantor> guarantorChain = new ArrayList<InboundOrderGuarantor>();
        guarantorChain.add(guarantor);
        
        // Start with an active old route
        guarantor.setActiveRoute(sender1, null, 1);

        List<MessagesInRoute> groups = new ArrayList<MessagesInRoute>(numGroups);
        for (int i=0, j=0; i < numGroups; i++, j+=messagesPerGroup) {
        	// Group i leaves old route i, sends ids starting at i*messagesPerGroup via route i+1,
        	// and ends with lastFromOld (i+1 -> i+2). The first group sends no firstFromNew
        	// because route 1 is already active. The last group sends no lastFromOld, so its route
        	// stays active. Example with 2 per group and 3 groups: route 1 carries 0 and 1, route
        	// 2 carries 2 and 3, and route 3 carries 4 and 5.
        	groups.add(new MessagesInRoute(sender1, i, j, messagesPerGroup, (i != 0), (i != numGroups-1)));
        }
        
        while (groups.size() > 0) {
        	// Rounding random*size can give size itself, so it is clamped to the last index. For
        	// size 4, any draw of 3.5 or more picks index 3.
        	int idx = (int) Math.min(Math.round(Math.random()*groups.size()), groups.size()-1);
        	MessagesInRoute group = groups.get(idx);
        	// A drain step uses up the iteration without sending anything for the chosen group.
        	if (Math.random() < probabilityOfDrain) {
        		InboundOrderGuarantor nextGuarantor = new InboundOrderGuarantor(selfRef, selfVenueId, listener);
        		lastGuarantor.drainAndRedirectTo(nextGuarantor);
        		guarantorChain.add(nextGuarantor);
        		lastGuarantor = nextGuarantor;
        	} else {
	        	// A group is removed only once sendSomeMessages reports that its final step is
	        	// done, so every group eventually sends everything.
	        	if (group.sendSomeMessages()) {
	        		groups.remove(group);
	        	}
        	}
        }
        
        for (int i = 0; i < guarantorChain.size(); i++) {
        	InboundOrderGuarantor g = guarantorChain.get(i);
            Assert.assertEquals(g.getActiveChangeovers().size(), 0,
                	"chain " + i + "; " + g.getActiveChangeovers() + ";  payloads=" + listener.msgsReceived);
        }
        // Every message must arrive exactly once and in id order 0..N-1, however the groups were
        // interleaved.
        Assert.assertEquals(listener.payloadsReceived.size(), messagesPerGroup*numGroups);
        int i = 0;
        for (Object o : listener.payloadsReceived) {
        	Assert.assertEquals(o, i++);
        }
    }
    
    /**
     * position holds the progress: -1 means firstFromNew is still to send, 0..count-1 is the next
     * message index, count means only the final control step remains, and count+1 means finished.
     */
    private class MessagesInRoute implements Callable<Boolean> {
    	// Sends one route's messages in random-sized batches: firstFromNew (if wanted),
    	// then the messages via myRouteId, then lastFromOld (if wanted)
    	
    	int position;
    	final int oldRouteId, myRouteId, nextRouteId;
    	final int firstMsgId, count;
    	final ActorRef sender;
    	final boolean sendFirstFromNew, sendLastFromOld;
    	
    	/**
    	 * Route index i gives old route i, own route i+1 and next route i+2, so adjacent groups
    	 * share the route that links their moves.
    	 */
    	MessagesInRoute(ActorRef sender, int routeIndex, int firstMsgId, int count, boolean sendFirstFromNew, boolean sendLastFromOld) {
    		this.sender = sender;
    		this.oldRouteId = routeIndex;
    		this.myRouteId = routeIndex+1;
    		this.nextRouteId = routeIndex+2;
    		this.firstMsgId = firstMsgId;
    		this.count = count;
    		this.sendFirstFromNew = sendFirstFromNew;
    		this.sendLastFromOld = sendLastFromOld;
    		this.position = sendFirstFromNew ? -1 : 0;
    	}
    	
    	/**
    	 * Keeps sending batches, sleeping 100 ms between them, until sendSomeMessages reports
    	 * completion.
    	 */
    	@Override public Boolean call() {
    		while (!sendSomeMessages())
    			TestUtils.sleep(100l);
			return true;
    	}
    	
    	public boolean sendSomeMessages() {
			// Batch size is random*count divided by a divisor between 0.1 and 10.1. For count 100
			// with draws of 0.5 and 0.05, that is 50/0.6, about 83. The result is then forced to
			// at least 1.
			int num = (int) Math.round(Math.random()*count / (0.1 + 10*Math.random()));
			num = Math.max(num, 1);
			// Calling again after position reached count+1 is an error.
			if (position > count) {
				throw new IllegalStateException("No more messages to send");
			}
			// firstFromNew counts as one message of this batch.
			if (position < 0) {
				LOG.info("Sending firstFromNew for " + oldRouteId + "->" + myRouteId);
				onDirectMessage(newFirstFromNew(sender, oldRouteId, myRouteId));
				position++;
				num--;
			}
			// The logged number can exceed the messages actually sent when the batch is larger
			// than what remains.
			LOG.info("Sending " + (position < count ? num : 0) + " msgs via route " + myRouteId + " starting at " + (firstMsgId+position));
			while (num > 0 && position < count) {
				onDirectMessage(firstMsgId + position, myRouteId);
				position++;
				num--;
			}
			// The final step runs only if the batch still has room after the last message.
			// Otherwise this returns false, and the next call, whose num is at least 1, skips the
			// loop and finishes.
			if (num > 0 && position == count) {
				if (sendLastFromOld) {
					LOG.info("Sending lastFromOld for " + myRouteId + "->" + nextRouteId);
					onDirectMessage(newLastFromOld(sender, myRouteId, nextRouteId));
				} else {
					LOG.info("Not sending lastFromOld for " + myRouteId + "->" + nextRouteId + "; leaving this stream active");
				}
				// Moves to count+1 whether or not lastFromOld was sent, marking the group as done.
				position++;
				return true;
			}
			return false;
    	}
    }
}
