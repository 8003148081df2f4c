/*
 * Fronts one WapBrowser that the constructor builds with fixed arguments 2 and 4 and this
 * wrapper's hash code as its id. Page loads, painting, keys, history, view bounds, cache and
 * colour settings are forwarded to it. The static isEqual overloads compare primitives by value,
 * and the packet classes use them in their equals methods.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Wraps one WapBrowser; every call except isSuspended and setInfo first checks that the engine
 * exists and is not suspended, and does nothing otherwise.
 */
public class GameWrapper {
	
	/**
	 * Stays null if construction failed, which turns every guarded method into a no-op.
	 */
	public WapBrowser engine;
	
	public GameWrapper() {
	}
	
	public static boolean isEqual( byte a, byte b ) {
		if ( a == b ) return true;
		return false;
	}

	public static boolean isEqual( short a, short b ) {
		if ( a == b ) return true;
		return false;
	}

	public static boolean isEqual( int a, int b ) {
		if ( a == b ) return true;
		return false;
	}

	public static boolean isEqual( long a, long b ) {
		if ( a == b ) return true;
		return false;
	}

	/**
	 * A NullPointerException while building the browser is printed rather than thrown, leaving the
	 * engine null.
	 */
	public GameWrapper( short x, short y, short width, short height, EntrySink sink, MIDlet midlet, int id, int type, CacheStore requestQueue ) {
		
		engine = null;
		
		try {
			
			engine = new WapBrowser( x, y, width, height,
										sink, midlet,
										2,
										4,
										requestQueue,
										hashCode() );

		} catch( java.lang.NullPointerException ex ) { ex.printStackTrace(); }
	}
	
	
	public void setBounds( short x, short y, short width, short height ) {
		
		if ( engine == null || engine.isSuspended() )
			return;

		engine.setViewBounds( x, y, width, height );			
	}
	
	public void paint( Graphics graphics ) {
		
		if ( engine == null || engine.isSuspended() )
			return;

		try {
			
			// A NullPointerException while painting is printed so that the caller goes on.
			engine.paint( graphics );
			
		} catch( java.lang.NullPointerException ex ) { ex.printStackTrace(); }
	}

	public boolean handleKey( int key ) {
		
		boolean handled = false;
		
		if ( engine != null && !engine.isSuspended() )
			handled = engine.handleKeyPress( key );
		
		// Returns false when there is no engine or it is suspended, as well as when the key is not
		// handled.
		return handled;
	}

	public void loadData( String targetUrl, byte[] requestBody, String serverInfo ) {
		if ( engine == null || engine.isSuspended() )
			return;
		
		try {
			
			String token = "@{MGHALLGID}";
			
			// A URL containing the placeholder token has it replaced with serverInfo through
			// HttpMessage.replaceAll from index 0; a URL that is null or lacks the token passes to
			// the engine unchanged.
			if ( targetUrl != null && targetUrl.indexOf( token ) != -1 )
				targetUrl = HttpMessage.replaceAll( targetUrl, 0, token, serverInfo );
			
			engine.loadData( targetUrl, requestBody, false );
			
		} catch( java.lang.NullPointerException ex ) { ex.printStackTrace(); }
		catch( java.lang.IllegalArgumentException ex ){ ex.printStackTrace(); }
	}	
	
	
	
	
	public void loadRequest( HttpMessage request ) {
		
		if ( engine == null || engine.isSuspended() )
			return;
		
		try {
			// NullPointerException and IllegalArgumentException are printed and swallowed, the
			// same as in loadData.
			engine.loadRequest( request, false );
		} catch( java.lang.NullPointerException ex ){ ex.printStackTrace(); }
		catch( java.lang.IllegalArgumentException ex ){ ex.printStackTrace(); }
	}
	
	public void finishLoading() {		
		
		if ( engine == null || engine.isSuspended() )
			return;
		
		engine.finishLoading();
	}

	public void refreshPage() {
		if ( engine == null || engine.isSuspended() )
			return;
		
		engine.refreshPage();
	}
	
	public TextHolder getPageInfo() {
		if ( engine == null || engine.isSuspended() )
			return null;
		
		return engine.getPageInfo();
	}
	
	/**
	 * Returns the result of engine.goBack(), so calling it navigates the browser.
	 */
	public boolean goBack() {
		if ( engine == null || engine.isSuspended() )
			return false;
		
		return engine.goBack();
	}
	
	public boolean canGoBack() {
		if ( engine == null || engine.isSuspended() )
			return false;
		
		return engine.canGoBack();		
				
	}
	
	public boolean goForward() {
		if ( engine == null || engine.isSuspended() )
			return false;
		
		return engine.goForward();		
				
	}
	
	public boolean canGoForward() {
		if ( engine == null || engine.isSuspended() )
			return false;
		
		return engine.canGoForward();		
				
	}
	
	public void flushCache() {
		if ( engine == null || engine.isSuspended() )
			return;
		
		// This is a static call that does not go through this wrapper's engine.
		WapBrowser.clearCache();
	}
	
	public boolean suspend() {
		
		// Unlike the other methods, suspend and resume skip the suspended check, so they act on a
		// suspended engine too.
		if ( engine != null )
			return engine.suspend();
		
		return false;
	}
	
	public boolean resume() {
		
		if ( engine != null )
			return engine.resume();
		
		return false;
	}
	
	public boolean isSuspended() {
		
		return engine.isSuspended();
	}
	
	public void setInfo( String appInfo, String serverInfo, String platformInfo) {
		engine.setUserAgent(appInfo, serverInfo, platformInfo );
	}	

	public void applySettings( ColorSettings settings ) {
		
		if ( engine == null || engine.isSuspended() )
			return;
		
		engine.applySettings( settings );
	}
}
