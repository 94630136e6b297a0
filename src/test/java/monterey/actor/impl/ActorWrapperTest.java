/*
 * Exercises the ActorWrapper lifecycle. Start and resume each build a new actor through
 * PojoFactory, call init with the context, and then run the state hooks. Suspend returns the state
 * taken from the actor and drops the instance, and terminate drops it as well. The nested actor
 * classes append every callback to callRecord. The tests assert its exact sequence: init first,
 * then the annotated hooks, then the Suspendable/Terminable interface methods. They also cover
 * inherited annotations, several hooks for one stage, and an optional force parameter.
 */
package monterey.actor.impl;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertNotNull;
import static org.testng.Assert.assertNotSame;
import static org.testng.Assert.assertNull;

import com.google.common.base.Joiner;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import monterey.actor.Actor;
import monterey.actor.ActorContext;
import monterey.actor.ActorRef;
import monterey.actor.ActorSpec;
import monterey.actor.MessageContext;
import monterey.actor.annotation.PostResume;
import monterey.actor.annotation.PostStart;
import monterey.actor.annotation.PreSuspend;
import monterey.actor.annotation.PreTerminate;
import monterey.actor.factory.pojo.PojoFactory;
import monterey.actor.trait.Suspendable;
import monterey.actor.trait.Terminable;
import monterey.venue.management.BasicActorRef;

import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

public class ActorWrapperTest {

    /**
     * Used both for the ref and for the spec id in newActor, so the two agree.
     */
    private static final String ACTOR_ID = "myref";

    private ActorContext actorContext;

    @BeforeMethod(alwaysRun = true)
    public void setUp() throws Exception {
        ActorRef actorRef = new BasicActorRef("myref");
        actorContext = mock(ActorContext.class);
        when(actorContext.getSelf()).thenReturn(actorRef);
    }

    @Test
    public void testStartCreatesActor() throws Exception {
        ActorWrapper actorWrapper = newActor(SuspendableResumableActor.class);

        // The "mystate" passed here reaches the @PostStart myStart(Object), which is where
        // getState later reads it from.
        actorWrapper.start(actorContext, "mystate");
        SuspendableResumableActor actor = (SuspendableResumableActor) actorWrapper.getActor();
        assertNotNull(actor);
        // Equality with the mock shows that init received the very context passed to start.
        assertEquals(actor.getContext(), actorContext);
        assertEquals(actor.getState(), "mystate");
    }

    @Test
    public void testResumeCreatesActor() throws Exception {
        ActorWrapper actorWrapper = newActor(SuspendableResumableActor.class);

        // Resume works with no prior start: it creates the actor itself and delivers the state
        // through @PostResume.
        actorWrapper.resume(actorContext, "mystate");
        SuspendableResumableActor actor = (SuspendableResumableActor) actorWrapper.getActor();
        assertNotNull(actor);
        assertEquals(actor.getContext(), actorContext);
        assertEquals(actor.getState(), "mystate");
    }

    @Test
    public void testSuspendNullifiesActor() throws Exception {
        ActorWrapper actorWrapper = newActor(SuspendableResumableActor.class);
        actorWrapper.start(actorContext, "mystate");

        // The value returned by suspend comes from the @PreSuspend hook, which returns the state
        // stored at start, so "mystate" makes the round trip.
        Object state = actorWrapper.suspend();

        SuspendableResumableActor actor = (SuspendableResumableActor) actorWrapper.getActor();
        assertNull(actor);
        assertEquals(state, "mystate");
    }

    @Test
    public void testTerminateNullifiesActor() throws Exception {
        ActorWrapper actorWrapper = newActor(SuspendableResumableActor.class);
        actorWrapper.start(actorContext, "mystate");

        // Forced terminate; the wrapper releases the instance just as it does on suspend.
        actorWrapper.terminate(true);

        SuspendableResumableActor actor = (SuspendableResumableActor) actorWrapper.getActor();
        assertNull(actor);
    }

    @Test
    public void testIsDifferentActorInstanceAfterSuspendResume() throws Exception {
        ActorWrapper actorWrapper = newActor(SuspendableResumableActor.class);
        // A null state is accepted; myStart casts null to String without error.
        actorWrapper.start(actorContext, null);

        // given start
        SuspendableResumableActor postStartActor = (SuspendableResumableActor) actorWrapper.getActor();

        // when suspend and resume
        Object state = actorWrapper.suspend();
        actorWrapper.resume(actorContext, state);

        // then new different instance
        SuspendableResumableActor postResumeActor = (SuspendableResumableActor) actorWrapper.getActor();
        // Because resume builds a fresh instance, any state an actor needs to keep must travel
        // through the value suspend returns, not through its fields.
        assertNotSame(postStartActor, postResumeActor);
    }

