package app.core;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class FileNameUtilTest {

    @Test
    public void parsesDateStrings() {
        assertArrayEquals(new int[] {2026, 12, 7}, FileNameUtil.parseDate("2026-12-07"));
        // The form currentTimeText writes, with the time after the date.
        assertArrayEquals(new int[] {2026, 1, 31}, FileNameUtil.parseDate("2026.01.31 08:05"));
    }
}
