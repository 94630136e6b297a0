/*
 * Runs a JMS broker entirely in memory on the mockrunner mock objects, and wraps every connection
 * factory, connection, session, consumer and producer it hands out in a dynamic proxy that reports
 * lifecycle and message events to a JmsInterceptor. A producer's send never reaches mockrunner
 * directly. The broker handler thread passes it to an exchange plugin, which republishes it
 * through its own raw mockrunner connection and also appends it to any durable subscription on
 * that topic. Inbound messages then make two hops, first on the receiving connection's single
 * thread and then on the session's single thread, before the application listener is called.
 * Durable subscriptions live in the broker, keyed by client id and subscription name, and one lock
 * on that map orders subscription changes against connection closes.
 */
package monterey.venue.jms.mockrunner;

import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableMap;
import com.mockrunner.mock.jms.JMSMockObjectFactory;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicSubscriber;

import monterey.util.IdGenerator;
import monterey.venue.jms.spi.AbstractBroker;
import monterey.venue.management.ActorMigrationMode;

/**
 * Each broker owns one mockrunner object factory, one exchange plugin and one broker message
 * handler. Shutdown only acts after start, and it removes the broker from the factory that created
 * it.
 */
public class MockBroker extends AbstractBroker<MockBroker, MockJmsAdmin> {

    /**
     * Formats a broker URL from its port: port 5 gives mock:5, which findBrokerPort parses back to
     * 5.
     */
    public static final String MOCK_URL_FMT = "mock:%d";

    /**
     * Creates mock brokers that share one interceptor and one set of properties, and gives each
     * new MockJmsAdmin the brokers it has registered.
     */
    public static class MockBrokerFactory extends AbstractBrokerFactory<MockBroker, MockJmsAdmin> {
        /**
         * Shared by every broker this factory creates, so one interceptor sees events from all of
         * them.
         */
        private final JmsInterceptor interceptor;

        public MockBrokerFactory() {
            // Defaults to durable-subscription migration with a BasicJmsInterceptor.
            this(ActorMigrationMode.USE_DURABLE_SUBSCRIPTION);
        }

        public MockBrokerFactory(ActorMigrationMode actorMigrationMode) {
            this(actorMigrationMode, new BasicJmsInterceptor());
        }

        public MockBrokerFactory(CommsInterceptor interceptor) {
            // Adapts a CommsInterceptor to the JMS-level interceptor; the migration mode defaults
            // to durable subscriptions.
            this(new CommsToJmsInterceptor(interceptor));
        }

        public MockBrokerFactory(JmsInterceptor interceptor) {
            this(ActorMigrationMode.USE_DURABLE_SUBSCRIPTION, interceptor);
        }

        public MockBrokerFactory(ActorMigrationMode actorMigrationMode, JmsInterceptor interceptor) {
            // constructor accepts jmxPort, but mock broker does not have a jmx port, mock that args
            super(0, 0, ImmutableMap.of("actor.migration.mode", actorMigrationMode.name()));
            this.interceptor = interceptor;
        }

        @Override
        public MockBroker newBroker(int jmsPort, int jmxPort) throws Exception {
            // The JMS port is passed as the broker id; jmxPort is not used.
            MockBroker broker = new MockBroker(this, jmsPort, interceptor, properties);
            // The interceptor hears of the broker before the factory registers it, so an exception
            // from onNewBroker leaves the broker unregistered.
            interceptor.onNewBroker(broker.getId());
            addBroker(broker);
            return broker;
        }

        @Override
        public MockJmsAdmin newEmptyJmsAdmin() {
            // Built over the factory's brokers and the same properties the brokers were made with.
            return new MockJmsAdmin(brokers, properties);
        }

        public int findBrokerPort(String url) throws Exception {
            // Parses what follows the first colon, so mock:5 gives 5. With no colon, indexOf
            // returns -1 and the whole string is parsed. A non-numeric remainder throws
            // NumberFormatException.
            return Integer.valueOf(url.substring(url.indexOf(':') + 1));
        }
    }


    /**
     * Receives every lifecycle and message event raised by the proxies below.
     */
    private final JmsInterceptor interceptor;
    /**
     * Source of the mockrunner connection factories and of the destination manager that holds this
     * broker's topics.
     */
    private final JMSMockObjectFactory mock;


    /**
     * When set, createTopic returns without creating anything and without raising an error.
     */
    private boolean refuseToCreateTopics = false;


