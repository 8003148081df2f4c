/*
 * Runs the account login screen: it collects an account number and password, keeps up to three
 * remembered accounts in a record store, and sends the login request. The constructor builds the
 * widgets and calls refreshInputs, which fills the qqField dropdown from the static accounts
 * vector and copies the chosen record into GameApp.config through selectAccount and applyAccount.
 * The login command checks the input, fills GameApp.config and calls login, which opens a
 * connection and sends the request, while waiting and lastWaitTime let update show a retry dialog
 * after two minutes. onLoginReply then either stores the account and opens HomeScreen or reopens
 * this screen with an error, and handleCommand case 2 routes a captcha request to showCaptcha.
 */
package unnamed;

import client.AppMIDlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * Screen that owns the login widgets; most of its state about remembered accounts is static, so it
 * is shared by every instance and by the static entry points login, onLoginReply and openLogin.
 */
public final class LoginScreen extends CommandBar {
   private RichTextLabel menuCommand = new RichTextLabel("菜单");
   private RichTextLabel loginCommand = new RichTextLabel("登录");
   private RichTextLabel exitCommand = new RichTextLabel("退出");
   public static RichTextLabel cancelCommand = new RichTextLabel("取消");
   /**
    * Bare token object handed to the exit PopupDialog; handleEvent matches it by identity to quit
    * the application.
    */
   private Object exitConfirm = new Object();
   /**
    * Account number field with a dropdown; refreshInputs fills its menuList with the stored
    * numbers, and this screen listens both for choices and for text changes on it.
    */
   private OptionDialog qqField = new OptionDialog("", 2, 10);
   private MultiTapTextField pwdField;
   private ItemList optionGroup;
   private RichTextLabel rememberItem;
   private RichTextLabel autoLoginItem;
   private RichTextLabel muteItem;
   private RichTextLabel loginItem;
   private RichTextLabel clearAccountCommand;
   private RichTextLabel requestQQCommand;
   private static String storeName;
   private static Vector accounts;
   private RichTextLabel retryCommand;
   private RichTextLabel yesCommand;
   private RichTextLabel noCommand;
   private ImageSprite banner;
   /**
    * Menu items in menu order, built on the first menu open; indexOfItem uses the order as the
    * analytics index, so before that it is null and the index is -1.
    */
   private Widget[] items = null;
   /**
    * Time of the last setWaiting call; update measures the connection timeout from it.
    */
   private static long lastWaitTime;
   private static boolean waiting;
   /**
    * Counts update calls up to two, so the automatic login is tried on one update only; nothing in
    * this class resets it.
    */
   public static int autoLoginFrames;
   /**
    * Captcha screens still allowed before the login is abandoned; showCaptcha counts it down and
    * puts it back to 6 after a failure.
    */
   public byte captchaTries;
   private String captchaText;
   private Image captchaImage;
   private boolean captchaError;

