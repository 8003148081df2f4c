/*
 * Specialises the root for the game. Start shows a splash screen the first time; pause builds an
 * analytics report and drops the hall and the server connection. The hall and the connection are
 * created lazily and reused, and sendCommand and sendRequest quietly drop their input when the
 * target is absent. Each update drains the hall queue and the connection, updates a table that
 * lies under command bars, and keeps a logged-in session alive with ping counters and timed
 * reconnects, falling back to a fresh login screen. handleCommand offers a command to overlays
 * from the top down, then to the current screen, then to RoomProtocol.
 */
package unnamed;

import client.AppMIDlet;

import javax.microedition.midlet.MIDlet;

public final class GameApp extends AppManager {

	private GameHall hall;
	private ServerConnection connection;

	/**
	 * The accountId and payload held here are reused for every reconnect login in update.
	 */
	public static final PacketInfo config = new PacketInfo();
	
	/**
	 * loginMode is passed to the login call; retryStart marks the last attempt and spaces
	 * attempts 20 s apart.
	 */
	private short loginMode = 0;
	private long retryStart = 0L;
	private long retryNow = 0L;

	public GameApp( MIDlet midlet ) {
		super( midlet );
	}

	public static final GameApp getApp() {
		// This throws ClassCastException if the registered instance is not a GameApp.
		return (GameApp)getInstance();
	}

	/**
	 * 应用程序激活
	 */
	public final void start() {
		super.start();

		/// 设置一个默认的界面
		if ( getCurrentScreen() == null ) {
			// Only a missing screen triggers the splash, so after a pause the existing screen is
			// kept.
			setCurrent( new SplashScreen() );
		}
	}

	/**
	 * 应用程序转入后台
	 */
	public final void pause() {
		super.pause();

		Analytics.buildReport();
		
		if ( hall != null ) {

			// Errors from close or cancelAll are ignored, so the hall is always dropped and the
			// connection still closed.
			try {
				hall.close();
				hall.cancelAll();

			} catch ( Exception ex ) { }

			hall = null;
		}
		
		closeConnection();
	}

	public final void createHall() {

		if ( hall == null ) {

			// Repeated calls do nothing until pause clears the hall.
			hall = new GameHall( 0, 80 );
			hall.setUserAgent( "MQH2009(Java)_beta1", "40.00.00", GameHall.platformName );
			hall.open();
		}
	}

	public final void openConnection() {

		if ( connection == null ) {
			connection = new ServerConnection();
			connection.start();
		}
	}

	public final void closeConnection() {

		if ( connection != null ) {

			/// 关闭数据连接
			try {
				// Errors are ignored and the reference cleared anyway, so the next openConnection
				// builds a new connection.
				connection.close();
			} catch ( Exception ex ) { }

			connection = null;
		}
	}

	public final void sendRequest(byte[] data) {
	
		if ( connection != null )
			connection.enqueue(data);		
	}
	
	public final void sendCommand( HttpMessage cmd ) {
		
		if ( hall != null ) {

			// The hall is the listener only when the caller set none.
			if ( cmd.listener == null )
				cmd.listener = hall;
			// Every command sent here gets priority 5, overwriting whatever the caller set.
			cmd.priority = 5;
			hall.send( cmd );			
		}
	}

	public static void openLink( String targetUrl ) {
		
		BrowserScreen screen = new BrowserScreen();
		// The browser is attached to the screen that was current before it replaces it.
		screen.attach( getCurrentScreen() );
		setCurrent( screen );

		String serverUrl = GameState.serverUrl;
		
		screen.initBrowser();
		
		// With a null target the browser opens with no page and nothing is counted.
		if ( targetUrl != null ) {

			Analytics.increment( 3 );
			
			screen.browser.loadData( targetUrl, (byte[])null, serverUrl );

		}

		screen.updateMenu();
	}
	
	public static void openUrl( String url, boolean finishPrevous ) {
		
		boolean success = false;
		
		try {
			// Any error counts as failure; the app quits only when platformRequest returned true.
			success = getInstance().getMidlet().platformRequest( url );
		} catch (Throwable ex ) {}
		
		if ( success )
			((AppMIDlet)getInstance().getMidlet()).quitApp();		
	}	
	
	public static boolean isAtTable() {
		
		if ( findTable( getCurrentScreen() ) != null )
			return true;
		
		return  false;
	}
	
	/**
	 * Follows popups through at most 20 CommandBars; if a widget is neither a table nor a
	 * CommandBar the loop repeats on it until the limit and returns null.
	 */
	public static TableScreen findTable( Widget screen ) {
		
		Widget instance = screen;
		
		//粗暴处理1
		for ( int i = 0; i < 20 && instance != null; ++i ) {
			
			if ( instance == null ) return null;
			
			if ( instance instanceof TableScreen )
				return (TableScreen)instance;
			
			if ( instance instanceof CommandBar )
				instance = ( (CommandBar)instance ).getPreviousScreen();
		}
		
		return null;
	}