    MockBroker(MockBrokerFactory brokerFactory, int id, JmsInterceptor interceptor, Map<String, String> properties) throws Exception {
        // The id is passed for both of the base class's numeric arguments.
        super(brokerFactory, id, id, properties);
        this.interceptor = interceptor;
        this.mock = new JMSMockObjectFactory();
        // actorMigrationMode is read here, after the base constructor has run. Only the
        // atomic-switch mode gets the topic-rewriting plugin; every other mode republishes each
        // message to the topic it was sent to.
        this.exchangePlugin = (actorMigrationMode == ActorMigrationMode.USE_BROKER_WITH_ATOMIC_SUBSCRIBER_SWITCH)
                ? new SwitchingExchangePlugin(this)
                : new DefaultExchangePlugin(this);
        this.brokerMessageHandler = new BrokerMessageHandler();
    }

    public String getUrl() {
        return String.format(MOCK_URL_FMT, port);
    }

    JMSMockObjectFactory getMock() {
        return mock;
    }

    @Override
    public void start() throws Exception {
        // compareAndSet makes a second start, even a concurrent one, fail instead of running
        // twice. No setup is needed because the constructor already built all the state.
        if (!started.compareAndSet(false, true)) throw new IllegalStateException("Broker already started");
        // Nothing to do; mock broker is all "in memory".
    }

    /**
     * Only the call that flips started from true to false does the work, so a repeated shutdown,
     * or a shutdown before start, does nothing. The handler is stopped before the plugin closes,
     * so messages still queued for the plugin are discarded instead of reaching its closed
     * session.
     */
    public void shutdown() throws Exception {
        if (started.compareAndSet(true, false)) {
            brokerMessageHandler.stop();
            exchangePlugin.close();
            factory.removeBroker(this);
        }
    }


    /*----- Support for unit testing of creating topic failures -------- */

    void setRefuseToCreateTopics(boolean refuseToCreateTopics) {
        this.refuseToCreateTopics = refuseToCreateTopics;
    }


    /*----- Sessions ---------------------*/

    // TODO: Use this for MockJmsAdmin.close to check that the connections are really closed.
    private final Set<Session> sessionTracker = Collections.newSetFromMap(new ConcurrentHashMap<Session,Boolean>());

    /**
     * Records the raw mockrunner session, not its proxy: createSession adds it and the proxy's
     * close removes it. Each call returns whether the set changed. The set is backed by a
     * ConcurrentHashMap, so these calls take no lock.
     */
    boolean trackSession(Session session) {
        return sessionTracker.add(session);
    }
    boolean untrackSession(Session session) {
        return sessionTracker.remove(session);
    }
    boolean hasSession(Session session) {
        return sessionTracker.contains(session);
    }


    /*----- Durable subscriptions --------------------- */

    /**
     * A durable subscription keeps, in order, each message of its topic that no listener has taken
     * yet, whether or not a subscriber is open on it. Its open subscriber, if any, is fed them all.
     */
    private static class DurableSubscription {
        /**
         * Compared by name against each topic the exchange plugin delivers to.
         */
        final String topicName;
        /**
         * Messages no listener has taken yet. The head is removed each time the subscriber's
         * session hands one to its listener. Guarded by the durableSubscriptions lock.
         */
        final List<Message> messages = new ArrayList<Message>();
        /**
         * The consumer that holds the subscription now, or null when none does; a later subscriber
         * on the same key replaces it.
         */
        ProxyingConsumer subscriber;

        DurableSubscription(String topicName) {
            this.topicName = topicName;
        }
    }

    // By client id and subscription name; guards the subscriptions too.
    private final Map<List<String>, DurableSubscription> durableSubscriptions = new HashMap<List<String>, DurableSubscription>();

    /**
     * Called by the exchange plugin after each delivery. The cast to Topic holds because both
     * plugins only deliver to topics made by session.createTopic. Every matching subscription gets
     * the message appended even with no subscriber, and only an open subscriber is fed it at once.
     * This check and a connection close share the lock, so nothing is submitted to a connection
     * thread that has been shut down.
     */
    private void onMessageForDurableSubscriptions(Message message, Destination destination) throws JMSException {
        String topicName = ((Topic) destination).getTopicName();
        synchronized (durableSubscriptions) {
            for (DurableSubscription subscription : durableSubscriptions.values()) {
                if (subscription.topicName.equals(topicName)) {
                    subscription.messages.add(message);
                    if (subscription.subscriber != null && subscription.subscriber.isOpenDurableSubscriber()) {
                        subscription.subscriber.onMessageAtConnectionStream(message);
                    }
                }
            }
        }
    }


    /*----- ConnectionFactory --------------------- */

    ConnectionFactory newConnectionFactory() {
        // Hands out the proxied factory, so everything created from it reports to the interceptor.
        return newProxyingConnectionFactory(mock.createMockConnectionFactory());
    }

    void createTopic(String rawName) throws JMSException {
        if (refuseToCreateTopics) {
            return;
        }
        // Creates the topic only when the destination manager has none of that name, so an
        // existing topic object is kept.
        if (mock.getDestinationManager().getTopic(rawName) == null) {
            mock.getDestinationManager().createTopic(rawName);
        }
    }


