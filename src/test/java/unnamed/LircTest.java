package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Phone;
import javax.microedition.lcdui.TextBox;

import lirc.lirc;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** One short test a job, through the MIDlet as it runs on the phone. */
public class LircTest {

	private IrcServer server;
	private ChatCanvas canvas;

	@Before
	public void start() throws Exception {
		Phone.start();
		server = new IrcServer();
	}

	@After
	public void stop() throws Exception {
		lirc.disconnect("QUIT");
		Thread[] threads = new Thread[Thread.activeCount() + 8];
		for (int i = Thread.enumerate(threads) - 1; i >= 0; i--) {
			if (threads[i] instanceof ConnectionThread)
				threads[i].join(5000);
		}
		Phone.screen("lirc");
		server.socket.close();
	}

	static SettingsStore settings() throws Exception {
		Field f = lirc.class.getDeclaredField("settings");
		f.setAccessible(true);
		return (SettingsStore) f.get(MIDletBridge.getCurrentMIDlet());
	}

	/** Adds a profile on the profile screen; fields are label, text pairs. */
	private void profile(String name, String[] fields) throws Exception {
		Phone.screen("lirc");
		Phone.command("Добавить");
		Phone.screen("Профиль");
		Phone.fill("Название профиля", name);
		Phone.fill("Ник", "phone");
		Phone.fill("Сервер", "127.0.0.1");
		Phone.fill("Порт", "" + server.socket.getLocalPort());
		Phone.fill("Имя пользователя (USER)", "ph");
		for (int i = 0; i < fields.length; i += 2)
			Phone.fill(fields[i], fields[i + 1]);
		Phone.command("Сохранить");
		Phone.screen("lirc");
	}

	/** Connects with a new profile and answers the registration. */
	private ChatCanvas connect() throws Exception {
		profile("test", new String[0]);
		Phone.command("Подключиться");
		server.accept();
		server.expect("USER");
		server.send(":srv 001 phone :Welcome");
		server.sync();
		return canvas = (ChatCanvas) Phone.screen(null);
	}

	private Channel join(String names) throws Exception {
		server.send(":phone!p@h JOIN :#c");
		server.send(":srv 353 phone = #c :" + names);
		server.send(":srv 366 phone #c :End of NAMES list");
		server.sync();
		return window("#c");
	}

	private Channel window(String name) {
		int i = canvas.channelNames.indexOf(name.toUpperCase());
		return i == -1 ? (Channel) canvas.pmChats.elementAt(canvas.pmNicks
				.indexOf(name.toUpperCase())) : (Channel) canvas.channels
				.elementAt(i);
	}

	/** The newest paragraph of a window, as "Копировать" copies it. */
	static String last(Channel c) {
		c.pager.scrollToBottom();
		return c.pager.getSelectedText(false);
	}

	private void type(String text) throws Exception {
		canvas.keyReleased('*');
		Phone.screen("Сообщение для " + canvas.currentChannel().name);
		Phone.enter(text);
	}

	private void menu(String item) throws Exception {
		canvas.keyPressed(-7);
		Phone.screen("lirc [" + canvas.currentChannel().name + "]");
		Phone.select(item);
	}

	@Test
	public void startListsStoredProfiles() throws Exception {
		String[] names = new SettingsStore().loadProfileNames();
		Phone.screen("lirc");
		assertArrayEquals(names.length == 0 ? new String[] { "Default" }
				: names, Phone.items());
	}

