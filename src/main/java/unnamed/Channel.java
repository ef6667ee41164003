package unnamed;

import java.util.Calendar;
import java.util.Vector;

/**
 * One window of the chat screen: the status window (type 0), a channel (type
 * 1) or a private chat (type 2), with its text, users and modes.
 */
public final class Channel {

	// colours that set each kind of text apart from chat text
	private static final int EVENT_COLOR = 3, INFO_COLOR = 2,
			NOTICE_COLOR = 5, CTCP_COLOR = 4, ACTION_COLOR = 6;

	public String name;
	public int type;
	public TextPager pager;
	public boolean hasHeader;
	public String suffix = "";
	public String modes;
	public String topic = "", key = "", limit = "";
	public int activity = 0;
	public Vector users = new Vector();
	public Vector banList = new Vector(), exceptionList = new Vector(),
			inviteList = new Vector();
	public boolean banListLoaded, exceptListLoaded, inviteListLoaded;
	public boolean waitingList;

	private SettingsStore settings;
	private ChatCanvas canvas;

	public Channel(SettingsStore settings, ChatCanvas canvas, String name,
			int type) {
		this.settings = settings;
		this.canvas = canvas;
		this.name = name;
		this.type = type;
		this.hasHeader = type != 0;
		this.modes = type == 1 ? " " : "";
		int top = hasHeader ? canvas.lineHeight : 0;
		pager = new TextPager(0, top, canvas.getWidth(), canvas.getHeight()
				- top - canvas.lineHeight - 1, settings.historyLimit,
				settings.fontSize, true);
	}

	// ** text **

	public final void addMessage(String nick, String text, boolean own) {
		append("<" + nick + "> " + text, 1, own ? 0 : chatActivity(text));
	}

	public final void addAction(String nick, String text, boolean own) {
		append("* " + nick + " " + text, ACTION_COLOR, own ? 0
				: chatActivity(text));
	}

	public final void print(String text) {
		append(text, EVENT_COLOR, 1);
	}

	public final void printInfo(String text) {
		append(text, INFO_COLOR, 1);
	}

	public final void printNotice(String text) {
		append(text, NOTICE_COLOR, 1);
	}

	public final void postEvent(String sender, String ctcpName, String text,
			boolean reply) {
		append((reply ? "CTCP " + ctcpName + " ответ от " + sender
				: sender + " запрашивает CTCP " + ctcpName)
				+ (text.equals("") ? "" : ": " + text), CTCP_COLOR, 1);
	}

	public final void showNotice(String sender, String text) {
		append("-" + sender + "- " + text, NOTICE_COLOR, 1);
	}

	public final void showWallops(String sender, String text) {
		append("!" + sender + "! " + text, NOTICE_COLOR, 1);
	}

	public final void clear() {
		pager.reset();
	}

	// ** users **

	/**
	 * Keeps users sorted by rank, then by nick; the first char of an entry
	 * holds the mode flags (~ 16, & 8, @ 4, % 2, + 1).
	 */
	public final void addName(char flags, String nick) {
		int i = 0;
		while (i < users.size()) {
			String user = (String) users.elementAt(i);
			if (user.charAt(0) < flags
					|| (user.charAt(0) == flags && user.substring(1)
							.toLowerCase().compareTo(nick.toLowerCase()) > 0))
				break;
			i++;
		}
		users.insertElementAt(flags + nick, i);
		finishNames();
	}

	public final void removeName(String nick) {
		int i = indexOfName(nick);
		if (i != -1) {
			users.removeElementAt(i);
			finishNames();
		}
	}

	public final boolean containsName(String nick) {
		return indexOfName(nick) != -1;
	}

	public final void renameUser(String oldNick, String newNick) {
		int i = indexOfName(oldNick);
		if (i != -1) {
			char flags = ((String) users.elementAt(i)).charAt(0);
			removeName(oldNick);
			addName(flags, newNick);
		}
	}

	public final void clearNames() {
		users.removeAllElements();
		finishNames();
	}

	public final void finishNames() {
		suffix = type == 1 ? " [" + users.size() + "]" : "";
	}

	public final void setPrivilege(char mode, String nick, boolean on) {
		int i = indexOfName(nick);
		if (i != -1) {
			int flag = 1 << "vhoaq".indexOf(mode);
			int flags = ((String) users.elementAt(i)).charAt(0);
			removeName(nick);
			addName((char) (on ? flags | flag : flags & ~flag), nick);
		}
	}