    @Test
    public void testStartAndSuspendAndResumeAndTerminateAnnotatedMethodsCalledOnActor() throws Exception {
        ActorWrapper actorWrapper = newActor(SuspendableResumableTerminableActor.class);

        actorWrapper.start(actorContext, "mystate");
        SuspendableResumableTerminableActor actor = (SuspendableResumableTerminableActor) actorWrapper.getActor();
        // myStart takes no parameter yet is still called, so a @PostStart hook may leave out the
        // state argument.
        assertEquals(actor.callRecord, Arrays.asList("init", "myStart"));

        Object state = actorWrapper.suspend();
        // The reference taken before suspend is used here, because getActor returns null once the
        // actor is suspended.
        assertEquals(actor.callRecord, Arrays.asList("init", "myStart", "mySuspend"));

        actorWrapper.resume(actorContext, state);
        // The actor must be fetched again after resume; the new instance's record starts over with
        // init and then myResume, with no myStart.
        actor = (SuspendableResumableTerminableActor) actorWrapper.getActor();
        assertEquals(actor.callRecord, Arrays.asList("init", "myResume"));

        actorWrapper.terminate(false);
        // The @PreTerminate hook myTerminate(boolean) is called on the resumed instance.
        assertEquals(actor.callRecord, Arrays.asList("init", "myResume", "myTerminate"));
    }

    @Test
    public void testInherittedAnnotatedMethodsCalledOnSubClassingActor() throws Exception {
        // The subclass declares nothing, so every hook the wrapper calls here is found on its
        // superclass.
        ActorWrapper actorWrapper = newActor(SubClassingSuspendableResumableTerminableActor.class);

        actorWrapper.start(actorContext, "mystate");
        SuspendableResumableTerminableActor actor = (SuspendableResumableTerminableActor) actorWrapper.getActor();

        Object state = actorWrapper.suspend();
        assertEquals(actor.callRecord, Arrays.asList("init", "myStart", "mySuspend"));

        actorWrapper.resume(actorContext, state);
        actor = (SuspendableResumableTerminableActor) actorWrapper.getActor();

        actorWrapper.terminate(false);
        // The same sequence as the non-subclassed actor shows that inherited annotations are
        // honoured on both the original and the resumed instance.
        assertEquals(actor.callRecord, Arrays.asList("init", "myResume", "myTerminate"));
    }

    @Test
    public void testMultipleAnnotatedMethodsCalled() throws Exception {
        ActorWrapper actorWrapper = newActor(MultipleSuspendableResumableTerminableActor.class);

        // when start
        actorWrapper.start(actorContext, "mystate");

        // then multiple annotated methods get called
        MultipleSuspendableResumableTerminableActor actor = (MultipleSuspendableResumableTerminableActor) actorWrapper.getActor();
        Object state = actorWrapper.suspend();
        // The expected order puts the subclass's own hooks, 2 then 3, before the inherited one,
        // for both start and suspend. The test does not check which of the three suspend return
        // values becomes the state.
        assertEquals(actor.callRecord, Arrays.asList("init", "myStart2", "myStart3", "myStart", "mySuspend2", "mySuspend3", "mySuspend"));

        // when resume
        actorWrapper.resume(actorContext, state);
        actor = (MultipleSuspendableResumableTerminableActor) actorWrapper.getActor();

        // then multiple annotated methods get called
        actorWrapper.terminate(false);
        // myTerminate2 and myTerminate3 take no force parameter and are still called, so the flag
        // is optional on @PreTerminate hooks.
        assertEquals(actor.callRecord, Arrays.asList("init", "myResume2", "myResume3", "myResume", "myTerminate2", "myTerminate3", "myTerminate"));
    }

