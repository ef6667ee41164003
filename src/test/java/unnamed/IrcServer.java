package unnamed;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/** Test helper: plays the IRC server on a loopback port. */
final class IrcServer {

	final ServerSocket socket;
	private Socket client;
	private BufferedReader in;
	private Writer out;

	IrcServer() throws IOException {
		socket = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		socket.setSoTimeout(5000);
	}

	void accept() throws IOException {
		client = socket.accept();
		client.setSoTimeout(5000);
		in = new BufferedReader(new InputStreamReader(client.getInputStream(),
				"windows-1251"));
		out = new OutputStreamWriter(client.getOutputStream(), "windows-1251");
	}

	/** The next line the client sent that starts with prefix. */
	String expect(String prefix) throws IOException {
		String line;
		while ((line = in.readLine()) != null) {
			if (line.startsWith(prefix))
				return line;
		}
		throw new AssertionError("closed before " + prefix);
	}

	void send(String line) throws IOException {
		out.write(line + "\r\n");
		out.flush();
	}

	/** Returns once the client has handled every line sent before. */
	void sync() throws IOException {
		send("PING :sync");
		expect("PONG sync");
	}

	void drop() throws IOException {
		client.close();
	}
}