	@Test
	public void profilesAreAddedEditedAndDeleted() throws Exception {
		profile("first", new String[] { "Ник", "one" });
		profile("second", new String[0]);
		profile("third", new String[0]);
		int first = Arrays.asList(Phone.items()).indexOf("first");
		Phone.select("first");
		Phone.command("Редактировать");
		Phone.screen("Профиль");
		Phone.fill("Ник", "uno");
		Phone.command("Сохранить");
		Phone.screen("lirc");
		Phone.select("second");
		Phone.command("Удалить");
		Phone.screen("lirc");

		SettingsStore stored = new SettingsStore();
		stored.load();
		java.util.List names = Arrays.asList(stored.loadProfileNames());
		assertEquals(Arrays.asList(Phone.items()), names);
		assertFalse(names.contains("second"));
		assertEquals(names.indexOf("third"), stored.currentProfile);
		stored.loadProfile(first);
		assertEquals("first", stored.profileName);
		assertEquals("uno", stored.nick);
		stored.loadProfile(names.indexOf("third"));
		assertEquals("third", stored.profileName);
	}

	@Test
	public void optionsAreSaved() throws Exception {
		Phone.screen("lirc");
		Phone.command("Настройки");
		Form form = (Form) Phone.screen("Настройки");
		((ChoiceGroup) form.get(0)).setSelectedIndex(1, false);
		((ChoiceGroup) form.get(1)).setSelectedIndex(2, true);
		Phone.fill("Строк в истории", "150");
		Phone.fill("Ответ на FINGER", "finger me");
		Phone.command("Сохранить");
		Phone.screen("lirc");

		SettingsStore stored = new SettingsStore();
		stored.load();
		assertFalse(stored.showClock);
		assertEquals(16, stored.fontSize);
		assertEquals(150, stored.historyLimit);
		assertEquals("finger me", stored.fingerReply);
	}

	@Test
	public void connectRegistersAndJoins() throws Exception {
		profile("full", new String[] { "Пароль сервера (PASS)", "secret",
				"Запасной ник (если ник занят)", "phone_",
				"Пароль NickServ", "nspw",
				"Каналы для входа (через запятую)", "#a,#b" });
		Phone.command("Подключиться");
		server.accept();
		server.expect("PASS secret");
		server.expect("NICK phone");
		assertEquals("USER ph 8 * :lirc user", server.expect("USER"));
		server.send(":srv 433 * phone :Nickname is already in use");
		server.expect("NICK phone_");
		server.expect("NickServ IDENTIFY nspw");
		server.send(":srv 433 * phone_ :Nickname is already in use");
		Phone.screen("Сменить ник");
		Phone.command("Отмена");
		canvas = (ChatCanvas) Phone.screen(null);
		server.send(":srv 001 phone :Welcome");
		server.expect("NickServ IDENTIFY nspw");
		server.expect("JOIN #a,#b");
		server.send(":srv 372 phone :- the message of the day");
		server.sync();
		assertTrue(last(canvas.sourceChannel).endsWith(
				"- the message of the day"));
	}

	@Test
	public void typedLinesAreSent() throws Exception {
		connect();
		Channel c = join("phone");
		type("hello");
		server.expect("PRIVMSG #c :hello");
		assertTrue(last(c).endsWith("<phone> hello"));
		String[][] sent = { { "/ME waves", "PRIVMSG #c :\u0001ACTION waves\u0001" },
				{ "/NOTICE bob note", "NOTICE bob :note" },
				{ "/CTCP bob VERSION", "PRIVMSG bob :\u0001VERSION\u0001" },
				{ "/J #d", "JOIN #d" },
				{ "/RAW WHO #c", "WHO #c" },
				{ "//slash", "PRIVMSG #c :/slash" },
				{ "/TOPIC new topic", "TOPIC #c :new topic" },
				{ "/MSG bob hi there", "PRIVMSG bob :hi there" },
				{ "/QUERY bob yo", "PRIVMSG bob :yo" },
				{ "/Q bob sup", "PRIVMSG bob :sup" } };
		for (int i = 0; i < sent.length; i++) {
			canvas.processInput(sent[i][0]);
			assertEquals(sent[i][1], server.expect(sent[i][1].substring(0, 4)));
		}
		canvas.processInput("/W");
		assertEquals("W", server.expect("W"));
		assertTrue(last(window("bob")).endsWith("<phone> sup"));
	}

