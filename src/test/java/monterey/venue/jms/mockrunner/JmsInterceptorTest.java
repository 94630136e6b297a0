/*
 * Checks that a mock broker fires JmsInterceptor's four message hooks in order for one direct
 * send. The interceptor given to the broker factory is a dynamic proxy whose handler appends each
 * call to the shared calls list and then forwards it to a BasicJmsInterceptor. The test starts a
 * consumer, sends one message through a producer on the same broker, and then checks the recorded
 * method names. The check passes when the expected names appear as an ordered subsequence, not
 * necessarily adjacent, within TIMEOUT.
 */
package monterey.venue.jms.mockrunner;

import com.google.common.base.Predicate;
import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableList;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import monterey.actor.ActorRef;
import monterey.test.TestUtils;
import monterey.util.IdGenerator;
import monterey.venue.jms.JmsMessageConsumer;
import monterey.venue.jms.JmsMessageListener;
import monterey.venue.jms.JmsMessageProducer;
import monterey.venue.jms.spi.Broker;
import monterey.venue.jms.spi.JmsAdmin;
import monterey.venue.management.BasicActorRef;
import monterey.venue.management.VenueId;

import org.testng.annotations.AfterMethod;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

public class JmsInterceptorTest {

    private static final long TIMEOUT = 10*1000L;
    
    private MockBroker.MockBrokerFactory brokerFactory;
    
    /**
     * Appends from the proxy and the snapshot copy are serialized by the synchronized wrapper, but
     * iteration must hold the list's lock, as the copy below does. The list lives per test
     * instance and setUp does not clear it.
     */
    private List<CallRecord> calls = Collections.synchronizedList(new ArrayList<CallRecord>());

    /**
     * Proxy.newProxyInstance also routes toString, equals and hashCode on the proxy through
     * RecordingProxy, so those calls would be recorded too.
     */
    private JmsInterceptor interceptor = (JmsInterceptor) Proxy.newProxyInstance(
            JmsInterceptorTest.class.getClassLoader(), 
            new Class[] {JmsInterceptor.class},
            new RecordingProxy<JmsInterceptor>(new BasicJmsInterceptor(), calls));

    @BeforeMethod(alwaysRun=true)
    public void setUp() throws Exception {
        // A fresh factory for each test method receives the recording interceptor, so every broker
        // it creates reports through calls.
        brokerFactory = new MockBroker.MockBrokerFactory(interceptor);
    }

    @AfterMethod(alwaysRun=true)
    public void tearDown() throws Exception {
        // The null check covers the case where setUp failed before assigning the field.
        if (brokerFactory != null) brokerFactory.shutdownAll();
    }

    @Test()
    public void testInterceptorNotifiedOfSendAndReceive() throws Exception {
        ActorRef senderRef = new BasicActorRef(IdGenerator.makeRandomId(4));
        ActorRef receiverRef = new BasicActorRef(IdGenerator.makeRandomId(4));
        
        Broker broker = brokerFactory.newBroker();
        JmsAdmin jmsAdmin = brokerFactory.newJmsAdmin(broker.getId());
        jmsAdmin.start(new VenueId("myvenue1"));
        
        JmsMessageConsumer consumer = new JmsMessageConsumer(jmsAdmin, receiverRef, JmsMessageListener.NOOP);
        // The consumer is started before the send so the message has a receiver and the
        // consumer-side hook can be recorded.
        consumer.start(false);

        JmsMessageProducer producer = new JmsMessageProducer(jmsAdmin, senderRef);
        producer.sendTo(receiverRef, 1, Collections.<Object,Object>emptyMap());
        
        assertCallSequenceIncludes("preMessageSendAtProducer", "preMessageReceiveAtBroker", "postMessageSendAtBroker", "preMessageReceiveAtConsumer");
    }
    
    private void assertCallSequenceIncludes(String... methodNames) {
        assertCallSequenceIncludes(Arrays.asList(methodNames));
    }
    
    private void assertCallSequenceIncludes(final List<String> methodNames) {
        // The supplier copies the list on each call, so entries appended after an earlier check
        // are still seen, and TIMEOUT bounds the wait.
        TestUtils.assertEventually(new Supplier<List<String>>() {
                public List<String> get() {
                    ImmutableList<CallRecord> copy;
                    synchronized (calls) {
                        copy = ImmutableList.copyOf(calls);
                    }
                    return callRecordsToMethodNames(copy);
                }}, new Predicate<List<String>>() {
                public boolean apply(List<String> input) {
                    return containsAllInOrder(input, methodNames);
                }
            }, TIMEOUT);
    }
    /**
     * Example: for input [a,x,b,c] and sublist [a,b], a is found at 0 so index becomes 1; in
     * [x,b,c], b is found at 1 so index becomes 3; the result is true. An empty sublist returns
     * true, and a repeated element needs that many separate matches.
     */
    private <T> boolean containsAllInOrder(List<T> input, List<? extends T> sublist) {
        int index = 0;
        for (T contender : sublist) {
            // Search only after the previous match, tracking the position within the whole list
            int found = input.subList(index, input.size()).indexOf(contender);
            if (found < 0) return false;
            index += found + 1;
        }
        return true;
    }
    
    private List<String> callRecordsToMethodNames(List<CallRecord> calls) {
        List<String> result = new ArrayList<String>();
        for (CallRecord call : calls) {
            result.add(call.method.getName());
        }
        return result;
    }
    
    private class RecordingProxy<T> implements InvocationHandler {
        private final T delegate;
        private final List<CallRecord> calls;
        
        public RecordingProxy(T delegate, List<CallRecord> calls) {
            this.delegate = delegate;
            this.calls = calls;
        }
        
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            // Recording before delegating logs a call even if the delegate throws; such an
            // exception leaves method.invoke wrapped in InvocationTargetException.
            calls.add(new CallRecord(method, args));
            return method.invoke(delegate, args);
        }
    }
    
    /**
     * args is whatever Proxy passed in, which is null for methods with no parameters.
     */
    private static class CallRecord {
        final Method method;
        final Object[] args;
        
        CallRecord(Method method, Object[] args) {
            this.method = method;
            this.args = args;
        }
    }
}
