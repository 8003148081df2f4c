// Stands in for the game hall's HTTP server (start info, room list, chat phrases, resource list
// with the badge sheet download, usage reports) and for the WAP portal whose WML pages the
// built-in browser opens. The client reaches it for any host through the JVM's HTTP proxy
// setting (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>), so requests arrive in proxy
// form with an absolute URI. Listens on 127.0.0.1 only.
// Settings: the lowest accepted build and the latest build in the start info (setBuilds; by
// default the asking build, so no update prompt); a build below the lowest gets the "too old"
// prompt, one below the latest the "new version" prompt. Each room's stake (getStakes) is told
// to the game stand-in, which refuses a seat to a player with fewer points.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class HallServer {
    public static final int DEFAULT_PORT = 8080;
    /** hall requests and downloads live under this path, on any host */
    static final String HALL_PATH = "/minigamehall/";
    /** rows of the badge sheet: one per achievement (the game stand-in's three), unfinished and finished badge side by side */
    public static final int BADGE_ROWS = 3;
    public static final int BADGE_SIZE = 24;
    static final String WML_TYPE = "text/vnd.wap.wml; charset=utf-8";

    private final int requestedPort;
    private int gamePort = 14000;
    private HttpServer server;
    private ExecutorService pool;

    /** room table: id, name, stake, note, tag; with the players seated in each */
    private final List<String[]> rooms = new ArrayList<String[]>();
    private final List<Integer> roomPlayers = new ArrayList<Integer>();
    private final Map<Integer, Integer> stakes = new LinkedHashMap<Integer, Integer>();
    /** builds named in the start info; 0 names the asking build */
    private long lowestBuild, latestBuild;
    private int roomVersion = 1;
    private final List<String> phrases = new ArrayList<String>();
    private int phraseVersion = 1;
    private final int startInfoVersion = 1;
    /** downloadable resources: id -> file name */
    private final Map<Integer, String> resources = new LinkedHashMap<Integer, String>();
    private int nextDeviceId = 1;
    private int nextSession = 1;
    private final List<String> reports = Collections.synchronizedList(new ArrayList<String>());
    private final List<String> received = Collections.synchronizedList(new ArrayList<String>());

    public HallServer(int port) {
        this.requestedPort = port;
        addRoom("1", "新手场", 10, "适合新手", "new", 12);
        addRoom("2", "普通场", 100, "", "", 35);
        addRoom("3", "高手场", 1000, "", "hot", 7);
        phrases.add("快点吧，我等到花儿都谢了");
        phrases.add("大家好，很高兴见到各位");
        phrases.add("不要走，决战到天亮");
        phrases.add("再见了，我会想念大家的");
        resources.put(4, "glory.png");
    }

    public HallServer(int port, int gamePort) {
        this(port);
        this.gamePort = gamePort;
    }

    private void addRoom(String id, String name, int stake, String note, String tag, int players) {
        rooms.add(new String[] { id, name, "底注" + stake, note, tag });
        stakes.put(Integer.valueOf(id), stake);
        roomPlayers.add(players);
    }

    /** the game stand-in's port, named in the socket server list of the start info */
    public void setGamePort(int port) {
        this.gamePort = port;
    }

    /** room id -> the points a player needs to sit down there */
    public Map<Integer, Integer> getStakes() {
        return stakes;
    }

    /** the lowest accepted and the latest build the start info names; 0 names the asking build */
    public synchronized void setBuilds(long lowest, long latest) {
        this.lowestBuild = lowest;
        this.latestBuild = latest;
    }

    public synchronized void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", requestedPort), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        pool = Executors.newCachedThreadPool();
        server.setExecutor(pool);
        server.start();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            pool.shutdownNow();
            server = null;
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** usage reports received with action 508, oldest first */
    public List<String> getReports() {
        return new ArrayList<String>(reports);
    }

    /** one line per request: method, host, path and, for the hall, the action ids */
    public List<String> getReceived() {
        return new ArrayList<String>(received);
    }

    private void serve(HttpExchange ex) throws IOException {
        try {
            URI uri = ex.getRequestURI();
            String host = ex.getRequestHeaders().getFirst("Host");
            if (host == null) {
                host = uri.getHost() != null ? uri.getHost() : "127.0.0.1";
            }
            String path = uri.getRawPath() == null || uri.getRawPath().length() == 0 ? "/" : uri.getRawPath();
            byte[] body = readAll(ex.getRequestBody());
            String line = ex.getRequestMethod() + " " + host + path;
            if (path.startsWith(HALL_PATH + "res/")) {
                log(line);
                reply(ex, "image/png", badgeSheet(), null);
            } else if (path.startsWith(HALL_PATH) && "POST".equals(ex.getRequestMethod())) {
                StringBuilder actions = new StringBuilder();
                byte[] answer = hall(host, body, actions);
                log(line + actions);
                reply(ex, "application/octet-stream", answer, null);
            } else if (path.endsWith(".png")) {
                log(line);
                reply(ex, "image/png", png(16, 16, new int[] { 0xff3366cc }, 16), null);
            } else {
                log(line);
                wml(ex, host, path, uri.getRawQuery(), body);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    private void log(String line) {
        received.add(line);
        System.out.println("hall: " + line);
    }

    private static void reply(HttpExchange ex, String type, byte[] body, String cookie) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Cache-Control", "no-cache");
        if (cookie != null) {
            ex.getResponseHeaders().set("Set-Cookie", cookie);
        }
        ex.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = ex.getResponseBody();
            out.write(body);
            out.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    // ------------------------------------------------------------------ hall protocol

    /**
     * The request is a tagged header whose tag 9 lists {0 action, 1 payload}; the reply is
     * {0 short, 1 int, 2 int count, 3 list of {0 action, 1 status, 2 data}}, one entry per action.
     */
    private byte[] hall(String host, byte[] body, StringBuilder actions) throws IOException {
        if (body.length == 0 || body[0] == 2) {
            // the older binary request (device id): not spoken here; an empty reply is dropped
            actions.append(" legacy");
            return new byte[0];
        }
        SocketFrames.Fields head = SocketFrames.parse(body);
        List<Object> tokens = new ArrayList<Object>();
        for (Object r : head.list(9)) {
            SocketFrames.Fields record = (SocketFrames.Fields) r;
            int action = (int) record.num(0, 0);
            SocketFrames.Fields payload = SocketFrames.parse(record.bytes(1));
            actions.append(' ').append(action);
            byte[] data;
            switch (action) {
            case 11:
                data = startInfo(host, head, payload);
                break;
            case 6:
                data = roomList();
                break;
            case 9:
                data = phraseList();
                break;
            case 4:
                data = resourceList(host, payload);
                break;
            case 508:
                data = usageReport(payload);
                break;
            default:
                data = null;
            }
            tokens.add(new SocketFrames.Out().num(0, action).num(1, data == null ? 1 : 0)
                    .bytes(2, data == null ? new byte[0] : data));
        }
        return new SocketFrames.Out().num(0, 0).num(1, head.num(2, 0)).num(2, tokens.size()).list(3, tokens)
                .toBytes();
    }

    /** the hall URL given out: same host as asked, the hall's own path */
    static String hallUrl(String host) {
        return "http://" + host + HALL_PATH + "hall";
    }

    private synchronized byte[] startInfo(String host, SocketFrames.Fields head, SocketFrames.Fields payload) {
        long build = head.num(1, 0);
        SocketFrames.Out info = new SocketFrames.Out();
        info.num(0, lowestBuild > 0 ? lowestBuild : build);
        info.num(1, latestBuild > 0 ? latestBuild : build);
        info.str(2, "http://" + host + HALL_PATH + "update");
        info.str(3, hallUrl(host));
        for (int tag = 4; tag <= 8; tag++) {
            info.str(tag, "");
        }
        info.num(9, 0);
        // each id the client asks about, with this server's stamp for it
        List<Object> stamps = new ArrayList<Object>();
        for (Object a : payload.list(0)) {
            int id = (int) ((SocketFrames.Fields) a).num(0, 0);
            stamps.add(new SocketFrames.Out().num(0, id)
                    .num(1, id == 6 ? roomVersion : id == 9 ? phraseVersion : id == 11 ? startInfoVersion : 0));
        }
        // one socket server: the game stand-in on this machine (the port must fit a short)
        List<Object> servers = new ArrayList<Object>();
        servers.add(new SocketFrames.Out().num(0, 1).str(1, "127.0.0.1").num(2, (short) gamePort)
                .str(3, "game stand-in").num(4, 0).num(5, 0).num(6, 0).str(7, "").num(8, 255).num(9, 0));
        String device = head.str(4).trim();
        if (device.length() == 0 || device.equals("0000000")) {
            device = String.format("SI%06d", nextDeviceId++);
        }
        return new SocketFrames.Out().struct(0, info).list(1, stamps).list(2, servers).num(3, 0).str(4, device)
                .toBytes();
    }

    /** the client keeps the list with this version and asks again once the 511 stamp is newer */
    private synchronized byte[] roomList() {
        List<Object> list = new ArrayList<Object>();
        for (int i = 0; i < rooms.size(); i++) {
            String[] r = rooms.get(i);
            list.add(new SocketFrames.Out().num(0, Integer.parseInt(r[0])).str(1, r[1]).str(2, r[2]).str(3, r[3])
                    .num(4, roomPlayers.get(i)).str(5, r[4]).num(6, 0));
        }
        return new SocketFrames.Out().list(0, list).num(1, roomVersion).num(2, rooms.size()).toBytes();
    }

    private synchronized byte[] phraseList() {
        return new SocketFrames.Out().list(0, phrases).num(1, phraseVersion).toBytes();
    }

    /** one entry {0 id, 1 title, 2 file name, 3 download URL, 4, 5 min, 6 max version, 7} per known id */
    private byte[] resourceList(String host, SocketFrames.Fields payload) {
        List<Object> list = new ArrayList<Object>();
        for (Object a : payload.list(0)) {
            int id = (int) ((SocketFrames.Fields) a).num(1, 0);
            String name = resources.get(id);
            if (name != null) {
                list.add(new SocketFrames.Out().num(0, id).str(1, name).str(2, name)
                        .str(3, "http://" + host + HALL_PATH + "res/" + name).str(4, "").num(5, 1).num(6, 1).str(7, ""));
            }
        }
        return new SocketFrames.Out().list(0, list).toBytes();
    }

    private byte[] usageReport(SocketFrames.Fields payload) throws IOException {
        SocketFrames.Fields report = SocketFrames.parse(payload.bytes(1));
        reports.add(new String(report.bytes(0), "UTF-8"));
        return new SocketFrames.Out().num(0, reports.size()).toBytes();
    }

    /** 2 columns (unfinished grey, finished gold) by BADGE_ROWS rows, each badge with row+1 pips */
    static byte[] badgeSheet() throws IOException {
        int s = BADGE_SIZE;
        int w = 2 * s;
        int h = BADGE_ROWS * s;
        int[] px = new int[w * h];
        for (int row = 0; row < BADGE_ROWS; row++) {
            for (int col = 0; col < 2; col++) {
                int colour = col == 0 ? 0xff9a9a9a : 0xffe8b820;
                for (int y = 0; y < s; y++) {
                    for (int x = 0; x < s; x++) {
                        int dx = 2 * x - s + 1;
                        int dy = 2 * y - s + 1;
                        int d = dx * dx + dy * dy;
                        int r = s - 2;
                        int c = d <= r * r ? (d >= (r - 3) * (r - 3) ? 0xff404040 : colour) : 0;
                        // pips along the middle line, one per row number
                        if (y == s / 2 && x >= 4 && x < 4 + 2 * (row + 1) && (x - 4) % 2 == 0) {
                            c = 0xff404040;
                        }
                        px[(row * s + y) * w + col * s + x] = c;
                    }
                }
            }
        }
        return png(w, h, px, w);
    }

    /** ARGB pixels to a PNG (colour type 6); a pixel array shorter than w*h is repeated */
    static byte[] png(int w, int h, int[] px, int stride) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < h; y++) {
            raw.write(0);
            for (int x = 0; x < w; x++) {
                int p = px[(y * stride + x) % px.length];
                raw.write(p >> 16);
                raw.write(p >> 8);
                raw.write(p);
                raw.write(p >>> 24);
            }
        }
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        DeflaterOutputStream def = new DeflaterOutputStream(z);
        def.write(raw.toByteArray());
        def.close();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        d.write(new byte[] { (byte) 137, 80, 78, 71, 13, 10, 26, 10 });
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        DataOutputStream hd = new DataOutputStream(ihdr);
        hd.writeInt(w);
        hd.writeInt(h);
        hd.write(new byte[] { 8, 6, 0, 0, 0 });
        chunk(d, "IHDR", ihdr.toByteArray());
        chunk(d, "IDAT", z.toByteArray());
        chunk(d, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(DataOutputStream d, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes("US-ASCII");
        d.writeInt(data.length);
        d.write(t);
        d.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        d.writeInt((int) crc.getValue());
    }

    // ------------------------------------------------------------------ WML pages

    private void wml(HttpExchange ex, String host, String path, String query, byte[] body) throws IOException {
        String cookie = ex.getRequestHeaders().getFirst("Cookie");
        String setCookie = null;
        StringBuilder card = new StringBuilder();
        if (path.equals("/page2.wml")) {
            card.append("<card id=\"p2\" title=\"Page 2\"><p>");
            card.append("Cookie received: ").append(esc(cookie == null ? "(none)" : cookie)).append("<br/>");
            card.append("<anchor>Back<prev/></anchor><br/>");
            card.append("<a href=\"/form.wml\">Form</a><br/>");
            card.append("<a href=\"/index.wml\">Home</a><br/></p></card>");
        } else if (path.equals("/form.wml")) {
            String fields = "<postfield name=\"nick\" value=\"$(nick)\"/><postfield name=\"colour\" value=\"$(colour)\"/>";
            card.append("<card id=\"form\" title=\"Form\"><p>");
            card.append("Nick: <input name=\"nick\" type=\"text\" value=\"\" maxlength=\"20\" title=\"Nick\"/><br/>");
            card.append("Colour: <select name=\"colour\" value=\"red\"><option value=\"red\">Red</option>");
            card.append("<option value=\"blue\">Blue</option></select><br/>");
            card.append("<anchor>Send (POST)<go href=\"/submit\" method=\"post\">").append(fields);
            card.append("<postfield name=\"fixed\" value=\"a b&amp;c\"/></go></anchor><br/>");
            card.append("<anchor>Send (GET)<go href=\"/submit\" method=\"get\">").append(fields).append("</go></anchor><br/>");
            card.append("<a href=\"/index.wml\">Home</a><br/></p></card>");
        } else if (path.equals("/search.wml")) {
            // a GET form whose target already carries a query
            card.append("<card id=\"search\" title=\"Search\"><p>");
            card.append("Word: <input name=\"q\" type=\"text\" value=\"\"/><br/>");
            card.append("<anchor>Search<go href=\"/submit?from=search\" method=\"get\">");
            card.append("<postfield name=\"q\" value=\"$(q)\"/></go></anchor><br/></p></card>");
        } else if (path.equals("/submit")) {
            String form = "POST".equals(ex.getRequestMethod()) ? new String(body, "UTF-8") : query;
            card.append("<card id=\"result\" title=\"Received\"><p>");
            card.append("Method: ").append(esc(ex.getRequestMethod())).append("<br/>");
            if (form != null && form.length() > 0) {
                String[] pairs = form.split("&");
                for (String pair : pairs) {
                    int eq = pair.indexOf('=');
                    String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                    String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                    card.append(esc(name)).append(" = ").append(esc(value)).append("<br/>");
                }
            } else {
                card.append("No fields.<br/>");
            }
            card.append("Cookie received: ").append(esc(cookie == null ? "(none)" : cookie)).append("<br/>");
            card.append("<a href=\"/form.wml\">Form</a><br/>");
            card.append("<a href=\"/index.wml\">Home</a><br/></p></card>");
        } else {
            // any other host and path (the registration link, the hall's links): the home card,
            // which hands out a session cookie
            int session;
            synchronized (this) {
                session = nextSession++;
            }
            setCookie = "sid=S" + session + "; expires=Fri, 31-Dec-2037 23:59:59 GMT; path=/";
            card.append("<card id=\"home\" title=\"Stand-in portal\"><p>");
            card.append("You asked for ").append(esc(host + path + (query == null ? "" : "?" + query))).append("<br/>");
            card.append("Session S").append(session).append(" set as a cookie.<br/>");
            card.append("<img src=\"/logo.png\" alt=\"logo\"/><br/>");
            card.append("<a href=\"/page2.wml\">Page 2</a><br/>");
            card.append("<a href=\"/form.wml\">Form</a><br/></p></card>");
        }
        String page = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<!DOCTYPE wml PUBLIC \"-//WAPFORUM//DTD WML 1.1//EN\" \"http://www.wapforum.org/DTD/wml_1.1.xml\">"
                + "<wml>" + card + "</wml>";
        reply(ex, WML_TYPE, page.getBytes("UTF-8"), setCookie);
    }

    /** XML escape, and $ doubled so WML does not read it as a variable */
    static String esc(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '&': b.append("&amp;"); break;
            case '<': b.append("&lt;"); break;
            case '>': b.append("&gt;"); break;
            case '"': b.append("&quot;"); break;
            case '\'': b.append("&apos;"); break;
            case '$': b.append("$$"); break;
            default: b.append(c);
            }
        }
        return b.toString();
    }
}
