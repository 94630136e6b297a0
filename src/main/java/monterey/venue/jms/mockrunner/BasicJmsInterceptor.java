/*
 * Logs each JMS lifecycle and message event it is told of at trace level, and does nothing else.
 * Every callback writes one line naming itself and formatting its arguments with %s. The trace
 * therefore shows the order in which creation of brokers, connection factories, connections,
 * sessions, producers and consumers arrives, along with the four message hooks and the closing
 * events. Subclasses call the super method to keep this trace before adding their own handling.
 */
package monterey.venue.jms.mockrunner;

import javax.jms.Message;

import monterey.logging.Logger;
import monterey.logging.LoggerFactory;
import monterey.venue.management.BrokerId;

public class BasicJmsInterceptor implements JmsInterceptor {

    /**
     * One logger is shared by all instances and subclasses and is created once when the class
     * loads, so lines logged through a subclass still appear under this class's name.
     */
    private static final Logger LOG = new LoggerFactory().getLogger(BasicJmsInterceptor.class);
    
    @Override
    public void onNewBroker(BrokerId brokerId) {
        LOG.trace("onNewBroker(%s)", brokerId);
    }

    @Override
    public void onNewConnectionFactory(ConnectionFactoryInfo connectionFactory) {
        LOG.trace("onNewConnectionFactory(%s)", connectionFactory);
    }

    @Override
    public void onNewConnection(ConnectionInfo connection) {
        LOG.trace("onNewConnection(%s)", connection);
    }

    @Override
    public void onNewSession(SessionInfo session) {
        LOG.trace("onNewSession(%s)", session);
    }

    @Override
    public void onNewProducer(ProducerInfo producer) {
        LOG.trace("onNewProducer(%s)", producer);
    }

    @Override
    public void onNewConsumer(ConsumerInfo consumer) {
        LOG.trace("onNewConsumer(%s)", consumer);
    }

    @Override
    public void preMessageSendAtProducer(ProducerInfo producer, Message msg) {
        LOG.trace("preMessageSendAtProducer(%s, %s)", producer, msg);
    }

    @Override
    public void preMessageReceiveAtBroker(ProducerInfo producer, Message msg) {
        LOG.trace("preMessageReceiveAtBroker(%s, %s)", producer, msg);
    }

    @Override
    public void postMessageSendAtBroker(ConsumerInfo consumer, Message msg) {
        LOG.trace("postMessageSendAtBroker(%s, %s)", consumer, msg);
    }

    @Override
    public void preMessageReceiveAtConsumer(ConsumerInfo consumer, Message msg) {
        LOG.trace("preMessageReceiveAtConsumer(%s, %s)", consumer, msg);
    }

    @Override
    public void onCloseConnection(ConnectionInfo connection) {
        LOG.trace("onCloseConnection(%s)", connection);
    }

    @Override
    public void onCloseSession(SessionInfo session) {
        LOG.trace("onCloseSession(%s)", session);
    }

    @Override
    public void onCloseProducer(ProducerInfo producer) {
        LOG.trace("onCloseProducer(%s)", producer);
    }

    @Override
    public void onCloseConsumer(ConsumerInfo consumer) {
        LOG.trace("onCloseConsumer(%s)", consumer);
    }
}
