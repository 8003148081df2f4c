/*
 * Turns inbound replies, picked by numeric action code, into screen changes, dialogs and updates
 * of shared static state, and builds the outbound requests: tagged field packets sent by HTTP POST
 * through sendCommand, or request packets sent through sendRequest. Three parallel arrays
 * (actionCodes, actionVersions, actionPending) hold one entry per action. loadActionState must
 * fill them before any handler that indexes actionVersions or actionPending runs. applyRoomSync
 * compares them with the stamps the server sends and marks newer ones pending, sendPendingActions
 * requests those, and the room and label list replies store the new versions and persist them. The
 * device id, hall url, start info and a deferred update prompt are kept in record stores and read
 * back by the load methods.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**
 * Network protocol controller for the hall and room servers: builds outgoing
 * request packets, parses binary replies and dispatches them to screen and
 * dialog updates. Also keeps protocol state (action stamps, device id, hall
 * url, start info) in record stores.
 */
public final class RoomProtocol {

  /**
   * Parallel to actionVersions and actionPending, so index i in all three arrays describes one
   * action. With the default list {5, 3, 506, 13, 509, 511}, slot 2 is 506, slot 4 is 509 and slot
   * 5 is 511, and the fixed indices used elsewhere in the class rely on that order.
   */
  private static short[] actionCodes;
  private static int[] actionVersions;
  /**
   * Not persisted: loadActionState rebuilds it all false, and only applyRoomSync sets entries to
   * true.
   */
  private static boolean[] actionPending;
  /**
   * Record store names used with DataReader.saveRecords and loadRecords. Each store holds one
   * record, except the update prompt store, which is named in SettingsScreen.
   */
  private static String cmdStampKey = "QQRMS_cmdStamp";
  private static String uuidKey = "QQRMS_UUID";
  private static String hallVisitUrlKey = "HALL_VISIT_URL";
  private static String startInfoKey = "RMS_START_INFO";
  /**
   * Set by enterSeat before a negative index is clamped, so a retry in handleEnterResult reuses
   * the value the caller asked for.
   */
  public static short seatIndex = 0;
  public static short tableIndex = 0;
  /**
   * Counts automatic seat retries in handleEnterResult. It is reset to 0 on success and whenever a
   * final error is reported.
   */
  private static int retryCount = 0;

  // ------------------------------------------------------------------
  // public entry points
  // ------------------------------------------------------------------

  /**
   * Dispatch an inbound message based on its action code.
   *
   * @param action inbound action code
   * @param body   corresponding body object
   * @return true if handled
   */
  public static boolean dispatch(int action, Object body) {
    // Every listed code returns true even when decoding fails, because each handler swallows its
    // exceptions; only an unlisted code returns false.
    switch (action) {
      case 3: // login reply
        LoginScreen.onLoginReply(body);
        return true;
      case 19:
        {
          DataReader reader = (DataReader) body;
          try {
            // Fields are read by tag 0 to 3 in order, and the default argument fixes the type
            // read. Tags 1 and 3 are read only to move past them.
            byte kind = (byte) reader.read((short) 0, 0, true);
            reader.read(0, 1, true);
            String text = reader.read("", 2, true);
            reader.read("", 3, true);
            // Any kind other than 1 to 4 is consumed without a visible effect.
            switch (kind) {
              case 3:
                if (text != null) {
                  PopupDialog.showConfirm(text);
                }
                break;
              case 1:
              case 2:
                // Inside cases 1 and 2, kind selects between the forced-logout message and the
                // disconnect message; a non-empty server text replaces either one.
                String logoutMessage = kind == 1
                    ? "对不起,您的号码在别处登录,您被迫下线!"
                    : "网络连接已断开，请重新登录。";
                // The connection is closed and the login screen installed before the popup is
                // shown, so the message appears over the login screen.
                GameApp.getApp().closeConnection();
                GameApp.setCurrent(new LoginScreen());
                if (text != null && text.length() > 0) {
                  logoutMessage = text;
                }
                PopupDialog.showConfirm(logoutMessage);
                break;
              case 4:
                // This branch runs only for kind == 4, so the first choice of the conditional is
                // never taken.
                String duplicateMessage = kind == 1
                    ? "对不起,您的号码在别处登录,您被迫下线!"
                    : "您的号码可能有重复登录情况,建议退出游戏重新登录.";
                if (text != null && text.length() > 0) {
                  duplicateMessage = text;
                }
                // Set before the new HomeScreen is constructed, so the new screen starts with
                // login stage 100.
                HomeScreen.loginStage = 100;
                GameApp.setCurrent(new HomeScreen());
                System.out.println(new StringBuffer().append(
                    "MsgHandle.executeCallPlayerAction(),alStr=").append(duplicateMessage)
                    .toString());
                PopupDialog.showConfirm(duplicateMessage);
                break;
            }
          } catch (Exception ex) {
          }
          return true;
        }
      case 20:
      case 416:
        handleLatencyReport(body);
        return true;
      case 22:
        AchievementScreen.handleReply(body);
        return true;
      case 101:
        // Forced logout with no message: the connection is closed, the login screen is shown and
        // the logged-in flag is cleared.
        GameApp.getApp().closeConnection();
        GameApp.setCurrent(new LoginScreen());
        GameState.loggedIn = false;
        return true;
      case 136: // start game reply
        handleStartGame(body);
        return true;
      case 407: // enter table reply
        handleEnterResult(body);
        return true;
      case 504:
        EventDispatcher.handleResponse(body);
        return true;
      case 506: // room list
        handleRoomList(body);
        return true;
      case 509: // label list
        {
          try {
            // A non-zero token status means the reply failed, and the list is ignored.
            if (body instanceof Token && ((Token) body).status == 0) {
              Token token = (Token) body;
              DataReader reader = new DataReader(token.data);
              try {
                Vector names = new Vector();
                // A one-element prototype vector whose empty String tells the reader the element
                // type; the reader returns a new vector that replaces it.
                names.addElement(new String(""));
                Vector list = (Vector) reader.read(names, 0, true);
                int version = reader.read(0, 1, true);
                // The label list version goes into slot 4, which is 509 in the default list, and
                // is persisted by saveActionState below.
                actionVersions[4] = version;
                // The whole phrase array is replaced, so an empty list leaves
                // TableScreen.serverPhrases with zero entries.
                TableScreen.serverPhrases = new String[list.size()];
                for (int i = 0; i < list.size(); i++) {
                  TableScreen.serverPhrases[i] = (String) list.elementAt(i);
                }
                ChatScreen.updateSavedPhrases();
                saveActionState();
              } catch (Exception ex) {
              }
            }
          } catch (Exception ex) {
          }
          return true;
        }
      case 511:
      case 4123: // start info / server sync
        {
          try {
            Token token = (Token) body;
            // A body that is not a Token raises ClassCastException, which is swallowed, and
            // nothing is synced.
            handleSyncMessage(token.data);
          } catch (Exception ex) {
          }
          return true;
        }
      case 4097:
        {
          try {
            DataReader dis = (DataReader) body;
            // The two leading shorts are skipped; only the first of the three strings is used.
            dis.readShort();
            dis.readShort();
            String message = dis.readUTF();
            dis.readUTF();
            dis.readUTF();
            // An empty or missing message leaves the previous GameState.serverMessage in place.
            if (message != null && message.length() > 0) {
              GameState.serverMessage = message;
            }
          } catch (Exception ex) {
          }
          return true;
        }
      case 4099: // advertisement config
        handleAdConfig(body);
        return true;
      case 4104:
        handleRoomList(body);
        return true;
      // Acknowledged as handled with no further action.
      case 4108:
        return true;
      case 4110: // device id assignment
        {
          try {
            DataReader dis = (DataReader) body;
            dis.readShort();
            dis.readShort();
            String deviceId = dis.readUTF();
            // An empty id keeps the current GameHall.deviceId, but saveDeviceId still runs and
            // persists whatever id is current.
            if (deviceId != null && deviceId.length() > 0) {
              GameHall.deviceId = deviceId;
            }
            saveDeviceId();
          } catch (Exception ex) {
          }
          // Runs even when decoding failed, so the pending actions are still requested with the id
          // already known.
          sendPendingActions();
          return true;
        }
    }
    return false;
  }

