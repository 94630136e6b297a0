/*
 * A callback that takes one message's payload and its context, with the same shape as
 * Actor.onMessage.
 */
package monterey.actor;

public interface MessageListener {

    void onMessage(Object payload, MessageContext messageContext);
}
