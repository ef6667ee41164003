/*
 * Runs the phone client's screens. startApp builds the profile list once, and commandAction
 * handles every command from that list and from the form it swaps in for editing a profile or the
 * options. Profile and option values live in a SettingsStore. The editors copy its fields into
 * form items by position and copy them back by the same positions, so the label arrays, the value
 * arrays and the save methods must stay in step. Each connect makes a new IrcConnection held in a
 * static field, and the static methods at the end write to it, close it and read its byte counts.
 */
package lirc;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import unnamed.ChatCanvas;
import unnamed.ConnectionThread;
import unnamed.IrcConnection;
import unnamed.SettingsStore;
import unnamed.TextUtil;

/**
 * The MIDlet: the profile list it starts on, the profile and options
 * editors, and the one connection that the chat screen talks through.
 */
public final class lirc extends MIDlet implements CommandListener {

	public static Image logo;
	public static Displayable mainScreen;
	/**
	 * Null until the first connect; each connect replaces it, so the static methods below always
	 * act on the newest connection.
	 */
	private static IrcConnection connection;

	private SettingsStore settings;
	private Display display;
	private List profiles;
	private Form editor;
	// profile being edited, -1 for a new one; -2 while the options are open
	private int editedProfile;
	private Command connectCommand, exitCommand, addCommand, editCommand,
			deleteCommand, optionsCommand, saveCommand, backCommand;

	// profile fields, in the order of the editor's text fields
	private static final String[] PROFILE_LABELS = { "Название профиля",
			"Ник", "Запасной ник (если ник занят)", "Сервер", "Порт",
			"Каналы для входа (через запятую)", "Пароль сервера (PASS)",
			"Имя пользователя (USER)", "Реальное имя (USER)",
			"Пароль NickServ", "Кодировка" };

	// the option flags, in the order of the options' check boxes
	private static final String[] FLAG_LABELS = { "Полноэкранный чат",
			"Часы в строке состояния", "Форматирование в поле ввода",
			"Поддерживать связь (PING)", "Не показывать Ping? Pong!",
			"Скрывать MOTD", "Не отвечать на CTCP", "CTCP в текущее окно",
			"Нотисы в текущее окно", "Whois в текущее окно",
			"Приглашения в текущее окно", "Перезаходить после кика" };

	// the option texts, in the order of the options' text fields
	private static final String[] TEXT_LABELS = { "Строк в истории",
			"Формат времени", "Формат обращения", "Суффикс ника в Away",
			"Сообщение при выходе", "Ответ на VERSION", "Ответ на PING",
			"Ответ на TIME", "Ответ на FINGER", "Ответ на USERINFO" };

	private static final String[] FONT_LABELS = { "Мелкий", "Средний",
			"Крупный" };
	/**
	 * Parallel to FONT_LABELS: showOptions preselects the index whose size equals the stored one,
	 * and saveOptions maps the chosen index back to a size.
	 */
	private static final int[] FONT_SIZES = { Font.SIZE_SMALL,
			Font.SIZE_MEDIUM, Font.SIZE_LARGE };

	protected void startApp() {
		// MIDP calls startApp again on resume after pauseApp, so this guard keeps settings from
		// being reloaded and the screens from being rebuilt.
		if (settings != null)
			return;
		display = Display.getDisplay(this);
		try {
			logo = Image.createImage("/icon.png");
		} catch (Exception e) {
			// A blank 1x1 image keeps logo non-null when the icon resource can't be read.
			logo = Image.createImage(1, 1);
		}
		settings = new SettingsStore();
		// Must run before the list is built, because showProfiles reads the stored names and
		// currentProfile.
		settings.load();
		connectCommand = new Command("Подключиться", Command.SCREEN, 1);
		addCommand = new Command("Добавить", Command.SCREEN, 2);
		editCommand = new Command("Редактировать", Command.SCREEN, 3);
		deleteCommand = new Command("Удалить", Command.SCREEN, 4);
		optionsCommand = new Command("Настройки", Command.SCREEN, 5);
		exitCommand = new Command("Выход", Command.EXIT, 6);
		saveCommand = new Command("Сохранить", Command.OK, 1);
		backCommand = new Command("Отмена", Command.BACK, 2);
		// An IMPLICIT list reports picking an item as List.SELECT_COMMAND, which commandAction
		// treats as choosing the current profile.
		profiles = new List("lirc", List.IMPLICIT);
		profiles.addCommand(connectCommand);
		profiles.addCommand(addCommand);
		profiles.addCommand(editCommand);
		profiles.addCommand(deleteCommand);
		profiles.addCommand(optionsCommand);
		profiles.addCommand(exitCommand);
		profiles.setCommandListener(this);
		mainScreen = profiles;
		showProfiles();
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		// Turns the stored "$x" notation into IRC control codes before sending; disconnect does
		// nothing without a live connection.
		disconnect("QUIT :" + TextUtil.unescape(settings.quitMessage));
	}

