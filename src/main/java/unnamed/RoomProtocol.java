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

  private static short[] actionCodes;
  private static int[] actionVersions;
  private static boolean[] actionPending;
  private static String cmdStampKey = "QQRMS_cmdStamp";
  private static String uuidKey = "QQRMS_UUID";
  private static String hallVisitUrlKey = "HALL_VISIT_URL";
  private static String startInfoKey = "RMS_START_INFO";
  public static short seatIndex = 0;
  public static short tableIndex = 0;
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
    switch (action) {
      case 3: // login reply
        LoginScreen.onLoginReply(body);
        return true;
      case 19:
        {
          DataReader st = (DataReader) body;
          try {
            byte rcv0 = (byte) st.read((short) 0, 0, true);
            st.read(0, 1, true);
            String str2 = st.read("", 2, true);
            st.read("", 3, true);
            switch (rcv0) {
              case 3:
                if (str2 != null) {
                  PopupDialog.showConfirm(str2);
                }
                break;
              case 1:
              case 2:
                // Inside cases 1 and 2, rcv0 selects between the forced-logout message and the
                // disconnect message; a non-empty server text replaces either one.
                String al = rcv0 == 1
                    ? "对不起,您的号码在别处登录,您被迫下线!"
                    : "网络连接已断开，请重新登录。";
                GameApp.getApp().closeConnection();
                GameApp.setCurrent(new LoginScreen());
                if (str2 != null && str2.length() > 0) {
                  al = str2;
                }
                PopupDialog.showConfirm(al);
                break;
              case 4:
                // This branch runs only for rcv0 == 4, so the first choice of the conditional is
                // never taken.
                String alStr = rcv0 == 1
                    ? "对不起,您的号码在别处登录,您被迫下线!"
                    : "您的号码可能有重复登录情况,建议退出游戏重新登录.";
                if (str2 != null && str2.length() > 0) {
                  alStr = str2;
                }
                HomeScreen.loginStage = 100;
                GameApp.setCurrent(new HomeScreen());
                System.out.println(new StringBuffer().append(
                    "MsgHandle.executeCallPlayerAction(),alStr=").append(alStr)
                    .toString());
                PopupDialog.showConfirm(alStr);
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
        GameApp.getApp().closeConnection();
        GameApp.setCurrent(new LoginScreen());
        GameState.loading = false;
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
            // A non-zero token value means the reply failed, and the list is ignored.
            if (body instanceof Token && ((Token) body).value == 0) {
              Token token = (Token) body;
              DataReader st = new DataReader(token.data);
              try {
                Vector names = new Vector();
                // A single empty string serves as the element template that tells readVector which
                // type to decode.
                names.addElement(new String(""));
                Vector list = (Vector) st.read(names, 0, true);
                int version = st.read(0, 1, true);
                // The label list version is stored at index 4, the slot for code 509.
                actionVersions[4] = version;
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
            handleSyncMessage(token.data);
          } catch (Exception ex) {
          }
          return true;
        }
      case 4097:
        {
          try {
            DataReader dis = (DataReader) body;
            dis.readShort();
            dis.readShort();
            String message = dis.readUTF();
            dis.readUTF();
            dis.readUTF();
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
      case 4108:
        return true;
      case 4110: // device id assignment
        {
          try {
            DataReader dis = (DataReader) body;
            dis.readShort();
            dis.readShort();
            String deviceId = dis.readUTF();
            if (deviceId != null && deviceId.length() > 0) {
              GameHall.deviceId = deviceId;
            }
            saveUserName();
          } catch (Exception ex) {
          }
          // Pending actions are sent even if reading or saving the device id failed.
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
  public static void sendJoinRequest() {
    try {
      DataWriter dos1 = new DataWriter();
      String verVal = new StringBuffer().append("").append("240_320").toString();
      Object[][] dl = {
          { new Short((short) (509 - 500)), new Integer(actionVersions[4]) },
          { new Short((short) (511 - 500)), new Integer(actionVersions[5]) },
          { new Short((short) (506 - 500)), new Integer(actionVersions[2]) },
      };
      dos1.writeTag( (byte) 9, 0); // list
      dos1.writeInt(dl.length, 0);
      for (int j = 0; j < dl.length; j++) {
        dos1.writeTag( (byte) 10, 0); // class start
        dos1.writeObject(dl[j][0], 0);
        dos1.writeObject(dl[j][1], 1);
        dos1.writeTag( (byte) 11, 0); // class end
      }
      dos1.writeTag( (byte) 10, 1); // class start
      dos1.writeInt(GameHall.serviceType, 0);
      dos1.writeObject(GameHall.networkType, 1);
      dos1.writeObject(GameHall.apnName, 2);
      dos1.writeTag( (byte) 11, 0); // class end
      // Field tags restart at 0 inside each list element, and the list is bracketed by type
      // markers 9, 10 and 11.
      dos1.writeInt(0, 2);
      dos1.writeInt(GameHall.flagValue, 3);
      Object[][] dl1 = {
          { new Short((short) (511 - 500)), dos1.toByteArray() },
      };
      DataWriter dos = new DataWriter();
      dos.writeShort(GameHall.channelType, 0);
      dos.writeInt(10002, 1);
      dos.writeByte(GameHall.protocolVersion, 2);
      dos.writeObject(GameHall.appId, 3);
      dos.writeObject(GameHall.deviceId, 4);
      dos.writeObject(GameHall.platformName, 5);
      dos.writeObject(verVal, 6);
      dos.writeInt( (int) GameApp.config.timestamp, 7);
      dos.writeInt(1002, 8);
      dos.writeTag( (byte) 9, 9); // list
      dos.writeInt(dl1.length, 0);
      for (int j = 0; j < dl1.length; j++) {
        dos.writeTag( (byte) 10, 0); // class start
        dos.writeObject(dl1[j][0], 0);
        dos.writeObject(dl1[j][1], 1);
        dos.writeTag( (byte) 11, 0); // class end
      }
      HttpRequest2 httpRequest = new HttpRequest2((short) (511 - 500),
          GameHall.gameUrl, dos.toByteArray(), null);
      httpRequest.method = "POST";
      GameApp.getApp().sendCommand(httpRequest);
    }
    catch (Exception ex) {
    }
  }

  private static void writeRecordBody(DataWriter dos, short _cmd, int _local,
                                      byte _ver, String _devToken,
                                      String _sDToken, String _ver3,
                                      String _versionTag, long _uid,
                                      int _channelType, short[] action,
                                      byte[][] actiondata) {
    try {
      dos.writeShort(_cmd, 0);
      dos.writeInt(10002, 1);
      dos.writeByte(_ver, 2);
      dos.writeObject(_devToken, 3);
      dos.writeObject(_sDToken, 4);
      dos.writeObject(_ver3, 5);
      dos.writeObject(_versionTag, 6);
      dos.writeInt( (int) _uid, 7);
      dos.writeInt(1002, 8);
      // A null action array writes a list of size zero; actiondata must have at least as many
      // entries as action.
      int alContentSize = action == null ? 0 : action.length;
      dos.writeTag( (byte) 9, 9);
      dos.writeInt(alContentSize, 0);
      for (int i = 0; i < alContentSize; i++) {
        dos.writeTag( (byte) 10, 0);
        dos.writeShort(action[i], 0);
        dos.writeObject(actiondata[i], 1);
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
  private static void showUpdateDialog(String alStr, int _state) {
    GameApp.hideLoading();
    RichTextLabel yesText = new RichTextLabel("是");
    RichTextLabel noText = new RichTextLabel("否");
    RichTextLabel stAl = new RichTextLabel("否");
    PopupDialog ad = new PopupDialog(new DialogCommand(yesText, alStr, stAl),
                                   yesText);
    ad.setCommands(yesText, _state == 1 ? stAl : noText);
    if (_state == 1) {
      ad.backCommand = stAl;
      // the left command passes value on, so 否 reaches DialogCommand and quits
      ad.value = stAl;
    }
    ad.createEditor(
        _state == 1 ? "您的版本太旧，是否立即更新?" : "发现新版本，是否立即更新?");
    ad.setOwner(GameApp.getApp());
  }

  public static boolean migrateLegacyRecord() {
    byte[][] usrHandVer = DataReader.loadRecords(SettingsScreen.updateKey);
    // The record must hold four entries (id, build, url, state), or the indexing below throws.
    if ( (usrHandVer != null) && (usrHandVer.length > 0)) {
      // The stored bytes are decoded with the platform default charset, matching getBytes in
      // applyRoomSync.
      String gspId = new String(usrHandVer[0]);
      String gspVersion = new String(usrHandVer[1]);
      String urlStr = new String(usrHandVer[2]);
      String usrHandState = new String(usrHandVer[3]);
      // the stored update prompt belongs to this build
      if ("10002".equals(gspId) && "build0031".equals(gspVersion)) {
        // Integer.parseInt throws on a non-numeric state entry, and nothing here catches it.
        showUpdateDialog(urlStr, Integer.parseInt(usrHandState));
        try {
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
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(baos);
    try {
      // The codes are written before the versions; loadActionState reads them back in the same
      // order.
      DataReader.writeObject(dos, actionCodes, -1, 2);
      DataReader.writeObject(dos, actionVersions, -1, 1);
    }
    catch (Exception de) {
    }
    byte[][] jidB = { baos.toByteArray()};
    DataReader.saveRecords(cmdStampKey, jidB);
  }

  public static void loadActionState() {
    byte[][] ctB = DataReader.loadRecords(cmdStampKey);
    if ( (ctB != null) && (ctB.length > 0)) {
      ByteArrayInputStream bais = new ByteArrayInputStream(ctB[0]);
      DataInputStream dis = new DataInputStream(bais);
      try {
        actionCodes = (short[]) ResourceTable.readArray(dis, -1, 2);
        actionVersions = (int[]) ResourceTable.readArray(dis, -1, 1);
        // If the stored record fails to decode midway, actionCodes may already be set while
        // actionVersions and actionPending remain null.
        actionPending = new boolean[actionCodes.length];
      }
      catch (Exception de) {
      }
    }
    if (actionCodes == null) {
      // These are the default action codes. Indices 2, 4 and 5 (506, 509, 511) are hard-wired into
      // actionVersions elsewhere, so this order must not change.
      actionCodes = new short[] {5, 3, 506, 13, 509, 511};
      actionVersions = new int[actionCodes.length];
      actionPending = new boolean[actionCodes.length];
    }
  }

  // ------------------------------------------------------------------
  // Device id, hall url and start info persistence
  // ------------------------------------------------------------------

  private static void saveUserName() {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(baos);
    try {
      dos.writeUTF(GameHall.deviceId);
    }
    catch (Exception de) {
    }
    byte[][] ncB = {baos.toByteArray()};
    DataReader.saveRecords(uuidKey, ncB);
  }

  public static void loadUserName() {
    byte[][] uuidN = DataReader.loadRecords(uuidKey);
    if ( (uuidN != null) && (uuidN.length > 0)) {
      ByteArrayInputStream bais = new ByteArrayInputStream(uuidN[0]);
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
    byte[][] urlB = DataReader.loadRecords(hallVisitUrlKey);
    if ( (urlB != null) && (urlB.length > 0)) {
      ByteArrayInputStream bais = new ByteArrayInputStream(urlB[0]);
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
    byte[][] curStartInfo = DataReader.loadRecords(startInfoKey);
    if ( (curStartInfo != null) && (curStartInfo.length > 0)) {
      ByteArrayInputStream bais = new ByteArrayInputStream(curStartInfo[0]);
      DataInputStream dis = new DataInputStream(bais);
      try {
        GameState.gameId = dis.readInt();
        GameState.appId = dis.readInt();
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
  private static byte[] buildCommandBytes(short hName, int wate) {
    DataWriter dos2 = new DataWriter();
    DataWriter dos3 = new DataWriter();
    try {
      try {
        dos3.writeInt(wate, 0);
      }
      catch (Exception ex) {
        ex.printStackTrace();
      }
      ByteRecord rd1 = new ByteRecord();
      rd1.version = hName;
      rd1.mediaData = dos3.toByteArray();
      Vector rdv = new Vector();
      rdv.addElement(rd1);
      String verVal = new StringBuffer().append("").append("240_320").toString();
      RoomInfoPacket dhead = new RoomInfoPacket();
      dhead.code = GameHall.channelType;
      dhead.sessionId = 10002;
      dhead.flag = GameHall.protocolVersion;
      dhead.token = GameHall.appId;
      dhead.account = GameHall.deviceId;
      dhead.version = GameHall.platformName;
      dhead.password = verVal;
      dhead.fileSize = GameApp.config.timestamp;
      dhead.clientType = 1002;
      dhead.items = rdv;
      dhead.handle(dos2);
      return dos2.toByteArray();
    }
    catch (Exception ex) {
      return null;
    }
  }

  /** Sends the requests whose server-side stamp is newer than the stored one. */
  private static void sendPendingActions() {
    try {
      // A null pending array counts as an empty list. loadActionState must run first, or
      // actionCodes and actionVersions are null here.
      for (int i = 0; i < (actionPending != null ? actionPending.length : 0); i++) {
        if (actionPending[i]) {
          byte[] roomBytes;
          // buildCommandBytes is called with the action code minus 500, so 506 goes out as 6. The
          // room request carries the stored room version, so the server can compare it against its
          // own.
          if (actionCodes[i] == 506 && (roomBytes = buildCommandBytes(
              (short) (actionCodes[i] - 500), actionVersions[2])) != null) {
            HttpRequest2 httpRequest = new HttpRequest2((short) (506 - 500),
                GameHall.defaultUrl, roomBytes, null);
            httpRequest.method = "POST";
            GameApp.getApp().sendCommand(httpRequest);
          }
          byte[] labelBytes;
          if (actionCodes[i] == 509 && (labelBytes = buildCommandBytes(
              (short) (actionCodes[i] - 500), 3)) != null) {
            HttpRequest2 httpRequest = new HttpRequest2((short) (509 - 500),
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

  private static void handleRoomList(Object obj8) {
    Token tk2 = (Token) obj8;
    // A non-zero token value leaves the room list and stored version unchanged.
    if (tk2.value != 0) {
      return;
    }
    Vector _roomInfo = new Vector();
    DataReader st = new DataReader(tk2.data);
    try {
      if (!st.hasField(0)) {
        throw new GameException("isRequire_221 field not exist...");
      }
      int[] arr0 = new int[2];
      st.readHeader(arr0);
      switch (arr0[0]) {
        case 9: // list
          int arr0_0_0 = st.readInt(0, true);
          // A negative size is rejected; a size of zero yields an empty room list, which still
          // replaces the current one.
          if (arr0_0_0 < 0) {
            throw new GameException(
                new StringBuffer().append("iSize_222 invalid: ").append(
                arr0_0_0).toString());
          }
          ConnectionParams[] arr0_0_1 = new ConnectionParams[arr0_0_0];
          for (int i = 0; i < arr0_0_0; i++) {
            try {
              if (!st.hasField(0)) {
                throw new GameException(
                    "isRequire_222 field not exist.");
              }
              int[] arr0_2 = new int[2];
              st.readHeader(arr0_2);
              if (arr0_2[0] != 10) {
                throw new GameException("type mismatch.");
              }
              arr0_0_1[i] = new ConnectionParams();
              arr0_0_1[i].count = st.readByteField(0, true);
              arr0_0_1[i].label = st.readString(1, true);
              arr0_0_1[i].prefix = st.readString(2, true);
              arr0_0_1[i].suffix = st.readString(3, true);
              st.readInt(4, true);
              arr0_0_1[i].tag = st.readString(5, true);
              arr0_0_1[i].flags = st.readInt(6, true);
              st.endMessage();
            }
            catch (Exception ex) {
              ex.printStackTrace();
            }
            // A room that fails to decode is added as a partly filled or null element, so the list
            // keeps its length.
            _roomInfo.addElement(arr0_0_1[i]);
          }
          int iroomVer = st.readInt(1, true);
          actionVersions[2] = iroomVer;
          st.readInt(2, true);
          break;
        default:
          throw new GameException("type mismatch.");
      }
    }
    catch (Exception ex1) {
      ex1.printStackTrace();
    }
    // The room list is replaced and the state saved even after a decode error, so partial data can
    // be stored.
    RoomList.setRooms(_roomInfo);
    HomeScreen.roomsChanged = true;
    saveActionState();
  }

  private static void handleAdConfig(Object body) {
    try {
      DataReader dis = (DataReader) body;
      dis.readShort();
      dis.readShort();
      short count = dis.readShort();
      // A negative count makes the array allocation throw, and the ad configuration is left
      // unchanged.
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
        String tmp = dis.readUTF();
        String url = "";
        if (tmp != null && tmp.trim().length() > 0) {
          // keep only the part starting at the link
          String lowtxt = tmp.toLowerCase();
          int index = lowtxt.indexOf("http://");
          if (index != -1) {
            url = tmp.substring(index);
          }
          else {
            url = tmp;
          }
        }
        adUrl[i] = url;
      }
      HomeScreen.adExtras = adDesc;
      HomeScreen.adLinks = adUrl;
      HomeScreen.adTitles = adTitle;
      HomeScreen.saveAdConfig();
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  public static void sendChatMessage(String msg) {
    try {
      String curUrl = "";
      short[] action = new short[1];
      // The initial one-byte array is replaced below by the encoded sub-record.
      byte[][] actiondata = new byte[1][1];
      action[0] = 508;
      String verVal = new StringBuffer().append(curUrl).append("240_320")
          .toString();
      DataWriter dos1 = new DataWriter();
      // getBytes uses the platform default encoding.
      byte[] msgBytes = msg.getBytes();
      try {
        dos1.writeObject(msgBytes, 0);
      }
      catch (Exception de) {
      }
      DataWriter subDos = new DataWriter();
      byte[] msgData = dos1.toByteArray();
      try {
        subDos.writeShort((short) 508, 0);
        subDos.writeObject(msgData, 1);
      }
      catch (Exception de) {
      }
      actiondata[0] = subDos.toByteArray();
      DataWriter dos = new DataWriter();
      writeRecordBody(dos, GameHall.channelType,
                           10002,
                           GameHall.protocolVersion,
                           GameHall.appId,
                           GameHall.deviceId,
                           GameHall.platformName, verVal,
                           GameApp.config.timestamp,
                           1002, action, actiondata);
      HttpRequest2 httpRequest = new HttpRequest2((short) (508 - 500),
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
    DataReader st = (DataReader) body;
    try {
      int rcv0 = st.read(0, 0, true);
      int rcv1 = st.read(0, 1, true);
      Vector str2 = new Vector();
      str2.addElement(new PlayerId());
      str2 = (Vector) st.read(str2, 2, true);
      short arr1_0_0 = (short) str2.size();
      try {
        if (arr1_0_0 > 0) {
          TableScreen.rankTable = new long[arr1_0_0][2];
          for (int j = 0; j < arr1_0_0; j++) {
            TableScreen.rankTable[j][0] = ((PlayerId) str2.elementAt(j)).accountId;
            TableScreen.rankTable[j][1] = ((PlayerId) str2.elementAt(j)).serverId;
          }
        }
      }
      catch (Exception e) {
      }
      long startTime = System.currentTimeMillis();
      long endTime = System.currentTimeMillis();
      try {
        // These two clock reads are back to back, so the measured delay is always about zero; the
        // value reported is rcv1 from the request.
        Integer.parseInt(Long.toString(endTime - startTime));
      }
      catch (Exception ex) {
      }
      // The reply echoes the request id and delay, and is sent only if the reads above succeed.
      sendTimeReport(rcv0, rcv1);
    }
    catch (Exception ex1) {
    }
  }

  private static void sendTimeReport(int timeId, int delay) {
    ItemListData hRequest = UiHelper.createRequest(GameApp.config.timestamp);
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

  /** Requests a seat and shows a waiting dialog; keeperid 4 means changing table. */
  public static void enterSeat(short keeperid, short index) {
    // The raw index is stored before it is clamped, so a retry reuses the requested value even
    // when it was negative.
    seatIndex = index;
    if (index < 0) {
      index = 0;
    }
    ItemListData hRequest = UiHelper.createRequest(GameApp.config.timestamp);
    DataWriter dos = new DataWriter();
    try {
      dos.writeShort(index, 0);
      dos.writeShort((short) 0, 1);
      dos.writeShort((short) 0, 2);
      dos.writeShort((short) 0, 3);
      dos.writeShort(keeperid, 4);
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    byte[] packetBytes = UiHelper.addRequest((short) 8, hRequest, dos);
    GameApp.getApp().sendRequest(packetBytes);
    Event vpBg = LoadingScreen.loadAnimation();
    String prompt;
    // Keeper id 4 marks a table change, and only the prompt text depends on it.
    if (keeperid == 4) {
      prompt = "正在换桌，请稍候...";
    }
    else {
      prompt = "正在进入游戏，请稍候...";
    }
    PopupDialog prompt_d = GameApp.showLoading(prompt);
    prompt_d.setSize(prompt_d.getWidth2(), prompt_d.getHeight2() + vpBg.getHeight2());
    // 60 second timeout
    prompt_d.expired = false;
    prompt_d.timeoutMillis = 60000L;
    prompt_d.startTime = System.currentTimeMillis();
    prompt_d.setOwner(AppManager.getCurrentScreen());
    vpBg.setPosition( (prompt_d.getWidth2() - vpBg.getWidth2()) / 2,
                     prompt_d.getHeight2() - vpBg.getHeight2() - 15);
    prompt_d.addChild(vpBg);
    TimedAnimator timer1 = new TimedAnimator();
    timer1.setListener(new MenuListener(prompt_d));
    // The timed listener fires once after 5000 ms.
    timer1.schedule(5000, 1);
    prompt_d.addChild(timer1);
  }

  // ------------------------------------------------------------------
  // Enter table reply
  // ------------------------------------------------------------------

  public static void handleEnterResult(Object o) {
    DataReader st = (DataReader) o;
    try {
      // The default of -999 applies when field 0 is absent, and it falls through to the generic
      // failure message.
      short i_result = st.read( (short) -999, 0, true);
      short str1 = st.read( (short) 0, 1, true);
      short str2 = st.read( (short) 0, 2, true);
      short str3 = st.read( (short) 0, 3, true);
      String str4 = st.read("", 4, true);
      ListPacket str5 = (ListPacket) st.read(new ListPacket(), 5, true);
      GameIcon[] seats = null;
      // The seat struct is assumed to be present; a null result throws, and the catch below
      // swallows it.
      if (str5.records.size() > 0) {
        seats = new GameIcon[str5.records.size()];
        for (int i = 0; i < str5.records.size(); i++) {
          seats[i] = UiHelper.toRecordView(
              (RecordData2) str5.records.elementAt(i));
        }
      }
      // Only 0 and 10000 count as success here; the other codes leave the table screen and show a
      // message.
      if (i_result != 0 && i_result != 10000) {
        GameApp.hideLoading();
        TableScreen current = GameApp.findTable(GameApp.getCurrentScreen());
        if (current != null) {
          // When the game is already in progress, the failure is ignored without a message.
          if (current.isInGame()) {
            return;
          }
          GameApp.setCurrent(new HomeScreen(false));
        }
        switch (i_result) {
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
            if (str4.length() != 0) {
              PopupDialog.showConfirm(str4);
              return;
            }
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
            // Codes 10018 to 10022, and code 10 when the server text is empty, fall through to the
            // shared refusal message below.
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
      GameState.waitingSeat = false;
      boolean inactive = GameApp.isSuspended();
      GameApp.hideLoading();
      // The only non-zero code that reaches this point is 10000. It is neither 30 nor 106, so the
      // error dialog path runs.
      if (i_result != 0) {
        if (i_result != 30 && i_result != 106) {
          String error;
          switch (i_result) {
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
                  .append(i_result).append(")").toString();
              break;
          }
          // retry the seat request up to three times
          if (error == null && retryCount < 3) {
            enterSeat(GameApp.isAtTable() ? (short) 4 : (short) 0, seatIndex);
            retryCount++;
            return;
          }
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
      // The table index is reassigned from the value captured before the dialogs were cleared.
      tableIndex = tableNo;
      retryCount = 0;
      LoginScreen.saveAutoEnter(GameApp.config.enabled, tableIndex);
      TableScreen ui = GameApp.findTable(GameApp.getCurrentScreen());
      if (ui == null) {
        // If the application is inactive when the reply arrives, the client leaves the table
        // instead of showing it.
        if (inactive) {
          TableScreen.leaveTable((short) 0);
          return;
        }
        Controller controller = new Controller();
        controller.enterTable(i_result, tableNo, (short) 0, str1, str2, str3,
                              seats, title, roomName);
        GameApp.setCurrent(controller);
        return;
      }
      ui.enterTable(i_result, tableNo, (short) 0, str1, str2, str3, seats,
                    title, roomName);
    }
    catch (Exception dcall1) {
      dcall1.printStackTrace();
    }
  }

  /**
   * Clock sync request.
   */
  public static void sendTimeSync() {
    ItemListData hRequest = UiHelper.createRequest(GameApp.config.timestamp);
    DataWriter dos = new DataWriter();
    try {
      // The clock value is truncated to an int, so it wraps; only differences between such values
      // are meaningful.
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
    ItemListData hRequest = UiHelper.createRequest(GameApp.config.timestamp);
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
    DataReader dis = ( (DataReader) obj);
    boolean isSuccess = true;
    short marsMinCount = -1;
    short marsMaxCount = -1;
    short marsBrickTime = -1;
    short marsMaxDelay = -1;
    short marsItemTime = -1;
    GameIcon[] GameIcons = null;
    String siteUrl = null;
    String notice = null;
    try {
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
        // A negative icon count makes the array allocation throw a NegativeArraySizeException,
        // which the IOException catch does not handle.
        GameIcons = new GameIcon[dis.readShort()];
        for (int i = 0; i < GameIcons.length; i++) {
          GameIcons[i] = RecordReader.readRecord(dis);
        }
        short index = dis.readShort();
        // A length of zero or less means the string is absent and stays null.
        if (index > 0) {
          siteUrl = RecordReader.readString(dis, index);
        }
        short nsize = dis.readShort();
        if (nsize > 0) {
          notice = RecordReader.readString(dis, nsize);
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
    if (controller == null) {
      controller = new Controller();
      controller.enterTable((short) 0, marsMinCount, marsMaxCount,
                                   marsBrickTime, marsMaxDelay, marsItemTime,
                                   GameIcons, siteUrl, notice);
    }
    else {
      int count = GameIcons != null ? GameIcons.length : 0;
      GameIcon dseat = controller.findSeat( (short) -1,
          GameApp.config.timestamp);
      // the player is no longer seated at the table
      if (count <= 0 || dseat == null) {
        GameApp.setCurrent(new HomeScreen());
        showInterruptedMessage();
        return;
      }
      controller.applyTableState(marsMinCount, marsMaxCount,
                                                marsBrickTime, marsMaxDelay,
                                                marsItemTime, GameIcons, siteUrl,
                                                notice);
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
    // This builds a framed packet for command 136, the same code as the start-game reply that
    // dispatch handles.
    ByteWriter bos = ServerConnection.buildHandshake((short) 136, (short) 10);
    bos.writeShort(1);
    bos.writeShort(1002);
    bos.writeShort(keeperid);
    bos.writeShort(index);
    bos.writeShort(type);
    bos.writeShort(rank);
    bos.writeShort(pwer);
    byte[] packetBytes = bos.toFramedByteArray();
    GameApp.getApp().sendRequest(packetBytes);
    String prompt = "正在进入游戏，请稍候...";
    Event vpBg = LoadingScreen.loadAnimation();
    PopupDialog prompt_d = GameApp.showLoading(prompt);
    prompt_d.setSize(prompt_d.getWidth2(), prompt_d.getHeight2() + vpBg.getHeight2());
    prompt_d.setOwner(AppManager.getCurrentScreen());
    vpBg.setPosition( (prompt_d.getWidth2() - vpBg.getWidth2()) / 2,
                     prompt_d.getHeight2() - vpBg.getHeight2() - 15);
    prompt_d.addChild(vpBg);
    // The dialog offers only a cancel key and sets no timeout, unlike enterSeat.
    prompt_d.setCommands(null, new RichTextLabel("取消"));
  }

  // ------------------------------------------------------------------
  // Start info / server synchronization
  // ------------------------------------------------------------------

  private static void handleSyncMessage(byte[] contentB) {
    try {
      DataReader st = new DataReader(contentB);
      int gameId;
      int appId;
      String updateUrl;
      String serverUrl;
      String connInfo1;
      String ver1;
      String connInfo2;
      String ver2;
      String ver3;
      int addInfo;
      try {
        if (!st.hasField(0)) {
          throw new GameException("isRequire_71 field not exist.");
        }
        int[] arr0 = new int[2];
        st.readHeader(arr0);
        if (arr0[0] != 10) {
          throw new GameException("type mismatch.");
        }
        gameId = st.readInt(0, true);
        appId = st.readInt(1, true);
        updateUrl = st.readString(2, true);
        serverUrl = st.readString(3, true);
        connInfo1 = st.readString(4, true);
        ver1 = st.readString(5, true);
        connInfo2 = st.readString(6, true);
        ver2 = st.readString(7, true);
        ver3 = st.readString(8, true);
        addInfo = st.readInt(9, true);
        st.endMessage();
      }
      catch (Exception exa73) {
        // Any decode failure in the header is rethrown as a generic exception, and the outer catch
        // drops the whole message silently.
        throw new Exception(" read msg decode error ");
      }
      if (!st.hasField(1)) {
        throw new GameException("isRequire_82 field not exist...");
      }
      int[] arr1 = new int[2];
      st.readHeader(arr1);
      switch (arr1[0]) {
        case 9: { // action stamp list
          // A negative size is rejected; a size of zero gives empty stamp arrays, so no action is
          // marked pending.
          int arr1Size = st.readInt(0, true);
          if (arr1Size < 0) {
            throw new GameException(
                new StringBuffer().append("iSize_83 invalid: ").append(
                arr1Size).toString());
          }
          short[] arr1_0_0 = new short[arr1Size];
          int[] arr1_0_1 = new int[arr1Size];
          for (int j = 0; j < arr1Size; j++) {
            try {
              if (!st.hasField(0)) {
                throw new GameException(
                    "isRequire_83 field not exist.");
              }
              int[] arr0_2 = new int[2];
              st.readHeader(arr0_2);
              if (arr0_2[0] != 10) {
                throw new GameException("type mismatch.");
              }
              arr1_0_0[j] = st.readShort(0, true);
              arr1_0_1[j] = st.readInt(1, true);
              st.endMessage();
            }
            catch (Exception exa83) {
              throw new Exception(" read msg decode error ");
            }
          }
          if (st.hasField(2)) {
            int[] arr2 = new int[2];
            st.readHeader(arr2);
            switch (arr2[0]) {
              case 9: { // server list
                int arr2Size = st.readInt(0, true);
                if (arr2Size < 0) {
                  throw new GameException(new StringBuffer().append(
                      "iSize_87 invalid: ").append(arr2Size).toString());
                }
                short[] arr2_0_0 = new short[arr2Size];
                String[] arr2_0_1 = new String[arr2Size];
                short[] arr2_0_2 = new short[arr2Size];
                String[] arr2_0_3 = new String[arr2Size];
                short[] arr2_0_4 = new short[arr2Size];
                int[] arr2_0_5 = new int[arr2Size];
                byte[] arr2_0_6 = new byte[arr2Size];
                String[] arr2_0_7 = new String[arr2Size];
                int[] arr2_0_8 = new int[arr2Size];
                int[] arr2_0_9 = new int[arr2Size];
                for (int k = 0; k < arr2Size; k++) {
                  try {
                    if (!st.hasField(0)) {
                      throw new GameException(
                          "isRequire_87 field not exist.");
                    }
                    int[] arr0_2 = new int[2];
                    st.readHeader(arr0_2);
                    if (arr0_2[0] != 10) {
                      throw new GameException("type mismatch.");
                    }
                    arr2_0_0[k] = st.readShort(0, true);
                    arr2_0_1[k] = st.readString(1, true);
                    arr2_0_2[k] = st.readShort(2, true);
                    arr2_0_3[k] = st.readString(3, true);
                    arr2_0_4[k] = st.readShort(4, true);
                    arr2_0_5[k] = st.readInt(5, true);
                    arr2_0_6[k] = st.readByteField(6, true);
                    arr2_0_7[k] = st.readString(7, true);
                    arr2_0_8[k] = st.readInt(8, true);
                    arr2_0_9[k] = st.readInt(9, true);
                    st.endMessage();
                  }
                  catch (Exception exa87) {
                    throw new Exception(" read msg decode error ");
                  }
                }
                // Fields 3 and 4 are read only after the whole server list has been consumed, so
                // this argument order must follow the wire order.
                applyRoomSync(gameId, appId, updateUrl, serverUrl, connInfo1,
                              ver1, connInfo2, ver2, ver3, addInfo,
                              arr1_0_0, arr1_0_1, arr2_0_0, arr2_0_1,
                              arr2_0_2, arr2_0_8, st.readInt(3, true),
                              st.readString(4, true));
                return;
              }
              default:
                throw new GameException("type mismatch.");
            }
          }
          // The server list in field 2 is required; without it the message is rejected and no
          // state is applied.
          throw new GameException("isRequire_86 field not exist...");
        }
        default:
          throw new GameException("type mismatch.");
      }
    }
    catch (Exception exa) {
      return;
    }
  }

  private static void applyRoomSync(int gameId, int appId, String updateUrl,
                                    String serverUrl, String connInfo1,
                                    String ver1, String connInfo2, String ver2,
                                    String ver3, int addInfo,
                                    short[] actionIds, int[] actionStamps,
                                    short[] siteIds, String[] siteNames,
                                    short[] sitePorts, int[] siteCounts,
                                    int serverMask, String deviceId) {
    for (int i = 0; i < actionIds.length; i++) {
      // Action ids on the wire are offsets from 500; adding 500 maps them back to the local action
      // codes, e.g. id 11 becomes 511 and id 6 becomes 506.
      int command_index = UiHelper.indexOfShort( (short) (actionIds[i] + 500),
                                  actionCodes);
      // the start info itself is stored whenever it is sent
      if ( (short) (actionIds[i] + 500) == 511) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
          GameState.gameId = gameId;
          GameState.appId = appId;
          GameHall.gameUrl = serverUrl;
          GameHall.defaultUrl = serverUrl;
          // The field order written here must match the read order in loadStartInfo: two ints,
          // seven UTF strings, then the trailing value.
          dos.writeInt(gameId);
          dos.writeInt(appId);
          dos.writeUTF(updateUrl);
          dos.writeUTF(serverUrl);
          dos.writeUTF(connInfo1);
          dos.writeUTF(ver1);
          dos.writeUTF(connInfo2);
          dos.writeUTF(ver2);
          dos.writeUTF(ver3);
          // write(int) stores only the low byte of addInfo, while loadStartInfo reads an int at
          // this position, so the reader's catch returns early after the url fields are already
          // set.
          dos.write(addInfo);
        }
        catch (Exception exac) {}
        byte[][] usrDat = {baos.toByteArray()};
        DataReader.saveRecords(startInfoKey, usrDat);
      }
      // mark known actions whose server stamp is newer
      if (command_index >= 0 && actionVersions[command_index] < actionStamps[i]
          && actionStamps[i] > 0) {
        // Only the start-info version is advanced here; the room and label versions are advanced
        // later, when their replies are parsed.
        if ( (short) (actionIds[i] + 500) == 511) {
          actionVersions[5] = actionStamps[i];
        }
        actionPending[command_index] = true;
      }
    }
    String[] siteNameStatus = new String[siteIds.length];
    for (int i = 0; i < siteIds.length; i++) {
      // Each saved server entry takes the form "name:port;count", e.g. "s1:8000;25".
      siteNameStatus[i] = new StringBuffer().append(siteNames[i]).append(":").
          append(sitePorts[i]).append(";").append(siteCounts[i]).toString();
    }
    // 1: this build is below the minimum version, 2: a newer version exists
    int updateState = 0;
    // These two comparisons use GameState.gameId and GameState.appId, which are set from the sync
    // data only when the start-info action was present in the stamp list above.
    if (10002 < GameState.gameId) {
      updateState = 1;
    } else if (10002 >= GameState.gameId && 10002 < GameState.appId) {
      updateState = 2;
    }
    if (deviceId != null && deviceId.length() > 0 &&
       !deviceId.equals(GameHall.deviceId)) {
      GameHall.deviceId = deviceId;
      saveUserName();
    }
    // Only the low byte of the server mask is kept.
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
        catch (Exception exad) {}
        byte[][] usrDat = {baos.toByteArray()};
        DataReader.saveRecords(hallVisitUrlKey, usrDat);
      }
    }
    if (updateState > 0) {
      // While another dialog is open, the prompt is stored in a record instead of being shown;
      // migrateLegacyRecord shows it on the next start only if the id and build strings still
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
    // A blank device id or "0000000" counts as no id. In that case the id is requested first, and
    // the 4110 reply then calls sendPendingActions.
    if (GameHall.deviceId.trim().length() != 0 &&
        !GameHall.deviceId.equals("0000000")) {
      sendPendingActions();
    }
    else {
      // no device id yet: request one
      ByteWriter bos = GameHall.buildRequest((short) 14);
      bos.writeByte(3);
      HttpRequest2 httpRequest = new HttpRequest2((short) 14,
          GameHall.defaultUrl, bos.toByteArray(), null);
      httpRequest.method = "POST";
      GameApp.getApp().sendCommand(httpRequest);
    }
    if (siteNameStatus != null && siteNameStatus.length > 0) {
      ServerConnection.serverMask = mask;
      ServerConnection.saveServerList(siteNameStatus);
      ServerConnection.serverIndex = 0;
    }
    // The startup flow continues even when the update prompt or the device-id request is still
    // outstanding.
    Analytics.flush();
  }
}