	@Test
	public void serverLinesChangeTheWindows() throws Exception {
		connect();
		Channel c = join("phone @bob eve carl");
		server.send(":bob!b@h PRIVMSG #c :hi all");
		server.sync();
		assertTrue(last(c).endsWith("<bob> hi all"));
		server.send(":zed!z@h PRIVMSG phone :psst");
		server.send(":bob!b@h PRIVMSG phone :\u0001PING 123\u0001");
		server.expect("NOTICE bob :\u0001PING 123\u0001");
		server.send(":bob!b@h PRIVMSG phone :\u0001TIME\u0001");
		server.expect("NOTICE bob :\u0001TIME ");
		server.send(":bob!b@h PRIVMSG phone :\u0001VERSION\u0001");
		server.expect("NOTICE bob :\u0001VERSION lirc v1.0");
		server.send(":bob!b@h NOTICE phone :a notice");
		server.send(":dan!d@h JOIN :#c");
		server.send(":eve!e@h PART #c :later");
		server.send(":carl!c@h QUIT :gone");
		server.send(":bob!b@h KICK #c dan :out");
		server.send(":bob!b@h NICK :robert");
		server.send(":robert!b@h TOPIC #c :the topic");
		server.send(":robert!b@h MODE #c +nv phone");
		server.sync();
		assertTrue(last(window("zed")).endsWith("<zed> psst"));
		assertTrue(last(canvas.sourceChannel).endsWith("-bob- a notice"));
		assertEquals(Arrays.asList(new String[] { "\4robert", "\1phone" }),
				c.users);
		assertEquals("the topic", c.topic);
		assertEquals("n ", c.modes);
		assertTrue(last(c).endsWith("robert меняет режим: +nv phone"));
		server.send(":phone!p@h JOIN #d");
		server.send(":amy!a@h JOIN #c amy :Amy Real");
		assertEquals("MODE #d", server.expect("MODE"));
		server.sync();
		assertTrue(c.containsName("amy"));
		assertEquals(Arrays.asList(new String[] { "#C", "#D" }),
				canvas.channelNames);
	}

	@Test
	public void modeParametersAreMatchedFromTheRight() throws Exception {
		connect();
		Channel c = join("phone bob carl");
		server.send(":srv MODE #c +ntk secret");
		server.send(":srv MODE #c +ov bob carl");
		server.send(":srv MODE #c +l 10");
		server.send(":srv MODE #c +l 20");
		server.sync();
		assertEquals("secret", c.key);
		assertEquals("ntkl secret 20", c.modes);
		assertEquals(Arrays.asList(new String[] { "\4bob", "\1carl",
				"\0phone" }), c.users);
		server.send(":srv MODE #c -lk secret");
		server.send(":phone MODE phone :+i");
		server.sync();
		assertEquals("nt ", c.modes);
		assertEquals("i ", canvas.sourceChannel.modes);
		canvas.keyPressed('4');
		server.send(":srv 324 phone #c +tk hello");
		server.sync();
		assertEquals("hello", c.key);
		assertTrue(last(c).endsWith("Режимы на канале: +tk hello"));
	}

	@Test
	public void namesReplySpansSeveralLines() throws Exception {
		connect();
		Channel c = join("old");
		server.send(":srv 353 phone = #c :@a b");
		server.send(":srv 353 phone = #c :c +b");
		server.send(":srv 366 phone #c :End of NAMES list");
		server.send(":srv 353 phone = #x :u1 u2");
		server.sync();
		assertEquals(Arrays.asList(new String[] { "\4a", "\1b", "\0c" }),
				c.users);
		assertEquals("#c [3]", c.name + c.suffix);
		assertTrue(last(canvas.sourceChannel).endsWith(
				"Пользователи на канале #x: u1 u2"));
	}

