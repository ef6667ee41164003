package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Phone;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The rules that the jobs rest on: text helpers, windows, pager, storage. */
public class RulesTest {

	@BeforeClass
	public static void start() throws Exception {
		Phone.start();
	}

	@Test
	public void splitKeepsEmptyPieces() {
		assertArrayEquals(new String[] { "", "a", "", "b", "" }, TextUtil
				.split(" a  b ", " "));
		assertArrayEquals(new String[] { "a", "b" }, TextUtil.split("a\r\nb",
				"\r\n"));
		assertArrayEquals(new String[] { "" }, TextUtil.split("", " "));
	}

	@Test
	public void escapesTurnIntoControlCodesAndBack() {
		String text = "$b$c04,01red$o $u$r$nick";
		String codes = TextUtil.unescape(text);
		assertEquals("\u0002\u000304,01red\u000f \u001f\u0016$nick", codes);
		assertEquals(text, TextUtil.escapeText(codes));
	}

	@Test
	public void cutAtAndStripPrefixes() {
		assertEquals("ntk", TextUtil.stripPrefixes("+nt-k", new String[] {
				"+", "-" }));
		assertEquals("ab", TextUtil.cutAt("ab\ncd\ref", new String[] { "\r",
				"\n" }));
		assertEquals("abc", TextUtil.cutAt("abc", new String[] { "\r" }));
	}

	@Test
	public void durationsAndTimes() {
		assertEquals("1ч 2м 5с", TextUtil.formatDuration(3725));
		assertEquals("7с", TextUtil.formatDuration(7));
		assertTrue(TextUtil.formatTime(System.currentTimeMillis()).matches(
				"\\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d:\\d\\d"));
	}

	private static ChatCanvas canvas() throws Exception {
		SettingsStore settings = new SettingsStore();
		settings.loadProfile(-1);
		settings.nick = "me";
		settings.timestampFormat = "";
		return new ChatCanvas(settings, Display.getDisplay(MIDletBridge
				.getCurrentMIDlet()));
	}

	@Test
	public void controlCodesBecomeStyledRuns() throws Exception {
		Channel c = canvas().sourceChannel;
		c.addMessage("bob", "\u000304,01red\u000f \u0002bold\u0002 \u0016rev", false);
		assertEquals(" <bob> red bold rev", LircTest.last(c));
		assertEquals("$c01 <bob> $c04,01red$c01,00 $bbold$b $c00,01rev$c",
				c.pager.getSelectedText(true));
	}

	@Test
	public void activityRisesByImportance() throws Exception {
		ChatCanvas canvas = canvas();
		Channel c = canvas.getOrCreateChannel("#c");
		canvas.switchWindow(0);
		c.print("joins");
		assertEquals(1, c.activity);
		c.addMessage("bob", "hi", false);
		assertEquals(3, c.activity);
		c.print("parts");
		assertEquals(3, c.activity);
		c.addMessage("bob", "hi ME", false);
		assertEquals(2, c.activity);
		c.addMessage("bob", "hi", false);
		assertEquals(2, c.activity);
		Channel query = canvas.getOrCreateQuery("bob", false);
		query.print("event");
		assertEquals(2, query.activity);
	}

	@Test
	public void usersStaySortedByRankThenNick() throws Exception {
		Channel c = canvas().getOrCreateChannel("#c");
		c.addName((char) 0, "zed");
		c.addName((char) 0, "Amy");
		c.addName((char) 1, "vic");
		c.addName((char) 4, "op");
		c.setPrivilege('o', "zed", true);
		c.renameUser("amy", "bea");
		assertArrayEquals(new Object[] { "\4op", "\4zed", "\1vic", "\0bea" },
				c.users.toArray());
		c.setPrivilege('o', "zed", false);
		c.removeName("OP");
		assertArrayEquals(new Object[] { "\1vic", "\0bea", "\0zed" }, c.users
				.toArray());
		assertEquals(" [3]", c.suffix);
	}