   public LoginScreen() {
      this.pwdField = new MultiTapTextField("", TextField.PASSWORD, 16);
      this.optionGroup = new ItemList();
      this.rememberItem = new RichTextLabel("记住密码");
      this.autoLoginItem = new RichTextLabel("自动登录");
      this.muteItem = new RichTextLabel("系统静音");
      this.loginItem = new RichTextLabel("登录");
      this.clearAccountCommand = new RichTextLabel("清除此QQ号");
      this.requestQQCommand = new RichTextLabel("申请QQ号");
      this.retryCommand = new RichTextLabel("重试");
      this.yesCommand = new RichTextLabel("是");
      this.noCommand = new RichTextLabel("否");
      this.captchaTries = (byte)6;
      this.captchaText = "";
      this.captchaImage = null;
      this.captchaError = false;
      this.needsLayout = true;
      this.setCommands(this.menuCommand, this.loginCommand);
      this.loginCommand.foreground = 10480270;
      // images[0] is the title strip, images[1] the banner and images[2] the icon strip that both
      // input icons share; the password icon shows frame 1 of it.
      int[] imageIds = new int[]{9, 0, 1};
      Image[] images = DataReader.loadImages(imageIds, "/local.pak");
      Widget header = new TileSprite(images[0]);
      this.setTitleItem(header);
      this.banner = new ImageSprite(images[1]);
      // The banner fills the whole area between the title and the command bar, and the icons and
      // fields are drawn over it.
      this.banner.setSize(this.width, this.height - header.getHeight() - this.getBarHeight());
      this.banner.setPosition(0, header.getHeight());
      this.addChild(this.banner);
      TileSprite qqIcon = new TileSprite();
      qqIcon.setImage(images[2], 2);
      qqIcon.selectable = false;
      // Centres the icon and the field together in 19/20 of the width; for example width 240, icon
      // 20 and field 120 give (228 - 20 - 120) / 2 = 44.
      qqIcon.setPosition((this.width * 19 / 20 - qqIcon.getWidth() - this.qqField.getWidth()) / 2, header.getHeight() + 26);
      this.addChild(qqIcon);
      // The field sits 6 pixels right of the icon and is centred on the icon's height.
      this.qqField.setPosition(qqIcon.getX() + qqIcon.getWidth() + 6, qqIcon.getY() + (qqIcon.getHeight() - this.qqField.getHeight()) / 2);
      this.qqField.fill = 16777215;
      this.qqField.border = 1336648;
      this.qqField.focusedFill = 11202975;
      this.qqField.focusedBorder = 16580352;
      this.qqField.tickColor2 = 9102467;
      this.qqField.arrowColor = 7253865;
      this.qqField.tickColor = 1140292;
      this.qqField.updateButtonColors();
      this.qqField.choiceListener = this;
      this.addChild(this.qqField);
      this.qqField.changeListener = this;
      TileSprite pwdIcon = new TileSprite();
      pwdIcon.setImage(images[2], 2);
      pwdIcon.setFrame(1);
      pwdIcon.selectable = false;
      // Right-aligns the password icon with the account icon, 5 pixels below the account field.
      pwdIcon.setPosition(qqIcon.getX() + qqIcon.getWidth() - pwdIcon.getWidth(), this.qqField.getY() + this.qqField.getHeight() + 5);
      this.addChild(pwdIcon);
      this.pwdField.setPosition(this.qqField.getX(), pwdIcon.getY() + (pwdIcon.getHeight() - this.pwdField.getHeight()) / 2);
      this.pwdField.fill = 16777215;
      this.pwdField.border = 1336648;
      this.pwdField.focusedFill = 11202975;
      this.pwdField.focusedBorder = 16580352;
      this.addChild(this.pwdField);
      this.rememberItem.textColorActive = 9502665;
      this.rememberItem.foreground = 9502665;
      this.autoLoginItem.textColorActive = 9502665;
      this.autoLoginItem.foreground = 9502665;
      this.muteItem.textColorActive = 9502665;
      this.muteItem.foreground = 9502665;
      this.optionGroup.setMargins(0, 0);
      this.optionGroup.setItems(2, new Widget[]{this.rememberItem, this.autoLoginItem, this.muteItem});
      // Initial checks: remember password on, auto login from the saved setting, and mute only
      // when both volumes are zero; arraycopy takes no more entries than the checked array holds.
      boolean[] initialChecks = new boolean[]{true, SettingsScreen.autoLogin, SoundPlayer.getVolume() == 0 && SoundPlayer.getClipVolume() == 0};
      System.arraycopy(initialChecks, 0, this.optionGroup.checked, 0, Math.min(initialChecks.length, this.optionGroup.checked.length));
      this.optionGroup.setPosition(this.qqField.getX() - 4, this.pwdField.getY() + this.pwdField.getHeight() + 10);
      // Width reaches past the remember label by the two margins plus 6 pixels; height is the
      // content plus both vertical margins.
      this.optionGroup.setSize(this.rememberItem.getX() + this.rememberItem.getWidth() + 2 * this.optionGroup.marginX + 6, this.optionGroup.contentLength + 2 * this.optionGroup.marginY);
      // drop the sound option when the list would run into the command bar
      if(this.optionGroup.getY() + this.optionGroup.getHeight() > this.getHeight() - this.getBarHeight()) {
         this.optionGroup.removeItem(2);
      }

      this.optionGroup.borderColor = 10480270;
      this.optionGroup.eventTarget = this;
      this.addChild(this.optionGroup);
      // Runs after every widget exists, because it sets the check marks and the password text.
      this.refreshInputs();
      this.needsLayout = true;
   }

   /**
    * Builds the dropdown as the stored numbers, newest first, plus a trailing placeholder entry,
    * then selects the first entry. For example, stored [A, B] gives [B, A, placeholder] with B
    * selected. With no accounts the placeholder is the first entry, so clearInputs empties both
    * fields and remember password is switched on again. Any exception leaves the widgets as they
    * were.
    */
   private void refreshInputs() {
      try {
         String[] ids = accountIds();
         int count = ids != null?ids.length:0;
         String[] entries = new String[count + 1];
         if(count > 0) {
            System.arraycopy(ids, 0, entries, 0, count);
         }

         entries[count] = "输入号码";
         this.qqField.menuList.setItemTexts(0, entries);
         this.qqField.setText(entries[0]);
         this.qqField.target = this;
         if(count > 0) {
            this.selectAccount(UiHelper.parseLongOrZero(entries[0]));
         } else {
            this.clearInputs();
            this.optionGroup.setChecked(0, true);
            this.optionGroup.items[1].selectable = true;
         }
      } catch (Exception e) {
      }

   }

