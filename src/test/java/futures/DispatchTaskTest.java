/*
 * Runs DispatchTask directly with different values of its first argument and checks what each
 * delivers, collecting results in got in arrival order. With 0 it passes a future's outcome to a
 * ResultCallback, with 1 to 4 it turns event sources into listener events, and with 12 it cancels
 * a slow future and runs a fallback. One test instead drives TaskQueue over a dispatcher that only
 * records blocks, to count how many tasks run per dispatch.
 */
package futures;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.core.SpeechHub;
import app.speech.event.StreamingEventChannel;

import event.EventPayload;
import event.WpErrorEvent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.CoroutineDispatcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import scheduling.TaskQueue;
import speech.asr.EventListener;

@RunWith(RobolectricTestRunner.class)
public class DispatchTaskTest {
    private final List<String> got = new ArrayList<>();

    @Test
    public void futureOutcomeReachesTheCallback() {
        ResultCallback callback = new ResultCallback() {
            @Override
            public void onSuccess(Object value) {
                got.add("ok " + value);
            }

            @Override
            public void onFailure(Throwable error) {
                got.add("failed " + error.getMessage());
            }
        };
        // A TrustedResult's value or stored exception reaches the callback, and so does the
        // failure of the anonymous Result2; in every case the callback sees the stored exception's
        // own message.
        TrustedResult done = new TrustedResult();
        done.set("v");
        TrustedResult failed = new TrustedResult();
        failed.setException(new IOException("stored"));
        Result2 plain = new Result2() {
        };
        plain.setException(new IOException("through get"));
        new DispatchTask(0, done, callback).run();
        new DispatchTask(0, failed, callback).run();
        new DispatchTask(0, plain, callback).run();
        assertEquals(asList("ok v", "failed stored", "failed through get"), got);
    }

    @Test
    public void eventKindsReachTheListener() {
        EventListener listener = (name, params, data, offset, length) -> got.add(name + " " + params);
        StreamingEventChannel asr = new StreamingEventChannel();
        // Each source carries an exception, and the listener records that exception's message as
        // the event's params.
        asr.parameters = new Exception("no core");
        EventPayload payload = new EventPayload();
        payload.name = "asr.ready";
        payload.params = "{}";
        SpeechHub mic = new SpeechHub(2);
        mic.tertiary = new Exception("no mic");
        WpErrorEvent wp = new WpErrorEvent();
        wp.error = new Exception("no wp");
        new DispatchTask(1, asr, listener, false).run();
        new DispatchTask(2, payload, listener).run();
        new DispatchTask(3, mic, listener, false).run();
        new DispatchTask(4, wp, listener, false).run();
        // Kind 1 gives asr.finish then asr.exit, kind 3 mic.error then mic.exit and kind 4
        // wp.error then wp.exit, each with the exception message; kind 2 forwards the payload's
        // name and params unchanged.
        assertEquals(asList("asr.finish no core", "asr.exit no core", "asr.ready {}", "mic.error no mic",
                "mic.exit no mic", "wp.error no wp", "wp.exit no wp"), got);
    }

    @Test
    public void workerYieldsToItsDispatcherAfterSixteenTasks() {
        List<Runnable> dispatched = new ArrayList<>();
        // The dispatcher only records blocks, so the test runs them by hand and can count
        // dispatches.
        CoroutineDispatcher pool = new CoroutineDispatcher() {
            @Override
            public void dispatch(CoroutineContext context, Runnable block) {
                dispatched.add(block);
            }
        };
        TaskQueue queue = new TaskQueue(pool, 1);
        AtomicInteger ran = new AtomicInteger();
        for (int i = 0; i < 20; i++) {
            queue.dispatch(EmptyCoroutineContext.INSTANCE, ran::incrementAndGet);
        }
        // Twenty tasks queued before anything runs lead to a single dispatch of one worker.
        assertEquals(1, dispatched.size());
        dispatched.get(0).run();
        // The first run of the worker executes 16 tasks and dispatches the same Runnable again,
        // leaving 4; the second run finishes those and, with the queue empty, dispatches nothing
        // more.
        assertEquals(16, ran.get());
        assertEquals(2, dispatched.size());
        assertSame(dispatched.get(0), dispatched.get(1));
        dispatched.get(1).run();
        assertEquals(20, ran.get());
        assertEquals(2, dispatched.size());
    }

    @Test
    public void slowFutureIsCancelledAndFallbackRuns() throws Exception {
        FutureTask<Object> slow = new FutureTask<>(() -> {
            Thread.sleep(60_000);
            return null;
        });
        // The slow future runs on its own thread and would sleep a minute; the assertions show
        // DispatchTask cancelled it and ran the fallback.
        new Thread(slow).start();
        AtomicBoolean fallback = new AtomicBoolean();
        new DispatchTask(12, slow, (Runnable) () -> fallback.set(true)).run();
        assertTrue(slow.isCancelled());
        assertTrue(fallback.getAndSet(false));

        FutureTask<Object> quick = new FutureTask<>(() -> null);
        quick.run();
        // An already completed future is left alone, and the fallback does not run.
        new DispatchTask(12, quick, (Runnable) () -> fallback.set(true)).run();
        assertFalse(fallback.get());
    }
}
