/*
 * Runs one IRC session on its own thread. run sends the registration block (optional PASS, then
 * NICK, then USER) through IrcConnection.connect. readLoop then ticks every 200 ms while the
 * connection stays up: it may send a keep-alive PING, advances held scrolling, repaints part or
 * all of the ChatCanvas, and lets processLoop pass every buffered server line to handleLine.
 * handleLine splits a line into prefix, command and parameters and takes the trailing text after "
 * :"; it then updates the panel's channel, query and status windows or answers the server through
 * lirc.lirc.writeLine. When the connection drops, the loop prints any pending line, reports the
 * disconnect and clears the panel.
 */
package unnamed;

public final class ConnectionThread extends Thread {

    private IrcConnection connection;
    private ChatCanvas panel;
    /**
     * True from the first 353 name reply of a batch until the 366 end reply, so only the first
     * reply of a batch clears the window's name list. It is one flag for the whole thread, not one
     * per channel.
     */
    private boolean inNamesList = false;

    /**
     * Static flag that is true only while processLoop is inside handleLine for one line; the 001
     * welcome reply also sets it false.
     */
    public static boolean processing = false;

    /**
     * Set once the alternate nick has been tried after a nickname error, so a second such error
     * opens the nick-change dialog instead of retrying.
     */
    public boolean nickRetried = false;

    private SettingsStore settings;

    /**
     * Text to show after the disconnect, taken from an ERROR reply's trailing text or from
     * connection.drainPending after a keep-alive PING. While it is non-null, readLoop skips line
     * processing.
     */
    public String pendingLine = null;
    /**
     * Static queued input text. After each handled line, processLoop passes it to
     * panel.processInput and resets it to the empty string.
     */
    public static String pendingDisplay = "";

    /**
     * Only stores the references; nothing is sent until the thread is started and run executes.
     */
    public ConnectionThread(SettingsStore store, IrcConnection conn, ChatCanvas panel) {
        connection = conn;
        this.panel = panel;
        settings = store;
    }

    /**
     * Builds the whole registration block as one string with CRLF line endings and hands it to
     * connect together with server and port. connect returns null on success or an error text; an
     * error text is printed and the thread ends without entering readLoop.
     */
    public final void run() {
    	String string1 = ""; 

        // A leading '-' on the stored port is removed and written back into settings, so the
        // setting itself changes: "-6667" becomes "6667".
        if (settings.port.charAt(0) == '-') {
            settings.port = settings.port.substring(1);
        }

        panel.sourceChannel.printInfo("Подключение к " + settings.server
                + " на порт " + settings.port + "...");

        // Registration goes PASS, NICK, USER, as IRC requires. PASS is sent only when
        // serverPassword is set.
        if (!TextUtil.isEmpty(settings.serverPassword)) {
            string1 = string1 + "PASS " + settings.serverPassword + "\r\n";
        }

        string1 = string1 + "NICK " + panel.originalNick + "\r\n";
        // USER carries the user name, the mode field 8 and '*', then the real name after the colon
        // so that it may contain spaces. The real name is passed through TextUtil.unescape first.
        string1 = string1 + "USER " +
                settings.userName + " 8 * :" + TextUtil.unescape(settings.realName) +
                "\r\n";

        String erMsg;
        if ((erMsg = connection.connect(settings.server, settings.port, string1)) != null) {
            panel.sourceChannel.print(erMsg);
            return;
        }
        readLoop();
    }

    /**
     * Runs until connection.connected turns false, sleeping 200 ms per pass; an interrupt only
     * ends that sleep early. The method is synchronized on this thread object, as handleLine is.
     */
    private synchronized void readLoop() {
        int pingCount = 0;

        while (connection.connected) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
            }

            pingCount++;

            // A tick is 200 ms, so pingInterval * 5 ticks equals pingInterval seconds; 30
            // gives 150 ticks. The != 0 test is needed because with 0 the count test would pass on
            // every tick.
            if (pingCount >= settings.pingInterval * 5 && settings.keepAlive && settings.pingInterval != 0) {
                // The keep-alive uses the token "lirc". After it is written, whatever
                // connection.drainPending returns becomes pendingLine, and the tick counter starts
                // again from zero.
                lirc.lirc.writeLine("PING :lirc");
                pendingLine = connection.drainPending();
                pingCount = 0;
            }

            // A non-zero scrollDirection moves one step further from zero each tick, in its own
            // direction. Once its magnitude passes 2, every tick scrolls the current window one
            // step and repaints. A value of 1 becomes 2 on the first tick and 3 on the second, so
            // scrolling starts on the second tick and repeats after that.
            if( ChatCanvas.scrollDirection > 0 ) { ChatCanvas.scrollDirection++; }
            if( ChatCanvas.scrollDirection < 0 ) { ChatCanvas.scrollDirection--; }

