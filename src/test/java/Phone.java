/*
 * Runs the reader MIDlet inside a headless emulator so JUnit tests can act as a user. start
 * launches it with the given options and keeps SeBook.bookView as view. It then waits until
 * settings 11 and 12 equal the canvas width and height, and until the event queue has drained. The
 * command helpers call the MIDlet's commandAction directly and then settle, so assertions see the
 * screen change that follows. press calls the key handlers without waiting. The other helpers read
 * the view's settings, its decoder, its alphabet and its off-screen buffer.
 */
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;

import org.junit.After;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * Test helper: starts SeBook in MicroEmulator's Headless as the README starts it, and drives it
 * as a user would.
 */
public abstract class Phone {
    /**
     * Holds SeBook.bookView, the canvas of the running book; start sets it after Headless.main
     * returns.
     */
    protected TextScrollCanvas view;

    protected void start(String... options) {
        // Caller options go between the fixed class-loader flag and the MIDlet name, which stays
        // last; start("--rms", "file") gives --appclassloader system --rms file SeBook.
        List<String> args = new ArrayList<>(Arrays.asList("--appclassloader", "system"));
        args.addAll(Arrays.asList(options));
        args.add("SeBook");
        Headless.main(args.toArray(new String[0]));
        view = SeBook.bookView;
        // The first paint lays the page out again at the screen's size.
        waitFor(() -> view.getSetting(11) == view.getWidth() && view.getSetting(12) == view.getHeight());
        // Settling after the size check lets any events queued by that first paint run before the
        // test acts.
        settle();
    }

    @After
    public void exit() {
        // Runs only while the MIDlet is alive; tests that exit on their own leave SeBook.midlet
        // null. The command is sent to view, so it works whichever screen is current.
        if (SeBook.midlet != null) {
            command(SeBook.exitCommand, view);
        }
    }

    /** Waits until the events queued so far, paints and screen changes among them, have run. */
    protected static void settle() {
        // callSerially queues the countdown behind every event already queued, so the latch opens
        // only after those have run; the 10-second wait turns a hang into a failure.
        CountDownLatch done = new CountDownLatch(1);
        SeBook.display.callSerially(done::countDown);
        try {
            assertTrue(done.await(10, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    protected static void waitFor(BooleanSupplier condition) {
        // Polls every 10 ms for at most 500 rounds, about five seconds; the last check makes a
        // timeout fail the test.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(condition.getAsBoolean());
    }

    protected static Displayable current() {
        return SeBook.display.getCurrent();
    }

    protected static void command(Command command) {
        // The command comes from whatever screen is current, as a soft key on that screen would.
        command(command, current());
    }

    protected static void command(Command command, Displayable on) {
        ((SeBook) SeBook.midlet).commandAction(command, on);
        // With SeBook.display null there is no event queue to wait on, so the command returns at
        // once.
        if (SeBook.display != null) {
            settle();
        }
    }

    protected static Vector<Command> commands() {
        Vector<Command> commands = new Vector<>();
        // Lists the commands the emulator shows on the current screen, in its order, for
        // comparison with an expected list.
        for (Object ui : MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrentUI().getCommandsUI()) {
            commands.add(((CommandUI) ui).getCommand());
        }
        return commands;
    }

    protected void press(int keyCode) {
        // A full press and release. Nothing waits for the repaint, so callers check state the key
        // handlers set directly.
        view.keyPressed(keyCode);
        view.keyReleased(keyCode);
    }

    protected int position() {
        // Setting 13 holds the reading position; tests also jump by calling setSetting(13, n).
        return view.getSetting(13);
    }

    /** The text from position on, as the decoder gives it. */
    protected String text(int position, int length) {
        StringBuilder text = new StringBuilder();
        for (int i = position; i < position + length; i++) {
            // Each decoded byte indexes view.alphabet. byteAt returns -1 past the end, so the
            // range must stay inside the text.
            text.append(view.alphabet[view.byteAt(i)]);
        }
        return text.toString();
    }

    protected static List<String> rows() {
        // The current screen must be a List here; any other screen makes the cast throw.
        javax.microedition.lcdui.List list = (javax.microedition.lcdui.List) current();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            rows.add(list.getString(i));
        }
        return rows;
    }

    protected static void select(int row) {
        ((javax.microedition.lcdui.List) current()).setSelectedIndex(row, true);
    }

    protected static Item item(String label) {
        // Matches the first item whose label equals the argument; "" finds the unlabelled choice
        // group on the options form.
        Form form = (Form) current();
        for (int i = 0; i < form.size(); i++) {
            if (label.equals(form.get(i).getLabel())) {
                return form.get(i);
            }
        }
        throw new AssertionError("no item " + label);
    }

    /** The drawn page's pixels as 0xRRGGBB. */
    protected int[] page() {
        // Reads view.buffer, the image the canvas draws into, at the view's own width and height.
        int[] pixels = new int[view.width * view.height];
        view.buffer.getRGB(pixels, 0, view.width, 0, 0, view.width, view.height);
        for (int i = 0; i < pixels.length; i++) {
            // The alpha byte is dropped so pixels compare with plain 0xRRGGBB values, black being
            // 0.
            pixels[i] &= 0xffffff;
        }
        return pixels;
    }
}