	/**
	 * Walks the same way as findTable, looking for a LoginScreen instead.
	 */
	public static LoginScreen findLoginScreen( Widget screen ) {
		
		Widget instance = screen;
		
		//粗暴处理1
		for ( int i = 0; i < 20 && instance != null; ++i ) {
			
			if ( instance == null ) return null;
			
			if ( instance instanceof LoginScreen )
				return (LoginScreen)instance;
			
			if ( instance instanceof CommandBar )
				instance = ( (CommandBar)instance ).getPreviousScreen();
		}
		
		return  null;
	}
	
	public final void update() {
				
		if ( hall != null )
			hall.processQueue();

		if ( connection != null )
			connection.dispatchNext();
		
		Widget currentWindow = getCurrentScreen();
		
		TableScreen table = findTable( currentWindow );
		if ( table != null ) {
			
			// Only a table reached through command bars is updated here, not one that is the
			// current screen itself.
			if ( currentWindow != table )
				table.update();			
		}

		//粗暴处理2
		if ( GameState.loggedIn ) {
			
			boolean needReset = false;
			
			if ( GameState.reconnecting ) {
				needReset = true;
			} else {
				if ( table != null && table.isInGame() ) {
					
					// While in a game the tick grows by one per update; at 300 with no ping
					// pending a ping goes out, and if it is still pending at 600 the state is
					// reset and reconnecting begins.
					if ( GameState.tick >= 300 && !GameState.pingPending ) {

						GameState.pingPending = true;

						RoomProtocol.sendPing();
					}
					else if ( GameState.tick >= 600 && GameState.pingPending ) {

						GameState.resetState();

						// Reconnect counters are reset only when a reconnect is not already
						// running, and mode 2 is used for its logins.
						if( !GameState.reconnecting ) {
							
							GameState.reconnecting = true;
							GameState.reconnectCount = 0;
							retryStart = 0L;
							loginMode = 2;
						}

						needReset = true;
					}

					//粗暴处理3
					++GameState.tick;
					
				} else {
					
					// Outside a game a ping is sent every 1200 updates and the tick restarts from
					// 0.
					if ( GameState.tick >= 1200 ) {
						
						GameState.pingPending = true;
						RoomProtocol.sendPing();
						GameState.tick = 0;
					}

					++GameState.tick;
				}
			}

			if ( needReset && GameState.reconnecting ) {

				// Allows reconnect attempts until reconnectCount exceeds 6, at least 20 s apart; then the
				// state is reset and the user sent back to login.
				if ( GameState.reconnectCount <= 6 ) {
										
					// Because retryStart is 0 the first attempt runs at once, and later ones
					// follow after 20000 ms; counts 0 through 6 each allow one attempt, so seven
					// attempts are made before the give-up branch.
					long now = (retryNow = System.currentTimeMillis());
				
					//时间间隔20秒
					if ( now >= retryStart + 20000L ) {
						++GameState.reconnectCount;
						retryStart = retryNow;

						
						GameApp app = (GameApp)getInstance();
						// The old connection is dropped before the login call.
						app.closeConnection();
						
						LoginScreen.login( config.accountId, config.payload, loginMode );
					}
				} else {
					// Giving up clears the flags and state, closes the connection and shows a new
					// login screen with a notice.
					GameState.resetFlags();
					GameState.resetState();

					GameApp app = (GameApp)getInstance();
					app.closeConnection();

					LoginScreen screen = new LoginScreen();
					setCurrent( screen );
					
					PopupDialog.showConfirm( "由于您所在地当前的网络信号不好，重连多次未成功，请稍后尝试！" );
				}
			}
		}
		
		// Children are updated only after the network and session work.
		super.update();
	}		
	
	public final boolean handleCommand( int command, Object data ) {
		
		// Commands with null data are refused before any handler sees them.
		if ( data == null ) return false;

		GameCanvas.getInstance().clearRepaintPending();

		/// 询问弹出窗口是否处理
		for ( int i = getOverlayCount() - 1; i >= 0; --i ) {

			// Overlays are asked from the last index down, and the first one that returns true
			// ends the search.
			Widget dialog = getOverlay( i );

			if ( dialog != null ) {
				
				if ( dialog.handleCommand( command, data ) )
					return true;
			}
		}
		
		/// 询问当前窗口是否处理
		if ( getCurrentScreen().handleCommand( command, data ) ) return true;

		/// 询问系统和服务器代理是否处理
		if ( RoomProtocol.dispatch( command, data ) ) return true;

		return false;
	}	
}