   /**
    * Copies the stored record for id into GameApp.config and sets up the inputs from it. Remember
    * password is checked, and auto login stays selectable, only when the record has both the
    * remember flag and a payload; in that case the password field shows the "******" mask, which
    * the login branch later swaps for the stored payload. Returns false and changes nothing when
    * id is not stored.
    */
   private boolean selectAccount(long id) {
      PacketInfo record;
      if((record = findAccount(id)) != null) {
         applyAccount(record);
         if(!record.rememberPassword || !record.hasPayload) {
            this.optionGroup.setChecked(0, false);
            this.optionGroup.items[1].selectable = false;
         } else {
            this.optionGroup.setChecked(0, true);
            this.optionGroup.items[1].selectable = true;
         }

         // The auto login check comes from the single global setting, not from the record.
         this.optionGroup.setChecked(1, SettingsScreen.autoLogin);
         if(record.rememberPassword && record.hasPayload) {
            this.pwdField.setText("******");
         } else {
            this.pwdField.setText("");
         }

         return true;
      } else {
         return false;
      }
   }

   private void clearInputs() {
      this.qqField.setText("");
      this.pwdField.setText("");
   }

   public final void enterAll() {
      super.enterAll();
      GameApp.getApp().closeConnection();
      // Entering this screen drops any connection and clears the waiting state, which stops the
      // timeout dialog in update.
      GameState.loggedIn = false;
      setWaiting(false);
   }

   /**
    * Linear search by identity in items; returns -1 when the menu has not been opened yet or the
    * widget is not a menu item.
    */
   private int indexOfItem(Widget item) {
      int count = this.items != null?this.items.length:0;

      for(int i = 0; i < count; ++i) {
         if(this.items[i] == item) {
            return i;
         }
      }

      return -1;
   }

