/*
 * Runs a two-seat game table: it tracks who sits where and whether each seat is ready, drives a
 * per-second countdown that ends by removing the local player from the table, and shows the
 * dialogs that follow a round. Server commands enter through handleCommand, and seat records from
 * command 18 flow into setSeat, clearSeat and markSeatLeaving. Those methods refresh any open
 * member list and may start the countdown through checkStartCondition. User input comes through
 * handleKey and handleEvent, which tell events apart by the identity of the widget or token
 * object. The static localSeat, roomId, currentSeat and leaveCode are set by applyTableState and
 * read by the request senders, so call it before leaveTable, sendLeave or the raise-hand request.
 * Several create and on methods are empty hooks that return null or do nothing here, and they
 * switch off the overlays and dialogs that depend on them.
 */
package unnamed;

import client.AppMIDlet;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TableScreen extends CommandBar {
	protected Widget menuButton = new RichTextLabel("菜单");
	private Widget changeTableButton = new RichTextLabel("换桌");
	protected Widget raiseHandButton = new RichTextLabel("举手");
	private Widget readyMarker;
	private Widget chatButton = new RichTextLabel("聊天(0键)");
	private Widget infoButton = new RichTextLabel("信息(*键)");
	private Widget changeTableItem = new RichTextLabel("换桌");
	private Widget hostingButton = new RichTextLabel("托管(9键)");
	private Widget cancelHostingButton = new RichTextLabel("取消托管(9键)");
	private Widget gameSettingsButton = new RichTextLabel("游戏设置");
	private Widget helpButton = new RichTextLabel("帮助");
	private Widget backButton = new RichTextLabel("返回");
	private Widget exitButton = new RichTextLabel("退出");
	private Widget continueButton = new RichTextLabel("继续");
	private Widget exitCommand = new RichTextLabel("退出");
	protected RichTextLabel viewTaskButton = new RichTextLabel("查看任务");
	protected RichTextLabel myAchievementsButton = new RichTextLabel("我的成就");
	/**
	 * Static, so every table screen shares these values; applyTableState overwrites them each time
	 * a table is entered.
	 */
	public static short localSeat = -1;
	public static short roomId = -1;
	/**
	 * Stays -1 until applyTableState sets it, and while it is negative leaveTable sends nothing.
	 */
	private static short leaveCode = -1;
	public static short currentSeat = -1;
	public static String roomName, tableName;
	/**
	 * Fixed at two slots, each indexed by a seat's seatIndex; a null slot is an empty seat.
	 */
	protected final GameIcon[] seats;
	private boolean inGame;
	protected boolean autoStart = true;
	/**
	 * These three plain objects carry no data and act only as identity tokens, compared with == in
	 * handleEvent to tell which confirmation fired.
	 */
	private Object leaveConfirm = new Object();
	private Object quitConfirm = new Object();
	private Object backToHall = new Object();
	private String resourcePath;
	/**
	 * -1 after a round starts or ends and 1 after the hosting button; when cancel hosting sees 0,
	 * it shows a notice instead of resetting the value.
	 */
	private int hostingState = -1;
	@SuppressWarnings("unused")
	private boolean hasPendingAction = false;
	private Widget timedWidget;
	/**
	 * Decremented once per overlay paint while timedWidget is shown; reaching zero ends the
	 * pre-game overlay.
	 */
	public int countdown;
	private CommandBar pendingDialog;
	private Widget titleWidget;
	private Widget hostMessageWidget;
	private TimedAnimator leaveTimer;
	private TimedAnimator joinNoticeTimer;
	private TimedAnimator countdownTimer;
	/**
	 * Lets the first update call onEnter exactly once, after construction has completed.
	 */
	private boolean firstFrame = true;
	public static long[][] rankTable = null;
	public static String[] serverPhrases;
	private TimedAnimator dialogTimer;
	private Widget outBackButton = new RichTextLabel("返回");
	private CommandBar outDialog = null;
	/**
	 * Toggled by enterAll and exitAll, and together with inGame it gates the per-frame repaint
	 * clearing in update.
	 */
	private boolean onScreen = true;
	/**
	 * Stays null until the menu is first opened, so before then indexOfButton gives -1 for every
	 * button it is asked about.
	 */
	private Widget[] tableButtons = null;
	protected Widget[] widgets = null;
	/**
	 * levelName reads both arrays without a null check, so they must be assigned, with one name
	 * per threshold, before it is called.
	 */
	protected static int[] levelThresholds;
	protected static String[] levelNames;

	public TableScreen(int mode) {
		readyMarker = new TileSprite(HomeScreen.readyImage);
		seats = new GameIcon[2];
		widgets = new Widget[2];
		SoundPlayer.stopAll();
		raiseHandButton.foreground = 0xFFD203;
		// onCreate runs last, so a subclass override already sees the seats, widgets and ready
		// marker in place.
		onCreate();
	}

	public void onEnter() {
	}

	public void update() {
		super.update();
		if (firstFrame) {
			firstFrame = false;
			onEnter();
			GameCanvas.getInstance().clearRepaintPending();
		}
		if (inGame && onScreen)
			GameCanvas.getInstance().clearRepaintPending();
	}

	/**
	 * Creates the timer on first use. An existing timer is rescheduled only when its repeatCount
	 * is above the new length, so a countdown can be shortened but never lengthened: with 25 left,
	 * startCountdown(10) restarts at 10, while with 8 left the call does nothing. For 10 seconds
	 * the third argument works out to 5000.
	 */
	private void startCountdown(int seconds) {
		if (countdownTimer == null) {
			countdownTimer = new TimedAnimator();
			countdownTimer.setListener(this);
			countdownTimer.scheduleRepeat(1000, seconds, 1000 * seconds - 5000);
		} else if (countdownTimer.repeatCount > seconds) {
			countdownTimer.scheduleRepeat(1000, seconds, 1000 * seconds - 5000);
		}
	}

	public final void cancelCountdown() {
		if (countdownTimer != null) {
			countdownTimer.detach();
			countdownTimer = null;
		}
	}

	/**
	 * Seats are painted before the children, so buttons and other children appear above the player
	 * icons.
	 */
	public void paintChildren(Graphics g) {
		if (seats != null) {
			for (int i = 0; i < seats.length; i++) {
				GameIcon icon;
				if ((icon = seats[i]) != null) {
					icon.paint(g);
					// The ready marker appears only between rounds, beside seats in state 3.
					if (!inGame && icon.state == 3)
						drawReadyMarker(g, icon, readyMarker);
				}
			}
		}
		super.paintChildren(g);
	}

	public void drawReadyMarker(Graphics g, GameIcon seat, Widget marker) {
		// The marker goes 6 px to the right of the seat, bottom-aligned with it. For a seat at
		// x=200 and 40 px wide, x becomes 246. A 20 px marker on a 240 px screen gives 246+20+6 ≥
		// 240, so it flips to 200-6-20 = 174.
		int x = seat.getX() + seat.getWidth() + 6;
		// flip to the left side when the marker would run off the screen
		if (x + marker.getWidth() + 6 >= width)
			x = seat.getX() - 6 - marker.getWidth();
		marker.setPosition(x, seat.getY() + seat.getHeight() - marker.getHeight());
		marker.paint(g);
	}

	public final void paintOverlay(Graphics g) {
		super.paintOverlay(g);
		if (timedWidget != null) {
			// Counts paints rather than time. If countdown is already zero or less, the overlay
			// ends on the very first paint.
			countdown--;
			if (countdown <= 0) {
				removeOverlay(timedWidget);
				timedWidget = null;
				onGameStart();
			}
		}
	}

	public void onGameStart() {
	}

	public final boolean isInGame() {
		return inGame;
	}

	/**
	 * Reports true only while the startRound overlay is still counting down.
	 */
	public final boolean hasTimedWidget() {
		if (timedWidget != null) {
			return true;
		} else {
			return false;
		}
	}

	public Widget createTimedWidget() {
		return null;
	}

	/**
	 * Every occupied seat is set to state 4, and any hosting state is reset.
	 */
	public void startRound() {
		// createTimedWidget returns null here, so without an override no overlay is added and
		// paintOverlay never calls onGameStart.
		timedWidget = createTimedWidget();
		Widget fw = getFocusedChild();
		if (fw != null) {
			fw.exitAll();
			removeFocus();
		}
		if (timedWidget != null) {
			addOverlay(timedWidget);
		}
		for (int i = 0; i < seats.length; i++)
			if (seats[i] != null)
				seats[i].state = 4;
		removeJoinNotice();
		hideTitle();
		inGame = true;
		hostingState = -1;
	}

	/**
	 * seats[currentSeat] must be non-null here. A seat that already raised its hand keeps state
	 * 3, and any other seat returns to 2. With a game dialog, a 10-second leave timer is started;
	 * without one, the auto-start countdown begins directly.
	 */
	public void endRound() {
		// pauseFrames is set before anything else in the method changes.
		GameCanvas.getInstance().pauseFrames = 8;
		inGame = false;
		hostingState = -1;
		if (seats[currentSeat].state != 3)
			seats[currentSeat].state = 2;
		Widget fw = getFocusedChild();
		if (fw != null) {
			fw.exitAll();
			removeFocus();
		}
		if ((pendingDialog = createGameDialog()) != null) {
			setBarHeight(topBarHeight, bottomBarHeight);
			pendingDialog.setCommands(exitButton, continueButton);
			pendingDialog.setCenterCommand(changeTableButton);
			pendingDialog.setListener(this);
			addOverlay(pendingDialog);
			leaveTimer = new TimedAnimator();
			leaveTimer.setListener(this);
			// A single 10-second shot; when it fires, handleEvent takes the leaveTimer branch, the
			// same path as the continue button.
			leaveTimer.schedule(10000, 1);
		} else {
			// Without a game dialog the countdown starts immediately: 10 seconds if every other
			// seat is ready, otherwise 30.
			checkAutoStart();
		}
		refreshButtons();
	}

	public CommandBar createGameDialog() {
		return null;
	}

	public CommandBar createOutDialog() {
		return null;
	}

	private boolean hasPendingDialog() {
		if (pendingDialog != null)
			return true;
		return false;
	}

	public Widget createMessageWidget(String content) {
		return null;
	}

	public void showTitle() {
		// Requires a createMessageWidget override; with the default null, addChild receives null.
		titleWidget = createMessageWidget(tableName);
		addChild(titleWidget);
	}

	public void hideTitle() {
		if (titleWidget != null)
			removeChild(titleWidget);
	}

	public void dismissPendingDialog() {
		if (pendingDialog != null) {
			removeOverlay(pendingDialog);
			pendingDialog = null;
		}
		// Runs even when no dialog was open, so every caller also restarts the countdown if the
		// local seat is in state 1 or 2.
		checkAutoStart();
	}

	public void refreshButtons() {
		// During a round the command bar is left as it is; between rounds the raise-hand command
		// is hidden once the local seat is in state 3.
		if (!inGame) {
			applyStyle(style);
			setBarHeight(topBarHeight, bottomBarHeight);
			GameIcon seat = findSeat(currentSeat, -1);
			if (seat != null) {
				setCommands(menuButton, seat.state == 3
						? null : raiseHandButton);
			}
		}
	}

	public boolean handleKey(int keyCode, int eventType) {
		if (super.handleKey(keyCode, eventType))
			return true;
		// Each of the three shortcut keys records its own analytics counter; pound is consumed
		// without any further action.
		if (keyCode == Canvas.KEY_NUM0) {
			Analytics.increment(14);
			return handleEvent(chatButton, this);
		}
		if (keyCode == Canvas.KEY_STAR) {
			Analytics.increment(13);
			return handleEvent(infoButton, this);
		}
		if (keyCode == Canvas.KEY_POUND) {
			Analytics.increment(15);
			return true;
		}
		return false;
	}

	/**
	 * Returns the position within the menu list, which is what the count(…) analytics calls
	 * record.
	 */
	private int indexOfButton(Widget button) {
		for (int i = 0; i < (tableButtons != null ? tableButtons.length : 0); i++)
			if (tableButtons[i] == button)
				return i;
		return -1;
	}

	public boolean handleEvent(Object event, Widget source) {
		if (super.handleEvent(event, source))
			return true;
		if (event == menuButton) {
			ChoiceList cl = new ChoiceList(null, this);
			// Changing table from the menu is disabled while a round is running.
			changeTableItem.selectable = !inGame;
			cl.setOptions(new Widget[]{chatButton, infoButton, changeTableItem,
						viewTaskButton, myAchievementsButton, gameSettingsButton,
						helpButton, backButton, exitCommand});
			if (tableButtons == null)
				tableButtons = new Widget[]{chatButton, infoButton, changeTableItem,
							viewTaskButton, myAchievementsButton, gameSettingsButton,
							helpButton, backButton, exitCommand};
			cl.showFocused();
			refreshButtons();
			return true;
		}
		if (event == countdownTimer) {
			// Only a finished countdown (repeatCount 0) outside a round removes the player;
			// earlier ticks are swallowed. The popup's value is backToHall, so that choice returns
			// to the home screen.
			if (!inGame && countdownTimer.repeatCount == 0) {
				PopupDialog dlg = new PopupDialog(this, changeTableButton);
				dlg
					.createEditor("\u5bf9\u4e0d\u8d77\uff0c\u7531\u4e8e\u60a8\u957f\u65f6\u95f4\u6ca1\u6709\u5f00\u59cb\uff0c\u670d\u52a1\u5668\u8bf7\u60a8\u79bb\u5f00\u5ea7\u4f4d\uff01");
				dlg
					.setCommands(new RichTextLabel("换桌"), new RichTextLabel("返回"));
				dlg.value = backToHall;
				dlg.setOwner(this);
				leaveTable(leaveCode);
				clearPress();
			}
			return true;
		}
		if (event == backButton) {
			Analytics.count(105, indexOfButton(backButton), -1);
			// A null message, which happens between rounds, leaves the table at once with no
			// confirmation.
			String msg = buildLeaveMessage(false);
			if (msg != null) {
				PopupDialog dlg = new PopupDialog(this, leaveConfirm);
				dlg.createEditor(msg);
				dlg.showFocused();
			} else {
				leaveTable(leaveCode);
				GameApp.setCurrent(new HomeScreen());
			}
			return true;
		}
		if (event == leaveConfirm) {
			leaveTable(leaveCode);
			GameApp.setCurrent(new HomeScreen());
			return true;
		}
		if (event == exitCommand || event == exitButton) {
			// Quitting first closes any post-round dialog and forgets the leave timer, so the
			// timer cannot fire once the quit prompt is up.
			if (hasPendingDialog()) {
				dismissPendingDialog();
				showTitle();
				leaveTimer = null;
			}
			if (event == exitCommand) {
				Analytics.count(105, indexOfButton(exitCommand), -1);
			}
			PopupDialog dlg = new PopupDialog(this, quitConfirm);
			dlg.createEditor(buildLeaveMessage(true));
			dlg.showFocused();
			return true;
		}
		if (event == quitConfirm) {
			leaveTable(leaveCode);
			// The leave request is followed by an app update and a 100 ms pause before the
			// application quits.
			GameApp.getApp().update();
			try {
				Thread.sleep(100);
			} catch (Exception e) {
			}
			((AppMIDlet) GameApp.getInstance().getMidlet()).quitApp();
			return true;
		}
		if (event == raiseHandButton) {
			Analytics.increment(17);
			GameIcon seat = findSeat(currentSeat, -1);
			// The seat is marked ready locally before the server request is sent, so
			// refreshButtons already hides the raise-hand command.
			seat.state = 3;
			refreshButtons();
			ItemListData req = UiHelper.createRequest(GameApp.config.accountId);
			DataWriter out = new DataWriter();
			try {
				out.writeShort(roomId, 0);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			// Request type 10 carries the roomId as field 0.
			byte[] data = UiHelper.addRequest((short) 10, req, out);
			GameApp.getApp().sendRequest(data);
			if (hasPendingDialog()) {
				dismissPendingDialog();
				showTitle();
			}
			seat = findSeat(currentSeat, -1);
			// Because the seat was just set to state 3, this normally cancels the countdown that
			// dismissPendingDialog may have left running.
			if (seat != null && seat.state != 1
					&& seat.state != 2) {
				cancelCountdown();
			}
			return true;
		}
		if (event == chatButton) {
			Analytics.count(105, indexOfButton(chatButton), -1);
			ChatScreen chat = new ChatScreen();
			// The chat panel is centered horizontally and sits directly above the bottom bar.
			chat.setPosition((width - chat.getWidth()) / 2,
					height - getBarHeight() - chat.getHeight());
			chat.attachTo(this);
			refreshButtons();
			return true;
		}
		if (event == infoButton) {
			Analytics.count(105, indexOfButton(infoButton), -1);
			MemberListScreen panel = createMemberScreen();
			panel.visible2 = false;
			placeMemberPanel(panel);
			return true;
		}
		if (event == viewTaskButton) {
			Analytics.count(102, indexOfButton(viewTaskButton), -1);
			// The static mode must be set before the screen is constructed: 0 shows tasks and 1
			// shows achievements.
			AchievementScreen.mode = 0;
			new AchievementScreen().showOn(this);
			return true;
		}
		if (event == myAchievementsButton) {
			Analytics.count(102, indexOfButton(myAchievementsButton), -1);
			AchievementScreen.mode = 1;
			new AchievementScreen().showOn(this);
			return true;
		}
		if (event == changeTableItem || event == changeTableButton) {
			ChatScreen.clearMessages();
			if (event == changeTableItem) {
				Analytics.count(105, indexOfButton(changeTableItem), -1);
			}
			// A non-null leaveTimer means the post-round dialog is still up, so it is closed
			// first; the countdown is cancelled before the seat change is requested.
			if (leaveTimer != null) {
				dismissPendingDialog();
				showTitle();
				leaveTimer = null;
			}
			removeJoinNotice();
			cancelCountdown();
			RoomProtocol.enterSeat((short) 4, localSeat);
			return true;
		}
		if (event == gameSettingsButton) {
			Analytics.count(105, indexOfButton(gameSettingsButton), -1);
			SettingsScreen settings = new SettingsScreen();
			settings.attach(this);
			GameApp.setCurrent(settings);
			return true;
		}
		if (event == helpButton) {
			Analytics.count(105, indexOfButton(helpButton), -1);
			AboutMenu help = new AboutMenu();
			help.attach(this);
			GameApp.setCurrent(help);
			return true;
		}
		if (event == leaveTimer || event == continueButton) {
			if (event == continueButton) {
				Analytics.increment(17);
			}
			// The game dialog gives way to the out dialog, which closes itself after 5 seconds
			// through dialogTimer. Without an out dialog, the game dialog is simply dismissed,
			// which restarts the countdown.
			if (hasPendingDialog()) {
				if (pendingDialog != null) {
					removeOverlay(pendingDialog);
					pendingDialog = null;
				}
				outDialog = createOutDialog();
				if (outDialog != null) {
					setBarHeight(topBarHeight, bottomBarHeight);
					outDialog.setCommands(null, outBackButton);
					outDialog.setListener(this);
					addOverlay(outDialog);
					dialogTimer = new TimedAnimator();
					dialogTimer.setListener(this);
					dialogTimer.schedule(5000, 1);
				} else {
					dismissPendingDialog();
					showTitle();
				}
			}
			leaveTimer = null;
			return true;
		}
		if (event == dialogTimer || event == outBackButton) {
			dialogTimer = null;
			if (outDialog != null) {
				removeOverlay(outDialog);
				outDialog = null;
				showTitle();
			}
			// Closing the out dialog, whether by timer or by the back command, restarts the
			// countdown.
			checkAutoStart();
			return false;
		}
		if (event == hostingButton) {
			hostingState = 1;
			return true;
		}
		if (event == cancelHostingButton) {
			// Any value other than 0 is cleared to -1; at 0 the previous host notice is replaced
			// with a fresh one.
			if (hostingState != 0)
				hostingState = -1;
			else {
				String content = "你已经超时两次，将被系统托管至游戏结束。";
				if (hostMessageWidget != null)
					removeChild(hostMessageWidget);
				hostMessageWidget = createMessageWidget(content);
				addChild(hostMessageWidget);
			}
			return true;
		}
		if (event == backToHall) {
			// The home screen is shown first, and the leave request is sent afterwards.
			GameApp.setCurrent(new HomeScreen());
			leaveTable(leaveCode);
			return true;
		}
		return false;
	}

	private String buildLeaveMessage(boolean isQuit) {
		String msg = null;
		// During a round both back and quit use string 21 from DataReader; between rounds only
		// quitting asks for confirmation.
		if (inGame)
			msg = DataReader.getString(21);
		else if (isQuit)
			msg = "是否退出游戏？";
		return msg;
	}

	public final boolean handleCommand(int cmd, Object data) {
		for (int i = getOverlayCount() - 1; i >= 0; i--) {
			Widget widget;
			if ((widget = getOverlay(i)) != null && widget.handleCommand(cmd, data))
				return true;
		}
		// Overlays get the command first, from last to first, and any overlay that handles it stops
		// the switch below.
		switch (cmd) {
			// Commands 4 and 10 are consumed here with no action.
			case 4:
				return true;
			case 8:
				RoomProtocol.handleEnterResult(data);
				return true;
			case 10:
				return true;
			case 13: {
				DataReader reader = (DataReader) data;
				try {
					// The first two fields are read and discarded; only field 2, the message, is
					// used, and only between rounds.
					reader.read((short) 0, 0, true);
					reader.read(0, 1, true);
					String msg = reader.read("", 2, true);
					if (!inGame && msg != null && msg.length() > 0) {
						removeFocus();
						PopupDialog.showConfirm(msg);
						refreshButtons();
					}
				} catch (Exception ex) {
				}
			}
				return true;
			case 16:
				DataReader reader = (DataReader) data;
				try {
					// Field 0 holds nested bytes that are parsed as a separate reader and handed
					// to handleExtra, which subclasses override and which does nothing here.
					byte[] extra = reader.readBytes(0, true);
					handleExtra(new DataReader(extra));
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				return true;
			case 18: {
				DataReader input = (DataReader) data;
				try {
					Vector defaultRecord = new Vector();
					defaultRecord.addElement(new RecordPacket());
					Vector records = (Vector) input.read(defaultRecord, 0, true);
					// Records for actors with state 6 are skipped entirely. For opcodes 3 and 11,
					// an existing seat entry takes the new actor's fields, but only opcode 3 also
					// updates the icon index. When no existing entry is found, the actor itself is
					// used.
					for (int i = 0; i < records.size(); i++) {
						RecordPacket pkt = (RecordPacket) records.elementAt(i);
						GameIcon actor = UiHelper.toRecordView(pkt.actor);
						byte opcode = (byte) pkt.opcode;
						// A null actor gives id -1, so findSeat then matches on the seat index
						// alone.
						long actorId = actor != null ? actor.accountId : -1;
						byte seatPos = (byte) pkt.seat;
						byte[] payload = pkt.payload;
						if (actor == null || actor.state != 6) {
							GameIcon staleActor = findSeat(seatPos, actorId);
							if (staleActor != null && actor != null && opcode == 3) {
								staleActor.accountId = actor.accountId;
								staleActor.nickname = actor.nickname;
								staleActor.level = actor.level;
								staleActor.seatIndex = actor.seatIndex;
								staleActor.flags = actor.flags;
								staleActor.expireTime = actor.expireTime;
								staleActor.state = actor.state;
								staleActor.winRate = actor.winRate;
								staleActor.rank = actor.rank;
								staleActor.score = actor.score;
								staleActor.setIconIndex(actor.iconIndex);
							} else if (staleActor != null && actor != null
									&& opcode == 11) {
								staleActor.accountId = actor.accountId;
								staleActor.nickname = actor.nickname;
								staleActor.level = actor.level;
								staleActor.seatIndex = actor.seatIndex;
								staleActor.flags = actor.flags;
								staleActor.expireTime = actor.expireTime;
								staleActor.state = actor.state;
								staleActor.winRate = actor.winRate;
								staleActor.rank = actor.rank;
								staleActor.score = actor.score;
							}
							if (staleActor == null)
								staleActor = actor;
							switch (opcode) {
								case 1:
								case 17:
									markSeatLeaving(actorId);
									break;
								case 9: {
									// Vibrates for 200 ms only when enabled in settings, then
									// brings this screen to the front.
									if (SettingsScreen.vibrateOn)
										GameApp.getInstance().getDisplay().vibrate(200);
									GameApp.setCurrent(this);
									break;
								}
								case 10: {
									GameApp.setCurrent(this);
									break;
								}
								case 2:
									clearSeat(seatPos, actorId);
									break;
								case 3:
									handleSeatJoin(staleActor);
									break;
								case 5:
									// Another player raising a hand is applied only between
									// rounds, and it may complete the set of ready seats.
									if (staleActor != null && !inGame)
										staleActor.state = 3;
									checkStartCondition();
									break;
								case 13:
									handleLeaveMessage(actorId, payload, staleActor);
									break;
								case 16: {
									GameIcon icon;
									// State 5 is applied only when the seat's current occupant is
									// the same account.
									if ((icon = findSeat(seatPos, -1)) != null
											&& actorId == icon.accountId)
										icon.state = 5;
									break;
								}
								// While in game with autoStart set, the round is ended before
								// the leaving seat is cleared.
								case 4:
									if (staleActor != null && staleActor.state != 6) {
										if (inGame && autoStart)
											endRound();
										clearSeat(seatPos, actorId);
									}
									break;
							}
							refreshButtons();
						}
					}

				} catch (Exception ex) {
				}
			}
				return true;
			case 21: {
				DataReader input = (DataReader) data;
				try {
					// Widens the id as unsigned 32-bit so it can be compared with accountId values.
					// For example, 0xFFFFFFFF becomes 4294967295 rather than -1.
					long actorId = input.read(0, 0, true) & 0xFFFFFFFFL;
					String message = input.read("", 1, true);
					showChatMessage(message, actorId);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
				return true;
		}
		return super.handleCommand(cmd, data);
	}

	public boolean handleExtra(Object data) {
		return false;
	}

	public final void setResourcePath(String path) {
		this.resourcePath = path;
	}

	/**
	 * Images are loaded relative to resourcePath, so setResourcePath must be called first.
	 */
	public final Image[] loadImages(int[] indices) {
		return DataReader.loadImages(indices, resourcePath);
	}

	/**
	 * Looks up a seat by index first, accepting it when accountId is negative or matches that seat's
	 * accountId. If the index misses and accountId is non-negative, it falls back to searching every
	 * seat for that accountId. It returns null when neither lookup matches.
	 */
	public final GameIcon findSeat(short seatIndex, long accountId) {
		if (seats != null) {
			int index = seatIndex;
			if (index >= 0 && index < seats.length && seats[index] != null
					&& (accountId < 0 || accountId == seats[index].accountId)) {
				return seats[index];
			} else if (accountId >= 0) {
				for (int i = 0; i < seats.length; i++)
					if (seats[i] != null && seats[i].accountId == accountId)
						return seats[i];
			}
		}
		return null;
	}

	/**
	 * A non-negative accountId takes precedence, and seatIndex is then ignored even if no seat matches.
	 * The index is used only when accountId is negative. Only the first matching seat is cleared, and
	 * listeners are notified only when something was removed.
	 */
	public void clearSeat(short seatIndex, long accountId) {
		if (seats != null) {
			if (accountId >= 0) {
				for (int i = 0; i < seats.length; i++) {
					GameIcon seat;
					if ((seat = seats[i]) != null && seat.accountId == accountId) {
						seats[i] = null;
						notifySeatChanged();
						return;
					}
				}
				return;
			}
			int index = seatIndex;
			if (index >= 0 && index < seats.length) {
				seats[index] = null;
				notifySeatChanged();
				return;
			}
		}
	}

	/**
	 * Seats are stored by their seatIndex value, which must be a valid index into seats. Entries
	 * with state 6 are never placed. When the entry is the local account and its icon or name
	 * differs from the config, the profile is saved.
	 */
	public void setSeat(GameIcon seat) {
		if (seat == null || seat.state == 6) {
			return;
		}
		// An out-of-range seatIndex throws here, before any listener is notified or any profile
		// saved.
		seats[seat.seatIndex] = seat;
		if (seat.accountId == GameApp.config.accountId) {
			if (seat.iconIndex != GameApp.config.iconIndex
					|| seat.nickname != GameApp.config.label) {
				LoginScreen.saveProfile(seat.iconIndex, seat.nickname);
			}
		}
		notifySeatChanged();
		// Every placed seat re-checks whether the table is ready to count down.
		checkStartCondition();
	}

	public final int getCountdownValue() {
		// Returns -1 when no countdown is running.
		if (countdownTimer != null)
			return countdownTimer.repeatCount;
		else
			return -1;
	}

	private void notifySeatChanged() {
		// Only the first member-list overlay found is refreshed.
		for (int i = 0; i < getOverlayCount(); i++) {
			Widget widget;
			if ((widget = getOverlay(i)) != null && widget instanceof MemberListScreen) {
				((MemberListScreen) widget).refresh(seats, currentSeat, tableName);
				return;
			}
		}
	}

	protected void showSeatMessage(GameIcon seat, String msg) {
	}

	public Widget createJoinNotice(GameIcon gameIcon) {
		RichTextLabel text = new RichTextLabel();
		// The text wraps to the title's width minus 24, which leaves 12 px margins on each side;
		// titleWidget must be non-null.
		text.setText("[meta fontColor=\"11460592\" /]提示信息"
				+ "[meta fontColor=\"14483386\" /]\n玩家 [meta fontColor=\"16634112\" /] "
				+ gameIcon.nickname + " " + "[meta fontColor=\"" + 14483386
				+ "\" /]进入游戏" + "\n级别：" + levelName(gameIcon.score)
				+ "\n积分：" + gameIcon.score + "\n胜率：" + gameIcon.winRate + "%",
				titleWidget.getWidth() - 24, true);
		text.setPosition(12, 14);
		RichTextLabel titleLine = (RichTextLabel) text.getChild(0);
		titleLine.textAlign = 1;
		titleLine.setPosition(titleLine.getX(), titleLine.getY() - 2);
		ImageSprite notice = new ImageSprite();
		notice.addChild(text);
		// The notice is at least 120 px tall and otherwise grows to the text height plus 24.
		notice.setSize(titleWidget.getWidth(),
				Math.max(120, text.getHeight() + 24));
		// The separator is placed just below the first line of text.
		notice.setSeparators(text.getY() + titleLine.getY() + titleLine.getHeight() - 1, notice
				.getHeight());
		// The notice is centered horizontally, 7 px below the title.
		notice.setPosition((width - notice.getWidth()) / 2, titleWidget.getY()
				+ titleWidget.getHeight() + 7);
		return notice;
	}

	private void removeJoinNotice() {
		if (joinNoticeTimer != null) {
			// The notice lives inside its timer, so removing the timer removes the notice too.
			removeChild(joinNoticeTimer);
			joinNoticeTimer = null;
		}
	}

	public MemberListScreen createMemberScreen() {
		Image images[] = loadImages(new int[]{1, 0});
		return new MemberListScreen(seats, currentSeat, tableName,
				images[0], images[1],
				width > 184 ? 184 : width - 4);
	}

	public void placeMemberPanel(MemberListScreen panel) {
		// The panel is centered with a 5 px downward nudge, then pulled up if it would cover the
		// bottom bar. On a 320 px screen with a 30 px bar, a 290 px panel gets 20, which overruns,
		// so it moves to 0.
		int panelY = (height - panel.getHeight()) / 2 + 5;
		if (panelY + panel.getHeight() > height - bottomBarHeight)
			panelY = height - bottomBarHeight - panel.getHeight();
		panel.setPosition((width - panel.getWidth()) / 2, panelY);
		panel.showOn(this);
		refreshButtons();
	}

	/**
	 * Starts the 10-second countdown only when the local seat is in state 1 or 2 and every other
	 * seat is occupied with state 3. The local seat is excluded from the count by comparing
	 * seatIndex with currentSeat. While a pending dialog is open, no countdown starts.
	 */
	private void checkStartCondition() {
		GameIcon seat;
		if ((seat = findSeat(this.currentSeat, -1)) != null
				&& (seat.state == 1
				|| seat.state == 2)) {
			int readied = 0;
			for (int i = 0; i < seats.length; i++)
				if (seats[i] != null && seats[i].state == 3
						&& seats[i].seatIndex != this.currentSeat)
					readied++;
			if (readied == seats.length - 1 && !hasPendingDialog())
				startCountdown(10);
		}
	}

	private void handleLeaveMessage(long actorId, byte[] payload, GameIcon icon) {
		long kickerId = 0;
		if (payload != null && payload.length > 0) {
			try {
				DataReader reader = new DataReader(payload);
				// Field 0 is skipped. A value of -1 stays -1 and later means a removal by the
				// system; any other value is widened as unsigned, and kickerId stays 0 when there
				// is no payload.
				reader.skipField(0, true);
				int value = reader.readInt(1, true);
				if (value == -1)
					kickerId = value;
				else
					kickerId = value & 0xFFFFFFFFL;

			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		if (actorId == GameApp.config.accountId) {
			String message = "系统请您离开!";
			if (kickerId != -1) {
				message = "您被QQ号为" + kickerId + "的玩家踢出桌子!";
			} else if (kickerId == -1)
				message = "系统请您离开!";
			// The popup is suppressed while the loading screen is showing, and in that case the
			// countdown is left running.
			if (!GameApp.isLoadingShown()) {
				cancelCountdown();
				PopupDialog dlg = new PopupDialog(this, changeTableButton);
				dlg.createEditor(message + "");
				dlg
					.setCommands(new RichTextLabel("换桌"), new RichTextLabel("返回"));
				dlg.value = backToHall;
				dlg.setOwner(this);
			}
			return;
		}
		// When another account leaves, its seat is cleared by account id, and the index passed is
		// ignored.
		if (actorId != GameApp.config.accountId)
			clearSeat((short) -1, actorId);
	}

	private void markSeatLeaving(long accountId) {
		for (int i = 0; i < seats.length; i++) {
			GameIcon seat;
			if ((seat = seats[i]) != null && seat.accountId == accountId) {
				// Only the first seat with the account is marked with state 4.
				seat.state = 4;
				return;
			}
		}
	}

	private void handleSeatJoin(GameIcon seat) {
		setSeat(seat);
		// A join notice is shown only for other players, between rounds, once a title exists; it
		// sits inside a 2-second timer that replaces any previous notice.
		if (seat != null && titleWidget != null && !inGame && seat.accountId != GameApp.config.accountId) {
			try {
				TimedAnimator timer = new TimedAnimator();
				timer.visible = false;
				timer.setTarget(createJoinNotice(seat));
				timer.setPosition(0, 0);
				timer.setListener(this);
				timer.schedule(2000, 1);
				removeChild(joinNoticeTimer);
				joinNoticeTimer = timer;
			} catch (Exception ex) {
			}
		}
	}

	private void showChatMessage(String message, long actorId) {
		if (message != null) {
			// Messages from accounts without a seat at this table are dropped silently.
			for (int i = 0; i < (seats != null ? seats.length : 0); i++) {
				GameIcon seat;
				if ((seat = seats[i]) != null && seat.accountId == actorId) {
					SoundPlayer.playLoop("/msg.mid", 1, false);
					showSeatMessage(seat, message);
					ChatScreen.appendMessage(seat, message);
					return;
				}
			}
		}
	}

	/**
	 * Unlike checkStartCondition, this runs even with a dialog open and falls back to a 30-second
	 * countdown when not every other seat is ready.
	 */
	private void checkAutoStart() {
		GameIcon seat;
		if ((seat = seats[currentSeat]) != null && (seat.state == 1
				|| seat.state == 2)) {
			int readied = 0;
			for (int i = 0; i < seats.length; i++)
				if (seats[i] != null && seats[i].state == 3
						&& seats[i].seatIndex != currentSeat)
					readied++;
			if (readied == seats.length - 1) {
				startCountdown(10);
			} else {
				startCountdown(30);
			}
		}
	}

	public void enterTable(short mode, short seat, short leave, short room, short rank,
			short current, GameIcon[] remoteSeats, String name, String title) {
		// The seats are reset and refilled from the server before the round state is looked at.
		applyTableState(seat, leave, room, rank, current, remoteSeats, name, title);
		if (inGame)
			endRound();
		else {
			Widget fw = getFocusedChild();
			if (fw != null) {
				fw.exitAll();
				removeFocus();
				refreshButtons();
			}
			showTitle();
		}
		// With a shorter countdown already started, for instance 10 seconds from endRound, this
		// 30-second call leaves it unchanged.
		startCountdown(30);
	}

	public final void applyTableState(short seat, short leave, short room,
			short rank, short current, GameIcon[] remoteSeats, String name, String title) {
		localSeat = seat;
		leaveCode = leave;
		roomId = room;
		currentSeat = current;
		tableName = name;
		roomName = title;
		// Both slots are emptied first so no occupant from the previous table remains; each
		// setSeat may then start a countdown.
		for (int i = 0; i < seats.length; i++)
			seats[i] = null;
		for (int i = 0; remoteSeats != null && i < remoteSeats.length; i++)
			setSeat(remoteSeats[i]);
		refreshButtons();
		hideTitle();
	}

	public void exitAll() {
		super.exitAll();
		onScreen = false;
		// Chat history is kept when leaving because the app is suspended and cleared otherwise.
		if (!GameApp.isSuspended()) {
			ChatScreen.clearMessages();
		}
		GameCanvas.getInstance().clearRepaintPending();
	}

	public void enterAll() {
		super.enterAll();
		onScreen = true;
		GameCanvas.getInstance().pause();
	}

	public void onCreate() {
	}

	public void onMatchFailed() {
	}

	public static String levelName(int score) {
		int level = 0;
		// With ascending thresholds, the loop stops at the first one above the score, and the step
		// back selects the last one reached. For thresholds {0,100,500} and score 250, the loop
		// ends at 2 and returns levelNames[1]. A score below every threshold is clamped to 0.
		while ((level < levelThresholds.length) && (score >= levelThresholds[level])) {
			level++;
		}
		level--;
		if (level < 0) {
			level = 0;
		}
		return levelNames[level];
	}

	public static void leaveTable(short code) {
		// A negative code, including the initial -1, sends nothing.
		if (code >= 0) {
			sendLeave();
		}
	}

	public static void sendLeave() {
		ItemListData req = UiHelper.createRequest(GameApp.config.accountId);
		DataWriter out = new DataWriter();
		try {
			out.writeShort(roomId, 0);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// Request type 9 carries the current roomId as field 0.
		byte[] data = UiHelper.addRequest((short) 9, req, out);
		GameApp.getApp().sendRequest(data);
	}

	public static void sendKick(long accountId) {
		ItemListData req = UiHelper.createRequest(GameApp.config.accountId);
		DataWriter out = new DataWriter();
		try {
			// The account id is truncated to 32 bits, so 4294967295 is sent as -1, the inverse of
			// the unsigned widening used when reading ids.
			out.writeInt((int) accountId, 0);
		} catch (Exception ex) {
		}
		byte[] data = UiHelper.addRequest((short) 13, req, out);
		GameApp.getApp().sendRequest(data);
	}
}
