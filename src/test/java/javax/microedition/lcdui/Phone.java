package javax.microedition.lcdui;

import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: runs the MIDlet in MicroEmulator's headless mode, in the test's
 * JVM, and drives its screens by their commands.
 */
public final class Phone {

	private static Display display;

	public static synchronized void start() throws Exception {
		if (display != null)
			return;
		System.setProperty("java.awt.headless", "true");
		Headless.main(new String[] { "--rms", "memory", "--appclassloader",
				"system", "lirc.lirc" });
		while (MIDletBridge.getCurrentMIDlet() == null)
			Thread.sleep(20);
		display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
	}

	/** The current screen, once the screen changes asked for so far are done. */
	public static Displayable current() throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		display.callSerially(done::countDown);
		done.await(5, TimeUnit.SECONDS);
		return display.getCurrent();
	}

	/** Waits for the screen with this title (null: the chat screen). */
	public static Displayable screen(String title) throws InterruptedException {
		for (int i = 0; i < 250; i++) {
			Displayable d = current();
			if (d != null && (title == null ? d instanceof Canvas
					: title.equals(d.getTitle())))
				return d;
			Thread.sleep(20);
		}
		throw new AssertionError("no screen " + title + ", but "
				+ current().getTitle());
	}

	public static void command(String label) throws InterruptedException {
		Displayable d = current();
		Vector commands = d.getCommands();
		for (int i = 0; i < commands.size(); i++) {
			Command c = (Command) commands.elementAt(i);
			if (c.getLabel().equals(label)) {
				d.getCommandListener().commandAction(c, d);
				return;
			}
		}
		throw new AssertionError("no command " + label + " on "
				+ d.getTitle());
	}

	public static void select(String item) throws InterruptedException {
		List list = focus(item);
		list.getCommandListener().commandAction(List.SELECT_COMMAND, list);
	}

	/** Moves the current list's selection to the item. */
	public static List focus(String item) throws InterruptedException {
		List list = (List) current();
		for (int i = 0; i < list.size(); i++) {
			if (list.getString(i).equals(item)) {
				list.setSelectedIndex(i, true);
				return list;
			}
		}
		throw new AssertionError("no item " + item + " in " + list.getTitle());
	}

	/** Sets the text field with this label on the current form. */
	public static void fill(String label, String text) throws InterruptedException {
		Form form = (Form) current();
		for (int i = 0; i < form.size(); i++) {
			if (label.equals(form.get(i).getLabel())) {
				((TextField) form.get(i)).setString(text);
				return;
			}
		}
		throw new AssertionError("no field " + label);
	}

	/** Types into the current input box and presses OK. */
	public static void enter(String text) throws InterruptedException {
		((TextBox) current()).setString(text);
		command("OK");
	}

	public static String[] items() throws InterruptedException {
		List list = (List) current();
		String[] items = new String[list.size()];
		for (int i = 0; i < items.length; i++)
			items[i] = list.getString(i);
		return items;
	}
}