	@Test
	public void channelModesKeepLettersAndParameters() throws Exception {
		Channel c = canvas().getOrCreateChannel("#c");
		assertEquals(" ", c.modes);
		c.setModes("ntk pw");
		c.setChannelMode('l', "10", true);
		c.setChannelMode('n', "", true);
		assertEquals("ntkl pw 10", c.modes);
		c.setChannelMode('k', "pw", false);
		c.setChannelMode('t', "", false);
		assertEquals("nl 10", c.modes);
		c.setModes("s");
		assertEquals("s ", c.modes);
	}

	private static TextPager pager(int capacity) {
		return new TextPager(0, 0, 100, 60, capacity, 8, true);
	}

	private static void paragraph(TextPager pager, String text) {
		pager.append(new String[] { "\1\r" + text });
	}

	@Test
	public void pagerWrapsAndSelectsParagraphs() {
		TextPager pager = pager(50);
		paragraph(pager, "one");
		paragraph(pager, "two words that wrap over several lines of the pager");
		paragraph(pager, "three");
		pager.scrollToBottom();
		assertEquals("three", pager.getSelectedText(false));
		assertTrue(pager.isAtBottom());
		assertTrue(pager.scrollUp());
		assertEquals("two words that wrap over several lines of the pager",
				pager.getSelectedText(false));
		assertFalse(pager.isAtBottom());
		assertTrue(pager.scrollToTop());
		assertEquals("one", pager.getSelectedText(false));
		assertFalse(pager.scrollToTop());
		assertTrue(pager.scrollDown());
		assertTrue(pager.getSelectedText(false).startsWith("two"));
	}

	@Test
	public void pagerPagesAndDropsOldestLinesOnceFull() {
		TextPager pager = pager(10);
		for (int i = 0; i < 14; i++)
			paragraph(pager, "line" + i);
		assertTrue(pager.scrollToTop());
		assertEquals("line4", pager.getSelectedText(false));
		assertTrue(pager.pageDown());
		String page = pager.getSelectedText(false);
		assertTrue(page.compareTo("line4") > 0);
		assertTrue(pager.pageUp());
		assertTrue(pager.getSelectedText(false).compareTo(page) < 0);
		pager.scrollToBottom();
		paragraph(pager, "line14");
		pager.scrollToBottom();
		assertEquals("line14", pager.getSelectedText(false));
		pager.scrollToTop();
		assertEquals("line5", pager.getSelectedText(false));
		pager.reset();
		assertFalse(pager.scrollToTop());
		assertEquals("", pager.getSelectedText(false));
		paragraph(pager, "fresh");
		pager.scrollToBottom();
		assertEquals("fresh", pager.getSelectedText(false));
	}

	@Test
	public void pagerSelectsTheLastParagraphToItsEnd() {
		TextPager pager = pager(50);
		String words = "word0";
		for (int i = 1; i < 60; i++)
			words += " word" + i;
		paragraph(pager, words);
		pager.scrollToBottom();
		assertTrue(pager.scrollToTop());
		assertEquals(words, pager.getSelectedText(false));
		pager = pager(50);
		paragraph(pager, "one");
		paragraph(pager, words);
		pager.scrollToTop();
		assertTrue(pager.pageDown());
		assertEquals(words, pager.getSelectedText(false));
		pager.scrollToBottom();
		assertTrue(pager.pageUp());
		assertEquals(words, pager.getSelectedText(false));
	}

	@Test
	public void deletingAMiddleProfileKeepsTheIndex() throws Exception {
		SettingsStore store = new SettingsStore();
		store.load();
		int base = store.loadProfileNames().length;
		for (int i = 0; i < 4; i++) {
			store.profileName = "p" + i;
			store.nick = "nick" + i;
			store.addProfile();
		}
		store.currentProfile = base + 2;
		store.deleteProfile(base + 1);
		assertEquals(base + 1, store.currentProfile);
		String[] names = new SettingsStore().loadProfileNames();
		assertEquals(base + 3, names.length);
		assertEquals("p0", names[base]);
		assertEquals("p2", names[base + 1]);
		store.loadProfile(base + 1);
		assertEquals("nick2", store.nick);
		store.profileName = "renamed";
		store.saveProfile(base);
		assertEquals("renamed", new SettingsStore().loadProfileNames()[base]);
		store.loadProfile(base + 1);
		assertEquals("nick2", store.nick);
	}
}
