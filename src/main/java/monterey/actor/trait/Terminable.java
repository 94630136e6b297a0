/*
 * Lets an actor be ended, with the force flag choosing how.
 */
package monterey.actor.trait;

public interface Terminable {

    void terminate(boolean force);
}