            if( ChatCanvas.scrollDirection > 2 ) { panel.currentChannel().pager.scrollUp();   panel.repaint(); }
            if( ChatCanvas.scrollDirection < -2 ) { panel.currentChannel().pager.scrollDown();   panel.repaint(); }

            // When unlocked with showClock set, only the bottom strip one line high is repainted.
            // When locked, the whole panel is repainted; otherwise nothing is.
            if (!panel.keyboardLocked && settings.showClock) {
                panel.repaint(0, panel.getHeight() - panel.lineHeight,
                        panel.getWidth(), panel.lineHeight);
            } else if (panel.keyboardLocked) {
                panel.repaint();
            }

            // Line handling waits while pendingLine holds text. The loop keeps ticking and
            // repainting, and the text is printed only after the connection closes.
            if (pendingLine != null) {
                continue;
            }

	    processLoop();
        }

        // On disconnect, a saved ERROR text or drained line is printed to the status window first;
        // then the panel switches to window 0 and clearAll runs.
        if (pendingLine != null) {
            panel.sourceChannel.print(pendingLine);
            pendingLine = null;
        }

        panel.sourceChannel.printInfo("Отключено");
        panel.switchWindow(0);
        panel.clearAll();
    }

    /**
     * Reads every line the connection has ready within one tick. Null reads and blank or
     * whitespace-only lines are skipped without touching the processing flag.
     */
    private void processLoop()
    {
	while (connection.hasLine()) {
	    String line;
	    if ((line = connection.readLine()) != null) {
		if (line.trim().equals("")) {
		    continue;
		}

		// processing spans exactly one handleLine call.
		processing = true;
	        handleLine(line);
		processing = false;

		// Queued input goes to processInput only after processing has been reset, at most one
		// queued text per handled line.
		if (!pendingDisplay.equals("")) {
		    panel.processInput(pendingDisplay);
		    pendingDisplay = "";
		}

	    }
	}
    }

    /*
        The following is a cheap way of parsing server responses from IRC.
    */

    private synchronized void handleLine(String line) {
        // Parses one raw server line. Lines without a prefix, such as PING or ERROR, carry the
        // command in str[0]. Prefixed lines carry the source in str[0], the command or numeric in
        // str[1] and the target in str[2]. A numeric command becomes typeCode; anything else gives
        // 0 and is matched by name.
        int typeCode = 0;
        int colonPos = 0;

        if (line.length() == 0) {
            return;
        }

        // The leading ':' of the prefix is dropped first, so ":nick!user@host PRIVMSG #c :hi"
        // splits into "nick!user@host", "PRIVMSG", "#c" and ":hi".
        if (line.charAt(0) == ':') {
            line = line.substring(1);
        }

        // Trailing spaces are trimmed so the split yields no empty last token. processLoop never
        // passes a blank line, so a non-space character always stops this loop.
        while (line.charAt(line.length() - 1) == ' ') {
            line = line.substring(0, line.length() - 1);
        }

        /* split line into parts */

        String[] str = TextUtil.split(line, " ");

        String extra = "";
        int modeOffset = 0;
        boolean plusMode = true;

        /* ... and extract the last bit if it contains a : */

        if (line.indexOf(" :") > 0) {
            // extra is everything after the first " :", the trailing parameter that may hold
            // spaces. For "a!b@c PRIVMSG #x :hello there" it is "hello there"; without " :" it
            // stays empty.
            extra = line.substring(line.indexOf(" :") + 2);
        }

        // A single token carries nothing to act on and is dropped.
        if (str.length == 1) {
            return;
        }

        if (str[0].equals("PING")) {
            // PONG echoes the trailing text if there is one, else the second token: "PING :abc"
            // answers "PONG abc", and "PING abc" answers the same.
            lirc.lirc.writeLine("PONG " + (extra.equals("") ? str[1] : extra));

            if (!settings.hidePingPong) {
                panel.sourceChannel.print("Ping? Pong!");
            }

            return;
        }

        /* get user's nickname from hostmask */

        String sender;
        // sender is the nick part of a nick!user@host prefix. A server name, or a prefix with no
        // '@' after its '!', is used whole.
        if (str[0].indexOf('!') > 0) {
            if (str[0].indexOf('@') > str[0].indexOf('!')) {
                sender = prefixPart(str[0], 0);
            } else {
                sender = str[0];
            }
        } else {
            sender = str[0];
        }

        // A colon before the target, as in "JOIN :#chan", is removed so that str[2] holds the bare
        // name for the branches below.
        if (str[2].charAt(0) == ':') {
            str[2] = str[2].substring(1);
        }

        /* okay, we're ready; determine which command we got */

        try {
            // Non-numeric commands fail to parse and fall back to 0, which selects the
            // named-command branch.
            typeCode = Integer.parseInt(str[1]);
        } catch (NumberFormatException e) {
            typeCode = 0;
        }

        /* process command */

        try {
            // Every named-command branch ends at the shared return below, so named commands never
            // reach the numeric switch.
            if (typeCode == 0) {
                if (str[0].equals("ERROR")) {
                    // The ERROR text is kept in pendingLine and the connection is closed; readLoop
                    // then leaves its loop and prints the text.
                    pendingLine = extra;
                    connection.close();
                } else if (str[1].equals("MODE")) {
                    String string1 = "";
                    int string1Offset = 0;
                    String modes = str[3];

                    if (modes.charAt(0) == ':') {
                        modes = modes.substring(1);
                    }

                    // string1 joins every parameter after the mode letters for display, and
                    // modeOffset counts those parameters. For "MODE #c +ov a b", string1 is "a b"
                    // and modeOffset is 2.
                    if (str.length > 4) {
                        for (string1Offset = 4; string1Offset <= str.length - 1; string1Offset++) {
                            string1 = string1 + " " + str[string1Offset];
                        }

                        string1 = string1.substring(1);
                        modeOffset = string1Offset - 4;
                    }

                    // A non-channel target means a user mode. Each letter is set on the status
                    // window with the current sign, and no parameters are consumed.
                    if (!TextUtil.isChannel(str[2])) {
                        for (int k = 0; k < modes.length(); k++) {
                            switch (modes.charAt(k)) {
                                case '+':
                                    plusMode = true;
                                    break;
                                case '-':
                                    plusMode = false;
                                    break;
                                default:
                                    panel.sourceChannel.setChannelMode(modes.charAt(k), "", plusMode);
                            }
                        }

                        panel.sourceChannel.print(sender + " меняет режим: " + modes);
                        return;
                    }

                    Channel channel = panel.getOrCreateChannel(str[2]);
                    String string2 = "";
                    int string2Offset = 0;
                    // modeStr is the mode letters after TextUtil.stripPrefixes removes the signs.
                    // Its length, compared with modeOffset, aligns each letter with its parameter
                    // in the loop below.
                    String modeStr = TextUtil.stripPrefixes(modes, new String[]{"+", "-"});

                    for (int i = 0; i < modes.length(); i++) {
                        // Sign characters decrement string2Offset so that the increment at the end
                        // of the pass cancels out; only letters advance to the next parameter.
                        // When modeStr's length equals modeOffset, the index is 4 + string2Offset:
                        // in "+ov a b", 'o' gets str[4] "a" and 'v' gets str[5] "b". When the
                        // index runs past the parameters, string2 is empty, or the stored limit
                        // for 'l'.
                        if (4 + modeStr.length() - (string2Offset + 1) <= str.length - 1) {
                            string2 = str[4 + string2Offset - (modeStr.length() - modeOffset)];
                        } else {
                            string2 = "";
                            if (modes.charAt(i) == 'l') {
                                string2 = channel.limit;
                            }
                        }

                        switch (modes.charAt(i)) {
                            case '+':
                                plusMode = true;
                                string2Offset--;
                                break;

                            case '-':
                                plusMode = false;
                                string2Offset--;
                                break;

                            case 'o': 
                            case 'h': 
                            case 'v': 
                            case 'q': 
                            case 'a': 
                                // Privilege letters change the named user's status in the channel
                                // through setPrivilege, using the current sign.
                                channel.setPrivilege(modes.charAt(i), string2, plusMode);
                                break;

                            case 'b': 
                                // Ban changes are mirrored only once the ban list has been
                                // fetched. A removal drops just the first entry equal to the mask.
                                if (!channel.banListLoaded) {
                                    break;
                                }

                                if (plusMode) {
                                    ChatCanvas.addBan(channel, string2);
                                    break;
                                }
                                for (int k = 0; k < channel.banList.size(); k++) {
                                    if (((String) channel.banList.elementAt(k)).equals(string2)) {
                                        channel.banList.removeElementAt(k);
                                        break;
                                    }
                                }

                                break;

                            case 'e': 
                                // The exception list follows the same rule as bans.
                                if (!channel.exceptListLoaded) {
                                    break;
                                }

                                if (plusMode) {
                                    ChatCanvas.addException(channel, string2);
                                    break;
                                }

                                for (int k = 0; k < channel.exceptionList.size(); k++) {
                                    if (((String) channel.exceptionList.elementAt(k)).equals(string2)) {
                                        channel.exceptionList.removeElementAt(k);
                                        break;
                                    }
                                }

                                break;

                            case 'I': 
                                // The invite list follows the same rule again.
                                if (!channel.inviteListLoaded) {
                                    break;
                                }

                                if (plusMode) {
                                    ChatCanvas.addInvite(channel, string2);
                                    break;
                                }

                                for (int k = 0; k < channel.inviteList.size(); k++) {
                                    if (((String) channel.inviteList.elementAt(k)).equals(string2)) {
                                        channel.inviteList.removeElementAt(k);
                                        break;
                                    }
                                }

                                break;

                            case 'l':
                                // On "+l", the mode is first set false with the old limit value;
                                // the new value is then stored and set. On "-l" with no parameter,
                                // string2 fell back to the stored limit above, so the removal
                                // names the old value.
                                if (plusMode) {
                                    channel.setChannelMode(modes.charAt(i), channel.limit, false);
                                }

                                channel.limit = string2;
                                channel.setChannelMode(modes.charAt(i), string2, plusMode);
                                break;

                            case 'k':
                                // The key is stored as given, also on "-k", where it is the
                                // parameter sent or empty when none came.
                                channel.key = string2;
                                channel.setChannelMode(modes.charAt(i), string2, plusMode);
                                break;

                            default:
                                channel.setChannelMode(modes.charAt(i), string2, plusMode);
                        }

                        string2Offset++;
                    }

                    // The whole change, with its parameters, is echoed to the channel window.
                    channel.print(sender + " меняет режим: " + modes + " " + string1);
                } else if (str[1].equals("PRIVMSG")) {
                    int endPos;
                    String ctcpName;

                    // Trailing text framed by \001 bytes is a CTCP request. The word after the
                    // first \001, upper-cased, is its name, and the rest before the last \001 is
                    // its argument. "\001PING 123\001" gives PING with "123"; "\001VERSION\001"
                    // gives VERSION with an empty argument.
                    if (extra.charAt(0) == '\001' && extra.charAt(extra.length() - 1) == '\001') {
                        if ((endPos = extra.indexOf(' ')) > 1) {
                            ctcpName = extra.substring(1, endPos).toUpperCase();
                            extra = extra.substring(endPos + 1, extra.length() - 1);
                        } else {
                            ctcpName = extra.substring(1, extra.length() - 1).toUpperCase();
                            extra = "";
                        }

                        // ACTION is shown as an emote in the channel, or in a query window keyed
                        // by the sender. It returns before the generic CTCP event below.
                        if (ctcpName.equals("ACTION")) {
                            if (TextUtil.isChannel(str[2])) {
                                panel.getOrCreateChannel(str[2]).addAction(sender, extra, false);
                            } else {
                                panel.getOrCreateQuery(sender, false).addAction(sender, extra, false);
                            }

                            return;
                        } else if (!settings.ignoreCtcp) {
                            // Replies go back as a NOTICE framed by \001. The PING reply puts the
                            // argument into pingReply at "$pong" and then clears extra, so the
                            // posted event shows no argument.
                            if (ctcpName.equals("PING")) {
                                String s = TextUtil.replace(settings.pingReply, "$pong", extra);
                                lirc.lirc.writeLine("NOTICE " + sender + " :\001PING " + s + "\001");
                                extra = "";
                            } else if (ctcpName.equals("TIME")) {
                                // "$time" in timeReply is replaced by the formatted current time.
                                String s = TextUtil.replace(settings.timeReply, "$time", TextUtil.formatTime(System.currentTimeMillis()));
                                lirc.lirc.writeLine("NOTICE " + sender + " :\001TIME " + s + "\001");
                            } else if (ctcpName.equals("VERSION")) {
                                lirc.lirc.writeLine("NOTICE " + sender + " :\001VERSION " + settings.versionReply + "\001");
                            } else if (ctcpName.equals("FINGER")) {
                                lirc.lirc.writeLine("NOTICE " + sender + " :\001FINGER " + settings.fingerReply + "\001");
                            } else if (ctcpName.equals("USERINFO")) {
                                lirc.lirc.writeLine("NOTICE " + sender + " :\001USERINFO " + settings.userInfoReply + "\001");
                            }
                        }

                        // Every CTCP request except ACTION, answered or not, is posted as an event
                        // to the current window or the status window, according to ctcpInCurrent.
                        if (settings.ctcpInCurrent) {
                            panel.currentChannel().postEvent(sender, ctcpName, extra, false);
                        } else {
                            panel.sourceChannel.postEvent(sender, ctcpName, extra, false);
                        }
                    } else {
                        if (TextUtil.isChannel(str[2])) {
                            // channelNames holds upper-cased names, so the lookup ignores case. A
                            // message to a channel with no open window appears in the status
                            // window, prefixed with the channel name.
                            if (panel.channelNames.indexOf(str[2].toUpperCase()) != -1) {
                                panel.getOrCreateChannel(str[2]).addMessage(sender, extra, false);
                            } else {
                                panel.sourceChannel.printNotice("(" + str[2] + ") " +
                                        sender + ": " + extra);
                            }
                        } else {
                            // Private messages open or reuse the query window named after the
                            // sender.
                            panel.getOrCreateQuery(sender, false).addMessage(sender, extra, false);
                        }
                    }
                } else if (str[1].equals("NOTICE")) {
                    int endPos;
                    String ctcpName;

                    // CTCP replies arrive as NOTICE in the same \001 framing. Here the name keeps
                    // its case while it is split out and is upper-cased afterwards.
                    if (extra.charAt(0) == '\001' && extra.charAt(extra.length() - 1) == '\001') {
                        if ((endPos = extra.indexOf(' ')) > 1) {
                            ctcpName = extra.substring(1, endPos);
                            extra = extra.substring(endPos + 1, extra.length() - 1);
                        } else {
                            ctcpName = extra.substring(1, extra.length() - 1);
                            extra = "";
                        }

                        String msg = ctcpName.toUpperCase();

                        // A PING reply whose argument starts with a digit is read as a send time
                        // in milliseconds and turned into whole seconds of round trip. Sent at
                        // 5000 and received at 8700, it shows (8700 - 5000) / 1000 = 3 сек.
                        if (msg.equals("PING") && !TextUtil.isEmpty(extra) && Character.isDigit(extra.charAt(0))) {
                            extra = "" + ((System.currentTimeMillis() - Long.parseLong(extra)) / 1000) + " сек";
                            if (settings.ctcpInCurrent) {
                                panel.currentChannel().postEvent(sender, msg, extra, true);
                            } else {
                                panel.sourceChannel.postEvent(sender, msg, extra, true);
                            }
                        } else {
                            if (settings.ctcpInCurrent) {
                                panel.currentChannel().postEvent(sender, msg, extra, true);
                            } else {
                                panel.sourceChannel.postEvent(sender, msg, extra, true);
                            }
                        }
                    } else {
                        // Plain notices go to the current or the status window according to
                        // noticesInCurrent; WALLOPS below follows the same setting.
                        if (settings.noticesInCurrent) {
                            panel.currentChannel().showNotice(sender, extra);
                        } else {
                            panel.sourceChannel.showNotice(sender, extra);
                        }
                    }
                } else if (str[1].equals("WALLOPS")) {
                    if (settings.noticesInCurrent) {
                        panel.currentChannel().showWallops(sender, extra);
                    } else {
                        panel.sourceChannel.showWallops(sender, extra);
                    }
                } else if (str[1].equals("NICK")) {
                    Channel tc;
                    String s = sender + " меняет ник на " + extra;

                    // Each channel window listing the old nick prints the change and renames that
                    // entry in place.
                    for (int k = 0; k < panel.channels.size(); k++) {
                        if ((tc = (Channel) panel.channels.elementAt(k)).containsName(sender)) {
                            tc.print(s);
                            tc.renameUser(sender, extra);
                        }
                    }

                    // When the sender is our own nick, the stored nick follows the change, so
                    // later JOIN, PART and KICK checks still match.
                    if (panel.originalNick.equals(sender)) {
                        panel.originalNick = extra;
                    }

                    // A query window keyed by the old nick is renamed, unless one already exists
                    // for the new nick; in that case queryIndex becomes -1 and nothing is renamed.
                    int queryIndex = panel.pmNicks.indexOf(sender.toUpperCase());

                    if (panel.pmNicks.indexOf(extra.toUpperCase()) > -1) {
                        queryIndex = -1;
                    }

                    if (queryIndex > -1) {
                        // pmNicks and pmChats share indices, so both are updated at the
                        // same position.
                        panel.pmNicks.setElementAt(extra.toUpperCase(), queryIndex);
                        Channel chan = (Channel) panel.pmChats.elementAt(queryIndex);
                        chan.name = extra;
                        panel.renameTarget(sender, extra);

                        if (panel.currentChannel().equals(chan)) {
                            panel.repaint();
                        }
                    }
                } else if (str[1].equals("QUIT")) {
                    // prefixPart with 1 gives the user@host after '!', shown in parentheses; the
                    // quit reason is added only when present.
                    String s = sender + " (" + prefixPart(str[0], 1) + ") выходит" +
                            (extra.equals("") ? "" : " (" + extra + ")");


                    // The quitting user is announced in, and removed from, every channel window
                    // that lists them.
                    for (int k = 0; k < panel.channels.size(); k++) {
                        Channel tc = (Channel) panel.channels.elementAt(k);

                        if (tc.containsName(sender)) {
                            tc.printInfo(s);
                            tc.removeName(sender);
                        }
                    }
                } else if (str[1].equals("JOIN")) {

                    // Our own JOIN sends a MODE query for the channel, whose answer arrives as
                    // 324. str[2] holds the channel name.
                    if (sender.equals(panel.originalNick)) {
                        lirc.lirc.writeLine("MODE " + str[2]);
                    }

                    // The window is opened or reused for every JOIN, our own included.
                    Channel channel = panel.getOrCreateChannel(str[2]);
                    channel.print(sender + " (" + prefixPart(str[0], 1) + ") приходит на " + str[2]);

                    // Other users are added with flag 0, meaning no prefix; our own nick is not
                    // added here.
                    if (!sender.equals(panel.originalNick) && !channel.containsName(sender)) {
                        channel.addName((char) 0, sender);
                    }
                } else if (str[1].equals("PART")) {
                    panel.getOrCreateChannel(str[2]);

                    // Another user's part is printed and their name removed from the list; our own
                    // part closes the channel window.
                    if (!sender.equals(panel.originalNick) && panel.channelNames.indexOf(str[2].toUpperCase()) > -1) {
                        Channel channel = panel.getOrCreateChannel(str[2]);
                        channel.print(sender + " (" + prefixPart(str[0], 1) + ") покидает " +
                                str[2] + (extra.equals("") ? "" : " (\"" + extra + "\")"));

                        channel.removeName(sender);
                    } else if (panel.channelNames.indexOf(str[2].toUpperCase()) > -1) {
                        panel.removeWindow(panel.getOrCreateChannel(str[2]));
                    }
                } else if (str[1].equals("KICK")) {
                    panel.getOrCreateChannel(str[2]);

                    // Kicks are acted on only for a channel whose name is listed in channelNames.
                    if (panel.channelNames.indexOf(str[2].toUpperCase()) > -1) {
                        // str[3] is the kicked nick. If it is ours, the name list is cleared, and
                        // with rejoinOnKick set the channel is rejoined at once.
                        if (!str[3].equals(panel.originalNick)) {
                            Channel tc = panel.getOrCreateChannel(str[2]);
                            tc.print(str[3] + " был кикнут " + sender + " (" + extra + ")");
                            tc.removeName(str[3]);
                        } else {
                            panel.getOrCreateChannel(str[2]).clearNames();
                            panel.getOrCreateChannel(str[2]).print("Вы были кикнуты " + sender + " (" + extra + ")");
                            panel.sourceChannel.print("Вы были кикнуты с " + str[2] + " " + sender + " (" + extra + ")");

                            if (settings.rejoinOnKick) {
                                lirc.lirc.writeLine("JOIN " + str[2]);
                            }
                        }
                    }
                } else if (str[1].equals("TOPIC")) {
                    // Topic changes update the stored topic only for a channel listed in
                    // channelNames.
                    if (panel.channelNames.indexOf(str[2].toUpperCase()) > -1) {
                        Channel channel = panel.getOrCreateChannel(str[2]);
                        channel.print(sender + " меняет топик на '" + extra + "'");
                        channel.topic = extra;
                    }
                }

                return;
            }

            Channel channel;

            // Numeric replies default to the window named by str[3] when one is open, else to the
            // status window; cases below may choose another window.
            if (panel.channelNames.indexOf(str[3].toUpperCase()) == -1) {
                channel = panel.sourceChannel;
            } else {
                channel = panel.getOrCreateChannel(str[3]);
            }

            switch (typeCode) {

                case 1:
                    // 001 marks registration as done. It identifies to NickServ when a password is
                    // set, takes str[2] as the nick the server accepted, and joins all configured
                    // channels with a single JOIN.
                    processing = false;

                    if (!settings.nickServPassword.equals("")) {
                        lirc.lirc.writeLine("NickServ IDENTIFY " + settings.nickServPassword);
                    }

                    panel.originalNick = str[2];

                    if (!settings.joinChannels.equals("")) {
                        lirc.lirc.writeLine("JOIN " + settings.joinChannels);
                    }

                    panel.sourceChannel.printNotice(extra);
                    break;

                case 301:
                    // WHOIS replies go to the current window when whoisInCurrent is set, otherwise
                    // to the status window.
                    channel = settings.whoisInCurrent ? panel.currentChannel() : panel.sourceChannel;
                    channel.printInfo(str[3] + " отсутствует: " + extra);
                    break;

                case 311:
                    channel = settings.whoisInCurrent ? panel.currentChannel() : panel.sourceChannel;
                    // 311 carries nick, user and host in str[3] to str[5], and the real name in
                    // the trailing text.
                    channel.printInfo("Ник: " + str[3] + " Адрес: " +
                            str[4] + "@" + str[5]);

                    channel.printInfo("Имя: " + extra);
                    break;

                case 312:
                    channel = settings.whoisInCurrent ? panel.currentChannel() : panel.sourceChannel;
                    channel.printInfo("Сервер: " + str[4] + " " + extra);
                    break;

                case 314:
                    channel = settings.whoisInCurrent ? panel.currentChannel() : panel.sourceChannel;
                    channel.printInfo(str[3] + " был " + str[4] + "@" +
                            str[5] + " * " + extra);

                    break;

                case 317:
                    channel = settings.whoisInCurrent ? panel.currentChannel() : panel.sourceChannel;
                    // 317 gives idle seconds in str[4] and the sign-on time in seconds in str[5],
                    // which is multiplied by 1000 for formatTime.
                    channel.printInfo("Молчит: " + TextUtil.formatDuration(Long.parseLong(str[4])) +
                            ", подключился: " + TextUtil.formatTime(Long.parseLong(str[5]) * 1000));
                    break;

                case 318:
                    channel = settings.whoisInCurrent ? panel.currentChannel() : panel.sourceChannel;
                    channel.printInfo(extra);
                    break;

                case 319:
                    channel = settings.whoisInCurrent ? panel.currentChannel() : panel.sourceChannel;
                    channel.printInfo("Каналы: " + extra);
                    break;

                case 324:
                    channel = panel.getOrCreateChannel(str[3]);

                    // Parameters are joined from str[4] onward when there are more than four
                    // tokens; otherwise the join starts at str[2].
                    int string1Offset = 2;
                    if (str.length > 4) {
                        string1Offset = 4;
                    }

                    String string1 = "";

                    for (int i = string1Offset; i < str.length; i++) {
                        string1 = string1 + " " + str[i];
                    }

                    String modes = string1.substring(1);

                    // Only a mode list starting with '+' is passed to setModes, with the sign
                    // removed.
                    if (modes.charAt(0) == '+') {
                        channel.setModes(modes.substring(1));
                    }

                    // Whichever of 'l' and 'k' comes first in the mode letters takes str[5], and
                    // the other takes str[6]. For "+lk 10 pw", the limit is "10" and the key is
                    // "pw".
                    String letters = TextUtil.cutAt(modes, new String[] { " " });
                    int limitPos = letters.indexOf('l');
                    int keyPos = letters.indexOf('k');

                    if (limitPos > -1 && keyPos > -1) {
                        if (keyPos > limitPos) {
                            channel.limit = str[5];
                            channel.key = str[6];
                        } else {
                            channel.limit = str[6];
                            channel.key = str[5];
                        }
                    } else if (limitPos > -1) {
                        channel.limit = str[5];
                    } else if (keyPos > -1) {
                        channel.key = str[5];
                    }

                    channel.print("Режимы на канале: " + modes);
                    break;

                case 331:
                    channel.print("Канал не имеет топика");
                    break;

                case 332:
                    channel.topic = extra;
                    channel.print("Топик: '" + extra + "'");
                    break;

                case 333:
                    // 333 gives the setter in str[4] and the set time in seconds in str[5]; a time
                    // of 0 prints nothing.
                    if (Long.parseLong(str[5]) != 0) {
                        channel.print("Топик установлен " + str[4] + " " +
                                TextUtil.formatTime(Long.parseLong(str[5]) * 1000));
                    }

                    break;

                case 341:
                    // The invite confirmation goes to the window chosen by invitesInCurrent.
                    channel = settings.invitesInCurrent ? panel.currentChannel() : panel.sourceChannel;
                    channel.printInfo(str[4] + " приглашается на канал " + str[3]);
                    break;

                case 346:
                    // List entries are collected only in a window whose type is not 0 and whose
                    // waitingList is set; otherwise each entry is printed as a notice. The
                    // matching end reply marks the list as loaded, clears waitingList and opens
                    // the list view.
                    if (channel.type != 0 && channel.waitingList) {
                        ChatCanvas.addInvite(channel, str[4]);
                    } else {
                        panel.sourceChannel.printNotice(str[3] + " " + str[4]);
                    }

                    break;

                case 347:
                    if (channel.waitingList) {
                        channel.inviteListLoaded = true;
                        channel.waitingList = false;
                        panel.showInviteList();
                    } else {
                        panel.sourceChannel.printNotice(str[3] + " " + extra);
                    }

                    break;

                case 348:
                    if (channel.type != 0 && channel.waitingList) {
                        ChatCanvas.addException(channel, str[4]);
                    } else {
                        panel.sourceChannel.printNotice(str[3] + " " + str[4]);
                    }

                    break;

                case 349:
                    if (channel.waitingList) {
                        channel.exceptListLoaded = true;
                        channel.waitingList = false;
                        panel.showExceptionList();
                    } else {
                        panel.sourceChannel.printNotice(str[3] + " " + extra);
                    }

                    break;

                case 353:
                    // 353 names the channel in str[4], so the window is looked up again here
                    // rather than by str[3].
                    if (panel.channelNames.indexOf(str[4].toUpperCase()) == -1) {
                        channel = panel.sourceChannel;
                    } else {
                        channel = panel.getOrCreateChannel(str[4]);
                    }

                    if (channel.type == 0) {
                        channel.print("Пользователи на канале " + str[4] + ": " + extra);
                        return;
                    }

                    // Only the first 353 of a batch clears the window's names, since a long list
                    // arrives in several replies; 366 resets inNamesList.
                    if (!inNamesList) {
                        channel.clearNames();
                        inNamesList = true;
                    }

                    int flags;
                    String[] data = TextUtil.split(extra, " ");

                    for (int i = 0; i < data.length; i++) {
                        // Each entry's flag comes from the first of five prefix characters tested
                        // in this order, giving 16, 8, 4, 2 or 1, and 0 for a plain nick.
                        flags = 0;

                        if (data[i].indexOf(126) >= 0) {
                            flags = 16;
                        } else if (data[i].indexOf(38) >= 0) {
                            flags = 8;
                        } else if (data[i].indexOf(64) >= 0) {
                            flags = 4;
                        } else if (data[i].indexOf(37) >= 0) {
                            flags = 2;
                        } else if (data[i].indexOf(43) >= 0) {
                            flags = 1;
                        }

						// Leading characters are then removed one at a time while any of the five
						// characters still occurs in the entry. An existing entry with the same
						// nick is removed before the new one is added, so a repeated name is not
						// listed twice.
						while (data[i].indexOf(126)   >= 0 || data[i].indexOf(38)  >= 0 ||
						       data[i].indexOf(64)    >= 0 || data[i].indexOf('%') >= 0 ||
						       data[i].indexOf('+')   >= 0) {
                            data[i] = data[i].substring(1);
                        }

                        if (channel.containsName(data[i])) {
                            channel.removeName(data[i]);
                        }

                        channel.addName((char) flags, data[i]);
                    }

                    break;

                case 366:
                    if (channel.type == 0) {
                        channel.print("Конец списка ников канала " + str[3]);
                        return;
                    }

                    // 366 ends the batch: finishNames completes the list, and the next 353 starts
                    // a fresh one.
                    channel.finishNames();
                    inNamesList = false;
                    break;

                case 367:
                    if (channel.type != 0 && channel.waitingList) {
                        ChatCanvas.addBan(channel, str[4]);
                    } else {
                        panel.sourceChannel.printNotice(str[3] + " " + str[4]);
                    }

                    break;

                case 368:
                    if (channel.waitingList) {
                        channel.banListLoaded = true;
                        channel.waitingList = false;
                        panel.showBanList();
                    } else {
                        panel.sourceChannel.printNotice(str[3] + " " + extra);
                    }

                    break;

                case 372:
                case 375:
                    // MOTD start and body lines are printed unless hideServerMessages is set; 376,
                    // the end line, follows the same rule.
                    if (!settings.hideServerMessages) {
                        panel.sourceChannel.printNotice(extra);
                    }

                    break;

                case 376:
                    if (!settings.hideServerMessages) {
                        panel.sourceChannel.printNotice(extra);
                    }

                    break;

                case 431:
                case 432:
                case 433:
                case 436:
                    // For nickname errors, the first one retries with altNick when it is set, and
                    // identifies again if a NickServ password is set; later ones open the
                    // nick-change dialog. The text "Nickname is registered to someone else"
                    // triggers neither action. With no break, these codes also fall through to
                    // default and print the server text.
                    if (!extra.equals("Nickname is registered to someone else")) {
                        if (!nickRetried && !settings.altNick.trim().equals("")) {
                            lirc.lirc.writeLine("NICK " + settings.altNick);

                            if (!settings.nickServPassword.equals("")) {
                                lirc.lirc.writeLine("NickServ IDENTIFY " + settings.nickServPassword);
                            }

                            nickRetried = true;
                        } else {
                            panel.openNickChange();
                        }
                    }

                default:
                    // Other numerics print the parameters from str[3] up to the first one starting
                    // with ':', each followed by a space, then the trailing text. "srv 401 me bob
                    // :No such nick" prints "bob No such nick".
                    string1 = "";

                    for (colonPos = 3; colonPos < str.length && str[colonPos].charAt(0) != ':';
                         colonPos++) {
                        string1 = string1 + str[colonPos] + " ";
                    }

                    panel.sourceChannel.printNotice(string1 + extra);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Splits a nick!user@host prefix at the first '!': nr 0 gives the part before it and nr 1 the
     * part after it. Any other nr, or a prefix with no '!', returns the prefix unchanged. For
     * "bob!b@h", 0 gives "bob" and 1 gives "b@h".
     */
    private static String prefixPart(String prefix, int nr) {
        String ret = prefix;

        if (prefix.indexOf("!") > -1) {
            switch (nr) {
                case 0:
                    ret = prefix.substring(0, prefix.indexOf("!"));
                    break;
                case 1:
                    ret = prefix.substring(prefix.indexOf("!") + 1);
                    break;
            }
        }

        return ret;
    }
}
