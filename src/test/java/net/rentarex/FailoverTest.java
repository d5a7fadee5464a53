package net.rentarex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import app.cache.PageCache;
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
}
