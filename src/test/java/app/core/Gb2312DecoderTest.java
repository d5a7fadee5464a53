package app.core;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class Gb2312DecoderTest {

    @Test
    public void decodesGb2312WithTheShippedTable() throws Exception {
        // Symbols from the low rows, common hanzi, and the last cell of the table (F7FE).
        String sentence = "第一章　天下大势，分久必合。ＡＢ齄";
        assertEquals(sentence, Gb2312Decoder.getInstance().decode(sentence.getBytes("GB2312")));
    }
}
