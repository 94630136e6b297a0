package monterey.actor.factory;

import monterey.actor.Actor;
import monterey.actor.ActorSpec;

/**
 * Makes actor instances from their specs.
 */
public interface ActorFactory {

    Actor newActor(ActorSpec spec) throws Exception;
}
