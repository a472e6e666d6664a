/*
 * Checks the rules the reading tasks depend on. Seeking backwards gives the same characters as
 * reading forward, and reading runs on from the first 16384-byte resource into the next. A screen
 * size change lays the page out again, and a missing string shows as its key.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

/** The rules that the reader's jobs rest on: seeking, the resource boundary, layout, strings. */
public class ReaderRulesTest extends Phone {

    @Test
    public void seekingBackPastTheWindowGivesTheCharactersReadForward() {
        start();
        int[] forward = new int[view.textEnd];
        for (int i = 0; i < forward.length; i++) forward[i] = view.byteAt(i);

        // A 64-byte window makes the backward walk reload earlier parts of the stream; locate(0)
        // starts decoding from the beginning again.
        view.setBufferSize(64, 1 << 20);
        view.locate(0);
        for (int i = forward.length - 1; i >= 0; i--) {
            assertEquals("at " + i, forward[i], view.byteAt(i));
        }
        // One past the last character, byteAt returns -1.
        assertEquals(-1, view.byteAt(forward.length));
    }

    @Test
    public void readingRunsOnFromTheFirstResourceIntoTheNext() throws Exception {
        start();
        String source = new String(Files.readAllBytes(Paths.get("src/main/book/sample.txt")), StandardCharsets.UTF_8);
        int at = 0;
        while (view.bitPosition < 16384 * 8) view.byteAt(at++);
        String across = text(at - 40, 80);
        assertTrue(across, source.contains(across));
    }

    @Test
    public void aScreenSizeChangeLaysThePageOutAgain() {
        start();
        int height = view.height;
        // Full-screen mode makes the canvas taller; the stored height, the layout and the buffer
        // must all follow it.
        view.setFullScreenMode(true);
        view.repaint();
        settle();
        assertTrue(view.getHeight() > height);
        assertEquals(view.getHeight(), view.getSetting(12));
        assertTrue(view.drawnHeight >= view.height);
        assertEquals(view.getHeight(), view.buffer.getHeight());
    }

    @Test
    public void aMissingStringShowsAsItsKey() {
        start();
        // An unknown key comes back wrapped in angle brackets.
        assertEquals("<NOSUCHKEY>", SeBook.localize("NOSUCHKEY"));
        assertEquals("Go to", SeBook.localize("GOTO"));
    }
}