	@Test
	public void keysSwitchAndScrollWindows() throws Exception {
		connect();
		Channel c = join("phone bob");
		server.send(":bob!b@h PRIVMSG phone :private");
		server.send(":srv NOTICE phone :server notice");
		server.sync();
		Channel query = window("bob");
		assertEquals(c, canvas.currentChannel());
		assertEquals(2, query.activity);
		assertEquals(1, canvas.sourceChannel.activity);
		canvas.keyPressed('6');
		assertEquals(query, canvas.currentChannel());
		canvas.keyPressed('6');
		assertEquals(0, query.activity);
		canvas.keyPressed('4');
		canvas.keyPressed('4');
		assertEquals(c, canvas.currentChannel());
		server.send(":bob!b@h PRIVMSG #c :first");
		server.send(":bob!b@h PRIVMSG #c :second");
		server.sync();
		canvas.keyPressed('2');
		assertTrue(c.pager.getSelectedText(false).endsWith("<bob> first"));
		canvas.keyPressed('8');
		assertTrue(c.pager.getSelectedText(false).endsWith("<bob> second"));

		menu("Очистить");
		assertEquals("", last(c));
		menu("Закрыть");
		server.expect("PART #c");
		canvas.keyPressed('6');
		menu("Закрыть");
		assertEquals(0, canvas.pmChats.size());
	}

	@Test
	public void userListPagesAndActs() throws Exception {
		connect();
		String names = "phone @op +voiced";
		for (int i = 0; i < 22; i++)
			names += " user" + (char) ('a' + i);
		join(names);
		menu("Пользователи");
		Phone.screen("Список ников");
		assertEquals("[Следующие]", Phone.items()[0]);
		assertEquals("@op", Phone.items()[1]);
		assertEquals("+voiced", Phone.items()[2]);
		assertEquals(21, Phone.items().length);
		Phone.select("[Следующие]");
		assertEquals(Arrays.asList(new String[] { "[Предыдущие]", " userr", " users", " usert",
				" useru", " userv" }), Arrays.asList(Phone.items()));
		Phone.select(" useru");
		Phone.screen("useru");
		Phone.select("Whois");
		server.expect("WHOIS useru useru");
		String[][] actions = { { "+o", "MODE #c +o useru" },
				{ "-o", "MODE #c -o useru" }, { "+v", "MODE #c +v useru" },
				{ "Кик (причина)", "KICK #c useru :flood" },
				{ "Бан", "MODE #c +b useru" }, { "Кикбан", "MODE #c +b useru" } };
		for (int i = 0; i < actions.length; i++) {
			menu("Пользователи");
			Phone.screen("Список ников");
			Phone.select(" usera");
			Phone.screen("usera");
			Phone.select("Управление");
			Phone.screen("Управление");
			Phone.select(actions[i][0]);
			if (i == 3) {
				Phone.screen("Причина кика");
				Phone.enter("flood");
			}
			assertEquals(actions[i][1].replace("useru", "usera"), server
					.expect(actions[i][1].substring(0, 4)));
		}
		server.expect("KICK #c usera");

		server.send(":usera!a@h PRIVMSG phone :hi");
		menu("Пользователи");
		Phone.screen("Список ников");
		Phone.select(" usera");
		Phone.screen("usera");
		Phone.select("Обращение");
		Phone.enter(((TextBox) Phone.current()).getString() + "yo");
		server.expect("PRIVMSG #c :\u0002usera\u0002, yo");
		server.send(":usera!a@h NICK :userz");
		server.sync();
		Field target = ChatCanvas.class.getDeclaredField("messageTargetNick");
		target.setAccessible(true);
		assertEquals("userz", target.get(null));
	}