   /**
    * Dispatches by the identity of the event object, after the superclass has had its turn.
    * Because the qqField source test comes before the RichTextLabel test, any event from qqField
    * only clears the password and returns. A RichTextLabel event whose text is digits selects that
    * stored account; other texts return false.
    */
   public final boolean handleEvent(Object event, Widget source) {
      if(super.handleEvent(event, source)) {
         return true;
      } else if(event == this.menuCommand) {
         ChoiceList menu;
         (menu = new ChoiceList(null, this)).setOptions(new Widget[]{this.loginItem, this.clearAccountCommand, this.requestQQCommand, this.exitCommand});
         if(this.items == null) {
            this.items = new Widget[]{this.loginItem, this.clearAccountCommand, this.requestQQCommand, this.exitCommand};
         }

         String qqText = this.qqField.text;
         // Clearing an account needs some text in the number field, so the item is disabled while
         // it is empty.
         if(qqText == null || qqText.length() == 0) {
            menu.setItemEnabled(this.clearAccountCommand, false);
         } else {
            menu.setItemEnabled(this.clearAccountCommand, true);
         }

         // Places the menu directly above the command bar.
         menu.setPosition(0, this.getHeight() - this.getBarHeight() - menu.getHeight());
         menu.showFocused();
         return true;
      } else if(event != this.loginCommand && event != this.loginItem) {
         if(event == this.exitCommand) {
            Analytics.count(100, this.indexOfItem(this.exitCommand), -1);
            PopupDialog dialog;
            (dialog = new PopupDialog(this, this.exitConfirm)).createEditor("是否退出游戏？");
            dialog.showFocused();
            return true;
         } else if(event == this.exitConfirm) {
            ((AppMIDlet)GameApp.getInstance().getMidlet()).quitApp();
            return true;
         } else if(event == this.clearAccountCommand) {
            Analytics.count(100, this.indexOfItem(this.clearAccountCommand), -1);
            String qqText = this.qqField.text;
            long id = -1L;
            // Only an all-digit field gives an id; anything else leaves -1 and the command does
            // nothing.
            if(qqText != null && qqText.length() > 0 && UiHelper.isDigits(qqText)) {
               id = UiHelper.parseLongOrZero(qqText);
            }

            if(id < 0L) {
               return true;
            } else {
               boolean found = true;
               // The yes branch removes GameApp.config.accountId, so a different stored id is
               // first applied to the config to make it the one removed; an id that is not stored
               // only clears the inputs.
               if(id != GameApp.config.accountId) {
                  PacketInfo record = findAccount(id);
                  if(record != null) {
                     applyAccount(record);
                  } else {
                     found = false;
                  }
               }

               if(found) {
                  PopupDialog dialog;
                  (dialog = new PopupDialog(this, this.yesCommand)).createEditor("是否清除" + id + "及其关联的密码信息？");
                  dialog.setCommands(this.yesCommand, this.noCommand);
                  dialog.showFocused();
               } else {
                  this.clearInputs();
               }

               return true;
            }
         } else if(event == cancelCommand) {
            // cancelCommand is the cancel key of the loading screen, so cancelling a login brings
            // this screen back.
            GameApp.setCurrent(this);
            return true;
         } else if(event == this.yesCommand) {
            // After the removal, refreshInputs rebuilds the dropdown and selects the newest
            // account that is left.
            removeAccount(GameApp.config.accountId);
            this.refreshInputs();
            return true;
         } else if(event == this.requestQQCommand) {
            Analytics.count(100, this.indexOfItem(this.requestQQCommand), -1);
            String url = "http://qq.3g.qq.com/g/s?aid=getQQ";
            GameApp.openLink(url);
            return true;
         } else if(event == this.rememberItem) {
            // auto login is only available while the password is remembered
            if(this.optionGroup.isChecked(0)) {
               this.optionGroup.items[1].selectable = true;
            } else {
               this.optionGroup.items[1].selectable = false;
            }

            return true;
         } else if(event == this.autoLoginItem) {
            // Stored and saved at once, independent of starting a login.
            SettingsScreen.autoLogin = this.optionGroup.isChecked(1);
            SettingsScreen.saveSettings();
            return true;
         } else if(event == this.muteItem) {
            boolean muted = this.optionGroup.isChecked(2);
            // Muting sets both volumes to 0, unmuting sets both back to their defaults, and the
            // choice is saved.
            SoundPlayer.setVolume((byte)(muted?0:SoundPlayer.defaultVolume));
            SoundPlayer.setClipVolume((byte)(muted?0:SoundPlayer.defaultClipVolume));
            SettingsScreen.saveSettings();
            return true;
         } else if(event == this.retryCommand) {
            // Retry from the timeout dialog goes through the normal login path, validation and
            // analytics included.
            this.handleEvent(this.loginItem, this);
            return true;
         } else if(source == this.qqField) {
            this.pwdField.setText("");
            return true;
         } else if(event instanceof RichTextLabel) {
            String label;
            // The placeholder entry starts a fresh entry with both fields empty.
            if((label = ((RichTextLabel)event).getText()).startsWith("输入号码")) {
               this.clearInputs();
               this.qqField.setText("");
               return true;
            } else if(UiHelper.isDigits(label)) {
               return this.selectAccount(UiHelper.parseLongOrZero(label));
            } else {
               return false;
            }
         } else {
            return false;
         }
      } else {
         // Login path for both the soft key and the menu item.
         System.gc();
         if(event == this.loginItem) {
            Analytics.count(100, this.indexOfItem(this.loginItem), -1);
         }

         long id = 0L;
         String qqText = this.qqField.text;
         // At least four digits are needed to parse, and the parsed id must then be above 10000;
         // "9999" and "123" are both rejected, "10001" passes.
         if(qqText != null && qqText.length() >= 4 && UiHelper.isDigits(qqText)) {
            id = UiHelper.parseLongOrZero(qqText);
         }

         if(id <= 10000L) {
            this.setFocusItem(this.qqField);
            PopupDialog.showConfirm("QQ号不合法,请输入正确的QQ号!");
            return true;
         } else {
            String password = this.pwdField.text;
            if(password != null && password.length() != 0) {
               LoadingScreen loading;
               (loading = new LoadingScreen(this.titleItem, "QQ号" + id, "正在连接服务器", cancelCommand, this.banner)).setListener(this);
               loading.attach(this);
               loading.attach(this);
               GameApp.setCurrent(loading);
               // Starts the two-minute timeout that update checks.
               setWaiting(true);
               SettingsScreen.autoLogin = this.optionGroup.isChecked(1);
               // Rewrites the field with the parsed number, so "0012345" shows as "12345".
               this.qqField.setText(UiHelper.longToString(id));
               byte[] payload = null;
               // the masked text stands for the remembered password of this account
               if(password.length() == "******".length() && password.startsWith("******")) {
                  // The stored payload is used only when the account is saved with one; otherwise
                  // the mask text itself is encoded as the typed password.
                  PacketInfo saved = findAccount(id);
                  if(saved != null && saved.hasPayload) {
                     payload = saved.payload;
                  }
               }

               if(payload == null || payload.length == 0) {
                  payload = PasswordCodec.encodePassword(password);
               }

               boolean remember = this.optionGroup.isChecked(0);
               PacketInfo cfg;
               (cfg = GameApp.config).accountId = 0L;
               cfg.rememberPassword = false;
               cfg.hasPayload = false;
               cfg.payload = null;
               cfg.iconIndex = 0;
               cfg.label = "";
               cfg.lastRoom = (short)-1;
               cfg.autoEnter = true;
               cfg.active = true;
               PacketInfo previous;
               if((previous = findAccount(id)) != null) {
                  GameApp.config.label = previous.label;
                  GameApp.config.iconIndex = previous.iconIndex;
                  GameApp.config.autoEnter = previous.autoEnter;
                  GameApp.config.lastRoom = previous.lastRoom;
                  GameApp.config.active = previous.active;
               }

               GameApp.config.accountId = id;
               GameApp.config.payload = payload;
               GameApp.config.rememberPassword = remember;
               // Mode 0 is the mode used for a login from this screen.
               login(id, payload, (short)0);
               return true;
            } else {
               this.setFocusItem(this.pwdField);
               PopupDialog.showConfirm("QQ密码错误,请输入正确的密码!");
               return true;
            }
         }
      }
   }