    @Test
    public void testActorImplementingSuspendableIsInvoked() throws Exception {
        ActorWrapper actorWrapper = newActor(SuspendableTerminableUsingInterfaceActor.class);

        // when start
        actorWrapper.start(actorContext, "mystate");

        // then interface used
        SuspendableTerminableUsingInterfaceActor actor = (SuspendableTerminableUsingInterfaceActor) actorWrapper.getActor();
        Object state = actorWrapper.suspend();
        // With no annotations, the interface methods start and suspend are the ones the wrapper
        // calls.
        assertEquals(actor.callRecord, Arrays.asList("init", "start", "suspend"));

        // when resume
        actorWrapper.resume(actorContext, state);
        actor = (SuspendableTerminableUsingInterfaceActor) actorWrapper.getActor();
        // The fresh instance records init and then the interface resume; start is not called on
        // the resume path.
        assertEquals(actor.callRecord, Arrays.asList("init", "resume"));

        // then interface used
        actorWrapper.terminate(false);
        assertEquals(actor.callRecord, Arrays.asList("init", "resume", "terminate"));
    }

    @Test
    public void testActorImplementingSuspendableAndUsingAnnotationsIsInvoked() throws Exception {
        ActorWrapper actorWrapper = newActor(SuspendableTerminableUsingInterfaceAndAnnotationsActor.class);

        // when start
        actorWrapper.start(actorContext, "mystate");

        // then annotations called before interface
        SuspendableTerminableUsingInterfaceAndAnnotationsActor actor = (SuspendableTerminableUsingInterfaceAndAnnotationsActor) actorWrapper.getActor();
        Object state = actorWrapper.suspend();
        // At each stage the annotated hook runs before the matching interface method. The Joiner
        // message prints the actual record if the assertion fails.
        assertEquals(actor.callRecord, Arrays.asList("init", "myStart", "start", "mySuspend", "suspend"), Joiner.on(";").join(actor.callRecord));

        // when resume
        actorWrapper.resume(actorContext, state);
        actor = (SuspendableTerminableUsingInterfaceAndAnnotationsActor) actorWrapper.getActor();

        // then annotations called before interface
        actorWrapper.terminate(false);
        // The same ordering holds for resume and terminate on the new instance.
        assertEquals(actor.callRecord, Arrays.asList("init", "myResume", "resume", "myTerminate", "terminate"), Joiner.on(";").join(actor.callRecord));
    }

    @Test
    public void testOptionalForceFlagOnTerminateMethodWithFalse() throws Exception {
        ActorWrapper actorWrapper = newActor(TerminableWithForceFlagOnActor.class);
        actorWrapper.start(actorContext, "mystate");
        TerminableWithForceFlagOnActor actor = (TerminableWithForceFlagOnActor) actorWrapper.getActor();

        actorWrapper.terminate(false);
        // The boolean given to terminate reaches the hook unchanged: false here and true in the
        // next test.
        assertEquals(actor.callRecord, Arrays.asList("init", "myTerminateWithForce(false)"));
    }

    @Test
    public void testOptionalForceFlagOnTerminateMethodWithTrue() throws Exception {
        ActorWrapper actorWrapper = newActor(TerminableWithForceFlagOnActor.class);
        actorWrapper.start(actorContext, "mystate");
        TerminableWithForceFlagOnActor actor = (TerminableWithForceFlagOnActor) actorWrapper.getActor();

        actorWrapper.terminate(true);
        assertEquals(actor.callRecord, Arrays.asList("init", "myTerminateWithForce(true)"));
    }

    /**
     * Builds a wrapper without starting it, so no actor exists until start or resume is called.
     */
    private ActorWrapper newActor(Class<? extends Actor> clazz) {
        ActorRef actorRef = new BasicActorRef(ACTOR_ID);

        ActorSpec actorSpec = new ActorSpec(clazz.getName(), "myactor");
        actorSpec.setId(ACTOR_ID);
        return new ActorWrapper(new PojoFactory(), actorSpec, actorRef);
    }

    /**
     * Holds the state between start and suspend; resume sets it on the new instance.
     */
    public static class SuspendableResumableActor implements Actor {
        private String state;
        private ActorContext context;

        @Override
        public void init(ActorContext context) {
            this.context = context;
        }

        @Override
        public void onMessage(Object payload, MessageContext messageContext) {
        }

        @PostStart
        public void myStart(Object state) {
            // The cast means a non-String state would throw ClassCastException here.
            this.state = (String) state;
        }

        @PreSuspend
        public Serializable mySuspend() {
            return state;
        }

        @PostResume
        public void myResume(Object state) {
            this.state = (String) state;
        }

        public String getState() {
            return state;
        }

        public ActorContext getContext() {
            return context;
        }
    }

