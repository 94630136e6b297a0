/*
 * Connects a HandoverForwarder at the old venue1 directly to a HandoverForwardeeReceiver at the
 * new venue2 in the same process. The forwarder's listener wraps each direct or published message
 * in a ForwardedMessage and hands it straight to the receiver. The receiver passes messages on
 * through an InboundOrderGuarantor to a recording listener. Tests feed ordinary messages, an empty
 * last-to-subscriber marker, and first/last handover markers from MessageTestUtil into either side
 * in varied arrival orders. They then assert the exact payload sequence the listener ends up
 * recording.
 */
package monterey.actor.impl;

import static monterey.actor.impl.MessageTestUtil.newEmptyLastToSubscriber;
import static monterey.actor.impl.MessageTestUtil.newFirstFromNew;
import static monterey.actor.impl.MessageTestUtil.newLastFromOld;
import static monterey.actor.impl.MessageTestUtil.newMessage;
import static org.testng.Assert.assertEquals;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

import monterey.actor.ActorRef;
import monterey.actor.impl.MessageTestUtil.DelegatingForwardeeListener;
import monterey.actor.impl.MessageTestUtil.Message;
import monterey.actor.impl.MessageTestUtil.RecordingMessageListener;
import monterey.venue.ControlMessages.ForwardedMessage;
import monterey.venue.management.BasicActorRef;
import monterey.venue.management.BrokerId;
import monterey.venue.management.VenueId;

import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

public class ChainedHandoverOrderGuaranteesTest {

	private MessageTestUtil.RecordingMessageListener listener;
	private HandoverForwardeeReceiver forwardeeReceiver;
	private HandoverForwarder forwarder;

	private BrokerId broker1 = new BrokerId("broker1");
	private BrokerId broker2 = new BrokerId("broker2");
	private ActorRef sender1 = new BasicActorRef("sender1");

	private String topic1 = "topic1";
	private String topic2 = "topic2";

	private ActorRef receiverRef = new BasicActorRef("myactorref");
	private VenueId venue1 = new VenueId("1");
	private VenueId venue2 = new VenueId("2");

	/**
	 * Both brokers are listed as upstream for each side, though the helpers here only send through
	 * broker1.
	 */
	private Collection<BrokerId> upstreamBrokers = Arrays.asList(broker1, broker2);
	private Collection<String> subscribedTopics = Arrays.asList(topic1, topic2);

	@BeforeMethod(alwaysRun = true)
	public void setUp() throws Exception {
		listener = new RecordingMessageListener();
		// The guarantor sits between the receiver and the recording listener, so payloadsReceived
		// reflects the order after the guarantor has acted.
		InboundOrderGuarantor inboundOrderGuarantor = new InboundOrderGuarantor(receiverRef, venue2, listener);
		forwardeeReceiver = new HandoverForwardeeReceiver(receiverRef, venue2, upstreamBrokers, subscribedTopics,
				new DelegatingForwardeeListener(inboundOrderGuarantor));

		// The old side uses the same actor ref, brokers and topics as the new side and differs
		// only in the venue.
		forwarder = new HandoverForwarder(receiverRef, venue1, upstreamBrokers, subscribedTopics,
				new HandoverForwardingListener() {

					@Override
					public void onDirectMessage(BrokerId brokerId, ActorRef senderRef, Serializable payload,
							Map<String, ? extends Object> properties) {
						ForwardedMessage forwardedMsg = ForwardedMessage.newDirectMessage(brokerId, senderRef, payload,
								properties);
						forwardeeReceiver.onForwardedMessage(forwardedMsg);
					}

					@Override
					public void onPublishedMessage(BrokerId brokerId, ActorRef senderRef, String topicName,
							Serializable payload, Map<String, ? extends Object> properties) {
						ForwardedMessage forwardedMsg = ForwardedMessage.newSubscriptionMessage(brokerId, senderRef,
								topicName, payload, properties);
						forwardeeReceiver.onForwardedMessage(forwardedMsg);
					}

					// Completion is ignored; these tests only check the payload order.
					@Override
					public void onForwardingComplete() {
					}

				});

	}

	@Test
	public void testMessagesPassedThroughWhenHappyPath() throws Exception {
		// The second argument is the route id. Payload 1 arrives at the old venue, then the end
		// marker, then payload 2 at the new venue.
		onDirectMessageAtOld(1, 1);
		onLastToOldSubscriberDirect();
		onDirectMessageAtNew(2, 1);

		assertEquals(listener.payloadsReceived, Arrays.asList(1, 2)); // expect order to be as on the order guarantor
																		// message
	}

	@Test
	public void testMessagePassedThroughWhenConcurrentHandoverWithHappyPath() throws Exception {
		// The markers from sender1 themselves never appear in payloadsReceived; only payload 1 is
		// expected.
		onDirectMessageAtOld(newLastFromOld(sender1, 1, 2));
		onLastToOldSubscriberDirect();
		onDirectMessageAtNew(newFirstFromNew(sender1, 1, 2));
		onDirectMessageAtNew(1, 2);

		assertEquals(listener.payloadsReceived, Arrays.asList(1)); // expect order to be as on the order guarantor
																	// message
	}

	@Test
	public void testMessagePassedThroughWhenConcurrentHandoverWithOutOfOrder() throws Exception {
		// Arrival order is 3, 2, 4, 1 once the payloads are split across the old and new sides
		// with two route ids. The listener is expected to see 1, 2, 3, 4, so earlier arrivals must
		// be held back until the missing ones come in.
		onDirectMessageAtOld(newFirstFromNew(sender1, 1, 2));
		onDirectMessageAtNew(3, 2);

		onDirectMessageAtOld(2, 2);
		onLastToOldSubscriberDirect();

		onDirectMessageAtNew(4, 2);
		onDirectMessageAtNew(1, 1);
		onDirectMessageAtNew(newLastFromOld(sender1, 1, 2));

		assertEquals(listener.payloadsReceived, Arrays.asList(1, 2, 3, 4)); // expect order to be as on the order
																			// guarantor message
	}

	/**
	 * Defaults to broker1, the same broker the message helpers use.
	 */
	private void onLastToOldSubscriberDirect() {
		onLastToOldSubscriberDirect(broker1);
	}

	private void onLastToOldSubscriberDirect(BrokerId brokerId) {
		Message msg = newEmptyLastToSubscriber();
		// The marker is sent with a null sender and goes through the forwarder like any old-side
		// message.
		forwarder.onDirectMessage(brokerId, null, msg.payload, msg.properties);
	}

	private void onDirectMessageAtOld(int payload, int routeId) {
		Message msg = newMessage(payload, routeId);
		onDirectMessageAtOld(msg);
	}

	private void onDirectMessageAtOld(Message msg) {
		// Messages for the old side pass through the forwarder, so they reach the receiver as
		// ForwardedMessage instances.
		forwarder.onDirectMessage(broker1, sender1, msg.payload, msg.properties);
	}

	private void onDirectMessageAtNew(int payload, int routeId) {
		Message msg = newMessage(payload, routeId);
		onDirectMessageAtNew(msg);
	}

	private void onDirectMessageAtNew(Message msg) {
		// Messages for the new side bypass the forwarder and enter the receiver's direct path.
		forwardeeReceiver.onDirectMessage(broker1, sender1, msg.payload, msg.properties);
	}
}