    /*----- Plumbing - chaining connection, session and client; each connection and session uses a single consumer thread. */

    // Internal use only: for communication between the broker plugin and the mockrunner framework.
    private ConnectionFactory newRawConnectionFactory() {
        // Skips all proxies, so traffic on it raises no interceptor events and its sessions are
        // not tracked.
        return mock.createMockConnectionFactory();
    }

    private ConnectionFactory newProxyingConnectionFactory(ConnectionFactory delegate) {
        // Each proxy layer creates the next: the factory handler wraps the connections it creates,
        // the connection handler wraps sessions, and the session handler wraps producers and
        // consumers.
        return (ConnectionFactory) Proxy.newProxyInstance(ConnectionFactory.class.getClassLoader(),
                new Class[] { ConnectionFactory.class },
                new ProxyingConnectionFactory(delegate));
    }

    private Connection newProxyingConnection(ProxyingConnectionFactory connectionFactory, Connection delegate) throws Exception {
        return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(),
                new Class[] { Connection.class },
                new ProxyingConnection(connectionFactory, delegate));
    }

    private Session newProxyingSession(ProxyingConnection connection, Session delegate) throws Exception {
        return (Session) Proxy.newProxyInstance(Session.class.getClassLoader(),
                new Class[] { Session.class },
                new ProxyingSession(connection, delegate));
    }

    private MessageConsumer newProxyingConsumer(ProxyingSession session, MessageConsumer delegate, Destination destination) throws Exception {
        return (MessageConsumer) Proxy.newProxyInstance(Session.class.getClassLoader(),
                new Class[] { MessageConsumer.class },
                new ProxyingConsumer(session, delegate, destination));
    }

    private TopicSubscriber newProxyingDurableSubscriber(ProxyingSession session, TopicSubscriber delegate, Destination destination, String name) throws Exception {
        // Durable subscribers are proxied the same way as plain consumers, but are fed by their
        // subscription rather than by mockrunner.
        ProxyingConsumer consumer = new ProxyingConsumer(session, delegate, destination);
        // Arrays.asList gives a key that compares by its elements, so the same client id and name
        // find the same subscription, and a null client id still works as an element. The client
        // id is read as it stands when the subscriber is created.
        List<String> key = Arrays.asList(session.connection.info.clientId, name);
        synchronized (durableSubscriptions) {
            // A subscription outlives its subscribers. An existing one is reused with its pending
            // messages, and its topic name is not changed even if a different topic is passed. A
            // new one starts empty on the given topic's name.
            consumer.durableSubscription = durableSubscriptions.get(key);
            if (consumer.durableSubscription == null) {
                consumer.durableSubscription = new DurableSubscription(((Topic) destination).getTopicName());
                durableSubscriptions.put(key, consumer.durableSubscription);
            }
        }
        // The same ProxyingConsumer becomes the handler, and its subscription is already set, so
        // its setMessageListener takes the durable path.
        return (TopicSubscriber) Proxy.newProxyInstance(Session.class.getClassLoader(),
                new Class[] { TopicSubscriber.class },
                consumer);
    }

    private MessageProducer newProxyingProducer(ProxyingSession session, MessageProducer delegate, Destination destination) throws Exception {
        return (MessageProducer) Proxy.newProxyInstance(Session.class.getClassLoader(),
                new Class[] { MessageProducer.class },
                new ProxyingProducer(session, delegate, destination));
    }


    private class ProxyingConnectionFactory implements InvocationHandler {

        final private String uid = IdGenerator.makeRandomId(8);
        final private ConnectionFactory delegate;

        final JmsInterceptor.ConnectionFactoryInfo info;

        public ProxyingConnectionFactory(ConnectionFactory delegate) {
            this.delegate = delegate;
            // Announces the factory to the interceptor as soon as it exists, together with bid.
            this.info = new JmsInterceptor.ConnectionFactoryInfo(uid, bid);
            interceptor.onNewConnectionFactory(info);
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            final Object result = method.invoke(delegate, args);
            // Every createConnection overload is matched by name, so connections made with or
            // without credentials are wrapped alike. Every other call returns the delegate's
            // result unchanged.
            if (method.getName().equals("createConnection")) {
                return newProxyingConnection(this, (Connection)result);
            }
           return result;
        }
    }

    private class ProxyingConnection implements InvocationHandler {
        final private String uid = IdGenerator.makeRandomId(8);
        final private Connection delegate;

        final JmsInterceptor.ConnectionInfo info;

        final ExecutorService consumerExecutor;  // stream all incoming messages through one connection at once

        /**
         * Sessions made on this connection that have not closed themselves. A copy-on-write list
         * lets close iterate it while sessions remove themselves.
         */
        final List<ProxyingSession> sessions = new CopyOnWriteArrayList<ProxyingSession>();

        // Semantics: notify for stop of input processing only. If the backend Connection goes away mysteriously, one of the Session or MessageConsumer
        // Executors will fail and also stop input processing for the associated objects.
        // TODO: Find out exactly how this works in the real JMS, particularly close().
        volatile boolean stopped = false;

        public ProxyingConnection(ProxyingConnectionFactory connectionFactory, Connection delegate) throws JMSException {
            this.delegate = delegate;
            // The client id is read from the delegate at creation; setClientID updates it later.
            this.info = new JmsInterceptor.ConnectionInfo(uid, connectionFactory.info, delegate.getClientID());
            interceptor.onNewConnection(info);
            // The executor is created after onNewConnection, so an interceptor that throws leaves
            // no thread behind.
            this.consumerExecutor = Executors.newSingleThreadExecutor();
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            // The delegate is called first, so a failing close or createSession throws before any
            // local state changes.
            Object result = method.invoke(delegate, args);
            if (method.getName().equals("close")) {
                // Set before shutdown, so tasks already queued on this executor still run but see
                // stopped and discard their message. Durable subscriptions feed no stopped connection.
                synchronized (durableSubscriptions) {
                    // Holding the durableSubscriptions lock makes setting stopped and shutting
                    // down the executor one step for onMessageForDurableSubscriptions, which
                    // checks stopped under the same lock before it submits to this executor.
                    stopped = true;
                    consumerExecutor.shutdown();
                    // Closing a connection closes its sessions, and so stops their threads too.
                    for (ProxyingSession session : sessions) {
                        // Sessions stay in the list; only a session's own close removes it.
                        session.stopped = true;
                        session.consumerExecutor.shutdown();
                    }
                }
                // Reported only after the delegate has closed and every thread has been told to
                // stop.
                interceptor.onCloseConnection(info);
            } else if (method.getName().equals("setClientID")) {
                // Durable subscribers created after this use the new id in their key; those
                // created before keep the old one.
                info.setClientID((String) args[0]);
            } else if (method.getName().equals("createSession")) {
                // The raw session is tracked and the proxy is handed out; ProxyingSession's close
                // untracks the same raw object.
                trackSession((Session)result);
                result = newProxyingSession(this, (Session)result);
            }
            return result;
        }
    }

    private class ProxyingSession implements InvocationHandler {
        final private String uid = IdGenerator.makeRandomId(8);
        /**
         * ProxyingConsumer and the durable key read this connection's info and executor through
         * this field.
         */
        final ProxyingConnection connection;
        final private Session delegate;

        final JmsInterceptor.SessionInfo info;

        final ExecutorService consumerExecutor;  // stream all incoming messages through one session at once.

        // Semantics: notify for stop of input processing only. If the backend Session goes away mysteriously, one of the MessageConsumer
        // Executors will fail and also stop input processing for the associated objects.
        // TODO: Find out exactly how this works in the real JMS, particularly close().
        volatile boolean stopped = false;

        public ProxyingSession(ProxyingConnection connection, Session delegate) throws JMSException {
            this.connection = connection;
            this.delegate = delegate;
            this.info = new JmsInterceptor.SessionInfo(uid, connection.info);
            interceptor.onNewSession(info);
            this.consumerExecutor = Executors.newSingleThreadExecutor();
            // Registering here lets a connection close stop this session's thread.
            connection.sessions.add(this);
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            // createProducer and createConsumer take the destination as their first argument, and
            // createDurableSubscriber takes the topic and the subscription name as its first two.
            // Any overload with one of those names is wrapped the same way.
            final Object result = method.invoke(delegate, args);
            if (method.getName().equals("createProducer")) {
                return newProxyingProducer(this, (MessageProducer)result, (Destination)args[0]);
            } else if (method.getName().equals("createConsumer")) {
                return newProxyingConsumer(this, (MessageConsumer)result, (Destination)args[0]);
            } else if (method.getName().equals("createDurableSubscriber")) {
                return newProxyingDurableSubscriber(this, (TopicSubscriber)result, (Topic)args[0], (String)args[1]);
            } else if (method.getName().equals("unsubscribe")) {
                // Drops the subscription and all its pending messages under the connection's
                // current client id; onMessageForDurableSubscriptions no longer finds it.
                synchronized (durableSubscriptions) {
                    durableSubscriptions.remove(Arrays.asList(connection.info.clientId, (String)args[0]));
                }
            } else if (method.getName().equals("close")) {
                // Unlike a connection close, this takes no durableSubscriptions lock. Messages
                // already queued on this session's thread see stopped and are discarded.
                stopped = true;
                consumerExecutor.shutdown();
                connection.sessions.remove(this);
                interceptor.onCloseSession(info);
                untrackSession(delegate);
            }
            return result;
        }
    }

    /**
     * Handle a stream of messages received at the consumer, synchronizing consumption across all jms Consumers for the given Session.
     * All consumers to a Session are contained in that Session's Executor.
     */
    private class ProxyingConsumer implements InvocationHandler {

        final private String uid = IdGenerator.makeRandomId(8);
        final private ProxyingSession session;
        final private ProxyingConnection connection;
        final private MessageConsumer delegate;

        final JmsInterceptor.ConsumerInfo info;

        /**
         * Set by setMessageListener; every delivery on the session thread calls it.
         */
        private MessageListener listener;
        /**
         * Non-null only for consumers made by createDurableSubscriber, where it is set before the
         * proxy is handed out.
         */
        private DurableSubscription durableSubscription;

        public ProxyingConsumer(ProxyingSession session, MessageConsumer delegate, Destination destination) throws JMSException {
            this.session = session;
            this.connection = session.connection;
            this.delegate = delegate;
            this.info = new JmsInterceptor.ConsumerInfo(uid, session.info, new JmsInterceptor.DestinationInfo(destination));
            interceptor.onNewConsumer(info);
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            if (method.getName().equals("setMessageListener")) {
                this.listener = (MessageListener)args[0];
                // A durable subscriber never registers with the mockrunner delegate. The replay
                // only queues messages on the connection thread; each stays in the list until it
                // is taken on the session thread.
                if (durableSubscription != null) {
                    // Takes the subscription over and is fed every message not yet taken, in order.
                    synchronized (durableSubscriptions) {
                        durableSubscription.subscriber = this;
                        for (Message message : durableSubscription.messages) {
                            onMessageAtConnectionStream(message);
                        }
                    }
                    return null;
                }
                // A plain consumer registers a relay with mockrunner, so every message mockrunner
                // delivers passes through the connection and session threads before it reaches
                // listener.
                delegate.setMessageListener(new MessageListener() {
                    @Override
                    public void onMessage(Message message) {
                        // This starts our story. NB is running on some vendor JMS thread whose control we do not control.
                        onMessageAtConnectionStream(message);
                    }
                });
                return null;
            } else if (method.getName().equals("close")) {
                // The interceptor hears of the close before the delegate is closed.
                interceptor.onCloseConsumer(info);
                if (durableSubscription != null) {
                    synchronized (durableSubscriptions) {
                        // Gives the subscription up only if no later subscriber has taken it,
                        // which leaves its messages for the next one.
                        if (durableSubscription.subscriber == this) durableSubscription.subscriber = null;
                    }
                }
                return method.invoke(delegate, args);
            } else {
                // Every other call, such as receive, goes straight to mockrunner with no
                // interception.
                return method.invoke(delegate, args);
            }
        }

        /**
         * First hop. The connection's single thread puts messages for all consumers of the
         * connection into one order, runs postMessageSendAtBroker, then queues each message on the
         * session's thread.
         */
        private void onMessageAtConnectionStream(final Message message) {
            connection.consumerExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    // A message queued before the connection closed is dropped here instead of
                    // being delivered.
                    if (connection.stopped) {
                        LOG.info("Discarding inbound message at stopped connection %s: %s", bid, connection.info, message);
                    } else {
                        try {
                            /*
                             * Taking the minimal FIFO path, we immediately log that a message passed through the
                             * "switch" at the receiving broker. In reality, the message is either delivered,
                             * or will fail in which case the client's connection will drop it.
                             */
                            interceptor.postMessageSendAtBroker(info, message);
                            onMessageAtConsumer(message);
                        } catch (Throwable e) {
                            LOG.warn(e, "Error sending message: %s", message);
                            // Throwables.propagate rethrows errors and unchecked exceptions as
                            // they are and wraps checked ones in a RuntimeException, which ends
                            // this task.
                            throw Throwables.propagate(e);
                        }
                    }
                }
            });
        }

        // Implicitly synchronized across all Consumers of the Session
        private void onMessageAtConsumer(final Message message) {
            // Second hop. The session's single thread runs the listeners of all its consumers one
            // at a time, in the order messages left the connection thread.
            session.consumerExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    if (session.stopped) {
                        LOG.info("Discarding inbound message at stopped session %s: %s", bid, session.info, message);
                    } else if (!takeFromDurableSubscription()) {
                        LOG.debug("Leaving inbound message to durable subscription %s: %s", info, message);
                    } else {
                        try {
                            // The pre-receive hook runs on the session thread just before the
                            // listener.
                            interceptor.preMessageReceiveAtConsumer(info, message);
                            listener.onMessage(message);
                        } catch (Throwable e) {
                            LOG.warn(e, "Error sending message: %s", message);
                            throw Throwables.propagate(e);
                        }
                    }
                }
            });
        }

        /**
         * Whether this is its durable subscription's subscriber, on an open connection and session.
         */
        private boolean isOpenDurableSubscriber() {
            // Callers hold the durableSubscriptions lock and have a non-null durableSubscription.
            return durableSubscription.subscriber == this && !connection.stopped && !session.stopped;
        }

        /**
         * A durable subscriber takes the subscription's first message only while it is open;
         * otherwise the message stays for the next subscriber.
         */
        private boolean takeFromDurableSubscription() {
            // A plain consumer always takes the message.
            if (durableSubscription == null) return true;
            synchronized (durableSubscriptions) {
                if (!isOpenDurableSubscriber()) return false;
                // Removes the head rather than the given message, so it relies on messages
                // arriving here in the order they were appended. For example, with pending [m1,
                // m2], delivering m1 leaves [m2].
                durableSubscription.messages.remove(0);
                return true;
            }
        }
    }


    private class ProxyingProducer implements InvocationHandler {

        // Question: Is the Producer concept even useful for an interceptor, or are modal changes to Producer enough?
        final private String uid = IdGenerator.makeRandomId(8);
        private MessageProducer delegate;

        final JmsInterceptor.ProducerInfo info;

        /**
         * Volatile, so a close on one thread is seen by a send on another.
         */
        private volatile boolean closed = false;


        public ProxyingProducer(ProxyingSession session, MessageProducer delegate, Destination destination) throws JMSException {
            this.delegate = delegate;
            this.info = new JmsInterceptor.ProducerInfo(uid, session.info, new JmsInterceptor.DestinationInfo(destination));
            interceptor.onNewProducer(info);
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            Object result;
            if (method.getName().equals("send")) {
                // Only the first parameter type is checked. send(Destination, Message) and other
                // overloads that start with a Destination are refused. Overloads that start with a
                // Message pass, and only args[0] is used.
                if (!Message.class.equals(method.getParameterTypes()[0])) {
                    // Only send(Message) is supported
                    throw new UnsupportedOperationException("Unsupported interceptor: " + method);
                }

                if (closed) {
                    throw new JMSException("Producer " + info + " is closed; cannot send: " + Arrays.toString(args));
                }

                Message msg = (Message) args[0];
                // The message never goes to the mockrunner producer. The producer hook runs here
                // on the sender's thread, the broker handler takes over, and send returns null as
                // a void call.
                interceptor.preMessageSendAtProducer(info, msg);
                brokerMessageHandler.onMessageAtBroker(info, msg);

                result = null;
            } else {
                if (method.getName().equals("close")) {
                    // Sends fail from here on, even if the delegate's close then throws.
                    closed = true;
                    interceptor.onCloseProducer(info);
                    return method.invoke(delegate, args);
                }
                result = method.invoke(delegate, args);
            }
            return result;
        }
    }

    /**
     * Switch incoming Message of destination ${Path}to the "internal" destination ${Path}:${SubSpace},
     * which is subscribed to by a single Consumer
     *
     * Just pass through regular messages
     */
    private static abstract class ExchangePlugin {
        private final MockBroker mockBroker;
        private final Connection connection;
        protected final Session session;
        /**
         * One producer per destination, created on first use and closed with the plugin.
         */
        private final Map<Destination, MessageProducer> producers = Collections.synchronizedMap(new HashMap<Destination, MessageProducer>());

        ExchangePlugin(MockBroker mockBroker) throws JMSException {
            this.mockBroker = mockBroker;
            // Uses its own raw (non-intercepted) connection, with a non-transacted AUTO_ACKNOWLEDGE session.
            connection = mockBroker.newRawConnectionFactory().createConnection();
            session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        }

        /**
         * Called on the broker handler's single thread, once for each message sent by any proxied
         * producer of this broker.
         */
        protected abstract void onMessageAtBroker(Message message, JmsInterceptor.DestinationInfo destination) throws JMSException;

        protected void deliverMessage(Message message, Destination destination) throws JMSException {
            deliverMessage(message, destination, false);
        }

        protected void deliverMessage(Message message, Destination destination, boolean requiresCopy) throws JMSException {
            MessageProducer producer;
            // The explicit lock makes the lookup and the put one step, so two threads cannot both
            // create a producer for one destination; the map's own locking covers only single
            // calls.
            synchronized (producers) {
                producer = producers.get(destination);
                if (producer == null) {
                    producer = session.createProducer(destination);
                    producers.put(destination, producer);
                }
            }
            // A copy is made on the plugin's own session; copyMessage shows what a copy carries.
            Message msgToDeliver = requiresCopy ? copyMessage(session, message) : message;

            // Unfortunately we can't apply pre or post interception because it
            // only works at the ProducerInfo level
            // rather than the ConnectionFactoryInfo level (or "any producer" level).
            producer.send(msgToDeliver);
            // Durable subscriptions are fed from here, not by mockrunner, so they get exactly what
            // this plugin delivers, including copies and rerouted internal topics.
            mockBroker.onMessageForDurableSubscriptions(msgToDeliver, destination);
        }

        /**
         * Producers close before the session, and the session before the connection.
         */
        void close() throws JMSException {
            synchronized (producers){
                for (MessageProducer producer : producers.values()) {
                    producer.close();
                }
            }
            session.close();
            connection.close();
        }

        /**
         * Casts to ObjectMessage, so any other message type throws ClassCastException. The copy
         * keeps the payload and all properties, but none of the JMS header fields.
         */
        private Message copyMessage(Session session, Message msg) throws JMSException {
            // TODO: We only support ObjectMessages; cover other types
            ObjectMessage result = session.createObjectMessage(((ObjectMessage)msg).getObject());
            // Each property keeps its own type through getObjectProperty and setObjectProperty.
            Enumeration<?> e = msg.getPropertyNames();
            while (e.hasMoreElements()) {
                String name = (String)e.nextElement();
                result.setObjectProperty(name, msg.getObjectProperty(name));
            }
            return result;
        }
    }

    /**
     * Republishes every message unchanged to a topic with the name of the one it was sent to.
     */
    private static class  DefaultExchangePlugin extends ExchangePlugin {

        public DefaultExchangePlugin(MockBroker mockBroker) throws JMSException {
            super(mockBroker);
            LOG.debug("New DefaultExchangePlugin for broker %s", mockBroker.getId());
        }

        @Override
        protected void onMessageAtBroker(Message message, JmsInterceptor.DestinationInfo destination) throws JMSException {
            String topicName = destination.name;
            Topic outboundDestination = session.createTopic(topicName);
            deliverMessage(message, outboundDestination);
        }
    }

    private static class SwitchingExchangePlugin extends ExchangePlugin {
        /**
         * Maps an inbound topic name to the internal topic names its messages go to instead;
         * guarded by its own lock.
         */
        private final Map<String, Set<String>> topicDestinationMapper = new HashMap<>();

        public SwitchingExchangePlugin(MockBroker mockBroker) throws JMSException {
            super(mockBroker);
            LOG.debug("New SwitchingExchangePlugin for broker %s", mockBroker.getId());
        }

        @Override
        protected void onMessageAtBroker(Message message, JmsInterceptor.DestinationInfo destination) throws JMSException {
            String topicName = destination.name;
            // A message carrying the JMS_monterey_broker property is a control message for this
            // plugin and is never republished on its own topic.
            if (message.getObjectProperty("JMS_monterey_broker") != null) {
                if (message.getStringProperty("JMS_monterey_broker_newSubscription") != null) {
                    onNewSubscription(topicName, message);
                } else if (message.getStringProperty("JMS_monterey_broker_switchoverSubscription_old") != null) {
                    onSwitchoverSubscription(topicName, message);
                } else {
                    // Internal error - introduces new broker controls without updating this handler OR receives a control that is not for the broker
                    throw new UnsupportedOperationException("Unknown control message: " + message);
                }
            } else {
                synchronized (topicDestinationMapper) {
                    Set<String> outbounds = topicDestinationMapper.get(topicName);
                    // Once a topic has an entry, its messages follow that entry even if the set
                    // has become empty, and then they go nowhere. Only a topic that was never
                    // mapped passes through. For example, after new subscription a on orders, a
                    // message to orders goes to orders:a only.
                    if (outbounds != null) {
                        LOG.trace("Broker plugin: rerouting message from %s to %s: %s", topicName, outbounds, message);
                        for (String outboundTopicName : outbounds){
                            Topic outboundDestination = session.createTopic(outboundTopicName);
                            // Sends happen while the map lock is held, so a mapping change cannot
                            // land between the lookup and the sends.
                            deliverMessage(message, outboundDestination);
                        }
                    } else {
                        LOG.trace("Broker plugin: passthrough message to %s: %s", topicName, message);
                        Topic outboundDestination = session.createTopic(topicName);
                        deliverMessage(message, outboundDestination);
                    }
                }
            }
        }

        /**
         * Example: with orders mapped to {orders:a}, a switchover with old a and new b leaves
         * {orders:b} and sends a copy of the control message to orders:a. Later messages go to
         * orders:b only.
         */
        private void onSwitchoverSubscription(String inboundTopicName, Message message) throws JMSException {

            // Switch the mapping to the new subscription, then send the control message (a copy) to the *old*
            // subscription so that the old subscriber receives it as its LastToSubscriber message.

            final String oldSuffix = message.getStringProperty("JMS_monterey_broker_switchoverSubscription_old");
            final String newSuffix = message.getStringProperty("JMS_monterey_broker_switchoverSubscription_new");
            final String oldOutboundTopicName = inboundTopicName + ":" + oldSuffix;
            final String newOutboundTopicName = inboundTopicName + ":" + newSuffix;

            // The remove and the add are separate locked steps. onMessageAtBroker runs only on the
            // broker's single handler thread, so no ordinary message of this broker is routed
            // between them.
            removeTopicDestinationMapping(inboundTopicName, oldOutboundTopicName);
            addTopicDestinationMapping(inboundTopicName, newOutboundTopicName);

            final Topic oldOutboundDestination = session.createTopic(oldOutboundTopicName);
            // requiresCopy builds a new ObjectMessage on the plugin's session, so this path
            // accepts only ObjectMessage control messages.
            deliverMessage(message, oldOutboundDestination, true);
            LOG.debug("Broker plugin: switched subscription for %s (%s->%s); sent LastToSubscriber for %s",
                    inboundTopicName, oldSuffix, newSuffix, oldOutboundTopicName);
        }

        /**
         * Example: topic orders with the property set to a adds orders:a. The control message
         * itself is delivered nowhere.
         */
        private void onNewSubscription(String inboundTopicName, Message message) throws JMSException {
            final String newSuffix = message.getStringProperty("JMS_monterey_broker_newSubscription");
            final String newOutboundTopicName = inboundTopicName + ":" + newSuffix;
            addTopicDestinationMapping(inboundTopicName, newOutboundTopicName);
            LOG.debug("Broker plugin: registered subscription for %s (%s)", inboundTopicName, newSuffix);
        }

        /**
         * A set, so registering the same suffix twice leaves one entry.
         */
        private void addTopicDestinationMapping(String inboundTopicName, String outboundTopicName) {
            synchronized (topicDestinationMapper) {
                Set<String> outbounds = topicDestinationMapper.get(inboundTopicName);
                if (outbounds == null) {
                    outbounds = new HashSet<>();
                    topicDestinationMapper.put(inboundTopicName, outbounds);
                }
                outbounds.add(outboundTopicName);
            }
        }

        /**
         * Removing an unknown mapping does nothing, and an emptied set stays in the map.
         */
        private void removeTopicDestinationMapping(String inboundTopicName, String outboundTopicName) {
            synchronized (topicDestinationMapper) {
                Set<String> outbounds = topicDestinationMapper.get(inboundTopicName);
                if (outbounds != null) {
                    outbounds.remove(outboundTopicName);
                }
            }
        }
    }


    /*----- Plumbing - sending messages to subscribers/ QueueReceivers ---------------------*/

    private final ExchangePlugin exchangePlugin;
    /**
     * Runs the sends of every producer through one thread per broker, so the plugin sees them in a
     * single order.
     */
    private final BrokerMessageHandler brokerMessageHandler;
    private class BrokerMessageHandler {

        private final ExecutorService executor;
        volatile boolean stopped = false;

        public BrokerMessageHandler() {
            this.executor = Executors.newSingleThreadExecutor();
        }

        /**
         * The pre-receive hook runs synchronously on the sender's thread; only the plugin call is
         * queued. A RuntimeException from the hook, or from submit once the executor is shut down,
         * is logged and thrown back to the sender.
         */
        void onMessageAtBroker(final JmsInterceptor.ProducerInfo producerInfo, final Message message) {
            try {
                interceptor.preMessageReceiveAtBroker(producerInfo, message);
                // Pass the message to the exchange plugin asynchronously, on the broker's own thread,
                // rather than on the sender's thread.
                executor.submit(new Runnable() {
                    @Override
                    public void run() {
                        if (stopped) {
                            LOG.info("Discarding message at stopped exchange plugin %s, for destination %s: %s", bid, producerInfo.destination, message);
                        } else {
                            try {
                                LOG.trace("Passing message to exchange plugin %s for destination %s: %s", bid, producerInfo.destination, message);
                                exchangePlugin.onMessageAtBroker(message, producerInfo.destination);
                            } catch (Throwable e) {
                                LOG.warn(e, "Error sending message: %s", message);
                                throw Throwables.propagate(e);
                            }
                        }
                    }
                });
            } catch (RuntimeException e) {
                LOG.warn(e, "Error sending message: %s", message);
                throw e;
            }
        }

        void stop() throws InterruptedException {
            // Setting stopped before shutdown makes tasks still in the queue run and discard their
            // message instead of calling the plugin.
            stopped = true;
            // TODO For now, let's assume all messages were delivered, but there is a chance that they're not
            executor.shutdown();
        }
    }

}
