/*
 * Queues request/response pairs from its listener callbacks, then parses each queued response body
 * as an ItemListPacket and hands every token to the app's command handler. processQueue handles at
 * most one pair per call, so it must be called repeatedly. Static fields hold client identity and
 * network settings that buildRequest writes into a fixed request header, and a static block fills
 * the platform name first.
 */
package unnamed;

import java.util.Vector;

public final class GameHall extends CacheStore implements PairListener {
	/**
	 * Each element is a two-slot array {request, response}; onResponse appends and processQueue
	 * removes index 0.
	 */
	private final Vector pendingItems = new Vector();
	private static byte statusFlag = 0;
	public static int serviceType = 1;
	public static int flagValue = 1;
	private static int gameId = 1002;
	public static String networkType = "MOBILE";
	public static String apnName = "cmnet";
	public static int sourceCode = 0;
	public static short channelType = 3;
	public static byte protocolVersion = 2;
	public static String appId = "YOUR_APP_ID";

	public static String deviceId = "0000000";

	public static String platformName;
	private static String baseUrl;
	public static String gameUrl;
	public static String defaultUrl;
	static {
		// A failing or absent property lookup leaves platformName null, which the fallback below
		// replaces.
		try {
			platformName = System.getProperty("microedition.platform");
		} catch (Exception e) {
		}
		if (platformName == null) {
			platformName = "Motov8";
		}
		baseUrl = "http://hall.portal.example/minigamehall/m";
		gameUrl = "http://hall.portal.example/minigamehall/m";
		defaultUrl = baseUrl;
	}

	public GameHall(int width, int height) {
		// width and height are not passed on; the superclass always gets 0 and 80.
		super(0, 80);
	}

	/**
	 * Only responses are queued; processQueue consumes them one per call, oldest first.
	 */
	public final void onResponse(HttpMessage request, HttpMessage response) {
		this.pendingItems.addElement(new HttpMessage[] { request, response });
	}

	public final void onError(HttpMessage request, HttpMessage response) {
	}

	public final boolean acceptsError(HttpMessage request, HttpMessage response, int code) {
		return true;
	}

	public final void processQueue() {
		Object next = null;
		// An empty queue leaves next null, so the call does nothing.
		if (this.pendingItems.size() > 0) {
			next = this.pendingItems.elementAt(0);
			this.pendingItems.removeElementAt(0);
		}

		HttpMessage[] pair = (HttpMessage[]) next;
		if (next != null) {
			HttpMessage response = pair[1];
			byte[] body;
			// Only the response body is read; a null or zero-length body drops the pair.
			if ((body = response.bodyBytes) != null && body.length != 0) {
				DataReader store = new DataReader(body);

				try {
					ItemListPacket packet;
					(packet = new ItemListPacket()).readFrom(store);
					if (packet.items != null) {
						for (int i = 0; i < packet.items.size(); ++i) {
							Token token = (Token) packet.items.elementAt(i);
							// Token request types are shifted by 500 into the command id range, e.g.
							// requestType 3 becomes command 503; parse or dispatch errors are swallowed.
							GameApp.getApp().handleCommand((short) (token.requestType + 500), token);
						}
					}
				} catch (Exception e) {
				}

			}
		}
	}

	/**
	 * Writes the header in this fixed order: byte 2, int 0, channelType, constant 10002,
	 * protocolVersion, app, device and platform strings, account, game id, byte 0, network and APN
	 * strings, then short 14; type is not written.
	 */
	public static ByteWriter buildRequest(short type) {
		ByteWriter writer;
		(writer = new ByteWriter()).writeByte(2);
		writer.writeInt(0);
		writer.writeShort(channelType);
		writer.writeInt(10002);
		writer.writeByte(protocolVersion);
		writer.writeUtf(appId);
		writer.writeUtf(deviceId);
		writer.writeUtf(platformName);
		// The cast keeps only the low 32 bits of accountId.
		writer.writeInt((int) GameApp.config.accountId);
		writer.writeInt(gameId);
		writer.writeByte(0);
		writer.writeUtf(networkType);
		writer.writeUtf(apnName);
		writer.writeShort(14);
		System.out.println(new StringBuffer().append("GameID=").append(gameId).toString());
		return writer;
	}
}
