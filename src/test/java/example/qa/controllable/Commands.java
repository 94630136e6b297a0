/*
 * Defines serializable command messages that a ControllableActor runs on receipt: its onMessage
 * calls execute with itself as the argument. The commands do nothing, sleep, publish to a topic,
 * or block on shared latches so that a test can hold the actor in the middle of a message and
 * later release it.
 */
package example.qa.controllable;

import java.io.Serializable;
import java.util.concurrent.CountDownLatch;

import monterey.test.TestUtils;

/**
 * Messages that make a ControllableActor do something when it receives them.
 */
public class Commands {

    /**
     * Extends Serializable so a command can travel as a message payload.
     */
    interface Command extends Serializable {
        void execute(ControllableActor actor);
    }

    public static class NoopCommand implements Command {
        @Override public void execute(ControllableActor actor) {
        }
    }

    public static class SleepCommand implements Command {
        private final long millis;

        public SleepCommand(long millis) {
            this.millis = millis;
        }

        @Override public void execute(ControllableActor actor) {
            // Sleeps on the thread handling the message; an interrupt ends the sleep with an
            // unchecked exception from TestUtils.sleep.
            TestUtils.sleep(millis);
        }
    }

    public static class PublishCommand implements Command {
        private final String topic;
        private final Serializable payload;

        public PublishCommand(String topic, Serializable payload) {
            this.topic = topic;
            this.payload = payload;
        }

        @Override public void execute(ControllableActor actor) {
            actor.publishTo(topic, payload);
        }
    }

    /**
     * Counts down begunExecuting, then waits for resumeExecuting. The latches are static, so tests
     * reach them wherever the actor runs.
     */
    public static class BlockingOnStaticsCommand implements Command {
        public static volatile CountDownLatch begunExecuting = new CountDownLatch(1);
        public static volatile CountDownLatch resumeExecuting = new CountDownLatch(1);

        public static void reset() {
            // Releases any execution still waiting on the old latch before both latches are
            // replaced, so the next execute blocks on fresh ones.
            resumeExecuting.countDown();
            begunExecuting = new CountDownLatch(1);
            resumeExecuting = new CountDownLatch(1);
        }

        @Override public void execute(ControllableActor actor) {
            // Taken before counting down, so a reset that follows still releases this execution by
            // counting down the very latch it waits on.
            CountDownLatch resume = resumeExecuting;
            begunExecuting.countDown();
            try {
                resume.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag and returns, so an interrupted wait ends the command
                // without throwing.
                Thread.currentThread().interrupt();
            }
        }
    }
}
