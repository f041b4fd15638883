/*
 * Starts a named thread that blocks on a latch, so it stays alive while findCurrentThreads is
 * queried. It then releases and joins the thread and checks that it can no longer be found.
 */
package com.evnelor.util;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.CountDownLatch;

import org.junit.Test;

public class ThreadToolsTest {

    @Test
    public void findsThreadsByName() throws Exception {
        final CountDownLatch release = new CountDownLatch(1);
        Thread worker = new Thread("ThreadToolsTest-worker") {
            public void run() {
                try {
                    release.await();
                } catch (InterruptedException ie) {
                }
            }
        };
        worker.start();

        Thread[] found = ThreadTools.findCurrentThreads("ThreadToolsTest-worker", true, false, false, false);
        assertEquals(1, found.length);
        assertEquals(worker, found[0]);
        // With the last flag true, the name in other letter cases still finds the one worker. With
        // all four flags false, it finds none.
        assertEquals(1, ThreadTools.findCurrentThreads("threadtoolstest-WORKER", true, false, false, true).length);
        assertEquals(0, ThreadTools.findCurrentThreads("threadtoolstest-WORKER", false, false, false, false).length);

        release.countDown();
        // join makes sure the worker has ended before the final search, which could otherwise
        // still find it.
        worker.join();
        assertEquals(0, ThreadTools.findCurrentThreads("ThreadToolsTest-worker", true, false, false, false).length);
    }
}
