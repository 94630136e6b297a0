/*
 * Defines the callbacks a mock JMS setup reports to, along with descriptor classes whose public
 * fields are mostly final. The descriptors link upward: a producer or consumer holds its session
 * and destination, a session holds its connection, a connection holds its factory, and the factory
 * holds a BrokerId, so a producer's toString renders the whole chain. Creation and close callbacks
 * take these descriptors. Four message callbacks mark a message's path from producer through
 * broker to consumer, and the test in this document expects them in that order.
 */
package monterey.venue.jms.mockrunner;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.Topic;

import monterey.venue.management.BrokerId;

public interface JmsInterceptor {

    public enum DestinationType {
        TOPIC, QUEUE
    }

    /**
     * Only the name appears in toString, so producer and consumer strings do not show whether the
     * destination is a topic or a queue.
     */
    public static class DestinationInfo {
        public final DestinationType type;
        public final String name;

        public DestinationInfo(DestinationType type, String name) {
            this.type = type;
            this.name = name;
        }

        /**
         * Topic is tested before Queue, so an object implementing both is recorded as TOPIC. Any
         * other Destination, including null, throws IllegalArgumentException, and a JMSException
         * from reading the name propagates to the caller.
         */
        public DestinationInfo(Destination destination) throws JMSException {
            if (destination instanceof Topic) {
                type = DestinationType.TOPIC;
                name = ((Topic) destination).getTopicName();
            } else if (destination instanceof Queue) {
                type = DestinationType.QUEUE;
                name = ((Queue) destination).getQueueName();
            } else {
                throw new IllegalArgumentException("Unexepcted destination type: " + destination);
            }
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * The toString nests every ancestor, giving the form
     * producer(uid,session(uid,connection(uid,broker))->destinationName).
     */
    public static class ProducerInfo {
        public final String uid;
        public final SessionInfo session;
        public final DestinationInfo destination;

        public ProducerInfo(String uid, SessionInfo session, DestinationInfo destination) {
            this.uid = uid;
            this.session = session;
            this.destination = destination;
        }

        @Override
        public String toString() {
            return "producer(" + uid + "," + session + "->" + destination + ")";
        }
    }

    /**
     * Mirrors ProducerInfo, but its toString uses "<-" so log lines show that data flows from the
     * destination to the consumer.
     */
    public static class ConsumerInfo {
        public final String uid;
        public final SessionInfo session;
        public final DestinationInfo destination;

        public ConsumerInfo(String uid, SessionInfo session, DestinationInfo destination) {
            this.uid = uid;
            this.session = session;
            this.destination = destination;
        }

        @Override
        public String toString() {
            return "consumer(" + uid + "," + session + "<-" + destination + ")";
        }
    }

    public static class SessionInfo {
        public final String uid;
        public final ConnectionInfo connection;

        public SessionInfo(String uid, ConnectionInfo connection) {
            this.uid = uid;
            this.connection = connection;
        }

        @Override
        public String toString() {
            return "session(" + uid + "," + connection + ")";
        }
    }

    /**
     * clientId is the only non-final field and can be replaced after construction through
     * setClientID. toString leaves clientId out and dereferences connectionFactory, which must
     * therefore be non-null.
     */
    public static class ConnectionInfo {
        public final String uid;
        public final ConnectionFactoryInfo connectionFactory;
        public String clientId;

        public ConnectionInfo(String uid, ConnectionFactoryInfo connectionFactory, String clientId) {
            this.uid = uid;
            this.connectionFactory = connectionFactory;
            this.clientId = clientId;
        }

        public void setClientID(String clientId) {
            this.clientId = clientId;
        }

        @Override
        public String toString() {
            return "connection(" + uid + "," + connectionFactory.brokerId + ")";
        }
    }

    /**
     * Ties a factory to the BrokerId its connections use; ConnectionInfo.toString prints this
     * brokerId rather than the factory uid.
     */
    public static class ConnectionFactoryInfo {
        public final String uid;
        public final BrokerId brokerId;

        public ConnectionFactoryInfo(String uid, BrokerId brokerId) {
            this.uid = uid;
            this.brokerId = brokerId;
        }

        @Override
        public String toString() {
            return "connectionFactory(" + uid + "," + brokerId + ")";
        }
    }
    
    // Broker entities
    
    public void onNewBroker(BrokerId id);

    /**
     * Each descriptor's constructor takes its parent descriptor, so an implementation receiving
     * one of these calls can walk up to the broker from the info it is given.
     */
    public void onNewConnectionFactory(ConnectionFactoryInfo info);
    
    public void onNewConnection(ConnectionInfo info);
    
    public void onNewSession(SessionInfo info);

    public void onNewProducer(ProducerInfo info);
    
    public void onNewConsumer(ConsumerInfo info);
    
    // Close entities
    
    public void onCloseConnection(ConnectionInfo connectionInfo);

    /**
     * Close callbacks exist only for connections, sessions, producers and consumers; factories and
     * brokers have no matching close here.
     */
    public void onCloseSession(SessionInfo sessionInfo);

    public void onCloseProducer(ProducerInfo producerInfo);

    public void onCloseConsumer(ConsumerInfo consumerInfo);

    // Message send and receive
    
    public void preMessageSendAtProducer(ProducerInfo producer, Message message);

    /**
     * The broker-side hooks are keyed by the producer on the way in and by the consumer on the way
     * out, so an implementation can attribute each hop to the endpoint involved.
     */
    public void preMessageReceiveAtBroker(ProducerInfo producer, Message message);

    public void postMessageSendAtBroker(ConsumerInfo consumer, Message message);

    public void preMessageReceiveAtConsumer(ConsumerInfo consumer, Message message);
}
