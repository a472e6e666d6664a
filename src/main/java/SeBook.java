/*
 * Runs a book reader on a TextScrollCanvas and handles every menu it offers: bookmarks, a nested
 * index, book info, help and display options. startApp must run first, because it fills the
 * localized string table that localize reads and creates the shared Command objects that
 * commandAction compares by identity. Screens are held in static fields, built when their command
 * arrives and set to null when they are left, and commandAction dispatches on which of them is
 * current. Bookmarks are kept as two parallel arrays and written as one record in the "bookmarks"
 * record store, and the reading position moves through bookView setting 13.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class SeBook extends MIDlet implements CommandListener
{
	/**
	 * Selection mode for the single-choice groups on the options form (font size and auto-scroll
	 * mode).
	 */
	public static int choiceType = Choice.EXCLUSIVE;

	// Commands
	public static Command bookmarksCommand = null;
	public static Command indexCommand = null;
	public static Command bookInfoCommand = null;
	public static Command optionsCommand = null;
	public static Command helpCommand = null;
	public static Command exitCommand = null;
	public static Command backCommand = null;
	public static Command cancelCommand = null;
	public static Command okCommand = null;
	public static Command saveCommand = null;
	public static Command gotoCommand = null;
	public static Command openCommand = null;
	public static Command deleteCommand = null;
	
	/**
	 * Maps localization keys to display text, filled once in startApp from the "/l" resource.
	 */
	private static Hashtable strings = null;
	public static MIDlet midlet = null;
	public static Display display = null;
	public static TextScrollCanvas bookView = null;

	private static Form optionsForm = null;
	private static List indexList = null;
	private static List bookmarkList = null;
	private static Form bookmarkForm = null;
	
	/**
	 * Parallel arrays indexed like bookmarkList rows; slot 0 is kept for the "EMPTY" row (position
	 * -1, name null), so saving there adds a new bookmark.
	 */
	private static int []bookmarkPositions = null;
	private static String []bookmarkNames = null;
	/**
	 * Link whose children the index list currently shows; -1 means the top level.
	 */
	private static int currentIndexParent;

	private static ChoiceGroup wrapOptions;
	private static Gauge rowsGauge;
	private static ChoiceGroup fontChoice;
	private static ChoiceGroup progressChoice;
	private static ChoiceGroup autoScrollChoice = null;
	private static TextField autoScrollTimeField = null;
	private static TextField scrollTimeField = null;
	private static TextField bookmarkNameField = null;

	
	/**
	 * Building everything only while midlet is null means that a later startApp, such as after a
	 * pause, keeps the existing screens and position.
	 */
	protected final void startApp()
	{
		if (midlet == null) {
			midlet = this;
			display = Display.getDisplay(this);

			Form splash = new Form("");
			Image logo = null;
			try {
				// If the logo can't be loaded, logo stays null and the splash shows an ImageItem
				// without an image.
				logo = Image.createImage("/logo.png");
			} catch (Exception ex) {}
			splash.append(new ImageItem("", logo, ImageItem.LAYOUT_CENTER | ImageItem.LAYOUT_NEWLINE_AFTER, null));
			display.setCurrent(splash);
			
			// Load localization
			strings = new Hashtable();
			try {
		    	// The resource is read as 16-bit characters, low byte first, in "key=value" lines;
		    	// any exception ends parsing, keeping whatever keys were already stored.
		    	DataInputStream din = new DataInputStream(getClass().getResourceAsStream("/l"));
		    	
		    	// skip the two-byte header
		    	din.read();
		    	din.read();
		    	
		    	char c = '?';
		    	int i;
		    	// i holds the last low byte read, and -1 from read() at end of stream ends both
		    	// inner loops and this one.
		    	for (i = 0; i != -1;) {
		    		char [] k = new char[0];
		    		do {
		    			i = din.read();
		    			// Combines two bytes little-endian: low byte 0x3D with high byte 0x00
		    			// gives 0*256+0x3D, the '=' character.
		    			c = (char) (din.read()*256+i);
		    			// Line-feed characters are dropped, so the '\n' left over from the
		    			// previous "\r\n" line ending does not become part of the next key.
		    			if (c != '=' && i != -1 && c != '\n') {
		    				char [] tmp = k;
		    				k = new char[k.length+1];
		    				System.arraycopy(tmp, 0, k, 0, tmp.length);
		    				k[tmp.length] = c;
		    			} 
		    		} while (c != '=' && i != -1);
		    		// An empty key, such as from a blank line or the end of the file, stores
		    		// nothing.
		    		if (k.length > 0) {
		    			String key = new String(k);
			    		char [] v = new char[0];
			    		do {
			    			i = din.read();
			    			c = (char) (din.read()*256+i);
			    			if (c != '\r' && i != -1 && c != '\n') {
			    				char [] tmp = v;
			    				v = new char[v.length+1];
			    				System.arraycopy(tmp, 0, v, 0, tmp.length);
			    				v[tmp.length] = c;
			    			} 
			    		} while (c != '\r' && i != -1);
			    		String value = new String(v);
			    		strings.put(key, value);
		    		}
		    	}
		    	din.close();
			} catch (Exception ex) {}
			
			bookView = new TextScrollCanvas();
			
			bookmarksCommand = new Command(localize("BOOKMARKS"), Command.ITEM, 1);
			indexCommand = new Command(localize("INDEX"), Command.ITEM, 3);
			bookInfoCommand = new Command(localize("BOOKINFO"), Command.ITEM, 5);
			optionsCommand = new Command(localize("OPTIONS"), Command.ITEM, 6);
			helpCommand = new Command(localize("HELP"), Command.HELP, 7);
			exitCommand = new Command(localize("EXIT"), Command.EXIT, 8);
			
			backCommand = new Command(localize("BACK"), Command.BACK, 1);
			cancelCommand = new Command(localize("CANCEL"), Command.CANCEL, 1);
			okCommand = new Command(localize("OK"), Command.OK, 1);
			
			saveCommand = new Command(localize("SAVE"), Command.ITEM, 1);
			gotoCommand = new Command(localize("GOTO"), Command.ITEM, 2);
			openCommand = new Command(localize("OPEN"), Command.ITEM, 3);
			deleteCommand = new Command(localize("DELETE"), Command.ITEM, 4);
			
			bookView.addCommand(bookmarksCommand);
		    // The index command is offered only when the book has links.
		    if (bookView.linkCount > 0) {
		    	bookView.addCommand(indexCommand);
		    }
		    bookView.addCommand(bookInfoCommand);
		    bookView.addCommand(optionsCommand);
		    bookView.addCommand(helpCommand);
		    bookView.addCommand(exitCommand);
		    
		    display.setCurrent(bookView);
		    
		    bookView.setCommandListener(this);
		}
	}

	protected final void destroyApp(boolean unconditional)
	{
		midlet = null;
	}
	
	protected final void pauseApp() {}
	
	public final void commandAction(Command command, Displayable displayable)
	{
		// Any command halts auto-scrolling before it is handled.
		bookView.stopScrolling();
		
		// Main book menu
		if (displayable == bookView) {
			if (command == bookmarksCommand) {
				bookmarkList = new List(localize("BOOKMARKS"), List.IMPLICIT);
				// Row 0 is always the "EMPTY" entry; it lines up with the reserved slot 0 that
				// loadBookmarks sets up.
				bookmarkList.append(localize("EMPTY"), null);
				loadBookmarks();
				// Every loaded slot from 1 up has a name, so list row i matches array index i.
				for (int i = 0; i < bookmarkNames.length; i++) {
					if (bookmarkNames[i] != null) {
						bookmarkList.append(bookmarkNames[i], null);
					}
				}
				bookmarkList.setSelectedIndex(0, true);

				bookmarkList.addCommand(backCommand); 
				bookmarkList.addCommand(saveCommand);
				bookmarkList.addCommand(gotoCommand);
				bookmarkList.addCommand(deleteCommand);
				
				bookmarkList.setCommandListener(this);
				display.setCurrent(bookmarkList);
			}
			else if (command == exitCommand) {
				// Settings are saved before the MIDlet asks to be destroyed.
				bookView.saveRegisters();
				midlet.notifyDestroyed();
				midlet = null;
				display = null;
			}
			else if (command == bookInfoCommand) {
				Alert info = new Alert(localize("BOOKINFO"));
				info.setTimeout(Alert.FOREVER);
				
				info.setString(
					localize("LANG")+":\n "+bookView.language+"\n"+
					localize("AUTHOR")+":\n "+bookView.author+"\n"+
					localize("NAME")+":\n "+bookView.title+"\n"+
					localize("COMMENT")+":\n "+bookView.comment+"\n"+
					localize("LENGTH")+":\n "+bookView.textStart+"-"+bookView.textEnd+
					" ("+bookView.totalLength+") "+localize("chars"));
				
				display.setCurrent(info, bookView);
			}
			else if (command == helpCommand) {
				Alert help = new Alert(localize("HELP"));
				help.setTimeout(Alert.FOREVER);
				// Values can't hold line breaks, so the help text writes them as the two
				// characters backslash and n, turned into newlines here.
				help.setString(replaceSubstring(localize("HELPTEXT"), "\\n", "\n"));
				display.setCurrent(help, bookView);
			}
			else if (command == optionsCommand)	{
				optionsForm = new Form(localize("OPTIONS"));
				
				// Only the first two flags are used, both for the wrap group and later for the
				// progress group.
				boolean[] selected = new boolean[3];
				
				wrapOptions = new ChoiceGroup("", Choice.MULTIPLE);
				wrapOptions.append(localize("WORDWRAP"), null);
				selected[0] = (bookView.getSetting(1) == 1);
				wrapOptions.append(localize("ALIGNWIDTH"), null);
				selected[1] = (bookView.getSetting(3) == 1);

				wrapOptions.setSelectedFlags(selected);
				optionsForm.append(wrapOptions);
				
				// The gauge runs 0..20 and shows setting 0 shifted by 10, so setting -3 shows as
				// 7; the OK handler subtracts 10 again.
				rowsGauge = new Gauge(localize("DROW"), true, 20, 10 + bookView.getSetting(0));
				optionsForm.append(rowsGauge);
				
				fontChoice = new ChoiceGroup(localize("FONT"), choiceType);
				fontChoice.append(localize("SMALL"), null);
				fontChoice.append(localize("MEDIUM"), null);
				fontChoice.append(localize("LARGE"), null);
				fontChoice.setSelectedIndex(bookView.getSetting(2), true);

				// Offer the font choice only if the sizes really differ in height
				int fontSizes[] = { Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE };
				boolean fontHeightDiff = false;
				Font prevFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, fontSizes[0]);
				for (int i = 1; i < fontSizes.length && !fontHeightDiff; i++) {
					Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, fontSizes[i]);
					if (prevFont.getHeight() != font.getHeight()) fontHeightDiff = true;
			        prevFont = font;
			    }
				// When the three sizes share one height the group is not shown, yet the OK handler
				// still reads its preselected index, which leaves setting 2 unchanged.
				if (fontHeightDiff) optionsForm.append(fontChoice);

				autoScrollChoice = new ChoiceGroup(localize("AUTOSCROLL"), choiceType);
				autoScrollChoice.append(localize("AUTONO"), null);
				autoScrollChoice.append(localize("AUTOROW"), null);
				autoScrollChoice.append(localize("AUTOPAGE"), null);
				autoScrollChoice.setSelectedIndex(bookView.getSetting(8), true);
				optionsForm.append(autoScrollChoice);
				
				// NUMERIC fields of at most 6 characters hold the auto-scroll and scroll delays,
				// settings 9 and 10.
				autoScrollTimeField = new TextField(localize("AUTOSCROLLTIME"), Integer.toString(bookView.getSetting(9)), 6, TextField.NUMERIC);
				optionsForm.append(autoScrollTimeField);

				scrollTimeField = new TextField(localize("SCROLLTIME"), Integer.toString(bookView.getSetting(10)), 6, TextField.NUMERIC);
				optionsForm.append(scrollTimeField);
				progressChoice = new ChoiceGroup(localize("PROGRESS"), Choice.MULTIPLE);
				progressChoice.append(localize("VPROGRESS"), null);
				progressChoice.append(localize("GPROGRESS"), null);

				selected[0] = bookView.getSetting(4) == 1;
				selected[1] = bookView.getSetting(5) == 1;
				progressChoice.setSelectedFlags(selected);
				
				optionsForm.append(progressChoice);
				optionsForm.addCommand(cancelCommand);
				optionsForm.addCommand(okCommand); 
				optionsForm.setCommandListener(this);
				
				display.setCurrent(optionsForm);
			}
			else if (command == indexCommand) {
				indexList = new List(localize("INDEX"), List.IMPLICIT);
				indexList.addCommand(backCommand);
				indexList.addCommand(cancelCommand);
				indexList.addCommand(gotoCommand);
				indexList.addCommand(openCommand);
				display.setCurrent(indexList);
        		populateIndex(-1);
			}
		}
		else if (displayable == optionsForm) {
			if (command == okCommand) {
				boolean[] selected = new boolean[3];
				
				wrapOptions.getSelectedFlags(selected);
				bookView.setSetting(1, (selected[0] ? 1 : 0));
				bookView.setSetting(3, (selected[1] ? 1 : 0));
				bookView.setSetting(0, (rowsGauge.getValue() - 10));
				bookView.setSetting(2, fontChoice.getSelectedIndex());
				bookView.setSetting(8, autoScrollChoice.getSelectedIndex());
				// A delay field left empty keeps its delay.
				try {
					bookView.setSetting(9, Integer.parseInt(autoScrollTimeField.getString()));
				} catch (NumberFormatException e) {}
				try {
					bookView.setSetting(10, Integer.parseInt(scrollTimeField.getString()));
				} catch (NumberFormatException e) {}

				progressChoice.getSelectedFlags(selected);
				bookView.setSetting(4, (selected[0] ? 1 : 0));
				bookView.setSetting(5, (selected[1] ? 1 : 0));

				// Settings are saved first, then register 13 is copied into resumePosition, and
				// rebuild runs last with that value.
				bookView.saveRegisters();
				bookView.resumePosition = bookView.registers[13];
				bookView.rebuild();
			}
			// Both OK and Cancel reach this point, so the form and its groups are dropped either
			// way and the book view returns.
			wrapOptions = null;
			rowsGauge = null;
			fontChoice = null;
			progressChoice = null;
			optionsForm = null;
			
			display.setCurrent(bookView);
		}
		// Index menu
		else if (displayable == indexList) {
			if (command == cancelCommand) {
				display.setCurrent(bookView);
			}
			else if (command == backCommand) {
				// Back at the top level closes the index; at any other level it shows the parent's
				// entries, which lookupLink code 2 supplies.
				if (currentIndexParent == -1) {
					display.setCurrent(bookView);
					indexList = null;
				}
				else {
					populateIndex(bookView.lookupLink(2, currentIndexParent));
				}
			}
			else if (indexList.size() > 0) {
				// The list rows were added in chain order, so the selected link is found by taking
				// the first child and stepping to the next sibling once per row: row 2 means the
				// first child plus two steps.
				int link = bookView.lookupLink(1, currentIndexParent);
				for (int i = 0; i < indexList.getSelectedIndex(); i++) {
					link = bookView.lookupLink(4, link);
				}
				
				if (command == gotoCommand) {
					int newOffset = bookView.lookupLink(5, link);
					// Offsets outside textStart..textEnd are refused with a warning and the index
					// stays open.
					if (newOffset < bookView.textStart || newOffset > bookView.textEnd) {
						Alert warning = new Alert(localize("WARNING"));
						warning.setTimeout(Alert.FOREVER);
                		warning.setString(localize("NOCURPOS"));
                		display.setCurrent(warning, indexList);
					}
					else {
						// Setting 13 is the reading position, the same value that bookmarks store.
						bookView.setSetting(13, newOffset);
						display.setCurrent(bookView);
						indexList = null;
					}
				}
				else if (command == openCommand) {
					populateIndex(link);
				}
			}
		}
		// Bookmark menu
		else if (displayable == bookmarkForm) {
			if (command == backCommand) {
				display.setCurrent(bookmarkList);
				bookmarkForm = null;
			}
			else if (command == saveCommand) {
				// The form belongs to whichever list row is selected, so saving from row 0 fills
				// the reserved slot and adds a bookmark, while saving from any other row
				// overwrites that bookmark.
				int index = bookmarkList.getSelectedIndex();
				bookmarkNames[index] = bookmarkNameField.getString();
				bookmarkPositions[index] = bookView.getSetting(13);
				saveBookmarks();
				display.setCurrent(bookView);
				bookmarkList = null;
			}
			else if (command == deleteCommand) {
				int index = bookmarkList.getSelectedIndex();
				bookmarkNames[index] = null;
				// A null name marks the slot as deleted, and saveBookmarks leaves it out when
				// writing.
				bookmarkPositions[index] = -1;
				saveBookmarks();
				display.setCurrent(bookView);
				bookmarkList = null;
			}
			else if (command == gotoCommand) {
				int index = bookmarkList.getSelectedIndex();
				// Going to a bookmark doesn't write the store, but bookmarkList is dropped, so the
				// next bookmarks command reloads the arrays.
				bookView.setSetting(13, bookmarkPositions[index]);
				display.setCurrent(bookView);
				bookmarkList = null;
			}
		}
		else if (displayable == bookmarkList) {
			if (command == backCommand) {
				display.setCurrent(bookView);
				bookmarkList = null;
			}
			else if (command == saveCommand) {
				bookmarkForm = new Form(localize("BOOKMARK"));
				String suggestedName; 
				// The current position, as a decimal string, is both the suggested name and the
				// displayed position.
				suggestedName = Integer.toString(bookView.getSetting(13));
				bookmarkNameField = new TextField(localize("BOOKMARKNAME"), suggestedName, 32, TextField.ANY);
				bookmarkForm.append(bookmarkNameField);
				bookmarkForm.append(new StringItem(localize("POSITION")+": ", suggestedName));
				bookmarkForm.addCommand(backCommand);
				bookmarkForm.addCommand(saveCommand);
				bookmarkForm.setCommandListener(this);
				display.setCurrent(bookmarkForm);
			}
			else if (command == deleteCommand || command == gotoCommand) {
				int index = bookmarkList.getSelectedIndex();
				// Row 0 is the "EMPTY" placeholder, so delete and goto do nothing there.
				if (index > 0) {
					bookmarkForm = new Form(localize("BOOKMARK"));
					bookmarkForm.append(new StringItem(localize("BOOKMARKNAME")+": ", bookmarkNames[index]));
					bookmarkForm.append(new StringItem(localize("POSITION")+": ", Integer.toString(bookmarkPositions[index])));
					bookmarkForm.addCommand(backCommand);
					// The command that opened the form is added again, so confirming it reaches
					// the matching bookmarkForm branch.
					bookmarkForm.addCommand(command);
					bookmarkForm.setCommandListener(this);
					display.setCurrent(bookmarkForm);
				}
			}
		}
	}
	
	/**
	 * Returns what with every non-overlapping occurrence of from, found left to right, replaced by
	 * to; a what shorter than from comes back unchanged.
	 */
	public static String replaceSubstring(String what, String from, String to)
	{
		StringBuffer sb = new StringBuffer();
		char [] fromA = from.toCharArray();
		char [] whatA = what.toCharArray();
		int i;
		// Only start positions where from still fits are tested; the characters after the last of
		// them are added below.
		for (i = 0; i < what.length() - fromA.length + 1; i++) {
			if (from.equals(new String(whatA, i, fromA.length))) {
				sb.append(to);
				// Jumps past the match; for "a\\nb" with from "\\n" a match at 1 moves i to 2, and
				// the loop's i++ makes it 3.
				i += fromA.length-1;
			} 
			else sb.append(whatA[i]);
		}
		// Adds the characters from i to the end; in that example i is 3, which adds "b" for a
		// result of "a", newline, "b".
		sb.append(new String(whatA, i, what.length()-i));
		
		return sb.toString();
	}

	public static String localize(String key) 
	{
		// Missing keys come back as "<KEY>", so an untranslated label shows its key instead of
		// failing.
		if (strings.get(key) == null) return ("<"+key+">");
		else return (String)strings.get(key);
	}
	
	public final void populateIndex(int link)
	{
		// lookupLink code 0 returning 0 makes this show a warning and leaves the list as it was.
		if (SeBook.bookView.lookupLink(0, link) == 0) {
			Alert warning = new Alert(localize("WARNING"));
			warning.setTimeout(Alert.FOREVER);
    		warning.setString(localize("NOSUBINDEX"));
    		display.setCurrent(warning, indexList);
		}
		else {
			// The listener is removed while rows are cleared and re-added, then attached again
			// once the list matches currentIndexParent.
			indexList.setCommandListener(null);
			while (indexList.size() > 0) indexList.delete(0);
			currentIndexParent = link;
			link = bookView.lookupLink(1, link);
			// Code 1 gives the first child and code 4 the next sibling, and a negative link ends
			// the chain.
			while (link >= 0) {
				indexList.append(bookView.getLinkName(link), null);
				link = bookView.lookupLink(4, link);
			} 
			indexList.setCommandListener(this);
		}
	}
	
	private static void loadBookmarks()
	{
		try {
			RecordStore rms = RecordStore.openRecordStore("bookmarks", true);
			if (rms.getNumRecords() > 0) {
				// Record 1 holds an int count, then for each bookmark an int name length, that
				// many 16-bit chars and an int position.
				byte [] data = rms.getRecord(1);
				ByteArrayInputStream bais = new ByteArrayInputStream(data);
				DataInputStream dis = new DataInputStream(bais);
				int numEntries = dis.readInt();
				// One extra slot is allocated so that stored bookmarks start at index 1.
				bookmarkPositions = new int[numEntries + 1];
				bookmarkNames = new String[numEntries + 1];
                for (int index = 1; index < numEntries + 1; index++) {
                	int nameLength = dis.readInt();
                	char [] name = new char[nameLength];
                	for (int i = 0; i < nameLength; i++) name[i] = dis.readChar();
					bookmarkNames[index] = new String(name);
					bookmarkPositions[index] = dis.readInt();
                }
                dis.close();
			}
			else {
				bookmarkPositions = new int[1];
				bookmarkNames = new String[1];
			}
			// Slot 0 is reset on every load, so an unsaved new entry never carries over.
			bookmarkPositions[0] = -1;
			bookmarkNames[0] = null;
			rms.closeRecordStore();
		} catch (Exception ex) {}
	}

	private static void saveBookmarks()
	{
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			int numEntries = 0;
			
			// Only named slots are counted and written, which packs the entries: names
			// {"new","a",null,"c"} are stored as count 3, then "new", "a" and "c".
			for (int i = 0; i < bookmarkNames.length; i++) {
				if (bookmarkNames[i] != null) numEntries++;
			}
			
			dos.writeInt(numEntries);
			
			for (int i = 0; i < bookmarkNames.length; i++) {
				if (bookmarkNames[i] != null) {
					dos.writeInt(bookmarkNames[i].length());
					for (int j = 0 ; j < bookmarkNames[i].length(); j++) {
						dos.writeChar(bookmarkNames[i].charAt(j));
					}
					dos.writeInt(bookmarkPositions[i]);
				}
			}
			dos.flush();
			dos.close();
			
			// The arrays are dropped once the bytes are written, so the next bookmarks command
			// reloads them from the store.
			bookmarkNames = null;
			bookmarkPositions = null;
			
			byte [] data = baos.toByteArray();

			try {
				RecordStore rms = RecordStore.openRecordStore("bookmarks", true);
				try {
					// Rewrites record 1 if the store already has a record, otherwise adds the
					// first one, which in a new store gets record ID 1.
					if (rms.getNumRecords() > 0) {
						rms.setRecord(1, data, 0, data.length);
					}
					else {
						rms.addRecord(data, 0, data.length);
					}
				}
				finally {
					rms.closeRecordStore();
				}
			}
			catch (Exception ex) {}
		} catch (Exception ex) {}
	}
	
}
