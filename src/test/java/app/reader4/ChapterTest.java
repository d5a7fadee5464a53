package app.reader4;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

import testkit.Phone;
import testkit.SampleBooks;

/**
 * Which lines of a TXT book become chapters in its chapter list (目录), found as the book's index
 * is built.
 */
public class ChapterTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        write("章节.txt", "这是一本用来检验章节识别的小书\n"
                + "第1章 开篇\n(不是标题)\n正文的第一段在这里。\n"
                + "第二回　相遇\n正文。\n第\n"
                + "一、总论\n二、紧跟在标题后的这一行不算\n"
                + "3. 结尾\n"
                + "第一百年的故事就从这一行开始讲起，这一行已经超过了三十个字，所以它不是标题\n"
                + "卷三\n正文。\n"
                + "第九章");
        write("无目录.txt", "只有正文，没有一个像标题的行。\n再写一行正文。\n");
        SampleBooks.openLibrary();
        SampleBooks.scanPhone();
    }

    static void write(String name, String text) throws Exception {
        FileOutputStream out = new FileOutputStream(new File(Phone.phoneRoot("c"), name));
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    @Test
    public void chapterLines() {
        // Short lines starting 第 or 卷 and a numeral, or a numeral and a separator; not the line
        // after a chapter's, not a long one, not 第 alone, not a last line without its line
        // break. Text before the first chapter is a preface (序言).
        SampleBooks.openBook("章节.txt");
        Phone.tapToolbarButton(520);
        Phone.waitForPage("卷三");
        assertEquals("序言\n第1章 开篇\n第二回　相遇\n一、总论\n3. 结尾\n卷三\n", Phone.pageText());
        Phone.press(Phone.RIGHT_SOFT);
        SampleBooks.backToShelf();

        SampleBooks.openBook("无目录.txt");
        Phone.tapToolbarButton(520);
        Phone.waitForPage("该书籍不存在目录的喔，所以没法查看了");
    }
}
