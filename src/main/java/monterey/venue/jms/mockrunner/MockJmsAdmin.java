/*
 * Adapts a caller-supplied map of mock brokers, keyed by BrokerId, to the AbstractJmsAdmin
 * contract. A connection factory is found by turning the broker URL into a BrokerId and looking
 * that broker up. A topic lookup first finds the broker that owns the session, registers the raw
 * name with it, and then asks the session for the Topic. Configuration can switch every mapped
 * broker into refusing topic creation. The map is shared with the caller, not copied, so an id
 * that is absent from it gives null and then a NullPointerException.
 */
package monterey.venue.jms.mockrunner;

import com.mockrunner.mock.jms.JMSMockObjectFactory;

import java.util.Map;

import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.Session;
import javax.jms.Topic;

import monterey.logging.Logger;
import monterey.logging.LoggerFactory;
import monterey.venue.jms.spi.AbstractJmsAdmin;
import monterey.venue.management.BrokerId;

public class MockJmsAdmin extends AbstractJmsAdmin {

    private static final Logger LOG = new LoggerFactory().getLogger(MockJmsAdmin.class);
    
    public static final String REFUSE_TO_CREATE_TOPICS = "topics.create.refuse";
    
    private final Map<BrokerId, MockBroker> brokers;

    public MockJmsAdmin(Map<BrokerId, MockBroker> brokers, Map<String, String> properties) {
        super(properties);
        this.brokers = brokers;
    }
    
    @Override
    public void configure(Map properties) {
        // The base class handles its own keys first; only the refusal flag is read here, and only
        // when the key is present, so an absent key leaves the brokers' current setting alone.
        super.configure(properties);
        
        if (properties.containsKey(REFUSE_TO_CREATE_TOPICS)) {
            // Concatenating with "" turns any value, null included, into a string. parseBoolean
            // then yields true only for a case-insensitive "true", so "yes" or null gives false.
            boolean refuse = Boolean.parseBoolean(""+properties.get(REFUSE_TO_CREATE_TOPICS));
            setRefuseToCreateTopics(refuse);
        }
    }
    
    /**
     * Reaches only the brokers in the map at call time; a broker added to the shared map
     * afterwards keeps its own setting.
     */
    public void setRefuseToCreateTopics(boolean refuseToCreateTopics) {
        for (MockBroker broker : brokers.values()) {
            broker.setRefuseToCreateTopics(refuseToCreateTopics);
        }
    }
    
    public JMSMockObjectFactory getMock(BrokerId brokerId) {
        return brokers.get(brokerId).getMock();
    }

    public ConnectionFactory newConnectionFactory(String brokerUrl) {
        assertNotKilled();
        // The URL is used directly as the id, so it must equal the id the broker was put into the
        // map under.
        MockBroker broker = brokers.get(new BrokerId(brokerUrl));
        return broker.newConnectionFactory();
    }

    protected Topic doLookupTopic(Session session, String rawName) throws JMSException {
        MockBroker broker = sessionToBroker(session);
        // The owning broker learns the name before the session builds the Topic object.
        broker.createTopic(rawName);
        return session.createTopic(rawName);
    }
    
    private MockBroker sessionToBroker(Session session) {
        // Linear scan in map iteration order, where the first broker claiming the session wins; a
        // session that no broker claims ends in IllegalStateException.
        for (MockBroker broker : brokers.values()) {
            if (broker.hasSession(session)) {
                return broker;
            }
        }
        throw new IllegalStateException("Session "+session+" not associated with any broker");
    }
}