	public void commandAction(Command c, Displayable d) {
		// Read even when the command comes from an editor form; the list keeps its last selection
		// meanwhile.
		int index = profiles.getSelectedIndex();
		String[] names = settings.loadProfileNames();
		if (c == List.SELECT_COMMAND) {
			// With no stored profiles the list shows only a placeholder, so there is nothing to
			// select or delete.
			if (names.length > 0) {
				settings.currentProfile = index;
				settings.loadProfile(index);
				settings.saveCurrentProfile();
			}
		} else if (c == connectCommand) {
			// Connects with whatever profile is loaded in settings at this moment, using that
			// profile's charset for the new connection.
			ChatCanvas canvas = new ChatCanvas(settings, display);
			connection = new IrcConnection(settings.charset);
			new ConnectionThread(settings, connection, canvas).start();
			display.setCurrent(canvas);
		} else if (c == addCommand || c == editCommand) {
			// Editing needs a stored profile; adding, or editing with none stored, gives -1, which
			// saveProfile treats as a new profile to append.
			editedProfile = c == editCommand && names.length > 0 ? index : -1;
			settings.loadProfile(editedProfile);
			showProfileEditor();
		} else if (c == deleteCommand && names.length > 0) {
			settings.deleteProfile(index);
			// Reloads the profile settings.currentProfile now names, so the fields in memory match
			// the list that is shown next.
			settings.loadProfile(settings.currentProfile);
			settings.saveCurrentProfile();
			showProfiles();
		} else if (c == optionsCommand) {
			editedProfile = -2;
			showOptions();
		} else if (c == saveCommand && editedProfile == -2) {
			saveOptions();
			showProfiles();
		} else if (c == saveCommand) {
			// The old count becomes the new profile's index: with three profiles stored, an added
			// one becomes profile 3.
			saveProfile(names.length);
			showProfiles();
		} else if (c == backCommand) {
			// Add and edit loaded other values into settings, so cancelling restores the current
			// profile's fields.
			settings.loadProfile(settings.currentProfile);
			showProfiles();
		} else if (c == exitCommand) {
			// MIDP does not call destroyApp when the MIDlet calls notifyDestroyed itself, so the
			// QUIT is sent here first.
			destroyApp(true);
			notifyDestroyed();
		}
	}

	private void showProfiles() {
		String[] names = settings.loadProfileNames();
		profiles.deleteAll();
		for (int i = 0; i < names.length; i++)
			profiles.append(names[i], null);
		// With nothing stored, the in-memory profile name stands in as the only item.
		if (names.length == 0)
			profiles.append(settings.profileName, null);
		else if (settings.currentProfile >= 0)
			profiles.setSelectedIndex(settings.currentProfile, true);
		display.setCurrent(profiles);
	}

	private void showProfileEditor() {
		// Same order as PROFILE_LABELS and as the text(0)..text(10) reads in saveProfile.
		String[] values = { settings.profileName, settings.nick,
				settings.altNick, settings.server, settings.port,
				settings.joinChannels, settings.serverPassword,
				settings.userName, settings.realName, settings.nickServPassword,
				settings.charset };
		editor = new Form("Профиль");
		for (int i = 0; i < values.length; i++)
			editor.append(new TextField(PROFILE_LABELS[i], values[i], 128,
					i == 4 ? TextField.NUMERIC : TextField.ANY));
		showEditor();
	}

	private void saveProfile(int count) {
		settings.profileName = text(0);
		settings.nick = text(1);
		settings.altNick = text(2);
		settings.server = text(3);
		settings.port = text(4);
		settings.joinChannels = text(5);
		settings.serverPassword = text(6);
		settings.userName = text(7);
		settings.realName = text(8);
		settings.nickServPassword = text(9);
		settings.charset = text(10);
		// -1 appends a new profile; any other value overwrites the stored profile at that index
		// and makes it current.
		if (editedProfile == -1) {
			settings.addProfile();
			settings.currentProfile = count;
		} else {
			settings.saveProfile(editedProfile);
			settings.currentProfile = editedProfile;
		}
		settings.saveCurrentProfile();
	}

