package monterey.actor.impl;

import monterey.venue.jms.JmsMessageListener;

/**
 * Receives the messages of a handover, and is told when the handover has passed on the last of
 * them.
 */
public interface HandoverForwardingListener extends JmsMessageListener {

    void onForwardingComplete();
}
