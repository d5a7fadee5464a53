package net.rentarex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import app.cache.PageCache;
import midlet.MkBookApp;
import testkit.Phone;

/**
 * The server list from the configuration (Scheduler): when the server in use stops answering, the
 * page comes from the next one; when that one stops too, from the first again.
 */
public class FailoverTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.startAtHome();
        Phone.openOnlineHome();
    }

    @Test
    public void toTheOtherServerAndBack() throws Exception {
        Phone.server.downHost = "reader.example:80";
        Phone.focusEntry("分类");
        Phone.press(Phone.FIRE);
        Phone.waitForPage("古文（1本）");
        assertEquals("http://mirror.example:80/book30/Auto?na=Fenlei_Page", PageCache.getInstance().getCurrent().getUrl());

        Phone.server.downHost = "mirror.example:80";
        Phone.focusEntry("古文（1本）");
        Phone.press(Phone.FIRE);
        Phone.waitForPage("《古文选读》 陶渊明");
        assertTrue(PageCache.getInstance().getCurrent().getUrl().startsWith("http://reader.example:80/"));
    }

    /** A server too slow or out of credit goes last; the others rank by credit, highest first. */
    @Test
    public void slowServerLastOthersByCredit() {
        Scheduler scheduler = new Scheduler();
        scheduler.setServers(new String[] {"a:80", "b:80", "c:80"}, new int[][] {{80, 5}, {20, 3}, {30, 4}});
        assertArrayEquals(new String[] {"c:80", "b:80", "a:80"}, scheduler.getServers());
    }

    /**
     * A request answered by a redirect, or by a gateway's WML page, is asked for again, and one
     * whose answer fails (no answer, a redirect to no place) is failed over: either frees its
     * place in the queue once, so the request queued after the one it lets go on waits for it.
     */
    @Test
    public void aRequestAskedForAgainLeavesOneFetchAtATime() throws Exception {
        Phone.server.downHost = null;
        Phone.server.slowPage = "bookid=1003";
        Phone.server.movedPage = "na=B_Page&&bookid=1002";
        oneFetchAtATime("na=B_Page&&bookid=1002");
        Phone.server.wmlPage = "na=B_Page&&bookid=1002";
        oneFetchAtATime("na=B_Page&&bookid=1002");
        // A failed request is asked for again after the others: each of these fails another.
        Phone.server.droppedPage = "na=Dir_Page&bookid=1002";
        oneFetchAtATime("na=Dir_Page&bookid=1002");
        Phone.server.placelessPage = "na=Dir_Page&bookid=1001";
        oneFetchAtATime("na=Dir_Page&bookid=1001");
        Phone.server.slowPage = null;
    }

    /** Queues first, then two books' pages, in the background; the first book's page is slow to come. */
    private static void oneFetchAtATime(String first) throws Exception {
        final int slow = Phone.requests("bookid=1003"), after = Phone.requests("bookid=1004");
        String[] pages = {first, "na=B_Page&&bookid=1003", "na=B_Page&&bookid=1004"};
        for (int i = 0; i < pages.length; i++) {
            RequestQueue.enqueue(new RequestInfo("http://reader.example:80/book30/Auto?" + pages[i], null, 3, MkBookApp.controller, (byte) 4));
        }
        Phone.waitFor("the second asked for", new Phone.Condition() {
            public boolean holds() {
                return Phone.requests("bookid=1003") > slow;
            }
        });
        Thread.sleep(500);
        assertEquals("the third asked for while the second comes", after, Phone.requests("bookid=1004"));
        Phone.waitFor("the third asked for", new Phone.Condition() {
            public boolean holds() {
                return Phone.requests("bookid=1004") > after;
            }
        });
    }
}