  // ------------------------------------------------------------------
  // Sending-side packet assembly helpers
  // ------------------------------------------------------------------

  /**
   * Sends the start-info request carrying the locally stored action stamps.
   */
  public static void sendStartInfoRequest() {
    try {
      // The inner payload holds the three stored stamps as (id, version) pairs, with ids relative
      // to 500: 509 becomes 9 with slot 4, 511 becomes 11 with slot 5, and 506 becomes 6 with slot
      // 2. A class at tag 1 with service type, network type and APN name follows, then ints at
      // tags 2 and 3.
      DataWriter payloadWriter = new DataWriter();
      Object[][] stamps = {
          { new Short((short) (509 - 500)), new Integer(actionVersions[4]) },
          { new Short((short) (511 - 500)), new Integer(actionVersions[5]) },
          { new Short((short) (506 - 500)), new Integer(actionVersions[2]) },
      };
      // Tag type 9 opens a list whose size follows; each element is wrapped in a type 10 start and
      // a type 11 end marker.
      payloadWriter.writeTag( (byte) 9, 0); // list
      payloadWriter.writeInt(stamps.length, 0);
      for (int j = 0; j < stamps.length; j++) {
        payloadWriter.writeTag( (byte) 10, 0); // class start
        payloadWriter.writeObject(stamps[j][0], 0);
        payloadWriter.writeObject(stamps[j][1], 1);
        payloadWriter.writeTag( (byte) 11, 0); // class end
      }
      payloadWriter.writeTag( (byte) 10, 1); // class start
      payloadWriter.writeInt(GameHall.serviceType, 0);
      payloadWriter.writeObject(GameHall.networkType, 1);
      payloadWriter.writeObject(GameHall.apnName, 2);
      payloadWriter.writeTag( (byte) 11, 0); // class end
      payloadWriter.writeInt(0, 2);
      payloadWriter.writeInt(GameHall.flagValue, 3);
      // The payload bytes become the single action in the outer list, with id 11 (511 − 500).
      Object[][] actions = {
          { new Short((short) (511 - 500)), payloadWriter.toByteArray() },
      };
      // The outer envelope writes header fields at tags 0 to 8 and the action list at tag 9. This
      // is the same layout writeRecordBody and RoomInfoPacket produce for the other hall requests.
      DataWriter dos = new DataWriter();
      dos.writeShort(GameHall.channelType, 0);
      dos.writeInt(10002, 1);
      dos.writeByte(GameHall.protocolVersion, 2);
      dos.writeObject(GameHall.appId, 3);
      dos.writeObject(GameHall.deviceId, 4);
      dos.writeObject(GameHall.platformName, 5);
      dos.writeObject("240_320", 6);
      // accountId is narrowed to int, so only its low 32 bits are sent.
      dos.writeInt( (int) GameApp.config.accountId, 7);
      dos.writeInt(1002, 8);
      dos.writeTag( (byte) 9, 9); // list
      dos.writeInt(actions.length, 0);
      for (int j = 0; j < actions.length; j++) {
        dos.writeTag( (byte) 10, 0); // class start
        dos.writeObject(actions[j][0], 0);
        dos.writeObject(actions[j][1], 1);
        dos.writeTag( (byte) 11, 0); // class end
      }
      // Request type 11 is posted to GameHall.gameUrl. If any write throws, the exception is
      // swallowed and nothing is sent.
      HttpMessage httpRequest = new HttpMessage((short) (511 - 500),
          GameHall.gameUrl, dos.toByteArray(), null);
      httpRequest.method = "POST";
      GameApp.getApp().sendCommand(httpRequest);
    }
    catch (Exception ex) {
    }
  }

  /**
   * Writes the common request envelope into dos: header fields at tags 0 to 8, then at tag 9 a
   * list of classes each holding an action id and its payload bytes. An exception stops writing
   * silently and leaves dos partly filled.
   */
  private static void writeRecordBody(DataWriter dos, short channelType, int version,
                                      byte protocolVersion, String appId,
                                      String deviceId, String platformName,
                                      String screenSize, long accountId,
                                      int gameId, short[] actionIds,
                                      byte[][] actionData) {
    try {
      dos.writeShort(channelType, 0);
      dos.writeInt(10002, 1);
      dos.writeByte(protocolVersion, 2);
      dos.writeObject(appId, 3);
      dos.writeObject(deviceId, 4);
      dos.writeObject(platformName, 5);
      dos.writeObject(screenSize, 6);
      dos.writeInt( (int) accountId, 7);
      dos.writeInt(1002, 8);
      // A null actionIds array writes a list of size zero; actionData must have at least as many
      // entries as actionIds.
      int actionCount = actionIds == null ? 0 : actionIds.length;
      dos.writeTag( (byte) 9, 9);
      dos.writeInt(actionCount, 0);
      for (int i = 0; i < actionCount; i++) {
        dos.writeTag( (byte) 10, 0);
        dos.writeShort(actionIds[i], 0);
        dos.writeObject(actionData[i], 1);
        dos.writeTag( (byte) 11, 0);
      }
    }
    catch (Exception ex) {
    }
  }

  // ------------------------------------------------------------------
  // Persistence: update record / action version bookkeeping
  // ------------------------------------------------------------------

  /** Asks the user whether to update; state 1 means the version is too old. */
  private static void showUpdateDialog(String updateUrl, int updateState) {
    // Hides the loading dialog first so the prompt is not hidden behind it. yesText and quitText,
    // together with the url, go to the DialogCommand, while noText does not.
    GameApp.hideLoading();
    RichTextLabel yesText = new RichTextLabel("是");
    RichTextLabel noText = new RichTextLabel("否");
    RichTextLabel quitText = new RichTextLabel("否");
    PopupDialog dialog = new PopupDialog(new DialogCommand(yesText, updateUrl, quitText),
                                   yesText);
    // In state 1 both the right command and the back command are quitText. In state 2 the right
    // command is noText, which is not wired to the DialogCommand.
    dialog.setCommands(yesText, updateState == 1 ? quitText : noText);
    if (updateState == 1) {
      dialog.backCommand = quitText;
      // the left command passes value on, so 否 reaches DialogCommand and quits
      dialog.value = quitText;
    }
    // The question text differs by state: state 1 says the version is too old, any other state
    // says a new version was found.
    dialog.createEditor(
        updateState == 1 ? "您的版本太旧，是否立即更新?" : "发现新版本，是否立即更新?");
    dialog.setOwner(GameApp.getApp());
  }

