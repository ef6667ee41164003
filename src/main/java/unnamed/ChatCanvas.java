package unnamed;

import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import lirc.lirc;

public final class ChatCanvas extends Canvas implements CommandListener {

	// current menu or input state
	private int msg_menu = 0;
	// state to return to after picking a nick from the user list
	private int returnState = 0;
	private Command okCommand, cancelCommand, actionCommand, boldCommand,
			insertNickCommand, pasteCommand, add_cmd, menu_edit, menu_delete,
			menu_close, favoritesCommand, colorCommand, underlineCommand,
			reverseCommand, plainCommand;
	private Display d;
	public Channel sourceChannel;
	private boolean inputActive;
	public Vector channels, channelNames, pmChats, pmNicks;
	private TextBox messageBox;
	private List menu;
	public static String clipboard = "";
	private static String messageTargetNick = "";
	private SettingsStore settings;
	public int lineHeight;
	private int pageNumber = 0;
	private int currentChannel;
	public static int scrollDirection = 0;
	private long pressTime;
	public String originalNick, nickBeforeAway;
	public int windowCount;
	public boolean keyboardLocked;
	private String badmodes;
	private String goodmodes;
	private String args;
	private boolean askLimit, askKey;
	private boolean disconnected = false;

	public ChatCanvas(SettingsStore settings, Display d) {
		if (TextUtil.supportsFullScreen() && settings.fullScreen)
			super.setFullScreenMode(true);
		this.settings = settings;
		this.originalNick = settings.nick;
		this.nickBeforeAway = originalNick;
		this.keyboardLocked = false;
		this.askKey = false;
		this.askLimit = false;
		lineHeight = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
				settings.fontSize).getHeight();
		this.d = d;
		this.inputActive = false;
		this.channels = new Vector();
		this.channelNames = new Vector();
		this.pmChats = new Vector();
		this.pmNicks = new Vector();
		settings.loadFavorites();
		this.currentChannel = 0;
		this.sourceChannel = new Channel(settings, this, "Статус", 0);
		this.windowCount = 1;
		this.menu_close = new Command("Закрыть", Command.BACK, 90);
		this.add_cmd = new Command("Добавить", Command.ITEM, 20);
		this.menu_edit = new Command("Редактировать", Command.ITEM, 25);
		this.menu_delete = new Command("Удалить", Command.ITEM, 30);
		this.okCommand = new Command("OK", Command.OK, 0);
		this.actionCommand = new Command("Действие", Command.ITEM, 1);
		this.pasteCommand = new Command("Вставить", Command.ITEM, 2);
		this.insertNickCommand = new Command("Вставить ник", Command.ITEM, 3);
		this.favoritesCommand = new Command("Избранное", Command.ITEM, 4);
		this.colorCommand = new Command("Цвет", Command.ITEM, 5);
		this.boldCommand = new Command("Жирный", Command.ITEM, 6);
		this.underlineCommand = new Command("Подчёркнутый", Command.ITEM, 7);
		this.reverseCommand = new Command("Инверсия", Command.ITEM, 8);
		this.plainCommand = new Command("Обычный", Command.ITEM, 9);
		this.cancelCommand = new Command("Отмена", Command.CANCEL, 20);

	}

	public final void paint(Graphics g) {
		int width = getWidth();
		int height = getHeight();
		if (keyboardLocked) {
			g.setColor(0xffffff);
			g.fillRect(0, 0, width, height);
			g.drawImage(lirc.logo, width / 2, height / 2,
					Graphics.HCENTER | Graphics.VCENTER);
			g.setColor(0x000000);
			g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
					Font.SIZE_LARGE));
			g.drawString("lirc v1.0", width / 2, 0, Graphics.HCENTER
					| Graphics.TOP);
			g
					.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
							Font.SIZE_SMALL));
			g.drawString("Клавиатура заблокирована", width / 2, height,
					Graphics.HCENTER | Graphics.BOTTOM);
			Calendar time = Calendar.getInstance();
			String timeString = time.get(Calendar.HOUR_OF_DAY)
					+ ":"
					+ (time.get(Calendar.MINUTE) < 10 ? "0" : "")
					+ time.get(Calendar.MINUTE)
					+ ":"
					+ (time.get(Calendar.SECOND) < 10 ? "0" : "")
					+ time.get(Calendar.SECOND);
			g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
					Font.SIZE_MEDIUM));
			g.setColor(0xAA0000);
			g.drawString(timeString, width / 2, height
					- Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
							settings.fontSize).getHeight(), Graphics.HCENTER
					| Graphics.BOTTOM);
			return;
		}
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, width, height);
		currentChannel().pager.paint(g);
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
				settings.fontSize));
		if (currentChannel().hasHeader) {
			g.setColor(79, 121, 66);
			g.fillRect(0, 0, width, lineHeight);
			g.setColor(0x000000);
			String chanModes = currentChannel().modes;
			String head = currentChannel().name + currentChannel().suffix;
			String modeStr = "  (+" + chanModes + ")";
			if (!chanModes.equals("")) {
				head += modeStr;
			}
			g.drawString(head, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
		g.setColor(0xFFFFFF);
		g.fillRect(0, height - lineHeight - 1, width, lineHeight + 1);
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
				settings.fontSize));
		g.setColor(0x000000);
		int[] acts = getStatusColors();
		int x = 0, colorWidth = acts.length > (width
				- (settings.showClock ? lineHeight * 2 : 0) + 1)
				/ lineHeight ? (width - (settings.showClock ? lineHeight * 2
				: 0) + 1)
				/ acts.length : lineHeight, inQueries = 0;
		for (int a = 0; a < acts.length; a++) {
			int color = 0;
			switch (acts[a]) {
			case 4:
				color = 0x000000;
				break;
			case 2:
				color = 0xFF0000;
				break;
			case 1:
				color = 0x0000FF;
				break;
			case 3:
				color = 0x00FF00;
				break;
			}
			if (acts[a] >= 0) {
				if (acts[a] != 4)
					g.drawLine(x, height - lineHeight - 1, x + colorWidth,
							height - lineHeight - 1);
				g.drawLine(x + colorWidth, height - 1, x + colorWidth, height
						- lineHeight - 1);
				if (acts[a] == 4) {
					g.setColor(0xFF9B33);
					g.drawLine(x, height - 1, x + colorWidth, height - 1);
					g.drawLine(x, height - 2, x + colorWidth, height - 2);
					g.setColor(0x000000);
				}
				if (acts[a] > 0 && acts[a] < 4)
					g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
							settings.fontSize));
				g.setColor(color);
				g.drawString(a == 0 ? "С" : (inQueries != 0 ? "@" : "#"),
						x + colorWidth / 2, height, Graphics.HCENTER
								| Graphics.BOTTOM);
				if (acts[a] != 0)
					g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
							settings.fontSize));
				g.setColor(0x000000);
				x += colorWidth;
			} else
				// separator between channels and private chats
				inQueries = 1;
		}
		g.drawLine(x, height - lineHeight - 1, width, height - lineHeight - 1);
		if (settings.showClock) {
			g.setColor(0x000000);
			Calendar cal = Calendar.getInstance();
			g.drawString(cal.get(Calendar.HOUR_OF_DAY) + ":"
					+ (cal.get(Calendar.MINUTE) < 10 ? "0" : "")
					+ cal.get(Calendar.MINUTE), width, height,
					Graphics.RIGHT | Graphics.BOTTOM);
		}
	}

	public final synchronized void processInput(String msg) {
		if (ConnectionThread.processing) {
			currentChannel();
			ConnectionThread.pendingDisplay = msg;
			return;
		}
		this.messageBox = null;
		String msgToSend = msg;
		if ((msgToSend = TextUtil.cutAt(msgToSend, new String[] { "\r" })) != null
				&& msgToSend.length() > 0) {
			if (msgToSend.charAt(0) == '/' && msgToSend.length() > 1) {
				String[] pieces = TextUtil.split(msgToSend, " ");
				String command = pieces[0].toUpperCase().substring(1);
				if (msgToSend.charAt(1) == '/') {
					lirc.writeLine("PRIVMSG " + currentChannel().name + " :"
							+ msgToSend.substring(1));
					currentChannel().addMessage(originalNick,
							msgToSend.substring(1), true);
				} else {
					if (command.equals("MSG") && pieces.length > 2) {
						String msgToSend2 = msgToSend.substring(pieces[0]
								.length()
								+ 1 + pieces[1].length()).trim();
						lirc.writeLine("PRIVMSG " + pieces[1] + " :"
								+ msgToSend2);
						Channel target = null;
						if (channelNames
								.indexOf(pieces[1].toUpperCase()) != -1
								&& TextUtil.isChannel(pieces[1]))
							target = getOrCreateChannel(pieces[1]);
						else if (!TextUtil.isChannel(pieces[1]))
							target = getOrCreateQuery(pieces[1], true);
						if (target != null) {
							target.addMessage(originalNick, msgToSend2, true);
						}
						return;
					} else if (command.equals("QUERY") && pieces.length > 1
							&& !TextUtil.isChannel(pieces[1])) {
						Channel target = null;
						target = getOrCreateQuery(pieces[1], true);
						if (pieces.length > 2) {
							String newMsg = msgToSend
									.substring(pieces[0].length() + 1
											+ pieces[1].length()).trim();
							lirc.writeLine("PRIVMSG " + pieces[1] + " :"
									+ newMsg);
							if (target != null)
								target.addMessage(originalNick, newMsg, true);
						}
						return;
					} else if (command.equals("NOTICE") && pieces.length > 2) {
						String newMsg = msgToSend.substring(pieces[0].length()
								+ 1 + pieces[1].length() + 1);
						lirc.writeLine("NOTICE " + pieces[1] + " :" + newMsg);
					} else if ((command.equals("QUERY") || command.equals("Q"))
							&& pieces.length > 1) {
						if (!TextUtil.isChannel(pieces[1])) {
							Channel target = getOrCreateQuery(pieces[1], true);
							if (currentChannel().equals(target)) {
								this.repaint();
							}
							if (pieces.length > 2) {
								String newMsg = msgToSend
										.substring(pieces[0].length() + 1
												+ pieces[1].length() + 1);
								lirc.writeLine("PRIVMSG " + pieces[1] + " :"
										+ newMsg);
								target.addMessage(originalNick, newMsg, true);
							}
							return;
						}
					} else if (command.equals("ME") && pieces.length > 1) {
						String msgToSend2 = msgToSend.substring(pieces[0]
								.length() + 1);
						lirc.writeLine("PRIVMSG " + currentChannel().name
								+ " :\u0001ACTION " + msgToSend2 + "\u0001");
						currentChannel()
								.addAction(originalNick, msgToSend2, true);
					} else if (command.equals("AME") && pieces.length > 1) {
						for (int i = 0; i < channels.size(); i++) {
							Channel ak = (Channel) channels.elementAt(i);
							String msgToSend2 = msgToSend.substring(pieces[0]
									.length() + 1);
							lirc.writeLine("PRIVMSG " + ak.name
									+ " :\u0001ACTION " + msgToSend2
									+ "\u0001");
							ak.addAction(originalNick, msgToSend2, true);
						}
					} else if (command.equals("CTCP") && pieces.length > 2) {
						String args = pieces.length == 3 ? "" : msgToSend
								.substring(pieces[0].length() + 1
										+ pieces[1].length() + 1
										+ pieces[2].length() + 1);
						if (pieces[2].equals("PING") && pieces.length == 3) {
							lirc.writeLine("PRIVMSG " + pieces[1]
									+ " :\u0001PING "
									+ System.currentTimeMillis() + "\u0001");
						} else
							lirc.writeLine("PRIVMSG " + pieces[1]
									+ " :\u0001" + pieces[2].toUpperCase()
									+ (!args.equals("") ? " " + args : "")
									+ "\u0001");
					} else if (command.equals("RAW") && pieces.length > 1) {
						lirc.writeLine(msgToSend.substring(pieces[0].length()
								+ 1));
					} else if (command.equals("J") && pieces.length > 1) {
						lirc.writeLine("JOIN "
								+ msgToSend.substring(pieces[0].length() + 1));

					} else if (command.equals("W") && pieces.length > 1)
						lirc.writeLine("WHOIS " + pieces[1] + " " + pieces[1]);
					else if (command.equals("TOPIC") && pieces.length > 1) {
						if (currentChannel().type == 1
								&& !TextUtil.isChannel(pieces[1])) {
							lirc.writeLine("TOPIC "
									+ currentChannel().name
									+ " :"
									+ msgToSend.substring(pieces[0].length()
											+ 1));
						} else {
							lirc.writeLine("TOPIC "
									+ pieces[1]
									+ (pieces.length > 2 ? " :"
											+ msgToSend.substring(pieces[0]
													.length()
													+ 1 + pieces[1].length()
													+ 1) : ""));
						}
					} else if (command.equals("QUIT")) {
						lirc.disconnect("QUIT :"
								+ (pieces.length > 1 ? msgToSend
										.substring(pieces[0].length() + 1)
										: TextUtil.unescape(settings.quitMessage)));
						clearAll();
					} else if (command.equals("CLEAR")) {
						currentChannel().pager.reset();
						System.gc();
					} else
						lirc.writeLine(msgToSend.substring(1));
				}
			} else {
				if (currentChannel().type != 0) {
					lirc.writeLine("PRIVMSG " + currentChannel().name + " :"
							+ msgToSend);
					currentChannel().addMessage(originalNick, msgToSend, true);
				}
			}
		}
		closeMenu();
	}

	public final void commandAction(Command cmd, Displayable d) {
		if (cmd == List.SELECT_COMMAND) {
			if (msg_menu == 0) {
				if (menu.getString(menu.getSelectedIndex()).equals("Whois")) {
					messageTargetNick = currentChannel().name;
					lirc.writeLine("WHOIS " + messageTargetNick + " "
							+ messageTargetNick);
					inputActive = false;
					closeMenu();
				} else if (menu.getString(menu.getSelectedIndex())
						.equals("CTCP")) {
					msg_menu = 14;
					messageTargetNick = currentChannel().name;
					menu = new List("CTCP", List.IMPLICIT);
					menu.append("PING", null);
					menu.append("VERSION", null);
					menu.append("TIME", null);
					menu.append("FINGER", null);
					menu.append("USERINFO", null);
					menu.setCommandListener(this);
					menu.addCommand(menu_close);
					setScreen(menu);
				} else if (menu.getString(menu.getSelectedIndex()).equals(
						"Пользователи")) {
					showUserList();
				} else if (menu.getString(menu.getSelectedIndex()).equals(
						"Каналы")) {
					showUserList();
				} else if (menu.getString(menu.getSelectedIndex()).equals(
						"Команды")) {
					msg_menu = 3;
					menu = new List("Команды", List.IMPLICIT);
					menu.append("Посетить канал", null);
					menu.append("Сменить ник", null);
					menu.append("Приват", null);
					menu.append("Информация", null);
					menu.append("Войти в Away", null);
					menu.append("Выйти из Away", null);
					menu.addCommand(menu_close);
					menu.setCommandListener(this);
					inputActive = true;
					setScreen(menu);
				} else if (menu.getString(menu.getSelectedIndex()).equals(
						"Текст")) {
					msg_menu = 6;
					menu = new List("Операции с текстом", List.IMPLICIT);
					menu.append("Копировать", null);
					menu.append("Копировать с цветом", null);
					menu.append("Цитировать", null);
					menu.append("Копировать как цитату", null);
					menu.append("Добавить к скопированному", null);
					menu.append("Добавить с цветом", null);
					menu.append("В избранное", null);
					menu.append("Очистить буфер", null);
					menu.addCommand(menu_close);
					menu.setCommandListener(this);
					inputActive = true;
					setScreen(menu);
				} else if (menu.getString(menu.getSelectedIndex()).equals(
						"Упр. каналом")) {
					msg_menu = 4;
					menu = new List("Управление каналом", List.IMPLICIT);
					menu.append("Сменить топик", null);
					menu.append("Режимы канала", null);
					menu.append("Список банов", null);
					menu.append("Список исключений", null);
					menu.append("Список приглашений", null);
					menu.addCommand(menu_close);
					menu.setCommandListener(this);
					inputActive = true;
					setScreen(menu);
				} else if (menu.getString(menu.getSelectedIndex()).equals(
						"Избранное")) {
					showFavorites();
				} else if (menu.getString(menu.getSelectedIndex())
						.equals("Траффик")) {
					String str = "";
					str += "Входящий: " + formatBytes(lirc.getBytesIn()) + "\n";
					str += "Исходящий: " + formatBytes(lirc.getBytesOut())
							+ "\n";
					str += "Всего: "
							+ formatBytes((lirc.getBytesOut() + lirc
									.getBytesIn()));
					Alert a = new Alert("Трафик", str, null, AlertType.INFO);
					a.setTimeout(Alert.FOREVER);
					setScreen(a);
				} else if (menu.getString(menu.getSelectedIndex()).equals(
						"Очистить")) {
					currentChannel().pager.reset();
					this.repaint();
					closeMenu();
				} else if (menu.getString(menu.getSelectedIndex()).equals(
						"Закрыть")) {
					if (disconnected) {
						clearAll();
					} else {
						if (currentChannel().type == 1
								&& !currentChannel().users.isEmpty()) {
							lirc.writeLine("PART " + currentChannel().name);
						} else {
							removeWindow(currentChannel());
						}
						closeMenu();
					}
				} else if (menu.getString(menu.getSelectedIndex()).equals(
						"Отключиться")) {
					lirc.disconnect("QUIT :"
							+ TextUtil.unescape(settings.quitMessage));
					clearAll();
				}
			} else if (msg_menu == 5) {
				int selectedIndex = menu.getSelectedIndex();
				String selectedText = menu.getString(selectedIndex);
				int upperIndex = ((pageNumber + 1) * 20);
				if (pageNumber > 0 && selectedIndex == 0) {
					pageNumber--;
					showUserList();
				} else if (upperIndex < currentChannel().users.size()
						&& pageNumber > 0 && selectedIndex == 1) {
					pageNumber++;
					showUserList();
				} else if (pageNumber == 0 && selectedIndex == 0
						&& currentChannel().users.size() > 20) {
					pageNumber++;
					showUserList();
				} else {
					if (messageBox != null) {
						msg_menu = returnState;
						insertText(selectedText.substring(1));
						setScreen(messageBox);
						return;
					}
					msg_menu = 7;
					messageTargetNick = selectedText.substring(1);
					menu = new List(selectedText.substring(1), List.IMPLICIT);
					menu.append("[Назад]", null);
					menu.append("Обращение", null);
					menu.append("Приват", null);
					menu.append("Whois", null);
					menu.append("Нотис", null);
					menu.append("Приглашение", null);
					menu.append("CTCP", null);
					menu.append("Управление", null);
					menu.addCommand(menu_close);
					menu.setCommandListener(this);
					setScreen(menu);
				}
			} else if (msg_menu == 7) {
				switch (menu.getSelectedIndex()) {
				case 0: {
					showUserList();
				}
					break;
				case 1: {
					openMessageBox();
					String replyText = TextUtil.replace(settings.nickFormat,
							"$nick", messageTargetNick);
					messageBox.setString(replyText);
					setScreen(messageBox);
				}
					break;
				case 2: {
					inputActive = false;
					getOrCreateQuery(messageTargetNick, true);
					currentChannel().activity = 0;
					closeMenu();
				}
					break;
				case 3: {
					lirc.writeLine("WHOIS " + messageTargetNick + " "
							+ messageTargetNick);
					closeMenu();
				}
					break;
				case 4: {
					msg_menu = 11;
					openInputBox("Нотис для " + messageTargetNick, null);
					setScreen(messageBox);
				}
					break;
				case 5: {
					msg_menu = 12;
					messageBox = new TextBox("Пригласить на канал", "",
							32, TextField.ANY);
					messageBox.addCommand(okCommand);
					messageBox.addCommand(cancelCommand);
					messageBox.setCommandListener(this);
					inputActive = true;
					setScreen(messageBox);
				}
					break;
				case 6: {
					msg_menu = 14;
					menu = new List("CTCP", List.IMPLICIT);
					menu.append("PING", null);
					menu.append("VERSION", null);
					menu.append("TIME", null);
					menu.append("FINGER", null);
					menu.append("USERINFO", null);
					menu.addCommand(menu_close);
					menu.setCommandListener(this);
					setScreen(menu);
				}
					break;
				case 7: {
					msg_menu = 15;
					menu = new List("Управление", List.IMPLICIT);
					menu.append("+o", null);
					menu.append("-o", null);
					menu.append("+h", null);
					menu.append("-h", null);
					menu.append("+v", null);
					menu.append("-v", null);
					menu.append("Кик", null);
					menu.append("Кик (причина)", null);
					menu.append("Кикбан", null);
					menu.append("Кикбан (причина)", null);
					menu.append("Бан", null);
					menu.addCommand(menu_close);
					menu.setCommandListener(this);
					setScreen(menu);
				}
					break;

				}
			} else if (msg_menu == 3) {
				switch (menu.getSelectedIndex()) {
				case 0: {
					msg_menu = 13;
					messageBox = new TextBox("Посетить канал", "",
							32, TextField.ANY);
					messageBox.addCommand(okCommand);
					messageBox.addCommand(cancelCommand);
					messageBox.setCommandListener(this);
					inputActive = true;
					setScreen(messageBox);
				}
					break;
				case 1: {
					openNickChange();
				}
					break;
				case 2:
				case 3: {
					msg_menu = (menu.getSelectedIndex() == 2) ? 17 : 18;
					messageBox = new TextBox(
							(menu.getSelectedIndex() == 2) ? "Приват"
									: "Информация о нике", "", 32,
							TextField.ANY);
					messageBox.addCommand(okCommand);
					messageBox.addCommand(cancelCommand);
					messageBox.setCommandListener(this);
					inputActive = true;
					setScreen(messageBox);
				}
					break;
				case 4: {
					msg_menu = 19;
					openInputBox("Причина отсутствия", null);
					setScreen(messageBox);
				}
					break;
				case 5: {
					lirc.writeLine("AWAY");
					if (!this.nickBeforeAway.equals(originalNick))
						lirc.writeLine("NICK " + this.nickBeforeAway);
					processInput("/AME вернулся");
					closeMenu();
				}
					break;

				}
			} else if (msg_menu == 6) {
				switch (menu.getSelectedIndex()) {
				case 0: {
					clipboard = currentChannel().pager.getSelectedText(false);
					closeMenu();
				}
					break;
				case 1: {
					clipboard = currentChannel().pager.getSelectedText(true);
					closeMenu();
				}
					break;
				case 2: {
					msg_menu = 20;
					openInputBox("Сообщение для " + messageTargetNick, null);
					if (currentChannel().type != 0)
						messageBox.addCommand(actionCommand);
					messageBox.setString("\"" + "$b" + "$c14,00"
							+ currentChannel().pager.getSelectedText(false)
							+ "$c" + "$b" + "\" ");
					setScreen(messageBox);
				}
					break;
				case 3: {
					clipboard = "\"" + "$b" + "$c14,00"
							+ currentChannel().pager.getSelectedText(false)
							+ "$c" + "$b" + "\"";
					closeMenu();
				}
					break;
				case 4: {
					clipboard += " "
							+ currentChannel().pager.getSelectedText(false);
					closeMenu();
				}
					break;
				case 5: {
					clipboard += " "
							+ currentChannel().pager.getSelectedText(true);
					closeMenu();
				}
					break;
				case 6: {
					settings.addFavorite(currentChannel().pager
							.getSelectedText(true));
					closeMenu();
				}
					break;
				case 7: {
					clipboard = "";
					closeMenu();
				}
					break;

				}
			} else if (msg_menu == 4) {
				switch (menu.getSelectedIndex()) {
				case 0: {
					msg_menu = 21;
					openInputBox("Топик на " + currentChannel().name,
							TextUtil.escapeText(currentChannel().topic));
					setScreen(messageBox);
				}
					break;
				case 1: {
					msg_menu = 16;
					menu = new List("Режимы канала", List.MULTIPLE);
					menu.append("+n: без внешних сообщений", null);
					menu.append("+t: топик меняют только опы", null);
					menu.append("+m: модерируемый канал", null);
					menu.append("+i: вход по приглашению", null);
					menu.append("+s: секретный", null);
					menu.append("+p: приватный", null);
					menu.append("+l: лимит пользователей", null);
					menu.append("+k: ключ канала", null);

					for (int i = 0; i < "ntmisplk".length(); i++) {
						if (currentChannel().modes.substring(0, currentChannel().modes.indexOf(' ')).indexOf("ntmisplk".charAt(i)) > -1)
							menu.setSelectedIndex(i, true);
					}
					menu.addCommand(okCommand);
					menu.addCommand(cancelCommand);
					menu.setCommandListener(this);
					setScreen(menu);
				}
					break;
				case 2: {
					if (!currentChannel().banListLoaded) {
						currentChannel().printInfo("Получение списка банов");
						closeMenu();
						currentChannel().waitingList = true;
						lirc.writeLine("MODE " + currentChannel().name + " b");
					} else
						showBanList();
				}
					break;
				case 3: {
					if (!currentChannel().exceptListLoaded) {
						currentChannel()
								.printInfo("Получение списка исключений");
						closeMenu();
						currentChannel().waitingList = true;
						lirc.writeLine("MODE " + currentChannel().name + " e");
					} else
						showExceptionList();
				}
					break;
				case 4: {
					if (!currentChannel().inviteListLoaded) {
						currentChannel().printInfo("Получение списка приглашений");
						closeMenu();
						currentChannel().waitingList = true;
						lirc.writeLine("MODE " + currentChannel().name + " I");
					} else
						showInviteList();
				}
					break;

				}
			} else if (msg_menu == 15) {
				String mode = null;
				switch (menu.getSelectedIndex()) {
				case 0:
				case 1:
				case 2:
				case 3:
				case 4:
				case 5: {
					mode = menu.getString(menu.getSelectedIndex());
					lirc.writeLine("MODE " + currentChannel().name + " " + mode
							+ " " + messageTargetNick);
					closeMenu();
				}
					break;
				case 6: {
					lirc.writeLine("KICK " + currentChannel().name + " "
							+ messageTargetNick);
					closeMenu();
				}
					break;
				case 7: {
					msg_menu = 24;
					openInputBox("Причина кика", "");
					setScreen(messageBox);
				}
					break;
				case 8: {
					lirc.writeLine("MODE " + currentChannel().name + " +b "
							+ messageTargetNick);
					lirc.writeLine("KICK " + currentChannel().name + " "
							+ messageTargetNick);
					closeMenu();
				}
					break;
				case 9: {
					msg_menu = 25;
					openInputBox("Причина кикбана", "");
					setScreen(messageBox);
				}
					break;
				case 10: {
					lirc.writeLine("MODE " + currentChannel().name + " +b "
							+ messageTargetNick);
					closeMenu();
				}
					break;

				}
			} else if (msg_menu == 14) {
				switch (menu.getSelectedIndex()) {
				case 0: {
					lirc.writeLine("PRIVMSG " + messageTargetNick
							+ " :\u0001PING " + System.currentTimeMillis()
							+ "\u0001");
					closeMenu();
				}
					break;
				case 1:
				case 2:
				case 3:
				case 4: {
					lirc.writeLine("PRIVMSG "
							+ messageTargetNick
							+ " :\u0001"
							+ menu.getString(menu.getSelectedIndex())
							+ "\u0001");
					closeMenu();
				}
					break;

				}
			} else if (msg_menu == 2) {
				String text = menu.getString(menu.getSelectedIndex());
				if (messageBox == null) {
					processInput(TextUtil.unescape(text));
					closeMenu();
					return;
				}
				msg_menu = returnState;
				insertText(text);
				setScreen(messageBox);
			}
		} else if (cmd == menu_close) {
			closeMenu();
		} else if (cmd == okCommand) {
			String text = "";
			if (messageBox != null) {
				text = messageBox.getString();
				messageBox = null;
			}
			switch (msg_menu) {
			case 12:
				if (TextUtil.isChannel(text)) {
					lirc.writeLine("INVITE " + messageTargetNick + " " + text);
					sourceChannel.printInfo(messageTargetNick + " приглашён на "
							+ text);
				}
				break;
			case 17:
				if (!text.trim().equals("") && !TextUtil.isChannel(text)) {
					inputActive = false;
					getOrCreateQuery(text, true);
					currentChannel().activity = 0;
				}
				break;
			case 18:
				if (!text.trim().equals("") && !TextUtil.isChannel(text)) {
					inputActive = false;
					lirc.writeLine("WHOIS " + text + " " + text);
				}
				break;
			case 19:
				lirc.writeLine("AWAY :" + text);
				this.nickBeforeAway = originalNick;
				lirc.writeLine("NICK " + originalNick
						+ settings.awayText);
				processInput("/AME отсутствует по причине: "
						+ TextUtil.unescape(text));
				break;
			case 1:
			case 11:
			case 20: {
				if (!text.equals("")) {
					String[] lines = TextUtil.split(TextUtil.unescape(text),
							"\n");
					for (int i = 0; i < lines.length; i++) {
						processInput((msg_menu == 11 ? "/NOTICE "
								+ messageTargetNick + " " : "") + lines[i]);
					}
				}
				if (msg_menu == 20)
					currentChannel().pager.scrollToBottom();
			}
				break;
			case 24: {
				lirc.writeLine("KICK " + currentChannel().name + " "
						+ messageTargetNick + " :" + TextUtil.unescape(text));
			}
				break;
			case 25: {
				lirc.writeLine("MODE " + currentChannel().name + " +b "
						+ messageTargetNick);
				lirc.writeLine("KICK " + currentChannel().name + " "
						+ messageTargetNick + " :" + TextUtil.unescape(text));
			}
				break;
			case 16: {
				args = "";
				goodmodes = "";
				badmodes = "";
				askLimit = false;
				askKey = false;
				String actualModes = currentChannel().modes.substring(0,
						currentChannel().modes.indexOf(' '));
				for (int i = 0; i < "ntmisplk".length() - 2; i++) {
					if (menu.isSelected(i)
							&& actualModes.indexOf("ntmisplk".charAt(i)) == -1)
						goodmodes += "ntmisplk".charAt(i);
					else if (!menu.isSelected(i)
							&& actualModes.indexOf("ntmisplk".charAt(i)) > -1)
						badmodes += "ntmisplk".charAt(i);
				}
				if (menu.isSelected(6)
						&& actualModes.indexOf('l') == -1) {
					askLimit = true;
				} else if (!menu.isSelected(6)
						&& actualModes.indexOf('l') > -1) {
					badmodes += 'l';
				}
				if (menu.isSelected(7)
						&& actualModes.indexOf('k') == -1) {
					askKey = true;
				} else if (!menu.isSelected(7)
						&& actualModes.indexOf('k') > -1) {
					badmodes += 'k';
					args += " " + currentChannel().key;
				}
				if (!askLimit && !askKey) {
					if (!goodmodes.equals("") || !badmodes.equals(""))
						lirc.writeLine("MODE "
								+ currentChannel().name
								+ " "
								+ (badmodes.equals("") ? "" : "-" + badmodes)
								+ (goodmodes.equals("") ? "" : "+" + goodmodes)
								+ (args.equals("") ? "" : args));
					break;
				}
				if (askLimit) {
					msg_menu = 30;
					messageBox = new TextBox("Лимит пользователей", "",
							128, TextField.NUMERIC);
					messageBox.addCommand(okCommand);
					messageBox.addCommand(cancelCommand);
					messageBox.setCommandListener(this);
					inputActive = true;
					setScreen(messageBox);
					return;
				} else if (askKey) {
					msg_menu = 31;
					messageBox = new TextBox("Ключ канала", "",
							128, TextField.ANY);
					messageBox.addCommand(okCommand);
					messageBox.addCommand(cancelCommand);
					messageBox.setCommandListener(this);
					inputActive = true;
					setScreen(messageBox);
					return;
				}
			}
				break;
			case 13:
			case 22: {
				if (text.equals(originalNick)) {
					openNickChange();
					return;
				} else if (text.equals(""))
					break;
				if (msg_menu == 13) {
					if (!TextUtil.isChannel(text))
						text = "#" + text;
				}
				lirc.writeLine((msg_menu == 13 ? "JOIN" : "NICK") + " " + text);
			}
				break;
			case 23:
				if (text.trim().equals("")) {
					msg_menu = 2;
					setScreen(menu);
					return;
				}
				settings.addFavorite(text);
				Vector favs = settings.favorites;
				while (menu.size() > 0)
					menu.delete(0);
				for (int i = 0; i < favs.size(); i++)
					menu.append((String) favs.elementAt(i), null);
				msg_menu = 2;
				setScreen(menu);
				return;
			case 21: {
				if (!text.equals(currentChannel().topic))
					lirc.writeLine("TOPIC "
							+ currentChannel().name + " :"
							+ TextUtil.unescape(text));
			}
				break;
			case 31: {
				goodmodes += "k";
				args += " " + text;
				lirc.writeLine("MODE "
						+ currentChannel().name
						+ " "
						+ (badmodes.equals("") ? "" : "-" + badmodes)
						+ (goodmodes.equals("") ? "" : "+" + goodmodes)
						+ (args.equals("") ? "" : args));
			}
				break;
			case 30: {
				goodmodes += "l";
				args += " " + text;
				if (askKey) {
					msg_menu = 31;
					messageBox = new TextBox("Ключ канала", "",
							128, TextField.ANY);
					messageBox.addCommand(okCommand);
					messageBox.addCommand(cancelCommand);
					messageBox.setCommandListener(this);
					inputActive = true;
					setScreen(messageBox);
					return;
				}
				lirc.writeLine("MODE "
						+ currentChannel().name
						+ " "
						+ (badmodes.equals("") ? "" : "-" + badmodes)
						+ (goodmodes.equals("") ? "" : "+" + goodmodes)
						+ (args.equals("") ? "" : args));
			}
				break;
			case 26:
			case 27:
			case 28: {
				int indexOfSpace;
				char mode = msg_menu == 26 ? 'b' : (msg_menu == 27 ? 'e'
						: 'I');
				String mask = (indexOfSpace = text.indexOf(' ')) == -1 ? text
						: text.substring(0, indexOfSpace);
				lirc.writeLine("MODE " + currentChannel().name + " +"
						+ mode + " " + mask);
			}
				break;
			case 29: {
				String replaceText = menu.getString(menu.getSelectedIndex());
				if (!text.equals(replaceText)) {
					settings.removeFavorite(replaceText);
					settings.addFavorite(text);
					menu.set(menu.getSelectedIndex(), text, null);
				}
				msg_menu = 2;
				setScreen(menu);
				return;
			}
			}
			closeMenu();
		} else if (cmd == actionCommand) {
			String text = messageBox.getString();
			messageBox = null;
			if (text.equals("")) {
				closeMenu();
				return;
			}
			String[] lines = TextUtil.split(TextUtil.unescape(text), "\n");
			for (int i = 0; i < lines.length; i++) {
				processInput("/ME " + lines[i]);
			}
		} else if (cmd == favoritesCommand) {
			returnState = msg_menu;
			showFavorites();
		} else if (cmd == colorCommand || cmd == reverseCommand
				|| cmd == underlineCommand || cmd == boldCommand
				|| cmd == plainCommand) {
			insertText(cmd == colorCommand ? "$c" : (cmd == reverseCommand ? "$r"
					: (cmd == underlineCommand ? "$u"
							: (cmd == boldCommand ? "$b" : "$o"))));
		} else if (cmd == pasteCommand) {
			insertText(clipboard);
		} else if (cmd == insertNickCommand) {
			if (messageBox == null)
				return;
			switch (currentChannel().type) {
			case 0: {
				insertText(originalNick);
			}
				break;
			case 1: {
				returnState = msg_menu;
				showUserList();
				return;
			}
			case 2: {
				insertText(currentChannel().name);
			}
				break;
			}
			setScreen(messageBox);
		} else if (cmd == cancelCommand) {
			switch (msg_menu) {
			case 23:
			case 29:
				msg_menu = 2;
				setScreen(menu);
				return;
			case 26: {
				showBanList();
				return;
			}
			case 27: {
				showExceptionList();
				return;
			}
			case 28: {
				showInviteList();
				return;
			}
			default: {
				messageBox = null;
				closeMenu();
				return;
			}
			}
		} else if (cmd == add_cmd) {
			switch (msg_menu) {
			case 8: {
				msg_menu = 26;
				messageBox = new TextBox("Добавить бан", "", 128,
						TextField.ANY);
				messageBox.addCommand(okCommand);
				messageBox.addCommand(cancelCommand);
				messageBox.setCommandListener(this);
				inputActive = true;
				setScreen(messageBox);
			}
				break;
			case 2: {
				msg_menu = 23;
				openInputBox("Добавить избранное", null);
				setScreen(messageBox);
			}
				break;
			case 9: {
				msg_menu = 27;
				messageBox = new TextBox("Добавить исключение", "",
						128, TextField.ANY);
				messageBox.addCommand(okCommand);
				messageBox.addCommand(cancelCommand);
				messageBox.setCommandListener(this);
				inputActive = true;
				setScreen(messageBox);
			}
				break;
			case 10: {
				msg_menu = 28;
				messageBox = new TextBox("Добавить приглашение", "",
						128, TextField.ANY);
				messageBox.addCommand(okCommand);
				messageBox.addCommand(cancelCommand);
				messageBox.setCommandListener(this);
				inputActive = true;
				setScreen(messageBox);
			}
				break;

			}
		} else if (cmd == menu_edit) {
			if (menu.getSelectedIndex() >= 0) {
				msg_menu = 29;
				openInputBox("Редактировать избранное", menu.getString(menu
						.getSelectedIndex()));
				setScreen(messageBox);
			}
		} else if (cmd == menu_delete) {
			switch (msg_menu) {
			case 2: {
				if (menu.getSelectedIndex() >= 0) {
					settings.removeFavorite(menu.getString(menu
							.getSelectedIndex()));
					menu.delete(menu.getSelectedIndex());
				}
			}
				break;
			case 8:
			case 9:
			case 10: {
				char action = (char) (msg_menu == 8 ? 'b' : (msg_menu == 9 ? 'e'
						: 'I'));
				boolean sel = false;
				for (int i = 0; i < menu.size(); i++) {
					if (menu.isSelected(i)) {
						sel = true;
						lirc.writeLine("MODE " + currentChannel().name + " -"
								+ action + " " + menu.getString(i));
					}
				}
				if (sel)
					closeMenu();
			}
			}
		}
	}

	// ** ** user-interaction ** **

	public final void keyPressed(int keyCode) {
		if (keyCode == '#')
			pressTime = System.currentTimeMillis();
		else
			pressTime = 0;

		if (keyboardLocked)
			return;
		if (keyCode == '2' || getGameAction(keyCode) == UP) {
			scrollDirection = 1;
			if (currentChannel().pager.scrollUp()) {
				this.repaint();
				return;
			}
		} else if (keyCode == '8' || getGameAction(keyCode) == DOWN) {
			scrollDirection = -1;
			if (currentChannel().pager.scrollDown()) {
				this.repaint();
				return;
			}
		} else if (keyCode == '4' || getGameAction(keyCode) == LEFT) {
			previousWindow();
		} else if (keyCode == '6' || getGameAction(keyCode) == RIGHT) {
			nextWindow();
		} else if (keyCode == '1') {
			if (currentChannel().pager.scrollToTop()) {
				this.repaint();
				return;
			}
		} else if (keyCode == '7') {
			if (currentChannel().pager.scrollToBottom()) {
				this.repaint();
				return;
			}
		} else if (keyCode == '3') {
			if (currentChannel().pager.pageUp()) {
				this.repaint();
				return;
			}
		} else if (keyCode == '9') {
			if (currentChannel().pager.pageDown()) {
				this.repaint();
				return;
			}
		} else if (keyCode == '5') {
			currentChannel().clear();
			this.repaint();
			System.gc();
		} else if (keyCode == '0') {
			showFavorites();
		} else if (keyCode == -7 || keyCode == -4) {
			showChannelMenu();
		} else if ((keyCode >= 'a' && keyCode <= 'z')
				|| (keyCode >= 'A' && keyCode <= 'Z') || (keyCode == 137)
				|| (keyCode == -6) || getGameAction(keyCode) == FIRE
				|| (keyCode == KEY_STAR) || (keyCode == -1)) {
			openMessageBox();
		}
	}

	public final void keyReleased(int keyCode) {
		if (!keyboardLocked && keyCode == '*') {
			openMessageBox();
			this.repaint();
		} else if (keyCode == '#') {
			// a long press on '#' toggles the keyboard lock
			if (System.currentTimeMillis() - pressTime > 500) {
				this.keyboardLocked = !this.keyboardLocked;
				this.inputActive = this.keyboardLocked;
				pressTime = 0;
				this.repaint();
				return;
			} else {
				if(!keyboardLocked)
					showChannelMenu();
			}
		}
		if (keyboardLocked)
			return;
		if (keyCode == '2' || getGameAction(keyCode) == UP
				|| keyCode == '8' || getGameAction(keyCode) == DOWN) {
			scrollDirection = 0;
		}
	}

	// ** client commands **

	private void openInputBox(String title, String action) {
		messageBox = new TextBox(title, action, 1000, TextField.ANY);
		messageBox.addCommand(okCommand);
		if (!clipboard.equals(""))
			messageBox.addCommand(pasteCommand);
		messageBox.addCommand(insertNickCommand);
		if (msg_menu != 23 && msg_menu != 29)
			messageBox.addCommand(favoritesCommand);
		if (settings.formatCommands) {
			messageBox.addCommand(colorCommand);
			messageBox.addCommand(boldCommand);
			messageBox.addCommand(underlineCommand);
			messageBox.addCommand(reverseCommand);
			messageBox.addCommand(plainCommand);
		}
		messageBox.addCommand(cancelCommand);
		messageBox.setCommandListener(this);
		inputActive = true;
	}

	private void openMessageBox() {
		msg_menu = 1;
		openInputBox("Сообщение для " + currentChannel().name, null);
		if (currentChannel().type != 0)
			messageBox.addCommand(actionCommand);
		setScreen(messageBox);
	}

	private void showFavorites() {
		msg_menu = 2;
		Vector favs = settings.favorites;
		menu = new List("Избранное", List.IMPLICIT);
		for (int i = 0; i < favs.size(); i++)
			menu.append((String) favs.elementAt(i), null);
		if (messageBox == null) {
			menu.addCommand(add_cmd);
			menu.addCommand(menu_edit);
			menu.addCommand(menu_delete);
		}
		menu.addCommand(menu_close);
		menu.setCommandListener(this);
		inputActive = true;
		setScreen(menu);
	}

	private void showChannelMenu() {
		menu = new List("lirc [" + currentChannel().name + "]",
				List.IMPLICIT);
		if (!this.disconnected) {
			if (currentChannel().type == 2) {
				menu.append("Whois", null);
				menu.append("CTCP", null);
			}
			if (currentChannel().type == 1) {
				menu.append("Пользователи", null);
			}
			menu.append("Команды", null);
		}
		menu.append("Текст", null);
		if (!this.disconnected) {
			if (currentChannel().type == 1)
				menu.append("Упр. каналом", null);
			menu.append("Избранное", null);
		}
		menu.append("Траффик", null);
		menu.append("Очистить", null);
		if ((currentChannel().type != 0) || this.disconnected)
			menu.append("Закрыть", null);
		if (!this.disconnected)
			menu.append("Отключиться", null);
		msg_menu = 0;
		menu.addCommand(menu_close);
		menu.setCommandListener(this);
		setScreen(menu);
		this.inputActive = true;
	}

	private void showUserList() {
		msg_menu = 5;
		inputActive = true;
		menu = new List("Список ников", List.IMPLICIT);
		int b = ((pageNumber + 1) * 20);
		if (pageNumber > 0) {
			menu.append("[Предыдущие]", null);
		}
		if (currentChannel().users.size() > b) {
			menu.append("[Следующие]", null);
		}
		int start = pageNumber * 20, end = b, size = currentChannel().users
				.size();
		for (int i = start; i < end && i < size; i++) {
			String user = (String) currentChannel().users.elementAt(i);
			// the first character holds the user's mode flags
			String prefix;
			if ((user.charAt(0) & 16) == 16)
				prefix = "~";
			else if ((user.charAt(0) & 8) == 8)
				prefix = "&";
			else if ((user.charAt(0) & 4) == 4)
				prefix = "@";
			else if ((user.charAt(0) & 2) == 2)
				prefix = "%";
			else if ((user.charAt(0) & 1) == 1)
				prefix = "+";
			else
				prefix = " ";
			user = user.substring(1);
			menu.append(prefix + user, null);
		}
		menu.addCommand(menu_close);
		menu.setCommandListener(this);
		setScreen(menu);
	}

	public final void showBanList() {
		inputActive = true;
		msg_menu = 8;
		menu = new List("Список банов", List.MULTIPLE);
		for (int i = 0; i < currentChannel().banList.size(); i++) {
			menu.append((String) currentChannel().banList.elementAt(i), null);
		}
		menu.addCommand(add_cmd);
		menu.addCommand(menu_delete);
		menu.addCommand(menu_close);
		menu.setCommandListener(this);
		setScreen(menu);
	}

	public final void showExceptionList() {
		inputActive = true;
		msg_menu = 9;
		menu = new List("Список исключений", List.MULTIPLE);
		for (int i = 0; i < currentChannel().exceptionList.size(); i++) {
			menu.append((String) currentChannel().exceptionList.elementAt(i),
					null);
		}
		menu.addCommand(add_cmd);
		menu.addCommand(menu_delete);
		menu.addCommand(menu_close);
		menu.setCommandListener(this);
		setScreen(menu);
	}

	public final void showInviteList() {
		inputActive = true;
		msg_menu = 10;
		menu = new List("Список приглашений", List.MULTIPLE);
		for (int i = 0; i < currentChannel().inviteList.size(); i++) {
			menu.append((String) currentChannel().inviteList.elementAt(i),
					null);
		}
		menu.addCommand(add_cmd);
		menu.addCommand(menu_delete);
		menu.addCommand(menu_close);
		menu.setCommandListener(this);
		setScreen(menu);
	}

	public final void openNickChange() {
		msg_menu = 22;
		messageBox = new TextBox("Сменить ник", originalNick, 32,
				TextField.ANY);
		messageBox.addCommand(okCommand);
		messageBox.addCommand(cancelCommand);
		messageBox.setCommandListener(this);
		inputActive = true;
		setScreen(messageBox);
	}

	// ** incoming commands **

	public final void setInputTitle(String title) {
		if (messageBox != null)
			messageBox.setTitle(title);
	}

	private void markDisconnected() {
		disconnected = true;
	}

	public final void renameTarget(String fromNick, String toNick) {
		if (msg_menu == 1 || msg_menu == 11) {
			if (messageTargetNick.equals(fromNick))
				setInputTitle(msg_menu == 1 ? "Write " + toNick
						: "Нотис " + toNick);
		}
		if (msg_menu == 7 && menu != null)
			if (messageTargetNick.equals(fromNick))
				menu.setTitle(toNick);
		if (messageTargetNick.equals(fromNick))
			messageTargetNick = toNick;
	}

	private void insertText(String text) {
		if (messageBox.getCaretPosition() > 0)
			messageBox.insert(text, messageBox.getCaretPosition());
		else
			messageBox.setString(messageBox.getString() + text);
	}

	public static void addBan(Channel channel, String mask) {
		int size = channel.banList.size();
		int index = 0;
		for (; index < size; index++) {
			String entry = (String) channel.banList.elementAt(index);
			entry = entry.substring(entry.indexOf(" ") + 1);
			if (mask.equals(entry))
				return;
			if (mask.compareTo(entry) < 0) {
				channel.banList.insertElementAt(mask, index);
				break;
			}
		}
		if (index == size) {
			channel.banList.addElement(mask);
		}
	}

	public static void addException(Channel channel, String mask) {
		int size = channel.exceptionList.size();
		int index = 0;
		for (; index < size; index++) {
			String entry = (String) channel.exceptionList.elementAt(index);
			entry = entry.substring(entry.indexOf(" ") + 1);
			if (mask.equals(entry))
				return;
			if (mask.compareTo(entry) < 0) {
				channel.exceptionList.insertElementAt(mask, index);
				break;
			}
		}
		if (index == size) {
			channel.exceptionList.addElement(mask);
		}
	}

	public static void addInvite(Channel channel, String mask) {
		int size = channel.inviteList.size();
		int index = 0;
		for (; index < size; index++) {
			String entry = (String) channel.inviteList.elementAt(index);
			entry = entry.substring(entry.indexOf(" ") + 1);
			if (mask.equals(entry))
				return;
			if (mask.compareTo(entry) < 0) {
				channel.inviteList.insertElementAt(mask, index);
				break;
			}
		}
		if (index == size) {
			channel.inviteList.addElement(mask);
		}
	}

	// ** channel handling **

	private void closeMenu() {
		menu = null;
		pageNumber = 0;
		inputActive = false;
		setScreen(this);
		this.repaint();
	}

	private static String formatBytes(int i) {
		String str = "";
		int mb = i / (1024 * 1024);
		int mod = i - (mb * (1024 * 1024));
		int kb = mod / 1024;
		mod = mod - kb * 1024;
		str += mb > 0 ? (mb + "Мб ") : "";
		str += kb > 0 ? (kb + "кб ") : "";
		str += mod + "б";
		return str;
	}

	public final Channel getOrCreateChannel(String name) {
		name = name.trim();
		Channel c;
		int idx = channelNames.indexOf(name.toUpperCase());
		if (idx == -1) {
			c = new Channel(settings, this, name, 1);
			idx = channels.size();
			channels.addElement(c);
			channelNames.addElement(name.toUpperCase());
			idx++;
			windowCount++;
			switchWindow(idx);
		} else
			c = (Channel) channels.elementAt(idx);
		return c;
	}

	public final Channel getOrCreateQuery(String from, boolean open) {
		from = from.trim();
		int idx = pmNicks.indexOf(from.toUpperCase());
		Channel c;
		if (idx == -1) {
			c = new Channel(settings, this, from, 2);
			pmChats.addElement(c);
			pmNicks.addElement(from.toUpperCase());
			windowCount++;
		} else
			c = (Channel) pmChats.elementAt(idx);
		if (open)
			switchWindow(idx == -1 ? -1 : 1 + channelNames.size() + idx);
		return c;
	}

	// ** tab handling **

	private int[] getStatusColors() {
		int[] actArray = new int[1 + channels.size() + pmChats.size() + 1];
		if (currentChannel == 0) {
			actArray[0] = 4;
		} else
			actArray[0] = sourceChannel.activity;
		int i = 1;
		for (; i < channels.size() + 1; i++) {
			if (i == currentChannel)
				actArray[i] = 4;
			else
				actArray[i] = ((Channel) channels.elementAt(i - 1)).activity;
		}
		actArray[i] = -1;
		for (; i < channels.size() + pmChats.size() + 1; i++) {
			if (i == currentChannel)
				actArray[i + 1] = 4;
			else
				actArray[i + 1] = ((Channel) pmChats.elementAt(i - channels
						.size() - 1)).activity;
		}
		return actArray;
	}

	private void nextWindow() {
		switchWindow(currentChannel + 1);
	}

	private void previousWindow() {
		switchWindow(currentChannel - 1);
	}

	public final void switchWindow(int idx) {
		if (inputActive) {
			return;
		}
		if (idx >= 1 + channels.size() + pmChats.size()) {
			idx = 0;
		} else if (idx < 0) {
			idx = channels.size() + pmChats.size();
		}
		if (1 <= currentChannel && currentChannel <= channels.size()) {
			((Channel) channels.elementAt(currentChannel - 1)).activity = 0;
		} else if (1 + channels.size() <= currentChannel
				&& currentChannel <= channels.size() + pmChats.size()) {
			((Channel) pmChats.elementAt(currentChannel - 1 - channels.size())).activity = 0;
		} else {
			sourceChannel.activity = 0;
		}
		this.repaint();
		System.gc();
		currentChannel = idx;
	}

	public final void removeWindow(Channel c) {
		if (c.type == 1) {
			if (channelNames.indexOf(c.name.toUpperCase()) <= currentChannel - 1)
				currentChannel--;
			channels.removeElement(c);
			channelNames.removeElement(c.name.toUpperCase());
		}
		if (c.type == 2) {
			if (pmNicks.indexOf(c.name.toUpperCase()) <= currentChannel - 1
					- channels.size())
				currentChannel--;
			pmChats.removeElement(c);
			pmNicks.removeElement(c.name.toUpperCase());
		}
		windowCount--;
		switchWindow(currentChannel);
	}

	//
	// ** ** lirc-centric stuff ** **
	//

	public final void setScreen(Displayable d1) {
		d.setCurrent(d1);
		if (d1.equals(this)
				&& TextUtil.supportsFullScreen() && settings.fullScreen)
			super.setFullScreenMode(true);
		System.gc();
	}

	private void resetView() {
		markDisconnected();
		if (currentChannel >= 0)
			currentChannel = 0;
		this.repaint();
	}

	public final void clearAll() {
		resetView();
		channels.removeAllElements();
		channelNames.removeAllElements();
		pmChats.removeAllElements();
		pmNicks.removeAllElements();
		windowCount = 1;
		currentChannel = -1;
		setScreen(lirc.mainScreen);
		System.gc();
	}

	public final Channel currentChannel() {
		if (1 <= currentChannel && currentChannel <= channels.size())
			return (Channel) channels.elementAt(currentChannel - 1);
		else if (1 + channels.size() <= currentChannel
				&& currentChannel <= channels.size() + pmChats.size())
			return (Channel) pmChats.elementAt(currentChannel - 1
					- channels.size());
		else
			return sourceChannel;
	}

}