	@Test
	public void commandsMenuSendsCommands() throws Exception {
		connect();
		join("phone");
		String[][] boxes = { { "Посетить канал", "d", "JOIN #d" },
				{ "Сменить ник", "newnick", "NICK newnick" },
				{ "Информация", "zed", "WHOIS zed zed" },
				{ "Войти в Away", "lunch", "AWAY :lunch" } };
		for (int i = 0; i < boxes.length; i++) {
			menu("Команды");
			Phone.screen("Команды");
			Phone.select(boxes[i][0]);
			Phone.screen(i == 3 ? "Причина отсутствия" : i == 2 ? "Информация о нике" : boxes[i][0]);
			Phone.enter(boxes[i][1]);
			server.expect(boxes[i][2]);
		}
		server.expect("NICK phone[away]");
		server.expect("PRIVMSG #c :\u0001ACTION отсутствует по причине: lunch");
		server.send(":phone!p@h NICK :phone[away]");
		server.sync();
		menu("Команды");
		Phone.select("Выйти из Away");
		server.expect("AWAY");
		server.expect("NICK phone");
		server.expect("PRIVMSG #c :\u0001ACTION вернулся");
		menu("Команды");
		Phone.select("Приват");
		Phone.screen("Приват");
		Phone.enter("zed");
		Phone.screen(null);
		assertEquals("zed", canvas.currentChannel().name);
	}

	@Test
	public void textMenuCopiesQuotesAndPastes() throws Exception {
		connect();
		Channel c = join("phone bob");
		server.send(":bob!b@h PRIVMSG #c :\u0002bold\u0002 plain");
		server.sync();
		last(c);
		menu("Текст");
		Phone.select("Копировать");
		assertTrue(ChatCanvas.clipboard.endsWith("<bob> bold plain"));
		menu("Текст");
		Phone.select("Копировать с цветом");
		assertTrue(ChatCanvas.clipboard.endsWith("]$c01 <bob> $bbold$b plain$c"));
		menu("Текст");
		Phone.select("В избранное");
		assertTrue(settings().favorites.contains(c.pager.getSelectedText(true)));
		menu("Текст");
		Phone.select("Цитировать");
		TextBox box = (TextBox) Phone.current();
		assertTrue(box.getString().startsWith("\"$b$c14,00["));
		Phone.enter(box.getString() + "yes");
		assertTrue(server.expect("PRIVMSG #c :").endsWith(
				"<bob> bold plain\u0003\u0002\" yes"));

		canvas.keyReleased('*');
		Phone.screen("Сообщение для #c");
		Phone.command("Вставить");
		Phone.command("Вставить ник");
		Phone.screen("Список ников");
		Phone.select(" bob");
		box = (TextBox) Phone.screen("Сообщение для #c");
		assertEquals(ChatCanvas.clipboard + "bob", box.getString());
	}

	@Test
	public void channelControlSetsTopicModesAndLists() throws Exception {
		connect();
		Channel c = join("@phone bob");
		server.send(":srv 324 phone #c +nt");
		server.sync();
		menu("Упр. каналом");
		Phone.select("Сменить топик");
		Phone.enter("$bnew$b topic");
		server.expect("TOPIC #c :\u0002new\u0002 topic");
		menu("Упр. каналом");
		Phone.select("Режимы канала");
		List modes = (List) Phone.screen("Режимы канала");
		assertTrue(modes.isSelected(0) && modes.isSelected(1));
		modes.setSelectedIndex(0, false);
		modes.setSelectedIndex(6, true);
		modes.setSelectedIndex(7, true);
		Phone.command("OK");
		Phone.screen("Лимит пользователей");
		Phone.enter("10");
		Phone.screen("Ключ канала");
		Phone.enter("pw");
		server.expect("MODE #c -n+lk 10 pw");

		String[][] lists = { { "Список банов", "b", "367", "368" },
				{ "Список исключений", "e", "348", "349" },
				{ "Список приглашений", "I", "346", "347" } };
		for (int i = 0; i < lists.length; i++) {
			menu("Упр. каналом");
			Phone.select(lists[i][0]);
			server.expect("MODE #c " + lists[i][1]);
			server.send(":srv " + lists[i][2] + " phone #c b!*@*");
			server.send(":srv " + lists[i][2] + " phone #c a!*@*");
			server.send(":srv " + lists[i][3] + " phone #c :End");
			Phone.screen(lists[i][0]);
			assertEquals(Arrays.asList(new String[] { "a!*@*", "b!*@*" }),
					Arrays.asList(Phone.items()));
			Phone.command("Добавить");
			Phone.enter("c!*@* extra");
			server.expect("MODE #c +" + lists[i][1] + " c!*@*");
		}
		server.send(":phone!p@h MODE #c +b c!*@*");
		server.send(":phone!p@h MODE #c -I b!*@*");
		server.sync();
		assertEquals(Arrays.asList(new String[] { "a!*@*", "b!*@*", "c!*@*" }),
				c.banList);
		assertEquals(Arrays.asList(new String[] { "a!*@*" }), c.inviteList);
		menu("Упр. каналом");
		Phone.select("Список банов");
		List bans = (List) Phone.screen("Список банов");
		bans.setSelectedIndex(1, true);
		Phone.command("Удалить");
		server.expect("MODE #c -b b!*@*");
	}