    /**
     * Base actor that records init and each message, for example a payload 5 is recorded as
     * "onMessage(5)".
     */
    public static class BasicActor implements Actor {
        /**
         * Protected so that subclasses can append their own hook names to the same record.
         */
        protected final List<String> callRecord = new CopyOnWriteArrayList<String>();

        @Override
        public void init(ActorContext context) {
            callRecord.add("init");
        }

        @Override
        public void onMessage(Object payload, MessageContext context) {
            callRecord.add("onMessage("+payload+")");
        }
    }

    /**
     * Mixes hook signatures: start with no parameter, resume with the state, and terminate with
     * the force flag.
     */
    public static class SuspendableResumableTerminableActor extends BasicActor {

        @PostStart
        public void myStart() {
            callRecord.add("myStart");
        }

        @PreSuspend
        public Serializable mySuspend() {
            callRecord.add("mySuspend");
            // Returns a constant whatever state was given at start.
            return "my state";
        }

        @PostResume
        public void myResume(Object state) {
            callRecord.add("myResume");
        }

        @PreTerminate
        public void myTerminate(boolean force) {
            callRecord.add("myTerminate");
        }
    }

    /**
     * Relies only on the Suspendable and Terminable interfaces, with no annotations.
     */
    public static class SuspendableTerminableUsingInterfaceActor extends BasicActor implements Suspendable, Terminable {

        @Override
        public void start(Object state) {
            callRecord.add("start");
        }

        @Override
        public Serializable suspend() {
            callRecord.add("suspend");
            return "my state";
        }

        @Override
        public void resume(Object state) {
            callRecord.add("resume");
        }

        @Override
        public void terminate(boolean force) {
            callRecord.add("terminate");
        }
    }

    /**
     * Declares both interface methods and annotated hooks for every stage, so the tests can check
     * which of the two runs first.
     */
    public static class SuspendableTerminableUsingInterfaceAndAnnotationsActor extends BasicActor implements Suspendable, Terminable {

        @Override
        public void start(Object state) {
            callRecord.add("start");
        }

        @Override
        public Serializable suspend() {
            callRecord.add("suspend");
            return "my state";
        }

        @Override
        public void resume(Object state) {
            callRecord.add("resume");
        }

        @Override
        public void terminate(boolean force) {
            callRecord.add("terminate");
        }

        @PostStart
        public void myStart() {
            callRecord.add("myStart");
        }

        @PreSuspend
        public Serializable mySuspend() {
            callRecord.add("mySuspend");
            return "my state";
        }

        @PostResume
        public void myResume(Object state) {
            callRecord.add("myResume");
        }

        @PreTerminate
        public void myTerminate(boolean force) {
            callRecord.add("myTerminate");
        }
    }

    public static class TerminableWithForceFlagOnActor extends BasicActor {
        @PreTerminate
        public void myTerminateWithForce(boolean force) {
            callRecord.add("myTerminateWithForce(" + force + ")");
        }
    }

    /**
     * Empty subclass; every hook it has is inherited.
     */
    public static class SubClassingSuspendableResumableTerminableActor extends SuspendableResumableTerminableActor {
    }

    public static class OverridingSuspendableResumableTerminableActor extends SuspendableResumableTerminableActor {
        @Override
        public Serializable mySuspend() {
            return super.mySuspend();
        }
    }

    /**
     * Adds two more hooks per stage alongside the four it inherits.
     */
    public static class MultipleSuspendableResumableTerminableActor extends SuspendableResumableTerminableActor {

        @PostStart
        public void myStart2() {
            callRecord.add("myStart2");
        }

        @PostStart
        public void myStart3() {
            callRecord.add("myStart3");
        }

        /**
         * Each suspend hook returns a different value, for example "my state 2" here.
         */
        @PreSuspend
        public Serializable mySuspend2() {
            callRecord.add("mySuspend2");
            return "my state 2";
        }

        @PreSuspend
        public Serializable mySuspend3() {
            callRecord.add("mySuspend3");
            return "my state 3";
        }

        @PostResume
        public void myResume2(Object state) {
            callRecord.add("myResume2");
        }

        @PostResume
        public void myResume3(Object state) {
            callRecord.add("myResume3");
        }

        @PreTerminate
        public void myTerminate2() {
            callRecord.add("myTerminate2");
        }

        @PreTerminate
        public void myTerminate3() {
            callRecord.add("myTerminate3");
        }
    }
}