  public static boolean showSavedUpdatePrompt() {
    // The store is expected to hold four string records: id, build, update url and update state,
    // in the order applyRoomSync writes them.
    byte[][] records = DataReader.loadRecords(SettingsScreen.updateKey);
    if ( (records != null) && (records.length > 0)) {
      String storedId = new String(records[0]);
      String storedBuild = new String(records[1]);
      String updateUrl = new String(records[2]);
      String storedState = new String(records[3]);
      // the stored update prompt belongs to this build
      if ("10002".equals(storedId) && "build0031".equals(storedBuild)) {
        // The stored state string is parsed back to 1 or 2 and passed to showUpdateDialog.
        showUpdateDialog(updateUrl, Integer.parseInt(storedState));
        try {
          // The store is deleted after showing, so a saved prompt appears on one start only. On a
          // mismatch it is kept and false is returned.
          RecordStore.deleteRecordStore(SettingsScreen.updateKey);
        }
        catch (Throwable ex) {
        }
        return true;
      }
    }
    return false;
  }

  private static void saveActionState() {
    // Both arrays are serialised into a single record. The -1 and type arguments here must match
    // the ones loadActionState passes to ResourceTable.readArray, or loading fails.
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(baos);
    try {
      DataReader.writeObject(dos, actionCodes, -1, 2);
      DataReader.writeObject(dos, actionVersions, -1, 1);
    }
    catch (Exception de) {
    }
    byte[][] records = { baos.toByteArray()};
    DataReader.saveRecords(cmdStampKey, records);
  }

  public static void loadActionState() {
    // If the stored record is missing or the codes fail to decode, the defaults below are used.
    // actionPending always starts all false.
    byte[][] records = DataReader.loadRecords(cmdStampKey);
    if ( (records != null) && (records.length > 0)) {
      ByteArrayInputStream bais = new ByteArrayInputStream(records[0]);
      DataInputStream dis = new DataInputStream(bais);
      try {
        actionCodes = (short[]) ResourceTable.readArray(dis, -1, 2);
        actionVersions = (int[]) ResourceTable.readArray(dis, -1, 1);
        actionPending = new boolean[actionCodes.length];
      }
      catch (Exception de) {
      }
    }
    if (actionCodes == null) {
      // Default action list with every version zero, so the first server sync marks every known
      // action that has a positive stamp as pending.
      actionCodes = new short[] {5, 3, 506, 13, 509, 511};
      actionVersions = new int[actionCodes.length];
      actionPending = new boolean[actionCodes.length];
    }
  }

  // ------------------------------------------------------------------
  // Device id, hall url and start info persistence
  // ------------------------------------------------------------------

  private static void saveDeviceId() {
    // If deviceId is null, writeUTF throws and the exception is swallowed, so an empty record is
    // saved. loadDeviceId then fails to read it and keeps the current id.
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(baos);
    try {
      dos.writeUTF(GameHall.deviceId);
    }
    catch (Exception de) {
    }
    byte[][] records = {baos.toByteArray()};
    DataReader.saveRecords(uuidKey, records);
  }

  public static void loadDeviceId() {
    // Reads the first record only; a decode failure leaves GameHall.deviceId as it was.
    byte[][] records = DataReader.loadRecords(uuidKey);
    if ( (records != null) && (records.length > 0)) {
      ByteArrayInputStream bais = new ByteArrayInputStream(records[0]);
      DataInputStream dis = new DataInputStream(bais);
      try {
        GameHall.deviceId = dis.readUTF();
      }
      catch (Exception de) {
        return;
      }
    }
  }

  public static void loadHallVisitUrl() {
    // Restores GameHall.gameUrl from the value applyRoomSync stores when the server url changes;
    // an absent or unreadable record leaves gameUrl unchanged.
    byte[][] records = DataReader.loadRecords(hallVisitUrlKey);
    if ( (records != null) && (records.length > 0)) {
      ByteArrayInputStream bais = new ByteArrayInputStream(records[0]);
      DataInputStream dis = new DataInputStream(bais);
      try {
        GameHall.gameUrl = dis.readUTF();
      }
      catch (Exception de) {
        return;
      }
    }
  }

  public static void loadStartInfo() {
    // The read order must follow what applyRoomSync writes: two ints, then seven UTF strings, of
    // which only the second becomes GameHall.gameUrl, then a final value. A failure partway
    // returns after the fields already assigned.
    byte[][] curStartInfo = DataReader.loadRecords(startInfoKey);
    if ( (curStartInfo != null) && (curStartInfo.length > 0)) {
      ByteArrayInputStream bais = new ByteArrayInputStream(curStartInfo[0]);
      DataInputStream dis = new DataInputStream(bais);
      try {
        GameState.minVersion = dis.readInt();
        GameState.latestVersion = dis.readInt();
        dis.readUTF();
        GameHall.gameUrl = dis.readUTF();
        dis.readUTF();
        dis.readUTF();
        dis.readUTF();
        dis.readUTF();
        dis.readUTF();
        dis.readInt();
      }
      catch (Exception de) {
        return;
      }
    }
  }

  // ------------------------------------------------------------------
  // Command body builders
  // ------------------------------------------------------------------
  private static byte[] buildCommandBytes(short actionId, int value) {
    // Builds a full hall request with one action: the value written as an int at tag 0, wrapped in
    // a ByteRecord whose requestType is actionId, inside the standard envelope header.
    DataWriter requestWriter = new DataWriter();
    DataWriter payloadWriter = new DataWriter();
    try {
      try {
        // A failure here is only printed, and the request goes on with an empty payload.
        payloadWriter.writeInt(value, 0);
      }
      catch (Exception ex) {
        ex.printStackTrace();
      }
      ByteRecord record = new ByteRecord();
      record.requestType = actionId;
      record.body = payloadWriter.toByteArray();
      Vector records = new Vector();
      records.addElement(record);
      RoomInfoPacket header = new RoomInfoPacket();
      header.channelType = GameHall.channelType;
      header.sessionId = 10002;
      header.protocolVersion = GameHall.protocolVersion;
      header.appId = GameHall.appId;
      header.deviceId = GameHall.deviceId;
      header.platformName = GameHall.platformName;
      header.screenSize = "240_320";
      header.accountId = GameApp.config.accountId;
      header.gameId = 1002;
      header.requests = records;
      header.writeTo(requestWriter);
      return requestWriter.toByteArray();
    }
    catch (Exception ex) {
      // Callers treat null as "do not send".
      return null;
    }
  }

