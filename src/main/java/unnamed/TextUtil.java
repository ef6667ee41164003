package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

/**
 * Text helpers shared by the chat screen, the connection thread and the pager.
 */
public final class TextUtil {

	// IRC colours 0-15 as 0xRRGGBB
	private static final int[] COLORS = { 0xFFFFFF, 0x000000, 0x00007F,
			0x009300, 0xFF0000, 0x7F0000, 0x9C009C, 0xFC7F00, 0xFFFF00,
			0x00FC00, 0x009393, 0x00FFFF, 0x0000FC, 0xFF00FF, 0x7F7F7F,
			0xD2D2D2 };

	// "$x" notation and the IRC control code it stands for
	private static final String[] ESCAPES = { "$b", "$c", "$u", "$r", "$o" };
	private static final String[] CODES = { "\u0002", "\u0003", "\u001f",
			"\u0016", "\u000f" };

	private TextUtil() {
	}

	public static String[] split(String s, String delim) {
		Vector pieces = new Vector();
		int start = 0, end;
		while ((end = s.indexOf(delim, start)) != -1) {
			pieces.addElement(s.substring(start, end));
			start = end + delim.length();
		}
		pieces.addElement(s.substring(start));
		String[] result = new String[pieces.size()];
		pieces.copyInto(result);
		return result;
	}

	public static boolean isChannel(String name) {
		return name.length() > 0 && "#&+!".indexOf(name.charAt(0)) != -1;
	}

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static String replace(String s, String from, String to) {
		StringBuffer sb = new StringBuffer();
		int start = 0, end;
		while ((end = s.indexOf(from, start)) != -1) {
			sb.append(s.substring(start, end)).append(to);
			start = end + from.length();
		}
		return sb.append(s.substring(start)).toString();
	}

	public static String cutAt(String s, String[] stops) {
		int end = s.length();
		for (int i = 0; i < stops.length; i++) {
			int pos = s.indexOf(stops[i]);
			if (pos != -1 && pos < end)
				end = pos;
		}
		return s.substring(0, end);
	}

	public static String stripPrefixes(String s, String[] marks) {
		for (int i = 0; i < marks.length; i++)
			s = replace(s, marks[i], "");
		return s;
	}

	public static String unescape(String s) {
		for (int i = 0; i < ESCAPES.length; i++)
			s = replace(s, ESCAPES[i], CODES[i]);
		return s;
	}

	public static String escapeText(String s) {
		for (int i = 0; i < CODES.length; i++)
			s = replace(s, CODES[i], ESCAPES[i]);
		return s;
	}

	public static String formatDuration(long seconds) {
		long hours = seconds / 3600, minutes = seconds / 60 % 60;
		return (hours > 0 ? hours + "ч " : "")
				+ (hours > 0 || minutes > 0 ? minutes + "м " : "")
				+ seconds % 60 + "с";
	}

	public static String formatTime(long millis) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date(millis));
		return twoDigits(cal.get(Calendar.DAY_OF_MONTH)) + "."
				+ twoDigits(cal.get(Calendar.MONTH) + 1) + "."
				+ cal.get(Calendar.YEAR) + " "
				+ twoDigits(cal.get(Calendar.HOUR_OF_DAY)) + ":"
				+ twoDigits(cal.get(Calendar.MINUTE)) + ":"
				+ twoDigits(cal.get(Calendar.SECOND));
	}

	public static String twoDigits(int n) {
		return (n < 10 ? "0" : "") + n;
	}

	public static int colorOf(int index) {
		return COLORS[index & 15];
	}

	public static boolean supportsFullScreen() {
		String profiles = System.getProperty("microedition.profiles");
		return profiles != null && profiles.indexOf("MIDP-2") != -1;
	}
}