   /**
    * Builds and sends the login request and is static so it can be called without a LoginScreen.
    * When no table screen is found from the current screen, or the found table is not in a game,
    * it stores id and mode, resets the sequence, opens the connection and sends a single type-3
    * request. Otherwise it sends one request of types 3 and 8 that logs in and carries the local
    * seat and room. Both branches write the same login fields with tags 0 to 6, so a change to one
    * must also be made in the other.
    */
   public static void login(long id, byte[] payload, short loginMode) {
      Widget current = GameApp.getCurrentScreen();
      TableScreen table = GameApp.findTable(current);
      if(table == null || !table.isInGame()) {
         GameApp.config.accountId = id;
         GameState.loginMode = loginMode;
         ServerConnection.resetSequence((short)-1);
         GameState.debug = false;
         GameApp.getApp().openConnection();
         ItemListData header = UiHelper.createRequest(id);
         DataWriter loginData = new DataWriter();

         try {
            loginData.writeInt(1002, 0);
            loginData.writeObject(PasswordCodec.encodeBytes(payload), 1);
            loginData.writeInt(0, 2);
            loginData.writeInt(10002, 3);
            loginData.writeInt(10002, 4);
            loginData.writeShort((short)113, 5);
            loginData.writeShort((short)11009, 6);
         } catch (Exception e) {
         }

         // The header from createRequest carries the account id; addRequest wraps the login fields
         // as a request of type 3.
         byte[] request = UiHelper.addRequest((short)3, header, loginData);
         GameApp.getApp().sendRequest(request);
      } else {
         // already at a table: log in again and rejoin it in the same request
         ItemListData header = UiHelper.createRequest(id);
         DataWriter loginData = new DataWriter();
         DataWriter tableData = new DataWriter();

         try {
            loginData.writeInt(1002, 0);
            loginData.writeObject(PasswordCodec.encodeBytes(payload), 1);
            loginData.writeInt(0, 2);
            loginData.writeInt(10002, 3);
            loginData.writeInt(10002, 4);
            loginData.writeShort((short)113, 5);
            loginData.writeShort((short)11009, 6);
         } catch (Exception e) {
         }

         try {
            // Table fields come from TableScreen's static seat and room, so they describe the
            // table the player is still in.
            tableData.writeShort(TableScreen.localSeat, 0);
            tableData.writeShort(TableScreen.roomId, 1);
            tableData.writeInt(0, 2);
            tableData.writeInt(0, 3);
            tableData.writeShort((short)3, 4);
         } catch (Exception e) {
         }

         byte[] request = UiHelper.addRequests(new short[]{3, 8}, header, new DataWriter[]{loginData, tableData});
         GameApp.getApp().openConnection();
         GameApp.getApp().sendRequest(request);
      }
   }

   /**
    * Case 2 is the server asking for a captcha: field 0 goes to CaptchaScreen.protocolTag, field 1
    * is read and not kept, and field 2 holds the image. With an image the captcha screen is shown;
    * without one, packet 1 is sent with no text and captchaError is set, so the next captcha shows
    * the default error hint because captchaText is null. captchaError is cleared only after
    * showCaptcha has read it, so the hint always reflects the previous round. Other commands go to
    * the superclass.
    */
   public final boolean handleCommand(int command, Object data) {
      switch(command) {
      case 2:
         DataReader store = (DataReader)data;

         try {
            CaptchaScreen.protocolTag = store.readBytes(0, true);
            store.readBytes(1, true);
            byte[] imageData = store.readBytes(2, true);
            boolean hasImage = imageData != null && imageData.length > 0;
            setWaiting(false);
            if(hasImage) {
               this.showCaptcha((short)0, (short)20, imageData);
               this.captchaError = false;
            } else {
               this.captchaText = null;
               CaptchaScreen.sendPacket((short)1, (String)null);
               this.captchaError = true;
            }
         } catch (Exception e) {
         }

         return true;
      default:
         return super.handleCommand(command, data);
      }
   }

