package app.reader2;

import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;

/**
 * The file loads run one at a time on the dispatcher's worker, each after the one before.
 */
public class RequestDispatcherTest {

    @Test
    public void aRequestQueuedDuringALoadRunsAfterIt() throws Exception {
        final Vector done = new Vector();
        final LoadCallback second = new LoadCallback() {
            public void deliver(BookFile result) {
                done.addElement("second");
            }
        };
        // The first load's callback queues the second, which its onRequestDone then dispatches.
        RequestDispatcher.getInstance().enqueue(new LoadRequest((byte) 0, null, 0L, null, new LoadCallback() {
            public void deliver(BookFile result) {
                RequestDispatcher.getInstance().enqueue(new LoadRequest((byte) 0, null, 0L, null, second));
            }
        }));
        for (int i = 0; i < 50 && done.isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertEquals(1, done.size());
    }
}
