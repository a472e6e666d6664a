/*
 * Each test starts the reader on the sample book, performs one user task through keys and
 * commands, and checks the position, screens, saved records or drawn pixels. Tests that need
 * persistence pass the file record-store option and first delete the emulator's folder under the
 * user's home. This makes record stores start empty and lets them survive a restart inside the
 * same test. Positions such as 23 and 33 are line starts in the sample text, so they move if that
 * text changes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** One test a job of the reader, on the shipped sample book. */
public class ReaderJobsTest extends Phone {
    /**
     * With stores kept in files, bookmarks and settings outlast an exit and a new start within one
     * test.
     */
    private static final String[] FILE_RMS = {"--rms", "file"};

    private static void clearFileRecordStores() {
        // Deleting the emulator folder under user.home removes stores left by earlier tests.
        deleteTree(new File(System.getProperty("user.home"), ".microemulator"));
    }

    private static void deleteTree(File file) {
        // listFiles gives null for a plain file or a missing path, which ends the recursion.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) deleteTree(child);
        }
        file.delete();
    }

    @Test
    public void startShowsTheBookAtItsFirstPositionWithItsCommands() {
        start();
        assertSame(view, current());
        // The first line, "Chapter One: The Tower\n", is 23 characters long, so the next line
        // starts at 23.
        assertEquals(0, position());
        assertEquals("Chapter One: The Tower\n", text(0, 23));
        assertEquals("Bookmarks", SeBook.bookmarksCommand.getLabel());
        assertEquals(Arrays.asList(SeBook.bookmarksCommand, SeBook.indexCommand, SeBook.bookInfoCommand,
            SeBook.optionsCommand, SeBook.helpCommand, SeBook.exitCommand), commands());
        // Counting black pixels only shows that a page was drawn; 500 is a lower bound, not an
        // exact count.
        int dark = 0;
        for (int pixel : page()) {
            if (pixel == 0) dark++;
        }
        assertTrue(dark > 500);
    }

    @Test
    public void linesAndPagesMoveTheReadingPosition() {
        start();
        // 8 moves down one line, from 0 to 23, and Down moves again to 33, the start of the third
        // line.
        press(Canvas.KEY_NUM8);
        assertEquals(23, position());
        press(view.getKeyCode(Canvas.DOWN));
        assertEquals(33, position());
        // 2 and Up each step back one line, 33 to 23 to 0; a further 2 at position 0 stays at 0.
        press(Canvas.KEY_NUM2);
        press(view.getKeyCode(Canvas.UP));
        assertEquals(0, position());
        press(Canvas.KEY_NUM2);
        assertEquals(0, position());

        // The last line is only partly on screen, so the next page starts with it and shows it
        // whole.
        int partlyShown = view.lineStart[view.lastLine];
        press(Canvas.KEY_NUM6);
        assertEquals(partlyShown, position());
        press(Canvas.KEY_NUM4);
        assertEquals(0, position());
        // Right and Left page just as 6 and 4 do.
        press(view.getKeyCode(Canvas.RIGHT));
        assertEquals(partlyShown, position());
        press(view.getKeyCode(Canvas.LEFT));
        assertEquals(0, position());
    }

    @Test
    public void holdingNineOrThreeScrollsByPixelsUntilReleased() {
        start();
        // A press with no release starts view.thread, which moves the page by pixels; the wait
        // ends once the offset or the position has changed.
        view.keyPressed(Canvas.KEY_NUM9);
        waitFor(() -> view.scrollOffset > 0 || position() > 0);
        view.keyReleased(Canvas.KEY_NUM9);
        assertNull(view.thread);
        int offset = view.scrollOffset, at = position();
        // After release and a settle, offset and position must stay as they were, so no scroll
        // step runs late.
        settle();
        assertEquals(offset, view.scrollOffset);
        assertEquals(at, position());

        // 3 scrolls back until both the pixel offset and the position reach 0.
        view.keyPressed(Canvas.KEY_NUM3);
        waitFor(() -> view.scrollOffset == 0 && position() == 0);
        view.keyReleased(Canvas.KEY_NUM3);
        assertNull(view.thread);
    }

    @Test
    public void fiveTogglesAutoScrollChosenInOptions() {
        start();
        // With auto-scroll off in the options, 5 starts no thread.
        press(Canvas.KEY_NUM5);
        assertNull(view.thread);

        command(SeBook.optionsCommand);
        ((ChoiceGroup) item("Auto-scroll")).setSelectedIndex(1, true);
        command(SeBook.okCommand);
        press(Canvas.KEY_NUM5);
        // Passing 23 shows the scroll moved beyond the first line; the second 5 stops it and the
        // position then holds.
        waitFor(() -> position() > 23);
        press(Canvas.KEY_NUM5);
        assertNull(view.thread);
        int at = position();
        settle();
        assertEquals(at, position());

        press(Canvas.KEY_NUM1);
        // Setting 9 is the auto-scroll delay in ms, as the options test shows; 1 sets it to 200
        // and two presses of 7 bring it to 0.
        assertEquals(200, view.getSetting(9));
        press(Canvas.KEY_NUM7);
        press(Canvas.KEY_NUM7);
        assertEquals(0, view.getSetting(9));
    }

    @Test
    public void thePictureInTheTextIsDecodedCachedAndDrawnInItsLine() {
        start();
        int at = 0;
        while (view.byteAt(at) != view.carriageReturnIndex) at++;
        // The scan finds the symbol that marks a picture; moving there makes the reader decode it
        // into cache slot 0, keyed by that text position.
        view.setSetting(13, at);
        settle();
        assertEquals(1, view.cacheCount);
        assertEquals(at, view.cacheKeys[0]);
        Image picture = view.cacheImages[0];
        // The sample picture is 96 by 48 pixels.
        assertEquals(96, picture.getWidth());
        assertEquals(48, picture.getHeight());

        // The line starts with the picture, so it stands at the left, as tall as the line.
        int[] expected = new int[96 * 48];
        picture.getRGB(expected, 0, 96, 0, 0, 96, 48);
        int[] page = page();
        boolean textBeside = false;
        // In the first 48 rows, the left 96 columns must match the picture exactly, and one black
        // pixel further right shows text in the same line.
        for (int y = 0; y < 48; y++) {
            for (int x = 0; x < view.width; x++) {
                if (x < 96) {
                    assertEquals(expected[y * 96 + x] & 0xffffff, page[y * view.width + x]);
                } else {
                    textBeside |= page[y * view.width + x] == 0;
                }
            }
        }
        assertTrue(textBeside);

        // The window and the budget are taken from the same free memory and fit in it together.
        assertTrue(view.cacheBudget < 9 * view.windowSize);
        // Over budget with only the picture in the cache, it stays cached and counts once.
        view.cacheBudget = 1;
        // A budget of 1 makes any picture exceed it; clearing the cache forces the picture to be
        // decoded again.
        view.clearCache();
        view.setSetting(13, at);
        settle();
        assertEquals(at, view.cacheKeys[0]);
        assertEquals(view.estimateSize(0), view.cacheUsed);
    }

    @Test
    public void bookmarksAreSavedOverwrittenOpenedDeletedAndKept() {
        clearFileRecordStores();
        start(FILE_RMS);
        press(Canvas.KEY_NUM8);
        command(SeBook.bookmarksCommand);
        // An empty store lists only the row for a new bookmark.
        assertEquals(Arrays.asList("(new bookmark)"), rows());
        // The first save opens a form whose Name defaults to the position, 23; the second save
        // stores the bookmark and returns to the book.
        command(SeBook.saveCommand);
        assertEquals("23", ((TextField) item("Name")).getString());
        command(SeBook.saveCommand);
        assertSame(view, current());

        press(Canvas.KEY_NUM8);
        command(SeBook.bookmarksCommand);
        assertEquals(Arrays.asList("(new bookmark)", "23"), rows());
        // Saving over the selected bookmark replaces it; its name becomes the new position, shown
        // later as "33".
        select(1);
        command(SeBook.saveCommand);
        command(SeBook.saveCommand);

        // After a page forward, a bookmark saved as "Page" becomes a second entry.
        press(Canvas.KEY_NUM6);
        command(SeBook.bookmarksCommand);
        command(SeBook.saveCommand);
        ((TextField) item("Name")).setString("Page");
        command(SeBook.saveCommand);

        command(SeBook.bookmarksCommand);
        assertEquals(Arrays.asList("(new bookmark)", "Page", "33"), rows());
        select(2);
        // Go to and Delete are each sent twice, the second time to the screen the first one
        // brought up.
        command(SeBook.gotoCommand);
        command(SeBook.gotoCommand);
        assertSame(view, current());
        assertEquals(33, position());

        command(SeBook.bookmarksCommand);
        select(1);
        command(SeBook.deleteCommand);
        command(SeBook.deleteCommand);
        command(SeBook.bookmarksCommand);
        assertEquals(Arrays.asList("(new bookmark)", "33"), rows());

        // Going back and exiting closes the stores; after a new start the remaining bookmark must
        // still be listed.
        command(SeBook.backCommand);
        command(SeBook.exitCommand);
        start(FILE_RMS);
        command(SeBook.bookmarksCommand);
        assertEquals(Arrays.asList("(new bookmark)", "33"), rows());
        command(SeBook.backCommand);
    }

    @Test
    public void theIndexOpensChaptersWarnsAndGoesToSections() {
        start();
        command(SeBook.indexCommand);
        javax.microedition.lcdui.List index = (javax.microedition.lcdui.List) current();
        // "Part Two: Winter" is a chapter whose position lies outside this book's text.
        java.util.List<String> chapters = Arrays.asList("Chapter One: The Tower", "Chapter Two: The Town", "Part Two: Winter");
        assertEquals(chapters, rows());
        // Opening the first row shows that chapter's sections; Back returns to the chapter list.
        command(SeBook.openCommand);
        assertEquals(Arrays.asList("The Stair", "The Lamp"), rows());
        command(SeBook.backCommand);
        assertEquals(chapters, rows());

        select(1);
        command(SeBook.openCommand);
        assertEquals("This entry has no sections.", ((Alert) current()).getString());
        // The alert is now current, so the index is addressed directly, by its saved reference.
        index.setSelectedIndex(2, true);
        command(SeBook.gotoCommand, index);
        // Go to on a place outside the book raises an alert and leaves the position at 0.
        assertEquals("That place is not in this book.", ((Alert) current()).getString());
        assertEquals(0, position());
        command(SeBook.backCommand, index);
        assertSame(view, current());

        command(SeBook.indexCommand);
        command(SeBook.openCommand);
        select(1);
        // Go to on the section "The Lamp" lands on its heading line.
        command(SeBook.gotoCommand);
        assertSame(view, current());
        assertEquals("The Lamp\n", text(position(), 9));
    }

    @Test
    public void optionsOkAppliesAndKeepsTheSettingsAndCancelChangesNothing() throws Exception {
        start();
        command(SeBook.optionsCommand);
        ((ChoiceGroup) item("")).setSelectedFlags(new boolean[] {true, false});
        ((Gauge) item("Line spacing")).setValue(12);
        ((ChoiceGroup) item("Font")).setSelectedIndex(2, true);
        ((ChoiceGroup) item("Auto-scroll")).setSelectedIndex(2, true);
        ((TextField) item("Auto-scroll delay (ms)")).setString("300");
        ((TextField) item("Pixel scroll delay (ms)")).setString("50");
        ((ChoiceGroup) item("Progress")).setSelectedFlags(new boolean[] {false, true});
        // OK applies the form and stores the settings, then returns to the book.
        command(SeBook.okCommand);
        assertSame(view, current());

        // Pairs setting indexes with the values the form above should yield; for example, delay
        // 300 lands in setting 9.
        int[] registers = {0, 1, 2, 3, 4, 5, 8, 9, 10};
        int[] values = {2, 1, 2, 0, 0, 1, 2, 300, 50};
        // Record 1 of "props" holds 14 ints, saved int i matching setting i; opening with false
        // fails unless OK created the store.
        RecordStore props = RecordStore.openRecordStore("props", false);
        DataInputStream saved = new DataInputStream(new ByteArrayInputStream(props.getRecord(1)));
        props.closeRecordStore();
        int[] record = new int[14];
        for (int i = 0; i < 14; i++) record[i] = saved.readInt();
        for (int i = 0; i < registers.length; i++) {
            assertEquals(values[i], view.getSetting(registers[i]));
            assertEquals(values[i], record[registers[i]]);
        }

        // Laid out again: large lines with 2 pixels between them, each line starting at a word.
        assertEquals(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE).getHeight() + 2,
            view.lineMetrics[view.topLine] & 0xffff);
        press(Canvas.KEY_NUM8);
        press(Canvas.KEY_NUM8);
        for (int i = 0; i < view.visibleCount; i++) {
            // lineStart is used as a ring indexed modulo view.height, starting at topLine.
            int start = view.lineStart[(view.topLine + i) % view.height];
            // The character just before each visible line start must be a space or a newline.
            assertTrue(" \n".contains(text(start - 1, 1)));
        }

        command(SeBook.optionsCommand);
        ((ChoiceGroup) item("")).setSelectedFlags(new boolean[] {false, true});
        ((Gauge) item("Line spacing")).setValue(10);
        command(SeBook.cancelCommand);
        assertSame(view, current());
        // Cancel leaves settings 1, 3 and 0 at the values OK stored: 1, 0 and 2.
        assertEquals(1, view.getSetting(1));
        assertEquals(0, view.getSetting(3));
        assertEquals(2, view.getSetting(0));

        // A cleared delay field keeps its delay; the other options still apply.
        command(SeBook.optionsCommand);
        ((TextField) item("Auto-scroll delay (ms)")).setString("");
        ((Gauge) item("Line spacing")).setValue(11);
        command(SeBook.okCommand);
        assertSame(view, current());
        // Line spacing 11 gives setting 0 the value 1, just as 12 gave 2.
        assertEquals(300, view.getSetting(9));
        assertEquals(1, view.getSetting(0));
    }

    @Test
    public void bookInfoShowsTheBooksStrings() {
        start();
        command(SeBook.bookInfoCommand);
        // Shows the language code, the three strings, and the book's range 0-5185 within a work of
        // 40000 characters.
        assertEquals("Language:\n eng\nAuthor:\n Mara Vell\nName:\n Notes from a Harbour Light\n"
            + "Comment:\n Part one of two; the sample book that ships with the reader.\n"
            + "Length:\n 0-5185 (40000) chars", ((Alert) current()).getString());
    }

    @Test
    public void helpShowsTheKeysOnSeparateLines() {
        start();
        command(SeBook.helpCommand);
        String help = ((Alert) current()).getString();
        assertTrue(help.startsWith("2 or Up: previous line\n8 or Down: next line\n"));
        // Nine lines, and no backslash may remain in the shown text.
        assertEquals(9, help.split("\n").length);
        assertFalse(help.contains("\\"));
    }

    @Test
    public void exitSavesThePlaceAndTheSettingsForTheNextStart() {
        clearFileRecordStores();
        start(FILE_RMS);
        press(Canvas.KEY_NUM6);
        int page = position();
        // 1 sets the auto-scroll delay to 200 before the exit saves it.
        press(Canvas.KEY_NUM1);
        command(SeBook.exitCommand);
        assertNull(SeBook.midlet);

        start(FILE_RMS);
        // The new start reopens the page reached before the exit, with the saved delay.
        assertEquals(page, position());
        assertEquals(200, view.getSetting(9));
    }
}