  /** Sends the requests whose server-side stamp is newer than the stored one. */
  private static void sendPendingActions() {
    // Only pending entries for 506 and 509 produce requests. For 506 the action id is 6 and the
    // value is the stored room version in slot 2; for 509 the id is 9 and the value is a fixed 3.
    // Both are posted to GameHall.defaultUrl.
    try {
      for (int i = 0; i < (actionPending != null ? actionPending.length : 0); i++) {
        if (actionPending[i]) {
          byte[] roomBytes;
          if (actionCodes[i] == 506 && (roomBytes = buildCommandBytes(
              (short) (actionCodes[i] - 500), actionVersions[2])) != null) {
            HttpMessage httpRequest = new HttpMessage((short) (506 - 500),
                GameHall.defaultUrl, roomBytes, null);
            httpRequest.method = "POST";
            GameApp.getApp().sendCommand(httpRequest);
          }
          byte[] labelBytes;
          if (actionCodes[i] == 509 && (labelBytes = buildCommandBytes(
              (short) (actionCodes[i] - 500), 3)) != null) {
            HttpMessage httpRequest = new HttpMessage((short) (509 - 500),
                GameHall.defaultUrl, labelBytes, null);
            httpRequest.method = "POST";
            GameApp.getApp().sendCommand(httpRequest);
          }
        }
      }
    }
    catch (Exception ex) {
    }
  }

  // ------------------------------------------------------------------
  // Room list and advertisements
  // ------------------------------------------------------------------

