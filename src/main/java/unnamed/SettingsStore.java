/*
 * Keeps an IRC client's settings as public fields and persists them in MIDP record stores. Global
 * options live in one store as a version record plus fixed-id records; each record is written
 * whole by one save method and read back by load in the same field order. Connection profiles live
 * in a second store whose record 1 is an index of names and record ids, kept in step with
 * profileRecordIds. Favorites are a sorted list saved as one record in a third store. load must
 * run before the profile methods because it builds profileRecordIds, and loadFavorites must run
 * before addFavorite or removeFavorite because it creates the list.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class SettingsStore {

  // Текущая настройка для соединения
  public String server, port, nick, altNick, realName, joinChannels, serverPassword;
  public String userName, nickServPassword, charset;
  public String profileName;

  // Список избранных
  public Vector favorites;

  // Настройки проекта

  public int currentProfile = -1;
  public String fingerReply = "", userInfoReply = "";
  public boolean autoReconnect = true;
  public boolean showJoins = true;
  public boolean showClock = true;
  public boolean logEnabled = false;
  public boolean showNickChanges = true;
  public boolean formatCommands = true;
  public boolean hidePingPong = true;
  public boolean hideServerMessages = false;
  public boolean invitesInCurrent = false;
  public boolean noticesInCurrent = false;
  public boolean whoisInCurrent = false;
  public boolean ctcpInCurrent = false;
  public int fontSize = Font.SIZE_SMALL;
  public int historyLimit = 100;
  public boolean keepAlive = false;
  public boolean rejoinOnKick = true;
  public boolean showAway = true;
  public boolean hideMotd = false;
  public boolean ignoreCtcp = false;
  public boolean fullScreen = true;
  public int awayInterval = 60;
  public String awayText = "[away]";
  public String actionFormat = "$me";
  public String nickFormat = "$b$nick$b, ";
  public String timestampFormat = "$c14[h:m:s]$c";
  public String quitMessage = "lirc v1.0";
  /**
   * The platform name is appended only when the system property is set. Once the messages record
   * exists, load replaces this default with the stored string.
   */
  public String versionReply = "lirc v1.0" +
          (System.getProperty("microedition.platform") == null ? "" :
            (" на " + System.getProperty("microedition.platform")));
  public String pingReply = "$pong";
  public String timeReply = "$time";
  public int pingInterval = 60;
  
  // Записи для хранения
  private static final String MAINSET = "lirc.cfg";
  /**
   * These ids are valid only because load adds six records, in order, to an empty store, which
   * gives them ids 1 to 6. Id 1 is also used as the index record of the profile store.
   */
  private static final int RECID_VERSION = 1;
  private static final int RECID_CURPROF = 2;
  private static final int RECID_MAINFLAGS = 3;
  private static final int RECID_FLAGSET1 = 4;
  private static final int RECID_FLAGSET3 = 6;

  /**
   * Record 1 of this store is the profile index: an int count, then for each profile its UTF name
   * and the int id of the record holding its fields.
   */
  private static final String PROFILESET = "lirc.prof";
  /**
   * Any other stored version, including a missing or unreadable record, wipes both the main store
   * and the profile store.
   */
  private static final String CURRENT_VERSION = "1.0";
  /**
   * Holds at most one record, which contains the whole favorites list.
   */
  private static final String MAINFAVORITES = "lircfav";

  /**
   * Entry i is the record id of profile i, in the same order as the names in the index record. It
   * stays null until loadProfileNames or updateProfileIndex runs.
   */
  private int[] profileRecordIds; // RecordStore index 1

  public final void load(){
    try {
      RecordStore rs = RecordStore.openRecordStore(MAINSET, true);

      String v;
      // A fresh or damaged store throws here, and the empty version then forces the reset below.
      try {
        byte[] rec = rs.getRecord(RECID_VERSION);
        ByteArrayInputStream bais = new ByteArrayInputStream(rec);
        DataInputStream dis = new DataInputStream(bais);
        v = dis.readUTF();
      } catch (Exception e){
        v = "";
      }

      if (!v.equals(CURRENT_VERSION)){
        // Формат не совпадает - создаём хранилище заново
        rs.closeRecordStore();
        try {
          RecordStore.deleteRecordStore(MAINSET);
          RecordStore.deleteRecordStore(PROFILESET);
        } catch (Exception te){
        }
        rs = RecordStore.openRecordStore(MAINSET, true);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        dos.writeUTF(CURRENT_VERSION);
        byte[] rec = baos.toByteArray();
        dos.close();
        // On the empty store these records get ids 1 to 6, matching the RECID constants. The save
        // methods call setRecord on those ids, so the records must already exist.
        rs.addRecord(rec, 0, rec.length);
        byte[] b = new byte[0];
        rs.addRecord(b, 0, b.length);
        rs.addRecord(b, 0, b.length);
        rs.addRecord(b, 0, b.length);
        rs.addRecord(b, 0, b.length);
        rs.addRecord(b, 0, b.length);

        // Fills the empty records with the current in-memory values, which are the field defaults
        // after a reset.
        saveCurrentProfile();

        saveSettings();

      } else {
        // Each record is read in exactly the order its save method writes. Changing one side
        // without the other shifts every later field.
        byte[] rec = rs.getRecord(RECID_CURPROF);
        ByteArrayInputStream bais = new ByteArrayInputStream(rec);
        DataInputStream dis = new DataInputStream(bais);
        currentProfile = dis.readInt();

        rec = rs.getRecord(RECID_MAINFLAGS);
        bais = new ByteArrayInputStream(rec);
        dis = new DataInputStream(bais);
        autoReconnect = dis.readBoolean();
        showJoins = dis.readBoolean();
        showNickChanges = dis.readBoolean();
        formatCommands = dis.readBoolean();
        showClock = dis.readBoolean();
        logEnabled = dis.readBoolean();
        hidePingPong = dis.readBoolean();
        hideServerMessages = dis.readBoolean();
        fullScreen = dis.readBoolean();
        invitesInCurrent = dis.readBoolean();
        noticesInCurrent = dis.readBoolean();
        whoisInCurrent = dis.readBoolean();
        ctcpInCurrent = dis.readBoolean();
        fontSize = dis.readInt();
        historyLimit = dis.readInt();
        actionFormat = dis.readUTF();
        nickFormat = dis.readUTF();
        timestampFormat = dis.readUTF();

        rec = rs.getRecord(RECID_FLAGSET1);
        bais = new ByteArrayInputStream(rec);
        dis = new DataInputStream(bais);
        keepAlive = dis.readBoolean();
        rejoinOnKick = dis.readBoolean();
        showAway = dis.readBoolean();
        hideMotd = dis.readBoolean();
        awayInterval = dis.readInt();
        awayText = dis.readUTF();
        quitMessage = dis.readUTF();

        rec = rs.getRecord(RECID_FLAGSET3);
        bais = new ByteArrayInputStream(rec);
        dis = new DataInputStream(bais);
        ignoreCtcp = dis.readBoolean();
        versionReply = dis.readUTF();
        pingReply = dis.readUTF();
        timeReply = dis.readUTF();
        fingerReply = dis.readUTF();
        userInfoReply = dis.readUTF();
        dis.close();
      }

      rs.closeRecordStore();
    } catch (Exception e){
      e.printStackTrace();
    }

    // These run even after a failure above. loadProfileNames must come first, because loadProfile
    // indexes into the profileRecordIds array it fills.
    loadProfileNames();
    loadProfile(currentProfile);
  }

  public final String[] loadProfileNames(){
    String[] r = null;
    try {
      RecordStore ps = RecordStore.openRecordStore(PROFILESET, true);

      // A new store gets its index record at id 1: four zero bytes, which readInt reads as a
      // profile count of 0.
      if (ps.getNumRecords() == 0){
        byte[] b = new byte[4];
        ps.addRecord(b, 0, b.length);
        ps.closeRecordStore();
        profileRecordIds = new int[0];
        r = new String[0];

      } else {

        byte[] rec = ps.getRecord(RECID_VERSION);
        ByteArrayInputStream bais = new ByteArrayInputStream(rec);
        DataInputStream dis = new DataInputStream(bais);
        // getRecord returns a copy of the bytes, so the store can be closed before parsing.
        ps.closeRecordStore();

        int profilesCount = dis.readInt();
        r = new String[profilesCount];
        profileRecordIds = new int[profilesCount];
        for (int i = 0; i < r.length; i++){
          r[i] = dis.readUTF();
          profileRecordIds[i] = dis.readInt();
        }
        dis.close();
      }

    } catch (Exception e){
      e.printStackTrace();
    }
    // Null if anything failed; otherwise the names are in the same order as profileRecordIds.
    return r;
  }

  public final void loadProfile(int index){
    // A negative index loads fixed defaults without touching storage.
    if (index < 0){
      // Используем настройки по умолчанию
      profileName = "Default";
      nick = "";
      altNick = "";
      server = "irc.vernet.eu.org";
      port = "6667";
      joinChannels = "";
      userName = "";
      realName = "lirc user";
      nickServPassword = "";
      serverPassword = "";
      charset = "Windows-1251";
      return;
    }
    // An index past the list leaves every profile field unchanged.
    if (index >= profileRecordIds.length) return;
    try {
      int id = profileRecordIds[index];
      RecordStore ps = RecordStore.openRecordStore(PROFILESET, false);
      if (id > 0){
        byte[] rec = ps.getRecord(id);
        ByteArrayInputStream bais = new ByteArrayInputStream(rec);
        DataInputStream dis = new DataInputStream(bais);

        // Read order must match the write order in saveProfile.
        profileName = dis.readUTF();
        nick = dis.readUTF();
        altNick = dis.readUTF();
        server = dis.readUTF();
        port = dis.readUTF();
        joinChannels = dis.readUTF();
        userName = dis.readUTF();
        realName = dis.readUTF();
        nickServPassword = dis.readUTF();
        serverPassword = dis.readUTF();
        charset = dis.readUTF();
      }
      ps.closeRecordStore();

    } catch (Exception e){
      e.printStackTrace();
    }
  }

  public final void addProfile(){
    // Passing the current length, one past the end, makes updateProfileIndex append an index entry
    // and an empty record, which saveProfile then fills.
    saveProfile(profileRecordIds.length);
  }

  public final void saveProfile(int index){
    try {
      RecordStore ps = RecordStore.openRecordStore(PROFILESET, false);
      // This must run before the write. For a rename it replaces the name in the index. For a new
      // index it appends an entry and sets profileRecordIds[index] to the id of the empty record
      // added there, which setRecord below then overwrites.
      updateProfileIndex(ps, index, profileName);

      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos);
      dos.writeUTF(profileName);
      dos.writeUTF(nick);
      dos.writeUTF(altNick);
      dos.writeUTF(server);
      dos.writeUTF(port);
      dos.writeUTF(joinChannels);
      dos.writeUTF(userName);
      dos.writeUTF(realName);
      dos.writeUTF(nickServPassword);
      dos.writeUTF(serverPassword);
      dos.writeUTF(charset);
      byte[] rec = baos.toByteArray();
      dos.close();
      ps.setRecord(profileRecordIds[index], rec, 0, rec.length);

      ps.closeRecordStore();
    } catch (Exception e){
      e.printStackTrace();
    }
  }

  public final void deleteProfile(int index){
    try {
      RecordStore ps = RecordStore.openRecordStore(PROFILESET, false);

      // The data record is deleted first. updateProfileIndex then drops the entry, shifts later
      // ones down and adjusts currentProfile; the new value reaches storage only through
      // saveCurrentProfile.
      ps.deleteRecord(profileRecordIds[index]);
      updateProfileIndex(ps, index, null);

      ps.closeRecordStore();
    } catch (Exception e){
      e.printStackTrace();
    }
  }

  // Переписывает список профилей: null - удаление, индекс за пределами - добавление, иначе переименование
  private void updateProfileIndex(RecordStore ps, int recno, String newProfileName) throws Exception {
    // The index is read and a full new copy is built in memory, then written back over record 1.
    byte[] rec = ps.getRecord(RECID_VERSION);
    ByteArrayInputStream bais = new ByteArrayInputStream(rec);
    DataInputStream dis = new DataInputStream(bais);
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(baos);

    String name;

    int lastProfile = dis.readInt();
    boolean add = false;

    // Three cases. A null name with an in-range index deletes and shrinks the count. An
    // out-of-range or negative index appends and grows it. An in-range name renames: the count and
    // array stay, and the loop rewrites each entry with its own id.
    if ((newProfileName == null) && (recno >= 0) && (recno < lastProfile)){
      --lastProfile;
      profileRecordIds = new int[lastProfile];

    } else {
      if ((recno < 0) || (recno >= lastProfile)){
        ++lastProfile;
        profileRecordIds = new int[lastProfile];
        add = true;

      } else {
        if (newProfileName == null){
          return;
        }
      }
    }

    dos.writeInt(lastProfile);
    int i = 0;
    // Example: deleting recno 1 from A(2), B(3), C(4) gives a count of 2. i=0 copies A; i=1 skips
    // B and copies C, so the ids become [2, 4].
    while (i < lastProfile){
      // When appending, the last slot belongs to the new entry, so copying stops once all old
      // entries are written.
      if ((i == lastProfile - 1) && (add)) break;
      if ((i == recno) && (newProfileName != null)){
        name = dis.readUTF();
        name = newProfileName;

        dos.writeUTF(name);
        profileRecordIds[i] = dis.readInt();
        dos.writeInt(profileRecordIds[i]);
      } else {
        if (i == recno){
          // Удаление: пропускаем запись, на её место встаёт следующая
          name = dis.readUTF();
          dis.readInt();
        }
        name = dis.readUTF();
        dos.writeUTF(name);
        profileRecordIds[i] = dis.readInt();
        dos.writeInt(profileRecordIds[i]);
      }
      ++i;
    }
    if (add){
      dos.writeUTF(newProfileName);
      // getNextRecordID is read before addRecord, so the stored id is the one the empty record
      // then receives.
      profileRecordIds[i] = ps.getNextRecordID();
      dos.writeInt(profileRecordIds[i]);
      byte[] b = new byte[0];
      ps.addRecord(b, 0, b.length);
    }

    rec = baos.toByteArray();
    dis.close(); dos.close();
    ps.setRecord(RECID_VERSION, rec, 0, rec.length);

    // Keeps the selection on the same profile when an earlier one is removed, and inside the
    // shortened list. Removing the only profile gives -1, which means defaults.
    if ((newProfileName == null) && (recno < currentProfile))
      currentProfile--;
    if (currentProfile >= profileRecordIds.length)
      currentProfile = profileRecordIds.length - 1;
  }

  public final void saveCurrentProfile(){
    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos);
      dos.writeInt(currentProfile);

      byte[] rec = baos.toByteArray();
      dos.close(); baos.close();

      // Record 2 exists only after load has created it; setRecord on a missing id throws, and the
      // exception is printed.
      RecordStore rs = RecordStore.openRecordStore(MAINSET, true);
      rs.setRecord(RECID_CURPROF, rec, 0, rec.length);
      rs.closeRecordStore();
    } catch (Exception e){
      e.printStackTrace();
    }
  }

  /**
   * Writes in the order load reads record 3: thirteen booleans, two ints, then three strings.
   */
  private void saveMainFlags(){
    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos);
      dos.writeBoolean(autoReconnect);
      dos.writeBoolean(showJoins);
      dos.writeBoolean(showNickChanges);
      dos.writeBoolean(formatCommands);
      dos.writeBoolean(showClock);
      dos.writeBoolean(logEnabled);
      dos.writeBoolean(hidePingPong);
      dos.writeBoolean(hideServerMessages);
      dos.writeBoolean(fullScreen);
      dos.writeBoolean(invitesInCurrent);
      dos.writeBoolean(noticesInCurrent);
      dos.writeBoolean(whoisInCurrent);
      dos.writeBoolean(ctcpInCurrent);
      dos.writeInt(fontSize);
      dos.writeInt(historyLimit);
      dos.writeUTF(actionFormat);
      dos.writeUTF(nickFormat);
      dos.writeUTF(timestampFormat);

      byte[] rec = baos.toByteArray();
      dos.close(); baos.close();

      RecordStore rs = RecordStore.openRecordStore(MAINSET, true);
      rs.setRecord(RECID_MAINFLAGS, rec, 0, rec.length);
      rs.closeRecordStore();
    } catch (Exception e){
      e.printStackTrace();
    }
  }

  /**
   * Writes in the order load reads record 4: four booleans, one int, then two strings.
   */
  private void saveExtraFlags(){
    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos);
      dos.writeBoolean(keepAlive);
      dos.writeBoolean(rejoinOnKick);
      dos.writeBoolean(showAway);
      dos.writeBoolean(hideMotd);
      dos.writeInt(awayInterval);
      dos.writeUTF(awayText);
      dos.writeUTF(quitMessage);

      byte[] rec = baos.toByteArray();
      dos.close(); baos.close();

      RecordStore rs = RecordStore.openRecordStore(MAINSET, true);
      rs.setRecord(RECID_FLAGSET1, rec, 0, rec.length);
      rs.closeRecordStore();
    } catch (Exception e){
      e.printStackTrace();
    }
  }

  /**
   * Writes in the order load reads record 6: one boolean, then five reply strings.
   */
  private void saveMessages(){
    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos);
      dos.writeBoolean(ignoreCtcp);
      dos.writeUTF(versionReply);
      dos.writeUTF(pingReply);
      dos.writeUTF(timeReply);
      dos.writeUTF(fingerReply);
      dos.writeUTF(userInfoReply);

      byte[] rec = baos.toByteArray();
      dos.close(); baos.close();

      RecordStore rs = RecordStore.openRecordStore(MAINSET, true);
      rs.setRecord(RECID_FLAGSET3, rec, 0, rec.length);
      rs.closeRecordStore();
    } catch (Exception e){
      e.printStackTrace();
    }
  }

  /**
   * Writes records 3, 4 and 6. currentProfile is not included; that needs saveCurrentProfile.
   */
  public final void saveSettings(){
    saveMainFlags();
    saveExtraFlags();
    saveMessages();
  }

  public final void loadFavorites(){
    // Читаем список избранного
    try {
      RecordStore rs = RecordStore.openRecordStore(MAINFAVORITES, true);
      // The list is replaced before reading, so a read failure leaves it empty or partly filled.
      favorites = new Vector();
      if (rs.getNumRecords() > 0){
        // The format is an int count followed by that many UTF lines.
        RecordEnumeration re = rs.enumerateRecords(null, null, false);
        // saveFavorites keeps exactly one record in this store, so the first enumerated record is
        // the whole list.
        byte[] b = re.nextRecord();
        ByteArrayInputStream bais = new ByteArrayInputStream(b);
        DataInputStream dis = new DataInputStream(bais);
        int count = dis.readInt();
        for (int i = 0; i < count; i++){
          favorites.addElement(dis.readUTF());
        }
        dis.close();
      }
      rs.closeRecordStore();
    } catch (Exception e){
      e.printStackTrace();
    }
  }

  private void saveFavorites(){
    // Записываем список избранных
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(baos);
    try {
      String s;
      int size = favorites.size();
      dos.writeInt(size);
      for (int i = 0; i < size; i++){
        s = (String)favorites.elementAt(i);
        dos.writeUTF(s);
      }
      dos.close(); baos.close();
      // Deleting and recreating the store leaves it with just the new record. If the delete
      // throws, for example because the store does not exist, nothing is written.
      RecordStore.deleteRecordStore(MAINFAVORITES);
      RecordStore rs = RecordStore.openRecordStore(MAINFAVORITES, true);
      byte[] b = baos.toByteArray();
      rs.addRecord(b, 0, b.length);
      rs.closeRecordStore();
    } catch (Exception e){
      e.printStackTrace();
    }
  }

  public final void addFavorite(String line){
    int i;

    // Добавляем в список избранного, сохраняя порядок сортировки
    int size = favorites.size();
    // Inserts before the first entry that compares greater under String.compareTo, which compares
    // char values and so is case-sensitive. Equal entries stay ahead, so duplicates are kept.
    // Example: with [a, c], adding b passes a and is inserted at 1, giving [a, b, c].
    for (i = 0; i < size; i++){
      if (line.compareTo((String)favorites.elementAt(i)) < 0){
        favorites.insertElementAt(line, i);
        break;
      }
    }
    // i equals size only when no entry compared greater, which includes an empty list, so the line
    // goes at the end.
    if (i == size)
      favorites.addElement(line);
    saveFavorites();
  }

  /**
   * removeElement drops only the first entry equal to line. The list is saved even when nothing
   * matched.
   */
  public final void removeFavorite(String line){
    // удаление

    favorites.removeElement(line);
    saveFavorites();
  }

}
