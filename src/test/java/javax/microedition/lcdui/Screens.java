package javax.microedition.lcdui;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/*
* Test helper: drives the MIDlet's screens as a user would, by command label
*/
public class Screens {
	/*
	* Start PicoMail in MicroEmulator with empty record stores
	*/
	public static void start() {
		// await("") returns on the first screen of any title, so a test begins on whatever screen
		// the MIDlet shows first.
		Headless.main(new String[] { "--quiet", "--usesystemclassloader", "PicoMail" });
		await("");
	}

	/*
	* Start PicoMail again on the same record stores
	*/
	public static void restart() {
		((Common)MIDletBridge.getMicroEmulator()).initMIDlet(true);
		await("");
	}

	public static MIDlet midlet() {
		return MIDletBridge.getCurrentMIDlet();
	}

	public static Displayable current() {
		return Display.getDisplay(midlet()).getCurrent();
	}

	/*
	* Run the action in the display's event thread, as a key press is, and wait for it
	*/
	static void serially(Runnable action) {
		// A one-slot array because the lambda can only capture effectively final locals; it
		// carries the action's exception back to this thread.
		RuntimeException[] failure= new RuntimeException[1];
		CountDownLatch latch= new CountDownLatch(1);
		// callSerially runs the action in the event thread after the events already queued, so
		// earlier screen changes have been handled when it runs.
		Display.getDisplay(midlet()).callSerially(() -> {
			try {
				action.run();
			} catch (RuntimeException e) {
				failure[0]= e;
			} finally {
				latch.countDown();
			}
		});
		try {
			latch.await(5, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
		}
		// Rethrown in the calling thread, so the test fails at the call that caused it.
		if (failure[0] != null) {
			throw failure[0];
		}
	}

	/*
	* Wait until the pending screen changes are shown
	*/
	public static void sync() {
		serially(() -> {});
	}

	/*
	* Wait for a screen whose title starts with the given text
	*/
	public static Displayable await(String title) {
		long end= System.currentTimeMillis() + 20000;
		while (true) {
			sync();
			Displayable screen= current();
			String shown= screen == null ? null : screen.getTitle();
			// An empty title matches any current screen; a screen with a null title matches only
			// the empty title.
			if (screen != null && (title.length() == 0 || shown != null && shown.startsWith(title))) {
				return screen;
			}
			if (System.currentTimeMillis() > end) {
				// The message includes the current screen's text() to show what was on screen
				// instead.
				throw new AssertionError("waited for '" + title + "', shown: '" + shown + "' " + text());
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
			}
		}
	}

	/*
	* Run a command of the current screen by its label
	*/
	public static void command(String label) {
		sync();
		Displayable screen= current();
		for (Object item : screen.getCommands()) {
			Command command= (Command)item;
			// Labels are trimmed before comparing, and the first matching command wins.
			if (command.getLabel().trim().equals(label)) {
				serially(() -> screen.getCommandListener().commandAction(command, screen));
				sync();
				return;
			}
		}
		throw new AssertionError("no command '" + label + "' on '" + screen.getTitle() + "'");
	}

	/*
	* Select the list item that starts with the given text
	*/
	public static void select(String text) {
		List list= (List)await("");
		int index= index(list, text);
		serially(() -> {
			// The selection is set before the listener runs, so getSelectedIndex inside the
			// listener sees this item.
			list.setSelectedIndex(index, true);
			list.getCommandListener().commandAction(List.SELECT_COMMAND, list);
		});
		sync();
	}

	/*
	* Tick or untick the items of a multiple choice
	*/
	public static void check(Choice choice, boolean selected, String... texts) {
		// Runs in the caller's thread, not through serially.
		for (String text : texts) {
			choice.setSelectedIndex(index(choice, text), selected);
		}
	}

	static int index(Choice choice, String text) {
		for (int i= 0; i < choice.size(); i++) {
			// The first item starting with the text wins, so a short prefix may match an earlier
			// item.
			if (choice.getString(i).startsWith(text)) {
				return i;
			}
		}
		throw new AssertionError("no item '" + text + "'");
	}

	/*
	* Run the item command of the form item that shows the given text
	*/
	public static void item(String label, String text) {
		Form form= (Form)await("");
		for (int i= 0; i < form.size(); i++) {
			Item item= form.get(i);
			String shown= item instanceof StringItem ? ((StringItem)item).getText() : item.getLabel();
			// A null text matches the first item whose default command has this label.
			if (item.defaultCommand != null && item.defaultCommand.getLabel().equals(label) && (text == null || shown != null && shown.startsWith(text))) {
				serially(() -> item.getItemCommandListener().commandAction(item.defaultCommand, item));
				sync();
				return;
			}
		}
		throw new AssertionError("no item '" + text + "' with '" + label + "'");
	}

	/*
	* Set the text fields of the current form in order, null keeps a field
	*/
	public static void type(String... values) {
		Form form= (Form)await("");
		int field= 0;
		// Values count TextFields only, in form order; fields after the last value keep their
		// text.
		for (int i= 0; i < form.size() && field < values.length; i++) {
			if (form.get(i) instanceof TextField) {
				if (values[field] != null) {
					((TextField)form.get(i)).setString(values[field]);
				}
				field++;
			}
		}
	}

	public static ChoiceGroup choice(int index) {
		int found= 0;
		Form form= (Form)await("");
		for (int i= 0; i < form.size(); i++) {
			// The index counts ChoiceGroups only, from 0; the post-increment makes the first group
			// index 0.
			if (form.get(i) instanceof ChoiceGroup && found++ == index) {
				return (ChoiceGroup)form.get(i);
			}
		}
		throw new AssertionError("no choice " + index);
	}

	/*
	* Text shown by the current screen
	*/
	public static String text() {
		Displayable screen= current();
		StringBuilder text= new StringBuilder();
		if (screen instanceof Form) {
			Form form= (Form)screen;
			for (int i= 0; i < form.size(); i++) {
				Item item= form.get(i);
				if (item instanceof ChoiceGroup) {
					ChoiceGroup choice= (ChoiceGroup)item;
					for (int j= 0; j < choice.size(); j++) {
						// Only selected choices are listed, each followed by a comma.
						text.append(choice.isSelected(j) ? choice.getString(j) + "," : "");
					}
				} else {
					text.append(item instanceof StringItem ? ((StringItem)item).getText() : item instanceof TextField ? ((TextField)item).getString() : item.getLabel());
				}
				text.append('|');
			}
		} else if (screen instanceof List) {
			List list= (List)screen;
			for (int i= 0; i < list.size(); i++) {
				text.append(list.getString(i)).append('|');
			}
		} else if (screen instanceof TextBox) {
			text.append(((TextBox)screen).getString());
		} else if (screen instanceof Alert) {
			text.append(((Alert)screen).getString());
		}
		return text.toString();
	}
}