   /**
    * Every change also refreshes the timestamp; update only times out while the flag is true.
    */
   public static void setWaiting(boolean value) {
      lastWaitTime = System.currentTimeMillis();
      waiting = value;
   }

   /**
    * Runs the automatic login once, on the second call, and only when accounts exist, no saved
    * update prompt is shown, auto login is on and the config account, set when the constructor
    * selected the newest account, has a remembered password with a payload. On every call it also
    * shows the retry dialog once a wait has lasted more than 120000 ms, two minutes, and
    * setWaiting(false) stops the dialog from repeating.
    */
   public final void update() {
      super.update();
      // try the automatic login once, on the second call
      if(autoLoginFrames < 2 && ++autoLoginFrames == 2 && accounts.size() != 0 && !RoomProtocol.showSavedUpdatePrompt()) {
         if(SettingsScreen.autoLogin && GameApp.config.rememberPassword && GameApp.config.hasPayload) {
            this.handleEvent(this.loginItem, this);
         }
      }

      if(waiting && System.currentTimeMillis() - lastWaitTime > 120000L) {
         setWaiting(false);
         GameApp.setCurrent(this);
         String message = "连接超时,请重试!";
         PopupDialog dialog;
         (dialog = new PopupDialog(this, this.retryCommand)).setCommands(this.retryCommand, new RichTextLabel("取消"));
         dialog.createEditor(message);
         dialog.showFocused();
      }

   }

   /**
    * Handles the login reply: field 0 is the result code and field 1 is stored as the server URL.
    * Waiting and the game flags are reset before the code is checked. A code other than 0 picks a
    * message, reopens the login screen and shows it, and unknown codes get the network failure
    * message. On success the tasks are synced, the account is saved through addAccount as the
    * newest stored record, the session start time is set only when it is still 0, and HomeScreen
    * is shown. A read failure only prints the stack trace and leaves the current screen.
    */
   public static void onLoginReply(Object reply) {
      DataReader store = (DataReader)reply;

      try {
         short code = (short)store.read(0, 0, true);
         GameState.serverUrl = store.read("", 1, true);
         setWaiting(false);
         GameState.resetFlags();
         if(code != 0) {
            String message;
            if(code == 100) {
               message = "您的软件版本有点旧,请及时更新!";
            } else if(code == 201) {
               message = "需要下发验证码";
            } else if(code == 205) {
               message = "禁止登录";
            } else if(code == 301) {
               message = "密码验证失败";
            } else if(code == 302) {
               message = "频率限制";
            } else if(code == 305) {
               message = "号码错误";
            } else if(code == 306) {
               message = "sid码错误";
            } else if(code == 307) {
               message = "密码错误";
            } else if(code == 10003) {
               message = "您的号码可能有重复登录情况,建议退出游戏重新登录.";
            } else if(code == 10004) {
               message = "您的号码可能有重复登录情况,建议退出游戏重新登录.";
            } else {
               message = "网络故障，登录失败";
            }

            openLogin();
            PopupDialog.showConfirm(message);
            return;
         }

         AchievementScreen.syncTasks();
         GameState.loggedIn = true;
         HomeScreen.loginStage = 0;
         addAccount(GameApp.config.accountId, GameApp.config.rememberPassword, GameApp.config.payload, GameApp.config.iconIndex, GameApp.config.label, GameApp.config.autoEnter, GameApp.config.lastRoom, GameApp.config.active);
         if(Analytics.sessionMillis == 0L) {
            Analytics.sessionMillis = System.currentTimeMillis();
         }

         SettingsScreen.saveSettings();
         GameApp.setCurrent(new HomeScreen(false));
      } catch (IOException e) {
         e.printStackTrace();
      }

   }

   /**
    * Reuses a LoginScreen found from the current screen, marking the player logged out, or builds
    * a new one; a new screen is marked logged out by enterAll.
    */
   public static void openLogin() {
      Widget current = GameApp.getCurrentScreen();
      LoginScreen existing = GameApp.findLoginScreen(current);
      if(existing != null) {
         GameState.loggedIn = false;
         GameApp.setCurrent(existing);
      } else {
         GameApp.setCurrent(new LoginScreen());
      }
   }

