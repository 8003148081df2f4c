/*
 * Holds the one application root widget that sits on the shared GameCanvas and is sized to it,
 * with the visible screen kept as its child at index 0. setCurrent either swaps a Widget into that
 * slot, running the exit and enter callbacks and showing the canvas, or hands any other
 * Displayable to the Display. Static state covers the instance, the suspended flag set by start
 * and stopEngine, and at most one tracked loading dialog. setInstance must run before setCurrent,
 * which reads the MIDlet through the instance.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

public class AppManager extends Widget {

	/**
	 * 游戏入口类
	 */
	private MIDlet midlet;

	/**
	 * 游戏所用画布
	 */
	protected static final GameCanvas engine = GameCanvas.getInstance();

	/**
	 * 默认的字体
	 */
	public static final Font defaultFont
		= loadingFont
			/// 创建字体
			= Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL );

	/**
	 * 当前唯一的应用程序类
	 */
	private static AppManager instance;

	/**
	 * 构造函数
	 */
	public AppManager( MIDlet midlet ) {

		this.midlet = midlet;

		/// 设置默认的界面尺寸
		defaultWidth = engine.getWidth();
		// The canvas size is copied into the inherited default size before the root takes that
		// size.
		defaultHeight = engine.getHeight();

		setSize( defaultWidth, defaultHeight );

		setFocused( true );
	}

	/**
	 * 设置全局唯一的实例
	 */
	public static final void setInstance( AppManager instance ) {
		AppManager.instance = instance;
	}

	/**
	 * 获取全局唯一的应用程序类
	 */
	public static final AppManager getInstance() {
		return instance;
	}

	/**
	 * 获取 MIDlet
	 */
	public final MIDlet getMidlet() {
		return midlet;
	}

	/**
	 * 获取显示对象
	 */
	public final Display getDisplay() {
		return Display.getDisplay( midlet );
	}

	/**
	 * 获取游戏画布
	 */
	public static GameCanvas getEngine() {
		return engine;
	}

	public void start() {
		// The root is installed as the canvas screen before the canvas is started.
		suspended = false;
		engine.setScreen( this );
		engine.start();
	}


	public static void stopEngine() {

		// Only stopEngine sets the flag; pause stops the canvas without touching it.
		suspended = true;
		engine.pause();
	}

	public void pause() {
		engine.stop();
	}

	public static final void setCurrent( Object obj ) {

		// This throws if setInstance has not been called yet.
		Display display = Display.getDisplay( AppManager.instance.midlet );

		if ( obj instanceof Widget ) {

			/// 设置窗口对象
			Widget oldScreen = getCurrentScreen();
			Widget top = (Widget)obj;

			// Passing the screen that is already current skips the swap but still brings the
			// canvas to the front.
			if ( top != oldScreen ) {

				// Both screens stay hidden while the child is replaced and the exit and enter
				// callbacks run; the new one becomes visible only after enterAll.
				if ( oldScreen != null )
					oldScreen.visible = false;
				top.visible = false;

				/// 设置顶层窗口
				AppManager.instance.setChild( top, 0 );

				if ( oldScreen != null ) {
					oldScreen.exitAll();
				}

				top.enterAll();
				top.visible = true;
			}

			// The Display is switched only when the canvas is not already shown.
			if ( display.getCurrent() != engine )
				display.setCurrent( engine );

		} else if ( obj instanceof Displayable ) {

			// The canvas is replaced on screen but child 0 is kept, so getCurrentScreen still
			// returns the last widget.
			display.setCurrent( (Displayable)obj );
		}

		// Each switch clears the pending repaint and asks for garbage collection.
		GameCanvas.getInstance().clearRepaintPending();

		System.gc();
	}

	/**
	 * 获取上一次在 setCurrent 中设置过的对象，
	 * 只有在 Widget 类型下有效
	 */
	public static final Widget getCurrentScreen() {
		// Returns null before setInstance has been called.
		if ( instance != null )
			return instance.getChild( 0 );

		return null;
	}

	/**
	 * This is set by the defaultFont initializer, and having no initializer of its own it keeps
	 * that value.
	 */
	private static Font loadingFont;
	private static boolean suspended;

	/**
	 * True from pauseApp until the next startApp.
	 */
	public static final boolean isSuspended() {
		return suspended;
	}
	private static PopupDialog loadingDialog = null;
	
	public static final PopupDialog showLoading( String text ) {
		
		// Any previous dialog is detached first, so only one is tracked.
		hideLoading();
		
		if( text == null ) {
			text = "请稍候...";
		}
		
		// The dialog has no commands and shows the text in its editor, owned by the current
		// screen.
		loadingDialog = new PopupDialog( null, null );
		loadingDialog.setCommands( null, null );
		loadingDialog.createEditor( text );
		loadingDialog.setOwner( getCurrentScreen() );
	
		return loadingDialog;
	}
	
	public static final void hideLoading() {
		if ( loadingDialog != null ) {
			loadingDialog.detach();
			loadingDialog = null;
		}
	}		
	
	public static final boolean isLoadingShown() {
		// A dialog that was detached elsewhere counts as hidden, even though the reference is
		// still held.
		if ( loadingDialog != null && !loadingDialog.isDetached() ) return true;
		return  false;
	}
	
}