	@Test
	public void favouritesAreKeptAndSent() throws Exception {
		connect();
		join("phone");
		canvas.keyPressed('0');
		Phone.screen("Избранное");
		Phone.command("Добавить");
		Phone.enter("zz $bfav$b");
		Phone.command("Добавить");
		Phone.enter("zz old");
		Phone.focus("zz old");
		Phone.command("Редактировать");
		Phone.enter("zz new");
		Phone.focus("zz $bfav$b");
		Phone.command("Удалить");
		SettingsStore stored = new SettingsStore();
		stored.loadFavorites();
		assertTrue(stored.favorites.contains("zz new"));
		assertFalse(stored.favorites.contains("zz old"));
		assertFalse(stored.favorites.contains("zz $bfav$b"));
		Phone.select("zz new");
		server.expect("PRIVMSG #c :zz new");
		canvas.keyReleased('*');
		((TextBox) Phone.screen("Сообщение для #c")).setString("see ");
		Phone.command("Избранное");
		Phone.select("zz new");
		Phone.screen("Сообщение для #c");
		Phone.command("OK");
		server.expect("PRIVMSG #c :see zz new");
	}

	@Test
	public void trafficCountsBytes() throws Exception {
		connect();
		menu("Траффик");
		Alert a = (Alert) Phone.screen("Трафик");
		assertTrue(lirc.getBytesIn() > 0 && lirc.getBytesOut() > 0);
		assertTrue(a.getString().startsWith("Входящий: " + lirc.getBytesIn()
				+ "б\nИсходящий: " + lirc.getBytesOut() + "б\nВсего: "));
	}

	@Test
	public void disconnectAndReconnect() throws Exception {
		connect();
		menu("Отключиться");
		server.expect("QUIT :lirc v1.0");
		stop();
		server = new IrcServer();
		connect();
		type("/QUIT bye");
		server.expect("QUIT :bye");
		stop();
		server = new IrcServer();
		connect();
		server.send("ERROR :Closing link");
		Phone.screen("lirc");
		canvas.sourceChannel.pager.scrollToBottom();
		canvas.sourceChannel.pager.scrollUp();
		assertTrue(canvas.sourceChannel.pager.getSelectedText(false).endsWith(
				"Closing link"));
	}

	@Test
	public void keepAlivePingsAndDropEndsConnection() throws Exception {
		settings().keepAlive = true;
		settings().pingInterval = 1;
		try {
			connect();
			long sent = System.currentTimeMillis();
			server.expect("PING :lirc");
			assertTrue(System.currentTimeMillis() - sent < 4000);
			server.send("PING srv");
			assertEquals("PONG srv", server.expect("PONG"));
		} finally {
			settings().keepAlive = false;
		}
		server.drop();
		Phone.screen("lirc");
		assertTrue(last(canvas.sourceChannel).endsWith("Отключено"));
	}
}
