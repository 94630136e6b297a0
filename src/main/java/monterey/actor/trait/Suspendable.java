package monterey.actor.trait;

import java.io.Serializable;

/**
 * An actor that starts with a state, and hands its state on when it is suspended so that it can be
 * resumed elsewhere.
 */
public interface Suspendable {

    void start(Object state);

    Serializable suspend();

    void resume(Object state);
}