  private static void handleRoomList(Object body) {
    // A failed status leaves the room list and the stored version unchanged. Any other decode
    // error still replaces the room list with the entries collected so far and persists the action
    // state.
    Token token = (Token) body;
    // A non-zero token status leaves the room list and stored version unchanged.
    if (token.status != 0) {
      return;
    }
    Vector roomList = new Vector();
    DataReader reader = new DataReader(token.data);
    try {
      // Field 0 must be present before its header is read. The header's first int is the type tag,
      // and only a list (9) is accepted.
      if (!reader.hasField(0)) {
        throw new GameException("isRequire_221 field not exist...");
      }
      int[] header = new int[2];
      reader.readHeader(header);
      switch (header[0]) {
        case 9: // list
          int roomCount = reader.readInt(0, true);
          // A negative size is rejected before the array is allocated.
          if (roomCount < 0) {
            throw new GameException(
                new StringBuffer().append("iSize_222 invalid: ").append(
                roomCount).toString());
          }
          ConnectionParams[] rooms = new ConnectionParams[roomCount];
          for (int i = 0; i < roomCount; i++) {
            // A failure inside one element is printed and the loop goes on, appending that element
            // as it stands, which may be null if its header failed. The list therefore always has
            // roomCount entries when the loop completes.
            try {
              if (!reader.hasField(0)) {
                throw new GameException(
                    "isRequire_222 field not exist.");
              }
              int[] elementHeader = new int[2];
              reader.readHeader(elementHeader);
              if (elementHeader[0] != 10) {
                throw new GameException("type mismatch.");
              }
              rooms[i] = new ConnectionParams();
              rooms[i].roomId = reader.readByteField(0, true);
              rooms[i].label = reader.readString(1, true);
              rooms[i].prefix = reader.readString(2, true);
              rooms[i].suffix = reader.readString(3, true);
              // Field 4 is read only to keep the reader in step, and its value is dropped.
              reader.readInt(4, true);
              rooms[i].tag = reader.readString(5, true);
              rooms[i].flags = reader.readInt(6, true);
              reader.endMessage();
            }
            catch (Exception ex) {
              ex.printStackTrace();
            }
            roomList.addElement(rooms[i]);
          }
          // Tag 1 carries the room list version, stored in slot 2 (506 in the default list). Tag 2
          // is read and ignored.
          int roomVersion = reader.readInt(1, true);
          actionVersions[2] = roomVersion;
          reader.readInt(2, true);
          break;
        default:
          throw new GameException("type mismatch.");
      }
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    RoomList.setRooms(roomList);
    // Flags the home screen to pick up the new list, then persists the new version.
    HomeScreen.roomsChanged = true;
    saveActionState();
  }

  private static void handleAdConfig(Object body) {
    try {
      // Two leading shorts are skipped, then a count and five fields per ad. Position and sequence
      // are read but kept only in local arrays. A negative count throws
      // NegativeArraySizeException, which is caught, so nothing is stored.
      DataReader dis = (DataReader) body;
      dis.readShort();
      dis.readShort();
      short count = dis.readShort();
      short[] adPos = new short[count];
      short[] adSeq = new short[count];
      String[] adTitle = new String[count];
      String[] adDesc = new String[count];
      String[] adUrl = new String[count];
      for (int i = 0; i < count; i++) {
        adPos[i] = dis.readShort();
        adSeq[i] = dis.readShort();
        adTitle[i] = dis.readUTF();
        adDesc[i] = dis.readUTF();
        String link = dis.readUTF();
        String url = "";
        if (link != null && link.trim().length() > 0) {
          // keep only the part starting at the link
          String lowerLink = link.toLowerCase();
          int index = lowerLink.indexOf("http://");
          if (index != -1) {
            url = link.substring(index);
          }
          else {
            url = link;
          }
        }
        adUrl[i] = url;
      }
      // The three arrays are replaced together and saved only when every ad decoded, because any
      // exception skips these lines.
      HomeScreen.adExtras = adDesc;
      HomeScreen.adLinks = adUrl;
      HomeScreen.adTitles = adTitle;
      HomeScreen.saveAdConfig();
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  public static void sendUsageReport(String msg) {
    // The report is nested three times: the message bytes at tag 0, then action 508 with those
    // bytes at tag 1, then that block as the payload of action id 508 in the envelope. The HTTP
    // request type is 8 (508 − 500).
    try {
      short[] actionIds = new short[1];
      // The placeholder one-byte array is replaced below by the encoded action.
      byte[][] actionData = new byte[1][1];
      actionIds[0] = 508;
      DataWriter reportWriter = new DataWriter();
      // getBytes() uses the platform's default charset.
      byte[] msgBytes = msg.getBytes();
      try {
        reportWriter.writeObject(msgBytes, 0);
      }
      catch (Exception de) {
      }
      DataWriter actionWriter = new DataWriter();
      byte[] msgData = reportWriter.toByteArray();
      try {
        actionWriter.writeShort((short) 508, 0);
        actionWriter.writeObject(msgData, 1);
      }
      catch (Exception de) {
      }
      actionData[0] = actionWriter.toByteArray();
      DataWriter dos = new DataWriter();
      writeRecordBody(dos, GameHall.channelType,
                           10002,
                           GameHall.protocolVersion,
                           GameHall.appId,
                           GameHall.deviceId,
                           GameHall.platformName, "240_320",
                           GameApp.config.accountId,
                           1002, actionIds, actionData);
      HttpMessage httpRequest = new HttpMessage((short) (508 - 500),
          GameHall.gameUrl, dos.toByteArray(), null);
      httpRequest.method = "POST";
      GameApp.getApp().sendCommand(httpRequest);
    }
    catch (Exception ex) {
    }
  }

  // ------------------------------------------------------------------
  // Time sync / ping
  // ------------------------------------------------------------------

  private static void handleLatencyReport(Object body) {
    DataReader reader = (DataReader) body;
    // Reads a time id, a delay and a list of player ids, then echoes the time id and delay back
    // through sendTimeReport.
    try {
      int timeId = reader.read(0, 0, true);
      int delay = reader.read(0, 1, true);
      Vector players = new Vector();
      // A prototype element that tells the reader to decode PlayerId entries.
      players.addElement(new PlayerId());
      players = (Vector) reader.read(players, 2, true);
      short count = (short) players.size();
      try {
        // An empty player list leaves the previous rankTable in place. Otherwise each row holds an
        // account id at index 0 and a server id at index 1.
        if (count > 0) {
          TableScreen.rankTable = new long[count][2];
          for (int j = 0; j < count; j++) {
            TableScreen.rankTable[j][0] = ((PlayerId) players.elementAt(j)).accountId;
            TableScreen.rankTable[j][1] = ((PlayerId) players.elementAt(j)).serverId;
          }
        }
      }
      catch (Exception e) {
      }
      long startTime = System.currentTimeMillis();
      long endTime = System.currentTimeMillis();
      try {
        // These two clock reads are back to back, so the measured delay is always about zero; the
        // value reported is delay from the request.
        Integer.parseInt(Long.toString(endTime - startTime));
      }
      catch (Exception ex) {
      }
      sendTimeReport(timeId, delay);
    }
    catch (Exception ex) {
    }
  }

  private static void sendTimeReport(int timeId, int delay) {
    // Request type 20 with the time id at tag 0 and the delay at tag 1, sent through the packet
    // channel rather than HTTP.
    ItemListData hRequest = UiHelper.createRequest(GameApp.config.accountId);
    DataWriter dos = new DataWriter();
    try {
      dos.writeInt(timeId, 0);
      dos.writeInt(delay, 1);
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    byte[] packetBytes = UiHelper.addRequest((short) 20, hRequest, dos);
    GameApp.getApp().sendRequest(packetBytes);
  }

  // ------------------------------------------------------------------
  // Seat entry at a given table
  // ------------------------------------------------------------------

  /** Requests a seat and shows a waiting dialog; mode 4 means changing table. */
  public static void enterSeat(short mode, short index) {
    // The unclamped index is kept for retries, while the packet carries 0 for a negative index.
    // For example, −1 is stored in seatIndex and sent as 0.
    seatIndex = index;
    if (index < 0) {
      index = 0;
    }
    ItemListData hRequest = UiHelper.createRequest(GameApp.config.accountId);
    DataWriter dos = new DataWriter();
    try {
      // Five shorts in request type 8: the seat index at tag 0, three zeros, and the mode at tag
      // 4.
      dos.writeShort(index, 0);
      dos.writeShort((short) 0, 1);
      dos.writeShort((short) 0, 2);
      dos.writeShort((short) 0, 3);
      dos.writeShort(mode, 4);
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    byte[] packetBytes = UiHelper.addRequest((short) 8, hRequest, dos);
    GameApp.getApp().sendRequest(packetBytes);
    Event animation = LoadingScreen.loadAnimation();
    String prompt;
    // Mode 4 marks a table change, and only the prompt text depends on it.
    if (mode == 4) {
      prompt = "正在换桌，请稍候...";
    }
    else {
      prompt = "正在进入游戏，请稍候...";
    }
    PopupDialog dialog = GameApp.showLoading(prompt);
    // The dialog is made taller by the animation's height, and the animation is centred
    // horizontally 15 px above the bottom edge. For example, a 200 px wide dialog and a 40 px
    // animation give x = 80.
    dialog.setSize(dialog.getWidth(), dialog.getHeight() + animation.getHeight());
    // 60 second timeout
    dialog.expired = false;
    dialog.timeoutMillis = 60000L;
    dialog.startTime = System.currentTimeMillis();
    dialog.setOwner(AppManager.getCurrentScreen());
    animation.setPosition( (dialog.getWidth() - animation.getWidth()) / 2,
                     dialog.getHeight() - animation.getHeight() - 15);
    dialog.addChild(animation);
    // The timer is attached to the dialog as a child with a MenuListener on that dialog.
    TimedAnimator timer = new TimedAnimator();
    timer.setListener(new MenuListener(dialog));
    timer.schedule(5000, 1);
    dialog.addChild(timer);
  }

  // ------------------------------------------------------------------
  // Enter table reply
  // ------------------------------------------------------------------

  public static void handleEnterResult(Object o) {
    DataReader reader = (DataReader) o;
    try {
      // A default of −999 keeps a missing result field from looking like success (0) or 10000.
      short result = reader.read( (short) -999, 0, true);
      short roomId = reader.read( (short) 0, 1, true);
      short rank = reader.read( (short) 0, 2, true);
      short currentSeat = reader.read( (short) 0, 3, true);
      String message = reader.read("", 4, true);
      ListPacket seatList = (ListPacket) reader.read(new ListPacket(), 5, true);
      GameIcon[] seats = null;
      // seats stays null when the reply lists no seats, and that null is passed on to enterTable.
      if (seatList.records.size() > 0) {
        seats = new GameIcon[seatList.records.size()];
        for (int i = 0; i < seatList.records.size(); i++) {
          seats[i] = UiHelper.toRecordView(
              (SeatRecord) seatList.records.elementAt(i));
        }
      }
      // Any result other than 0 or 10000 is a refusal. If a table screen is mid-game, the reply is
      // dropped with no message. Otherwise any table screen is replaced by the home screen and a
      // message for the code is shown.
      if (result != 0 && result != 10000) {
        GameApp.hideLoading();
        TableScreen current = GameApp.findTable(GameApp.getCurrentScreen());
        if (current != null) {
          if (current.isInGame()) {
            return;
          }
          GameApp.setCurrent(new HomeScreen(false));
        }
        switch (result) {
          case 4:
          case 10031:
            PopupDialog.showConfirm("房间已满，无法进入!");
            return;
          case 5:
            PopupDialog.showConfirm("游戏币太少,不能进入房间!");
            return;
          case 6:
            PopupDialog.showConfirm("房间号无效!");
            return;
          case 7:
          case 10016:
            PopupDialog.showConfirm("指定座位已有人，请重试!");
            return;
          case 8:
            PopupDialog.showConfirm("指定座位号无效，请重试!");
            return;
          case 9:
          case 10017:
            PopupDialog.showConfirm("桌子被锁定，key无效!");
            return;
          case 10:
            // the server's own message, if any
            if (message.length() != 0) {
              PopupDialog.showConfirm(message);
              return;
            }
            // Code 10 with an empty server message, like codes 10018 to 10022, breaks out of the
            // switch to the shared message after it.
            break;
          case 12:
          case 10032:
            PopupDialog.showConfirm("桌子已满 ，请重试!");
            return;
          case 21:
            PopupDialog.showConfirm("坐下超时 ，请重试!");
            return;
          case 103:
            PopupDialog.showConfirm("进入分区失败，请重新坐下!");
            return;
          case 106:
            PopupDialog.showConfirm("游戏已开始，请重新坐下!");
            return;
          case 308:
            PopupDialog.showConfirm("专区房间已满!");
            return;
          case 309:
            PopupDialog.showConfirm("专区内找不到房间!");
            return;
          case 310:
          case 311:
            PopupDialog.showConfirm("坐下失败,请重试!");
            return;
          case 10015:
            PopupDialog.showConfirm("坐下时，指定的座位号非法!");
            return;
          case 10018:
          case 10019:
          case 10020:
          case 10021:
          case 10022:
            break;
          case 10023:
          case 10024:
          case 10025:
          case 10026:
          case 10027:
            PopupDialog.showConfirm("桌上其他玩家不符合条件，请重试!");
            return;
          case 10043:
            PopupDialog.showConfirm("系统错误!");
            return;
          case 10075:
            PopupDialog.showConfirm("桌子其他玩家拒绝 ，原因：被加入黑名单!");
            return;
          // Codes not listed get a generic retry message.
          default:
            PopupDialog.showConfirm("坐下失败，请重试!");
            return;
        }
        PopupDialog.showConfirm(
            "\u684c\u5b50\u5176\u4ed6\u73a9\u5bb6\u62d2\u7edd \uff0c\u8bf7\u91cd\u8bd5!");
        return;
      }
      short tableNo = tableIndex;
      String tableName = TableScreen.tableName;
      String roomName = TableScreen.roomName;
      // The waiting flag is cleared, and the suspended state is read before hideLoading runs.
      GameState.waitingSeat = false;
      boolean inactive = GameApp.isSuspended();
      GameApp.hideLoading();
      if (result != 0) {
        if (result != 30 && result != 106) {
          String error;
          // A code not listed here gets the generic text with the code appended, such as "…:"
          // followed by the code and ")".
          switch (result) {
            case 31:
              error = "\u623f\u95f4\u5df2\u6ee1\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\u5206\u533a\u8fdb\u5165\u6216\u7a0d\u540e\u518d\u8bd5.";
              break;
            case 32:
              error = "\u6ca1\u6709\u627e\u5230\u7a7a\u684c\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\u5206\u533a\u8fdb\u5165\u6216\u7a0d\u540e\u518d\u8bd5.";
              break;
            case 42:
              error = "\u8fdb\u5165\u8d85\u65f6\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\u5206\u533a\u8fdb\u5165\u6216\u7a0d\u540e\u518d\u8bd5.";
              break;
            case 43:
              error = "\u7cfb\u7edf\u9519\u8bef\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\u5206\u533a\u8fdb\u5165\u6216\u7a0d\u540e\u518d\u8bd5.";
              break;
            case 65:
              error = "\u901f\u914d\u5931\u8d25\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\u5206\u533a\u8fdb\u5165\u6216\u7a0d\u540e\u518d\u8bd5.";
              break;
            case 86:
              error = "\u901f\u914d\u5931\u8d25\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\u5206\u533a\u8fdb\u5165\u6216\u7a0d\u540e\u518d\u8bd5.";
              break;
            case 92:
              error = "\u901f\u914d\u5931\u8d25\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\u5206\u533a\u8fdb\u5165\u6216\u7a0d\u540e\u518d\u8bd5.";
              break;
            case 103:
              error = "\u6240\u9009\u5206\u533a\u5df2\u6ee1\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\u5206\u533a\u8fdb\u5165\u6216\u7a0d\u540e\u518d\u8bd5.";
              break;
            case 104:
              error = "\u901f\u914d\u5931\u8d25\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\u5206\u533a\u8fdb\u5165\u6216\u7a0d\u540e\u518d\u8bd5.";
              break;
            default:
              error = new StringBuffer()
                  .append("\u7531\u4e8e\u7f51\u7edc\u95ee\u9898\u901f\u914d\u5931\u8d25,\u8bf7\u7a0d\u540e\u518d\u8bd5.(\u9519\u8befID:")
                  .append(result).append(")").toString();
              break;
          }
          // retry the seat request up to three times
          if (error == null && retryCount < 3) {
            enterSeat(GameApp.isAtTable() ? (short) 4 : (short) 0, seatIndex);
            retryCount++;
            return;
          }
          // The retry counter is cleared before the error dialog is shown with a single confirm
          // command. Any table screen is told the match failed through onMatchFailed.
          retryCount = 0;
          if (error != null) {
            RichTextLabel okText = new RichTextLabel("\u786e\u5b9a");
            PopupDialog dialog = new PopupDialog(GameApp.getCurrentScreen(), null);
            dialog.createEditor(error);
            dialog.setCommands(okText, null);
            dialog.showFocused();
            TableScreen screen = GameApp.findTable(GameApp.getCurrentScreen());
            if (screen != null) {
              screen.onMatchFailed();
            }
            return;
          }
        }
        return;
      }
      String title = HomeScreen.formatTitle(tableName);
      tableIndex = tableNo;
      retryCount = 0;
      // On success the auto-enter setting is saved together with the current table index.
      LoginScreen.saveAutoEnter(GameApp.config.autoEnter, tableIndex);
      TableScreen ui = GameApp.findTable(GameApp.getCurrentScreen());
      // With no table screen showing, a suspended app leaves the table at once. Otherwise a new
      // Controller is created and made current, and an existing table screen is updated in place.
      if (ui == null) {
        if (inactive) {
          TableScreen.leaveTable((short) 0);
          return;
        }
        Controller controller = new Controller();
        controller.enterTable(result, tableNo, (short) 0, roomId, rank, currentSeat,
                              seats, title, roomName);
        GameApp.setCurrent(controller);
        return;
      }
      ui.enterTable(result, tableNo, (short) 0, roomId, rank, currentSeat, seats,
                    title, roomName);
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Clock sync request.
   */
  public static void sendTimeSync() {
    ItemListData hRequest = UiHelper.createRequest(GameApp.config.accountId);
    DataWriter dos = new DataWriter();
    try {
      // The current time in milliseconds is truncated to int, so only its low 32 bits are sent.
      // sendPing sends the same payload under request type 1.
      dos.writeInt( (int) System.currentTimeMillis(), 0);
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    byte[] packetBytes = UiHelper.addRequest((short) 4, hRequest, dos);
    GameApp.getApp().sendRequest(packetBytes);
  }

  /**
   * Heartbeat.
   */
  public static void sendPing() {
    ItemListData hRequest = UiHelper.createRequest(GameApp.config.accountId);
    DataWriter dos = new DataWriter();
    try {
      dos.writeInt( (int) System.currentTimeMillis(), 0);
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    byte[] packetBytes = UiHelper.addRequest((short) 1, hRequest, dos);
    GameApp.getApp().sendRequest(packetBytes);
  }

  // ------------------------------------------------------------------
  // Start game reply
  // ------------------------------------------------------------------

  private static void handleStartGame(Object obj) {
    // Reads raw big-endian fields in a fixed order: result, five shorts, a seat count with seat
    // records, then two length-prefixed names. A length of 0 or less leaves the name null.
    DataReader dis = ( (DataReader) obj);
    boolean isSuccess = true;
    short marsMinCount = -1;
    short marsMaxCount = -1;
    short marsBrickTime = -1;
    short marsMaxDelay = -1;
    short marsItemTime = -1;
    GameIcon[] seats = null;
    String tableName = null;
    String roomName = null;
    try {
      // A non-zero result skips the remaining fields and shows the interrupted-game message.
      short result = dis.readShort();
      if (result != 0) {
        isSuccess = false;
      }
      else {
        marsMinCount = dis.readShort();
        marsMaxCount = dis.readShort();
        marsBrickTime = dis.readShort();
        marsMaxDelay = dis.readShort();
        marsItemTime = dis.readShort();
        seats = new GameIcon[dis.readShort()];
        for (int i = 0; i < seats.length; i++) {
          seats[i] = RecordReader.readRecord(dis);
        }
        short tableNameLength = dis.readShort();
        if (tableNameLength > 0) {
          tableName = RecordReader.readString(dis, tableNameLength);
        }
        short roomNameLength = dis.readShort();
        if (roomNameLength > 0) {
          roomName = RecordReader.readString(dis, roomNameLength);
        }
      }
    }
    catch (IOException ex) {
    }
    GameApp.hideLoading();
    if (isSuccess == false) {
      showInterruptedMessage();
      return;
    }
    TableScreen controller = GameApp.findTable(GameApp.getCurrentScreen());
    // With no table screen, a new Controller is built from the reply. With one, the player must
    // still have a seat, looked up by account id, and the seat list must be non-empty; otherwise
    // the app returns home with the interrupted-game message.
    if (controller == null) {
      controller = new Controller();
      controller.enterTable((short) 0, marsMinCount, marsMaxCount,
                                   marsBrickTime, marsMaxDelay, marsItemTime,
                                   seats, tableName, roomName);
    }
    else {
      int count = seats != null ? seats.length : 0;
      GameIcon seat = controller.findSeat( (short) -1,
          GameApp.config.accountId);
      // the player is no longer seated at the table
      if (count <= 0 || seat == null) {
        GameApp.setCurrent(new HomeScreen());
        showInterruptedMessage();
        return;
      }
      controller.applyTableState(marsMinCount, marsMaxCount,
                                                marsBrickTime, marsMaxDelay,
                                                marsItemTime, seats, tableName,
                                                roomName);
    }
    GameApp.setCurrent(controller);
  }

  private static void showInterruptedMessage() {
    String prompt = "您上一个游戏局意外中断,时间太久已不能继续游戏！";
    PopupDialog.showConfirm(prompt);
  }

  // ------------------------------------------------------------------
  // Seat entry at a table (framed packet)
  // ------------------------------------------------------------------

  public static void sendSeatRequest(short keeperid, short index, short type,
                                   short rank, short pwer) {
    // Builds a framed packet with the header (136, 10). The body is 1 and 1002, then the five
    // parameters in argument order.
    ByteWriter writer = ServerConnection.buildPacketHeader((short) 136, (short) 10);
    writer.writeShort(1);
    writer.writeShort(1002);
    writer.writeShort(keeperid);
    writer.writeShort(index);
    writer.writeShort(type);
    writer.writeShort(rank);
    writer.writeShort(pwer);
    byte[] packetBytes = writer.toFramedByteArray();
    GameApp.getApp().sendRequest(packetBytes);
    String prompt = "正在进入游戏，请稍候...";
    Event animation = LoadingScreen.loadAnimation();
    // Unlike enterSeat, this dialog sets no timeout and offers a cancel command as its right
    // command.
    PopupDialog dialog = GameApp.showLoading(prompt);
    dialog.setSize(dialog.getWidth(), dialog.getHeight() + animation.getHeight());
    dialog.setOwner(AppManager.getCurrentScreen());
    animation.setPosition( (dialog.getWidth() - animation.getWidth()) / 2,
                     dialog.getHeight() - animation.getHeight() - 15);
    dialog.addChild(animation);
    dialog.setCommands(null, new RichTextLabel("取消"));
  }

  // ------------------------------------------------------------------
  // Start info / server synchronization
  // ------------------------------------------------------------------

  private static void handleSyncMessage(byte[] data) {
    try {
      // The reply is parsed in full before anything is applied. Tag 0 holds ten start-info fields,
      // tag 1 the list of action stamps, tag 2 the server list, then tag 3 a mask and tag 4 a
      // device id. Any missing field or type mismatch ends in the outer catch, and nothing
      // changes.
      DataReader reader = new DataReader(data);
      int minVersion;
      int latestVersion;
      String updateUrl;
      String serverUrl;
      String connInfo1;
      String ver1;
      String connInfo2;
      String ver2;
      String ver3;
      int addInfo;
      try {
        if (!reader.hasField(0)) {
          throw new GameException("isRequire_71 field not exist.");
        }
        int[] infoHeader = new int[2];
        reader.readHeader(infoHeader);
        if (infoHeader[0] != 10) {
          throw new GameException("type mismatch.");
        }
        minVersion = reader.readInt(0, true);
        latestVersion = reader.readInt(1, true);
        updateUrl = reader.readString(2, true);
        serverUrl = reader.readString(3, true);
        connInfo1 = reader.readString(4, true);
        ver1 = reader.readString(5, true);
        connInfo2 = reader.readString(6, true);
        ver2 = reader.readString(7, true);
        ver3 = reader.readString(8, true);
        addInfo = reader.readInt(9, true);
        reader.endMessage();
      }
      catch (Exception ex) {
        // Inner failures are rethrown as a plain Exception, which the outer catch swallows like
        // every other decode error.
        throw new Exception(" read msg decode error ");
      }
      if (!reader.hasField(1)) {
        throw new GameException("isRequire_82 field not exist...");
      }
      int[] stampsHeader = new int[2];
      reader.readHeader(stampsHeader);
      switch (stampsHeader[0]) {
        case 9: { // action stamp list
          int stampCount = reader.readInt(0, true);
          if (stampCount < 0) {
            throw new GameException(
                new StringBuffer().append("iSize_83 invalid: ").append(
                stampCount).toString());
          }
          short[] actionIds = new short[stampCount];
          int[] actionStamps = new int[stampCount];
          for (int j = 0; j < stampCount; j++) {
            try {
              if (!reader.hasField(0)) {
                throw new GameException(
                    "isRequire_83 field not exist.");
              }
              int[] elementHeader = new int[2];
              reader.readHeader(elementHeader);
              if (elementHeader[0] != 10) {
                throw new GameException("type mismatch.");
              }
              // Action ids arrive relative to 500; applyRoomSync adds 500 back before looking them
              // up.
              actionIds[j] = reader.readShort(0, true);
              actionStamps[j] = reader.readInt(1, true);
              reader.endMessage();
            }
            catch (Exception ex) {
              throw new Exception(" read msg decode error ");
            }
          }
          if (reader.hasField(2)) {
            int[] serversHeader = new int[2];
            reader.readHeader(serversHeader);
            switch (serversHeader[0]) {
              case 9: { // server list
                int serverCount = reader.readInt(0, true);
                if (serverCount < 0) {
                  throw new GameException(new StringBuffer().append(
                      "iSize_87 invalid: ").append(serverCount).toString());
                }
                short[] siteIds = new short[serverCount];
                String[] siteNames = new String[serverCount];
                short[] sitePorts = new short[serverCount];
                String[] arr2_0_3 = new String[serverCount];
                short[] arr2_0_4 = new short[serverCount];
                int[] arr2_0_5 = new int[serverCount];
                byte[] arr2_0_6 = new byte[serverCount];
                String[] arr2_0_7 = new String[serverCount];
                int[] siteMasks = new int[serverCount];
                int[] arr2_0_9 = new int[serverCount];
                for (int k = 0; k < serverCount; k++) {
                  try {
                    if (!reader.hasField(0)) {
                      throw new GameException(
                          "isRequire_87 field not exist.");
                    }
                    int[] elementHeader = new int[2];
                    reader.readHeader(elementHeader);
                    if (elementHeader[0] != 10) {
                      throw new GameException("type mismatch.");
                    }
                    siteIds[k] = reader.readShort(0, true);
                    siteNames[k] = reader.readString(1, true);
                    sitePorts[k] = reader.readShort(2, true);
                    // Fields 3 to 7 and 9 of each server entry are read to keep the reader in
                    // step, but only id, name, port and mask are passed on.
                    arr2_0_3[k] = reader.readString(3, true);
                    arr2_0_4[k] = reader.readShort(4, true);
                    arr2_0_5[k] = reader.readInt(5, true);
                    arr2_0_6[k] = reader.readByteField(6, true);
                    arr2_0_7[k] = reader.readString(7, true);
                    siteMasks[k] = reader.readInt(8, true);
                    arr2_0_9[k] = reader.readInt(9, true);
                    reader.endMessage();
                  }
                  catch (Exception ex) {
                    throw new Exception(" read msg decode error ");
                  }
                }
                // The tag 3 mask and tag 4 device id are read during argument evaluation, after
                // the server loop, so they must follow the list in the data.
                applyRoomSync(minVersion, latestVersion, updateUrl, serverUrl, connInfo1,
                              ver1, connInfo2, ver2, ver3, addInfo,
                              actionIds, actionStamps, siteIds, siteNames,
                              sitePorts, siteMasks, reader.readInt(3, true),
                              reader.readString(4, true));
                return;
              }
              default:
                throw new GameException("type mismatch.");
            }
          }
          // If tag 2 is absent, this exception ends the method, so even a valid stamp list is not
          // applied.
          throw new GameException("isRequire_86 field not exist...");
        }
        default:
          throw new GameException("type mismatch.");
      }
    }
    catch (Exception ex) {
      return;
    }
  }

  private static void applyRoomSync(int minVersion, int latestVersion, String updateUrl,
                                    String serverUrl, String connInfo1,
                                    String ver1, String connInfo2, String ver2,
                                    String ver3, int addInfo,
                                    short[] actionIds, int[] actionStamps,
                                    short[] siteIds, String[] siteNames,
                                    short[] sitePorts, int[] siteMasks,
                                    int serverMask, String deviceId) {
    for (int i = 0; i < actionIds.length; i++) {
      // The stamp's id plus 500 is looked up among the stored codes; for example, id 6 becomes
      // 506, which is index 2 in the default list. An unknown code gives a negative index and is
      // skipped below.
      int actionIndex = UiHelper.indexOfShort( (short) (actionIds[i] + 500),
                                  actionCodes);
      // the start info itself is stored whenever it is sent
      if ( (short) (actionIds[i] + 500) == 511) {
        // Whenever action 511 is among the stamps, the start-info fields are applied and
        // persisted, whatever its stamp. The serverUrl becomes both gameUrl and defaultUrl.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
          GameState.minVersion = minVersion;
          GameState.latestVersion = latestVersion;
          GameHall.gameUrl = serverUrl;
          GameHall.defaultUrl = serverUrl;
          dos.writeInt(minVersion);
          dos.writeInt(latestVersion);
          dos.writeUTF(updateUrl);
          dos.writeUTF(serverUrl);
          dos.writeUTF(connInfo1);
          dos.writeUTF(ver1);
          dos.writeUTF(connInfo2);
          dos.writeUTF(ver2);
          dos.writeUTF(ver3);
          dos.write(addInfo);
        }
        catch (Exception ex) {}
        byte[][] records = {baos.toByteArray()};
        DataReader.saveRecords(startInfoKey, records);
      }
      // mark known actions whose server stamp is newer
      if (actionIndex >= 0 && actionVersions[actionIndex] < actionStamps[i]
          && actionStamps[i] > 0) {
        if ( (short) (actionIds[i] + 500) == 511) {
          actionVersions[5] = actionStamps[i];
        }
        actionPending[actionIndex] = true;
      }
    }
    String[] servers = new String[siteIds.length];
    // Each server becomes "name:port;mask". For example, "h", 80 and 1 give "h:80;1".
    for (int i = 0; i < siteIds.length; i++) {
      servers[i] = new StringBuffer().append(siteNames[i]).append(":").
          append(sitePorts[i]).append(";").append(siteMasks[i]).toString();
    }
    // 1: this build is below the minimum version, 2: a newer version exists
    int updateState = 0;
    // These two comparisons use GameState.minVersion and GameState.latestVersion, which are set from the sync
    // data only when the start-info action was present in the stamp list above.
    if (10002 < GameState.minVersion) {
      updateState = 1;
    } else if (10002 >= GameState.minVersion && 10002 < GameState.latestVersion) {
      updateState = 2;
    }
    // A non-empty server device id replaces and persists the local one only when it differs.
    if (deviceId != null && deviceId.length() > 0 &&
       !deviceId.equals(GameHall.deviceId)) {
      GameHall.deviceId = deviceId;
      saveDeviceId();
    }
    // Only the low 8 bits of the mask are kept.
    byte mask = (byte) serverMask;
    if (serverUrl != null && serverUrl.length() > 0) {
      GameHall.defaultUrl = serverUrl;
      // a url that differs from the current hall url is kept as the hall visit url
      if (serverUrl != null && serverUrl.length() > 0 &&
          !serverUrl.equals(GameHall.gameUrl)) {
        GameHall.gameUrl = serverUrl;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
          dos.writeUTF(GameHall.gameUrl);
        }
        catch (Exception ex) {}
        byte[][] records = {baos.toByteArray()};
        DataReader.saveRecords(hallVisitUrlKey, records);
      }
    }
    if (updateState > 0) {
      // While another dialog is open, the prompt is stored in a record instead of being shown;
      // showSavedUpdatePrompt shows it on the next start only if the id and build strings still
      // match.
      if (GameApp.isAtTable()) {
        // keep the update prompt for the next start
        byte[][] data = {
            "10002".getBytes(),
            "build0031".getBytes(),
            updateUrl.getBytes(),
            new StringBuffer().append(updateState).append("").toString().
            getBytes()};
        DataReader.saveRecords(SettingsScreen.updateKey, data);
      }
      else {
        showUpdateDialog(updateUrl, updateState);
      }
    }
    // With a usable device id, the pending actions are requested now. Otherwise a type 14 request
    // with byte 3 is posted; dispatch case 4110 stores an assigned id and then sends the pending
    // actions.
    if (GameHall.deviceId.trim().length() != 0 &&
        !GameHall.deviceId.equals("0000000")) {
      sendPendingActions();
    }
    else {
      // no device id yet: request one
      ByteWriter bos = GameHall.buildRequest((short) 14);
      bos.writeByte(3);
      HttpMessage httpRequest = new HttpMessage((short) 14,
          GameHall.defaultUrl, bos.toByteArray(), null);
      httpRequest.method = "POST";
      GameApp.getApp().sendCommand(httpRequest);
    }
    // servers is never null here, so only an empty list keeps the previous server list. A new list
    // restarts selection at index 0.
    if (servers != null && servers.length > 0) {
      ServerConnection.serverMask = mask;
      ServerConnection.saveServerList(servers);
      ServerConnection.serverIndex = 0;
    }
    Analytics.flush();
  }
}