   /**
    * Updates the profile in the config and writes the whole config record back, which also makes
    * this account the newest stored one.
    */
   public static void saveProfile(int iconIndex, String label) {
      GameApp.config.iconIndex = iconIndex;
      GameApp.config.label = label;
      addAccount(GameApp.config.accountId, GameApp.config.rememberPassword, GameApp.config.payload, GameApp.config.iconIndex, GameApp.config.label, GameApp.config.autoEnter, GameApp.config.lastRoom, GameApp.config.active);
   }

   /**
    * Same write-back as saveProfile for the auto enter flag and last room.
    */
   public static void saveAutoEnter(boolean autoEnter, short lastRoom) {
      GameApp.config.autoEnter = autoEnter;
      GameApp.config.lastRoom = lastRoom;
      addAccount(GameApp.config.accountId, GameApp.config.rememberPassword, GameApp.config.payload, GameApp.config.iconIndex, GameApp.config.label, GameApp.config.autoEnter, GameApp.config.lastRoom, GameApp.config.active);
   }

   /**
    * Decodes the image only when it is longer than 20 bytes, and a decode failure leaves it null.
    * With an image and tries left, one try is used and a CaptchaScreen is shown, with the error
    * hint only after a failed round. Otherwise it returns to this screen with a message and
    * restores the captcha state to its starting values. For example, after six captchas
    * captchaTries is 0, so the seventh request shows the input failure message and sets tries back
    * to 6; a bad image with tries left shows the image error message instead.
    */
   private void showCaptcha(short maxLength, short inputLen, byte[] imageData) {
      this.captchaImage = null;
      if(imageData != null && imageData.length > 20) {
         try {
            this.captchaImage = Image.createImage(imageData, 0, imageData.length);
         } catch (Exception e) {
         }
      }

      if(this.captchaImage != null && this.captchaTries > 0) {
         String hint = "";
         if(this.captchaError) {
            hint = this.captchaText != null?this.captchaText:"您输入的验证码有误，请重新输入!";
         }

         --this.captchaTries;
         TileSprite captchaSprite = new TileSprite(this.captchaImage);
         CaptchaScreen captchaScreen = new CaptchaScreen(this.titleItem, captchaSprite, hint, maxLength, inputLen, this.banner);
         captchaScreen.attach(this);
         GameApp.setCurrent(captchaScreen);
      } else {
         GameApp.setCurrent(this);
         String message;
         if(this.captchaTries <= 0) {
            message = "验证码输入有误，登录失败!";
         } else {
            message = "获取登录验证码图片出错!";
         }

         PopupDialog.showConfirm(message);
         this.captchaText = "";
         this.captchaImage = null;
         this.captchaError = false;
         this.captchaTries = (byte)6;
      }

   }

   /**
    * Writes one record per account in vector order, oldest first, then replaces the store with
    * saveRecords. loadAccounts relies on this order to treat the last record as the newest. An
    * account whose serialization throws leaves a null slot in the array.
    */
   private static void saveAccounts() {
      if(accounts != null) {
         int size = accounts.size();
         if(size >= 0) {
            byte[][] records = new byte[size][];

            for(int i = 0; i < size; ++i) {
               try {
                  ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                  DataOutputStream out = new DataOutputStream(bytes);
                  PacketInfo record = (PacketInfo)accounts.elementAt(i);
                  // Field order must match loadAccounts: accountId, rememberPassword, hasPayload,
                  // optional payload, iconIndex, label, autoEnter, lastRoom; active is not written and
                  // loads as false.
                  out.writeInt((int)record.accountId);
                  out.writeBoolean(record.rememberPassword);
                  out.writeBoolean(record.hasPayload);
                  if(record.hasPayload) {
                     // The payload length is not stored; loadAccounts reads back exactly 16 bytes,
                     // so the format relies on payloads of that length.
                     out.write(record.payload);
                  }

                  out.writeInt(record.iconIndex);
                  out.writeUTF(record.label);
                  out.writeBoolean(record.autoEnter);
                  out.writeShort(record.lastRoom);
                  records[i] = bytes.toByteArray();
               } catch (Exception e) {
               }
            }

            DataReader.saveRecords(storeName, records);
         }
      }

   }

