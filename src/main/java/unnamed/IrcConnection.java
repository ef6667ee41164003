/*
 * Carries one socket session with an IRC server. connect opens the streams, starts a thread that
 * runs run(), and sends the registration text. That thread splits incoming bytes on '\n', decodes
 * each line in the charset and queues it, and the polling side calls hasLine before each readLine.
 * Outgoing text goes through the synchronized write, which encodes and counts it. A read or send
 * error is kept in pending for drainPending, and close drops the streams so later writes do
 * nothing.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * The socket to the IRC server. A reader thread collects whole lines, so the
 * connection thread can poll them without blocking; lines travel in the
 * profile's charset both ways.
 */
public final class IrcConnection implements Runnable {

	public boolean connected = false;

	private String charset;
	private StreamConnection socket;
	private InputStream in;
	private OutputStream out;
	private Vector lines = new Vector();
	private boolean endOfStream = false;
	/**
	 * Error text written by the reader thread or by writeLine, and cleared by drainPending.
	 */
	private String pending = null;
	private int bytesIn = 0, bytesOut = 0;

	public IrcConnection(String charset) {
		this.charset = charset;
	}

	/**
	 * Opens the socket and sends the registration lines; returns null, or the
	 * error text.
	 */
	public final String connect(String server, String port, String lines) {
		try {
			socket = (StreamConnection) Connector.open("socket://" + server
					+ ":" + port);
			in = socket.openInputStream();
			out = socket.openOutputStream();
			// Set before the reader starts, so a read error from then on gets reported through
			// pending.
			connected = true;
			new Thread(this).start();
			write(lines);
			return null;
		} catch (Exception e) {
			close();
			return "Ошибка подключения: " + e.toString();
		}
	}

	public final void run() {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		try {
			int b;
			while ((b = in.read()) != -1) {
				bytesIn++;
				if (b == '\n') {
					String s = decode(line.toByteArray());
					// Dropping a trailing '\r' gives the same text for CRLF and bare LF line
					// endings.
					if (s.endsWith("\r"))
						s = s.substring(0, s.length() - 1);
					lines.addElement(s);
					line.reset();
				} else
					line.write(b);
			}
		} catch (IOException e) {
			// An error after close, or while an earlier error is unread, is not recorded.
			if (connected && pending == null)
				pending = "Ошибка чтения: " + e.toString();
		}
		endOfStream = true;
	}

	public final boolean hasLine() {
		if (lines.isEmpty() && endOfStream)
			close();
		return !lines.isEmpty();
	}

	public final String readLine() {
		// Precondition: hasLine returned true; on an empty queue this throws.
		String s = (String) lines.elementAt(0);
		lines.removeElementAt(0);
		return s;
	}

	public final void writeLine(String line) {
		try {
			write(line + "\r\n");
		} catch (IOException e) {
			pending = "Ошибка отправки: " + e.toString();
			close();
		}
	}

	private synchronized void write(String s) throws IOException {
		if (out == null)
			return;
		byte[] b;
		try {
			b = s.getBytes(charset);
		} catch (UnsupportedEncodingException e) {
			// Falls back to the platform default encoding when the charset isn't supported.
			b = s.getBytes();
		}
		bytesOut += b.length;
		out.write(b);
		out.flush();
	}

	private String decode(byte[] b) {
		try {
			return new String(b, charset);
		} catch (UnsupportedEncodingException e) {
			return new String(b);
		}
	}

	/**
	 * The error that broke the connection, once; null while it is sound.
	 */
	public final String drainPending() {
		String s = pending;
		pending = null;
		return s;
	}

	public final synchronized void close() {
		connected = false;
		try {
			if (in != null)
				in.close();
			if (out != null)
				out.close();
			if (socket != null)
				socket.close();
		} catch (IOException e) {
		}
		// A null out makes write return at once, so lines written after close are dropped.
		out = null;
	}

	public final int getBytesIn() {
		return bytesIn;
	}

	public final int getBytesOut() {
		return bytesOut;
	}
}