	private int indexOfName(String nick) {
		for (int i = 0; i < users.size(); i++) {
			if (((String) users.elementAt(i)).substring(1).equalsIgnoreCase(nick))
				return i;
		}
		return -1;
	}

	// ** modes **

	/**
	 * Takes the mode string of reply 324 after its '+': the letters, then
	 * their parameters.
	 */
	public final void setModes(String s) {
		modes = s.indexOf(' ') == -1 ? s + " " : s;
	}

	public final void setChannelMode(char mode, String param, boolean on) {
		int space = modes.indexOf(' ');
		String letters = space == -1 ? modes : modes.substring(0, space);
		String params = space == -1 ? "" : modes.substring(space + 1);
		if (on) {
			if (letters.indexOf(mode) == -1)
				letters += mode;
			if (!param.equals(""))
				params += (params.equals("") ? "" : " ") + param;
		} else {
			letters = TextUtil.replace(letters, String.valueOf(mode), "");
			if (!param.equals(""))
				params = TextUtil.replace(" " + params + " ", " " + param
						+ " ", " ").trim();
		}
		modes = letters + " " + params;
	}

	private int chatActivity(String text) {
		return type == 2
				|| text.toLowerCase().indexOf(canvas.originalNick.toLowerCase()) != -1 ? 2
				: 3;
	}

	private void append(String text, int color, int level) {
		Calendar cal = Calendar.getInstance();
		String time = TextUtil.replace(settings.timestampFormat, "h", TextUtil
				.twoDigits(cal.get(Calendar.HOUR_OF_DAY)));
		time = TextUtil.replace(time, "m", TextUtil.twoDigits(cal
				.get(Calendar.MINUTE)));
		time = TextUtil.replace(time, "s", TextUtil.twoDigits(cal
				.get(Calendar.SECOND)));
		boolean follow = pager.isAtBottom();
		pager.append(toRuns(TextUtil.unescape(time) + " " + text, color));
		if (follow)
			pager.scrollToBottom();
		boolean shown = canvas.currentChannel() == this;
		if (type == 2 && level > 0)
			level = 2;
		if (!shown && activity != 2 && (level == 2 || level > activity))
			activity = level;
		if (shown)
			canvas.repaint();
	}

	/**
	 * Turns IRC control codes into the styled runs TextPager.append takes:
	 * the attribute char holds the foreground in bits 0-3, the background in
	 * bits 4-7, 0x100 bold and 0x400 underline; the first run is marked as a
	 * paragraph start. Plain text is drawn in the given colour.
	 */
	private static String[] toRuns(String text, int color) {
		Vector runs = new Vector();
		StringBuffer run = new StringBuffer();
		int fg = color, bg = 0, style = 0;
		boolean reverse = false;
		char attr = (char) fg;
		for (int i = 0; i <= text.length(); i++) {
			char ch = i < text.length() ? text.charAt(i) : '\u000f';
			if ("\u0002\u0003\u000f\u0016\u001f".indexOf(ch) == -1) {
				run.append(ch);
				continue;
			}
			if (run.length() > 0 || (i == text.length() && runs.isEmpty()))
				runs.addElement(attr + (runs.isEmpty() ? "\r" : "") + run);
			run.setLength(0);
			if (ch == '\u0002')
				style ^= 0x100;
			else if (ch == '\u001f')
				style ^= 0x400;
			else if (ch == '\u0016')
				reverse = !reverse;
			else if (ch == '\u000f') {
				fg = color;
				bg = 0;
				style = 0;
				reverse = false;
			} else {
				int digits = countDigits(text, i + 1);
				if (digits == 0) {
					fg = color;
					bg = 0;
				} else {
					fg = Integer.parseInt(text.substring(i + 1, i + 1 + digits)) % 16;
					i += digits;
					if (i + 1 < text.length() && text.charAt(i + 1) == ','
							&& (digits = countDigits(text, i + 2)) > 0) {
						bg = Integer.parseInt(text.substring(i + 2, i + 2 + digits)) % 16;
						i += digits + 1;
					}
				}
			}
			attr = (char) ((reverse ? bg | fg << 4 : fg | bg << 4) | style);
		}
		String[] result = new String[runs.size()];
		runs.copyInto(result);
		return result;
	}

	// digits of a colour number at pos, two at most
	private static int countDigits(String text, int pos) {
		int n = 0;
		while (n < 2 && pos + n < text.length()
				&& Character.isDigit(text.charAt(pos + n)))
			n++;
		return n;
	}
}