	private void showOptions() {
		// Items are the flag group at 0, the font group at 1 and the text fields at 2 to 11;
		// saveOptions reads them back by these positions.
		editor = new Form("Настройки");
		ChoiceGroup flags = new ChoiceGroup("Режимы", ChoiceGroup.MULTIPLE,
				FLAG_LABELS, null);
		// Order must match FLAG_LABELS and the values[0]..values[11] reads in saveOptions.
		boolean[] values = { settings.fullScreen, settings.showClock,
				settings.formatCommands, settings.keepAlive,
				settings.hidePingPong, settings.hideServerMessages,
				settings.ignoreCtcp, settings.ctcpInCurrent,
				settings.noticesInCurrent, settings.whoisInCurrent,
				settings.invitesInCurrent, settings.rejoinOnKick };
		flags.setSelectedFlags(values);
		editor.append(flags);
		ChoiceGroup font = new ChoiceGroup("Размер шрифта",
				ChoiceGroup.EXCLUSIVE, FONT_LABELS, null);
		for (int i = 0; i < FONT_SIZES.length; i++) {
			if (FONT_SIZES[i] == settings.fontSize)
				font.setSelectedIndex(i, true);
		}
		editor.append(font);
		String[] texts = { String.valueOf(settings.historyLimit),
				settings.timestampFormat, settings.nickFormat,
				settings.awayText, settings.quitMessage, settings.versionReply,
				settings.pingReply, settings.timeReply,
				settings.fingerReply, settings.userInfoReply };
		for (int i = 0; i < texts.length; i++)
			editor.append(new TextField(TEXT_LABELS[i], texts[i], 256,
					i == 0 ? TextField.NUMERIC : TextField.ANY));
		showEditor();
	}

	private void saveOptions() {
		// getSelectedFlags needs an array at least as long as the group, which FLAG_LABELS.length
		// gives.
		boolean[] values = new boolean[FLAG_LABELS.length];
		((ChoiceGroup) editor.get(0)).getSelectedFlags(values);
		settings.fullScreen = values[0];
		settings.showClock = values[1];
		settings.formatCommands = values[2];
		settings.keepAlive = values[3];
		settings.hidePingPong = values[4];
		settings.hideServerMessages = values[5];
		settings.ignoreCtcp = values[6];
		settings.ctcpInCurrent = values[7];
		settings.noticesInCurrent = values[8];
		settings.whoisInCurrent = values[9];
		settings.invitesInCurrent = values[10];
		settings.rejoinOnKick = values[11];
		settings.fontSize = FONT_SIZES[((ChoiceGroup) editor.get(1))
				.getSelectedIndex()];
		try {
			// Text item 2 is the history limit; an empty field fails to parse and the previous
			// limit is kept.
			settings.historyLimit = Integer.parseInt(text(2));
		} catch (NumberFormatException e) {
		}
		settings.timestampFormat = text(3);
		settings.nickFormat = text(4);
		settings.awayText = text(5);
		settings.quitMessage = text(6);
		settings.versionReply = text(7);
		settings.pingReply = text(8);
		settings.timeReply = text(9);
		settings.fingerReply = text(10);
		settings.userInfoReply = text(11);
		settings.saveSettings();
	}

	private void showEditor() {
		// Each editor is a new Form, so the commands and listener are attached every time it is
		// shown.
		editor.addCommand(saveCommand);
		editor.addCommand(backCommand);
		editor.setCommandListener(this);
		display.setCurrent(editor);
	}

	private String text(int item) {
		// Assumes the item at this position of the current editor is a TextField.
		return ((TextField) editor.get(item)).getString();
	}

	// ** the connection, for the chat screen and the connection thread **

	public static void writeLine(String line) {
		// Lines written before the first connect are dropped.
		if (connection != null)
			connection.writeLine(line);
	}

	public static void disconnect(String quitLine) {
		// Sends the quit line only while the connection is up, then closes it; on a closed one
		// nothing happens.
		if (connection != null && connection.connected) {
			connection.writeLine(quitLine);
			connection.close();
		}
	}

	public static int getBytesIn() {
		// Zero before the first connect; afterwards the counts of the newest connection, still
		// readable after it closes.
		return connection == null ? 0 : connection.getBytesIn();
	}

	public static int getBytesOut() {
		return connection == null ? 0 : connection.getBytesOut();
	}
}