   /**
    * Rebuilds the static accounts vector from the record store and skips any record that fails to
    * parse. When the config has no account yet, the last record, the newest, is applied to it,
    * which gives refreshInputs and the automatic login their starting account.
    */
   public static void loadAccounts() {
      byte[][] records = DataReader.loadRecords(storeName);
      if(accounts == null) {
         accounts = new Vector();
      }

      accounts.removeAllElements();
      int count;
      if(records != null && (count = records.length) > 0) {
         for(int i = 0; i < count; ++i) {
            ByteArrayInputStream bytes = new ByteArrayInputStream(records[i]);
            DataInputStream in = new DataInputStream(bytes);

            try {
               byte[] payload = null;
               // The id is stored as an int and read back unsigned, so a stored -1 becomes
               // 4294967295.
               long id = in.readInt() & 4294967295L;
               boolean rememberPassword = in.readBoolean();
               if(in.readBoolean()) {
                  payload = new byte[16];
                  in.readFully(payload, 0, payload.length);
               }

               int iconIndex = in.readInt();
               String label = in.readUTF();
               boolean autoEnter = false;
               short lastRoom = 0;
               // older records end here
               if(in.available() > 0) {
                  autoEnter = in.readBoolean();
                  lastRoom = in.readShort();
               }

               // The active flag is not stored, so every loaded record starts inactive.
               PacketInfo record = new PacketInfo(id, rememberPassword, payload, iconIndex, label, autoEnter, lastRoom, false);
               if(GameApp.config.accountId == 0L && i == count - 1) {
                  applyAccount(record);
               }

               accounts.addElement(record);
            } catch (Exception e) {
            }
         }
      }

   }

   /**
    * Removes only the first record with this id, and saves only when something was removed.
    */
   private static void removeAccount(long id) {
      if(accounts != null) {
         int size = accounts.size();
         if(size > 0) {
            boolean removed = false;

            for(int i = 0; i < size; ++i) {
               if(((PacketInfo)accounts.elementAt(i)).accountId == id) {
                  accounts.removeElementAt(i);
                  removed = true;
                  break;
               }
            }

            if(removed) {
               saveAccounts();
            }
         }
      }

   }

   /**
    * Replaces any record with the same id and appends the new one, so the account moves to the
    * newest position. A new id with three accounts already stored drops index 0, the oldest. For
    * example, [A, B, C] plus D gives [B, C, D], and plus B gives [A, C, B]. Every call saves the
    * store.
    */
   private static void addAccount(long id, boolean rememberPassword, byte[] payload, int iconIndex, String label, boolean autoEnter, short lastRoom, boolean active) {
      if(accounts == null) {
         accounts = new Vector();
      }

      int size = accounts.size();
      PacketInfo record = new PacketInfo(id, rememberPassword, payload, iconIndex, label, autoEnter, lastRoom, active);
      boolean replaced = false;

      for(int i = 0; i < size; ++i) {
         if(((PacketInfo)accounts.elementAt(i)).accountId == id) {
            accounts.removeElementAt(i);
            replaced = true;
            break;
         }
      }

      // keep at most three accounts, dropping the oldest
      if(!replaced && accounts.size() == 3) {
         accounts.removeElementAt(0);
      }

      accounts.addElement(record);
      saveAccounts();
   }

   /**
    * Linear search returning the first record with this id, or null when there is none or the
    * vector is empty.
    */
   private static PacketInfo findAccount(long id) {
      if(accounts != null) {
         int size = accounts.size();
         if(size > 0) {
            for(int i = 0; i < size; ++i) {
               PacketInfo record;
               if((record = (PacketInfo)accounts.elementAt(i)).accountId == id) {
                  return record;
               }
            }
         }
      }

      return null;
   }

   /**
    * Returns the ids newest first, reversing the vector order, or null when there are none;
    * refreshInputs treats null as zero accounts.
    */
   private static String[] accountIds() {
      try {
         if(accounts != null) {
            int size = accounts.size();
            if(size > 0) {
               String[] ids = new String[size];

               // newest account first
               for(int i = 0; i < size; ++i) {
                  ids[size - i - 1] = Long.toString(((PacketInfo)accounts.elementAt(i)).accountId);
               }

               return ids;
            }
         }
      } catch (Exception e) {
      }

      return null;
   }

   /**
    * hasPayload is derived from the payload being non-empty, not copied from the record; autoEnter
    * and lastRoom are not copied here.
    */
   private static void applyAccount(PacketInfo record) {
      GameApp.config.accountId = record.accountId;
      GameApp.config.rememberPassword = record.rememberPassword;
      GameApp.config.payload = record.payload;
      if(record.payload != null && record.payload.length != 0) {
         GameApp.config.hasPayload = true;
      } else {
         GameApp.config.hasPayload = false;
      }

      GameApp.config.active = record.active;
      GameApp.config.iconIndex = record.iconIndex;
      GameApp.config.label = record.label;
   }

   static {
      // Record store holding one record per remembered account; the vector exists from class load,
      // so update can ask for its size before loadAccounts runs.
      storeName = "QQRMS_UinPwd";
      accounts = new Vector();
      waiting = false;
      autoLoginFrames = 0;
   }
}
