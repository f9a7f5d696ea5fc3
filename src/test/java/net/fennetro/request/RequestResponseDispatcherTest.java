package net.fennetro.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class RequestResponseDispatcherTest {

    @Test
    public void responsesFindTheirRequestByBounceIdAndSilenceTimesOut() throws Exception {
        RequestResponseDispatcher dispatcher = new RequestResponseDispatcher(false);
        BlockingQueue<RequestInfo> answers = new ArrayBlockingQueue<>(4);
        dispatcher.registerRequest("req1", 10, answers::add, "ctx");
        dispatcher.registerRequest("req2", 1, answers::add, null);

        // a sub-bounceId reaches its request when matching fuzzy
        RequestInfo info = dispatcher.onResponseOrException("req1/0000001", "hello", null, true, null);
        assertEquals("ctx", info.getReturnObj());
        assertEquals("hello", answers.poll(1, TimeUnit.SECONDS).getDataReceived());
        assertNull(dispatcher.onResponseOrException("req1", "again", null, false, null));

        RequestInfo timedOut = answers.poll(5, TimeUnit.SECONDS);
        assertEquals("req2", timedOut.getBounceId());
        assertTrue(timedOut.isTimedout());
        assertFalse(timedOut.hasDataReceived());
        dispatcher.clear();
    }

    @Test
    public void collectedIncrementalResponsesAreNoTimeout() throws Exception {
        RequestResponseDispatcher dispatcher = new RequestResponseDispatcher(false);
        BlockingQueue<RequestInfo> answers = new ArrayBlockingQueue<>(4);
        dispatcher.registerRequest("stream", 1, answers::add, null).collectIncrementalResponses(true);
        dispatcher.registerRequest("silent", 1, answers::add, null).collectIncrementalResponses(true);
        dispatcher.onResponseOrException("stream", "a", null, false, "incrementalResponse=true");
        dispatcher.onResponseOrException("stream", "b", null, false, "incrementalResponse=true");

        // the timer ends both; only the one without any chunk timed out
        for (int i = 0; i < 2; i++) {
            RequestInfo info = answers.poll(5, TimeUnit.SECONDS);
            boolean silent = "silent".equals(info.getBounceId());
            assertEquals(info.getBounceId(), silent, info.isTimedout());
            assertEquals(silent, info.getResponseStr().startsWith("ERROR: Timeout"));
        }
        dispatcher.clear();
    }
}
