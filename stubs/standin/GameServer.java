package standin;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Stands in for the game server the client reaches over its socket (ServerConnection): login with
 * captcha, seating at two-seat tables, ready, table chat, kick, game-data relay, daily tasks and
 * achievements, heartbeats. Every reply is built from this server's own state. Listens on
 * 127.0.0.1 only; one thread per client, any number of clients at once.
 *
 * Its rules:
 * - Accounts (number / password / nickname): 10001/1111/Alice, 10002/2222/Bob, 10003/3333/Carol,
 *   10004/4444/Dave. The client sends the password as PasswordCodec encodes it; the server encodes
 *   its own copy the same way and compares. Login (3) replies 0, 305 for an unknown number, 307 for
 *   a wrong password.
 * - Captcha: after two wrong passwords in a row a number must pass a captcha (2) on each login until
 *   it logs in: the image shows four digits; a wrong code gets a captcha reply with no image (the
 *   client then asks again and gets a new code). A login repeated on the same connection while the
 *   captcha waits keeps its code (the client repeats it by itself every ~27 s and drops that reply).
 * - A second login of a number sends the older connection 19 kind 1 and takes its seat and number;
 *   the older client closes the connection itself once it has shown the forced logout.
 * - A successful login is preceded by the notice (4097), which greets the player by nickname and
 *   counts the players online, and by the advert list (4099) from ADVERTS.
 * - Rooms 0..ROOMS-1, each with TABLES tables of two seats; table id = room * 100 + n (n from 1).
 *   Enter (8, mode 0) seats the player at the first table where someone waits alone, else at the first
 *   empty one; change table (mode 4) does the same but never at the current table; mode 3 (rejoin
 *   after a reconnect) goes back to the table id in tag 1 when a seat there is free. The reply (8)
 *   carries the table id, the player's seat and the seat list; the other seat gets 18 opcode 3.
 *   The first player at an empty table is its owner (flag 0x80, which lets the client offer kick);
 *   ownership passes to the one left when the owner goes. A room's stake (setRoomStake; the
 *   hall's rooms carry theirs) refuses entry with code 5 to a player whose points are below it.
 * - Leave (9) or a closed connection frees the seat: the other seat gets 18 opcode 2. Ready (10) marks
 *   the seat (state 3), the other seat gets 18 opcode 5; once both seats are ready the round begins
 *   and both marks are cleared for the next round. Kick (13) works only for the owner: the kicked
 *   player and the kicker get 18 opcode 13 (payload: the kicker's number), the kicker also 13.
 * - Chat (12) sends 21 to every seat of the table, the sender included. Game data (16) goes to the
 *   other seat unchanged. Ping (1) and time sync (4) are echoed at once.
 * - Tasks (22): definitions (100) from TASKS, version DEF_VERSION; progress (101) per account, counted
 *   from what the player does here (logins, sitting down, ready, chat), daily tasks reset each day;
 *   a finished task adds its reward points to the player's score and is announced with 102.
 *   A request carrying the current version gets version 0 (unchanged).
 */
public final class GameServer {
    static final int ROOMS = 16;
    static final int TABLES = 30;
    static final int DEF_VERSION = 1;
    static final int OWNER_FLAG = 0x80;

    /** position, order, title, description, link (a page of the hall stand-in's WAP portal) */
    static final Object[][] ADVERTS = {
        {0, 1, "新游戏上线，点此下载", "新游戏", "http://wap.example/index.wml"},
    };

    private static final int EV_LOGIN = 0, EV_SIT = 1, EV_READY = 2, EV_CHAT = 3;
    /** id, kind (1 daily task, 2 achievement), star index, counted event, target, reward points, title, description */
    static final Object[][] TASKS = {
        {1, 1, 0, EV_SIT, 3, 10, "入座三次", "今天在任意房间坐下三次"},
        {2, 1, 0, EV_READY, 3, 20, "举手三次", "今天在桌边举手准备三次"},
        {3, 1, 0, EV_CHAT, 5, 10, "桌边聊天", "今天在桌边发言五句"},
        {101, 2, 1, EV_LOGIN, 1, 20, "初来乍到", "第一次登录游戏"},
        {102, 2, 2, EV_CHAT, 100, 50, "能说会道", "累计在桌边发言一百句"},
        {103, 2, 3, EV_READY, 50, 100, "跃跃欲试", "累计举手五十次"},
    };

    private final int requestedPort;
    private ServerSocket serverSocket;
    private Thread acceptThread;
    private volatile boolean running;
    private PrintStream log;
    private final SecureRandom random = new SecureRandom();
    private final Map<Long, Account> accounts = new LinkedHashMap<Long, Account>();
    private final Map<Long, Client> online = new HashMap<Long, Client>();
    private final List<Client> clients = new ArrayList<Client>();
    private final Map<Integer, Table> tables = new HashMap<Integer, Table>();
    private final Map<Integer, Integer> stakes = new HashMap<Integer, Integer>();

    static final class Account {
        final long uin;
        final String password;
        final String nick;
        int score = 100;
        int failures;
        String day = "";
        final int[] daily = new int[4];
        final int[] total = new int[4];
        int progressVersion = 1;

        Account(long uin, String password, String nick) {
            this.uin = uin;
            this.password = password;
            this.nick = nick;
        }
    }

    final class Client implements Runnable {
        final Socket socket;
        final DataOutputStream out;
        long uin = -1;
        Table table;
        int seat = -1;
        int state;
        /** a login waiting for its captcha: number, sent password, token, code */
        long captchaUin = -1;
        byte[] captchaPassword;
        byte[] captchaToken;
        String captchaCode;

        Client(Socket socket) throws IOException {
            this.socket = socket;
            this.out = new DataOutputStream(socket.getOutputStream());
        }

        public void run() {
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                byte[] body;
                while ((body = SocketFrames.readFrame(in)) != null) {
                    // 06 48 starts the legacy binary frame (seat request 136), which has no sender in the client
                    if (body.length >= 2 && body[0] == 0x06 && body[1] == 0x48) {
                        continue;
                    }
                    SocketFrames.Fields batch = SocketFrames.parse(body);
                    long frameUin = batch.num(1, 0) & 0xFFFFFFFFL;
                    List<Object> ids = batch.list(4);
                    List<Object> blobs = batch.list(5);
                    for (int i = 0; i < ids.size() && i < blobs.size(); i++) {
                        int cmd = (int) ((SocketFrames.Fields) ids.get(i)).num(0, 0);
                        SocketFrames.Fields payload = SocketFrames.parse((byte[]) blobs.get(i));
                        synchronized (GameServer.this) {
                            handle(this, frameUin, cmd, payload);
                        }
                    }
                }
            } catch (IOException e) {
                // the connection is gone; fall through to the cleanup
            } catch (RuntimeException e) {
                e.printStackTrace();
            } finally {
                synchronized (GameServer.this) {
                    dropped(this);
                }
            }
        }

        void send(int cmd, SocketFrames.Out payload) {
            byte[] frame = SocketFrames.frame(uin >= 0 ? uin : 0, cmd, payload);
            try {
                synchronized (out) {
                    out.write(frame);
                    out.flush();
                }
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    static final class Table {
        final int id;
        final int room;
        final Client[] seats = new Client[2];
        Client owner;

        Table(int id, int room) {
            this.id = id;
            this.room = room;
        }

        int count() {
            return (seats[0] != null ? 1 : 0) + (seats[1] != null ? 1 : 0);
        }

        int freeSeat() {
            return seats[0] == null ? 0 : seats[1] == null ? 1 : -1;
        }
    }

    public GameServer(int port) {
        this.requestedPort = port;
        addAccount(10001L, "1111", "Alice");
        addAccount(10002L, "2222", "Bob");
        addAccount(10003L, "3333", "Carol");
        addAccount(10004L, "4444", "Dave");
    }

    public synchronized void addAccount(long uin, String password, String nick) {
        accounts.put(uin, new Account(uin, password, nick));
    }

    /** The points a player needs to enter the room. */
    public synchronized void setRoomStake(int room, int stake) {
        stakes.put(room, stake);
    }

    /** Where the server prints one line per message it handles; null (the default) prints nothing. */
    public void setLog(PrintStream log) {
        this.log = log;
    }

    /** The code shown in the captcha image waiting for this number, or null; what a user reads off the image. */
    public synchronized String getCaptchaCode(long uin) {
        for (Client c : clients) {
            if (c.captchaUin == uin) {
                return c.captchaCode;
            }
        }
        return null;
    }

    public synchronized void start() throws IOException {
        if (running) {
            return;
        }
        serverSocket = new ServerSocket(requestedPort, 50, InetAddress.getByName("127.0.0.1"));
        running = true;
        acceptThread = new Thread(new Runnable() {
            public void run() {
                while (running) {
                    try {
                        Socket s = serverSocket.accept();
                        s.setTcpNoDelay(true);
                        Client c = new Client(s);
                        synchronized (GameServer.this) {
                            clients.add(c);
                        }
                        Thread t = new Thread(c, "game-client-" + s.getPort());
                        t.setDaemon(true);
                        t.start();
                    } catch (IOException e) {
                        if (!running) {
                            return;
                        }
                    }
                }
            }
        }, "game-accept-" + serverSocket.getLocalPort());
        acceptThread.setDaemon(true);
        acceptThread.start();
    }

    public void stop() {
        List<Client> all;
        synchronized (this) {
            running = false;
            all = new ArrayList<Client>(clients);
        }
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (IOException e) {
            // closing anyway
        }
        for (Client c : all) {
            c.close();
        }
    }

    public int getPort() {
        return serverSocket != null ? serverSocket.getLocalPort() : requestedPort;
    }

    private void log(String line) {
        if (log != null) {
            log.println("game: " + line);
        }
    }

    // ------------------------------------------------------------------ dispatch

    private void handle(Client c, long frameUin, int cmd, SocketFrames.Fields p) {
        log((c.uin >= 0 ? c.uin : frameUin) + " -> cmd " + cmd);
        switch (cmd) {
            case 1:
            case 4:
                c.send(cmd, new SocketFrames.Out().num(0, p.num(0, 0)));
                return;
            case 3:
                login(c, frameUin, p.bytes(1));
                return;
            case 2:
                captchaAnswer(c, p);
                return;
        }
        if (c.uin < 0) {
            return;
        }
        switch (cmd) {
            case 8:
                enter(c, (int) p.num(0, 0), (int) p.num(1, 0), (int) p.num(4, 0));
                break;
            case 9:
                leave(c);
                break;
            case 10:
                ready(c);
                break;
            case 12:
                chat(c, p.str(1));
                break;
            case 13:
                kick(c, p.num(0, 0) & 0xFFFFFFFFL);
                break;
            case 16:
                relay(c, p.bytes(0));
                break;
            case 22:
                tasks(c, p.bytes(0));
                break;
            default:
                // 20 (latency echo) and anything else need no answer
                break;
        }
    }

    private void dropped(Client c) {
        clients.remove(c);
        if (c.uin >= 0 && online.get(c.uin) == c) {
            online.remove(c.uin);
        }
        if (c.table != null) {
            leave(c);
        }
        log((c.uin >= 0 ? c.uin : "?") + " disconnected");
    }

    // ------------------------------------------------------------------ login and captcha

    private void login(Client c, long uin, byte[] sentPassword) {
        Account a = accounts.get(uin);
        if (a == null) {
            loginReply(c, 305);
            return;
        }
        if (a.failures >= 2) {
            sendCaptcha(c, uin, sentPassword);
            return;
        }
        checkPassword(c, a, sentPassword);
    }

    private void checkPassword(Client c, Account a, byte[] sentPassword) {
        if (!Arrays.equals(sentPassword, wirePassword(a.password))) {
            a.failures++;
            loginReply(c, 307);
            return;
        }
        a.failures = 0;
        Client older = online.get(a.uin);
        if (older != null && older != c) {
            older.send(19, new SocketFrames.Out().num(0, 1).num(1, 0).str(2, "").str(3, ""));
            online.remove(a.uin);
            if (older.table != null) {
                leave(older);
            }
            older.uin = -1;
        }
        if (c.uin >= 0 && c.uin != a.uin && online.get(c.uin) == c) {
            online.remove(c.uin);
        }
        c.uin = a.uin;
        c.captchaUin = -1;
        online.put(a.uin, c);
        c.send(4097, new SocketFrames.Out().raw(notice(a)));
        c.send(4099, new SocketFrames.Out().raw(adverts()));
        loginReply(c, 0);
        count(c, EV_LOGIN);
    }

    /** The password as the client sends it in login field 1 (PasswordCodec's scheme): MD5(MD5(UTF-8 password)). */
    static byte[] wirePassword(String password) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            return md5.digest(md5.digest(password.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** 4097: two shorts, the message and two more strings. */
    private byte[] notice(Account a) {
        return plain(Arrays.<Object>asList(0, 0, "欢迎" + a.nick + "！现在有" + online.size() + "位玩家在线。", "", ""));
    }

    /** 4099: two shorts, the count, then position, order, title, description and link of each advert. */
    private static byte[] adverts() {
        List<Object> values = new ArrayList<Object>(Arrays.<Object>asList(0, 0, ADVERTS.length));
        for (Object[] ad : ADVERTS) {
            values.addAll(Arrays.asList(ad));
        }
        return plain(values);
    }

    /** The plain binary form the client reads 4097 and 4099 in: each Integer as a short, each String as UTF. */
    private static byte[] plain(List<Object> values) {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(buf)) {
            for (Object v : values) {
                if (v instanceof Integer) {
                    out.writeShort((Integer) v);
                } else {
                    out.writeUTF((String) v);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return buf.toByteArray();
    }

    private void loginReply(Client c, int code) {
        log("login reply " + code);
        c.send(3, new SocketFrames.Out().num(0, code).str(1, ""));
    }

    /**
     * A login asked again on the same connection (the client repeats it every ~27 s while its captcha
     * screen shows, and for "换图") gets the same code drawn anew; a wrong answer draws a new code.
     */
    private void sendCaptcha(Client c, long uin, byte[] sentPassword) {
        if (c.captchaUin != uin || c.captchaCode == null) {
            String previous = c.captchaCode;
            c.captchaToken = new byte[8];
            random.nextBytes(c.captchaToken);
            do {
                c.captchaCode = String.valueOf(1000 + random.nextInt(9000));
            } while (c.captchaCode.equals(previous));
        }
        c.captchaUin = uin;
        c.captchaPassword = sentPassword;
        log("captcha for " + uin + ": " + c.captchaCode);
        c.send(2, new SocketFrames.Out().bytes(0, c.captchaToken).bytes(1, new byte[0])
                .bytes(2, captchaImage(c.captchaCode)));
    }

    private void captchaAnswer(Client c, SocketFrames.Fields p) {
        Account a = accounts.get(c.captchaUin);
        if (a == null || c.captchaCode == null) {
            return;
        }
        String typed = new String(p.bytes(2), StandardCharsets.ISO_8859_1).trim();
        if (!Arrays.equals(p.bytes(1), c.captchaToken) || !typed.equals(c.captchaCode)) {
            log("captcha typed wrong: " + typed);
            // no image: the client marks the code wrong and logs in again for a new one
            c.send(2, new SocketFrames.Out().bytes(0, c.captchaToken).bytes(1, new byte[0]).bytes(2, new byte[0]));
            c.captchaCode = null;
            return;
        }
        c.captchaUin = -1;
        checkPassword(c, a, c.captchaPassword);
    }

    private byte[] captchaImage(String code) {
        BufferedImage img = new BufferedImage(96, 32, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 96, 32);
        g.setColor(new Color(0xB0C4DE));
        g.setStroke(new BasicStroke(1));
        for (int i = 0; i < 4; i++) {
            g.drawLine(0, random.nextInt(32), 96, random.nextInt(32));
        }
        g.setColor(new Color(0x1F3A93));
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 22));
        for (int i = 0; i < code.length(); i++) {
            g.drawString(code.substring(i, i + 1), 8 + i * 20 + random.nextInt(5), 21 + random.nextInt(7));
        }
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", png);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return png.toByteArray();
    }

    // ------------------------------------------------------------------ tables

    private Table table(int room, int n) {
        int id = room * 100 + n;
        Table t = tables.get(id);
        if (t == null) {
            t = new Table(id, room);
            tables.put(id, t);
        }
        return t;
    }

    private void enter(Client c, int room, int wantedTable, int mode) {
        Table prev = c.table;
        if (room < 0 || room >= ROOMS) {
            enterReply(c, 6, null);
            return;
        }
        Integer stake = stakes.get(room);
        if (stake != null && accounts.get(c.uin).score < stake) {
            enterReply(c, 5, null);
            return;
        }
        Table target = null;
        if (mode == 3 && wantedTable / 100 == room && wantedTable % 100 >= 1 && wantedTable % 100 <= TABLES) {
            Table t = table(room, wantedTable % 100);
            if (t == prev || t.freeSeat() >= 0) {
                target = t;
            }
        }
        for (int n = 1; target == null && n <= TABLES; n++) {
            Table t = table(room, n);
            if (t.count() == 1 && (mode != 4 || t != prev)) {
                target = t;
            }
        }
        for (int n = 1; target == null && n <= TABLES; n++) {
            Table t = table(room, n);
            if (t.count() == 0 && (mode != 4 || t != prev)) {
                target = t;
            }
        }
        if (target == null) {
            enterReply(c, 4, null);
            return;
        }
        if (target != prev) {
            if (prev != null) {
                leave(c);
            }
            int seat = target.freeSeat();
            target.seats[seat] = c;
            if (target.owner == null) {
                target.owner = c;
            }
            c.table = target;
            c.seat = seat;
            c.state = 1;
            count(c, EV_SIT);
        }
        log(c.uin + " sits at table " + target.id + " seat " + c.seat);
        enterReply(c, 0, target);
        Client other = target.seats[1 - c.seat];
        if (other != null && target != prev) {
            other.send(18, seatEvent(3, c, null));
        }
    }

    private void enterReply(Client c, int code, Table t) {
        List<Object> records = new ArrayList<Object>();
        if (t != null) {
            for (Client s : t.seats) {
                if (s != null) {
                    records.add(record(s));
                }
            }
        }
        c.send(8, new SocketFrames.Out().num(0, code).num(1, t != null ? t.id : 0).num(2, 0)
                .num(3, t != null ? c.seat : 0).str(4, "")
                .struct(5, new SocketFrames.Out().num(0, 0).num(1, 0).list(2, records)));
    }

    /** The seat as the client's SeatRecord struct: number, nick, state, avatar, seat, score, flags, win rate. */
    private SocketFrames.Out record(Client s) {
        Account a = accounts.get(s.uin);
        int flags = s.table != null && s.table.owner == s ? OWNER_FLAG : 0;
        return new SocketFrames.Out().num(0, (int) s.uin).str(1, a.nick).num(2, s.state).num(3, (int) (s.uin % 8))
                .num(4, s.seat).num(5, a.score).num(6, flags).num(7, 50).num(8, 0).num(9, 0).num(10, 0)
                .num(11, 0).num(12, 0).num(13, 0);
    }

    /** 18 with one record: opcode, the seat position, the actor's record and an optional payload. */
    private SocketFrames.Out seatEvent(int opcode, Client actor, byte[] payload) {
        SocketFrames.Out rec = new SocketFrames.Out().num(0, opcode).num(1, 0).num(2, 0).num(3, actor.seat)
                .struct(4, record(actor)).bytes(5, payload != null ? payload : new byte[0]);
        List<Object> list = new ArrayList<Object>();
        list.add(rec);
        return new SocketFrames.Out().list(0, list);
    }

    private void unseat(Client c) {
        Table t = c.table;
        t.seats[c.seat] = null;
        if (t.owner == c) {
            t.owner = t.seats[1 - c.seat];
        }
        c.table = null;
        c.seat = -1;
        c.state = 0;
    }

    private void leave(Client c) {
        Table t = c.table;
        if (t == null) {
            return;
        }
        Client other = t.seats[1 - c.seat];
        boolean wasOwner = t.owner == c;
        SocketFrames.Out gone = seatEvent(2, c, null);
        unseat(c);
        if (other != null) {
            other.send(18, gone);
            if (wasOwner) {
                other.send(18, seatEvent(11, other, null));
            }
        }
    }

    private void ready(Client c) {
        if (c.table == null) {
            return;
        }
        c.state = 3;
        c.send(10, new SocketFrames.Out().num(0, 0));
        Client other = c.table.seats[1 - c.seat];
        if (other != null) {
            other.send(18, seatEvent(5, c, null));
            if (other.state == 3) {
                c.state = 1;
                other.state = 1;
            }
        }
        count(c, EV_READY);
    }

    private void chat(Client c, String text) {
        if (c.table == null) {
            return;
        }
        for (Client s : c.table.seats) {
            if (s != null) {
                s.send(21, new SocketFrames.Out().num(0, (int) c.uin).str(1, text));
            }
        }
        count(c, EV_CHAT);
    }

    private void kick(Client c, long targetUin) {
        Table t = c.table;
        Client target = null;
        if (t != null) {
            for (Client s : t.seats) {
                if (s != null && s != c && s.uin == targetUin) {
                    target = s;
                }
            }
        }
        if (t == null || t.owner != c || target == null) {
            c.send(13, new SocketFrames.Out().num(0, 1).num(1, (int) targetUin).str(2, "只有桌主才能踢人!"));
            return;
        }
        byte[] kicker = new SocketFrames.Out().num(0, 0).num(1, (int) c.uin).toBytes();
        SocketFrames.Out event = seatEvent(13, target, kicker);
        unseat(target);
        target.send(18, event);
        c.send(18, event);
        c.send(13, new SocketFrames.Out().num(0, 0).num(1, (int) targetUin)
                .str(2, "已将" + accounts.get(targetUin).nick + "踢出桌子"));
    }

    private void relay(Client c, byte[] data) {
        if (c.table == null) {
            return;
        }
        Client other = c.table.seats[1 - c.seat];
        if (other != null) {
            other.send(16, new SocketFrames.Out().bytes(0, data));
        }
    }

    // ------------------------------------------------------------------ tasks

    private void tasks(Client c, byte[] inner) {
        SocketFrames.Fields req;
        SocketFrames.Fields args;
        try {
            req = SocketFrames.parse(inner);
            args = SocketFrames.parse(req.bytes(2));
        } catch (IOException e) {
            return;
        }
        int proto = (int) req.num(0, 0);
        int version = (int) args.num(1, 0);
        Account a = accounts.get(c.uin);
        rollDay(a);
        SocketFrames.Out body = new SocketFrames.Out();
        if (proto == 100) {
            if (version == DEF_VERSION) {
                body.num(0, 0);
            } else {
                List<Object> defs = new ArrayList<Object>();
                for (Object[] t : TASKS) {
                    defs.add(new SocketFrames.Out().num(0, (Integer) t[0]).num(1, 0).num(2, 0).num(3, (Integer) t[1])
                            .num(4, (Integer) t[2]).num(5, 0).num(6, (Integer) t[4]).num(7, (Integer) t[5]).num(8, 0)
                            .str(9, (String) t[6]).str(10, (String) t[7]).num(11, 0).num(12, 0));
                }
                body.num(0, DEF_VERSION).list(1, defs);
            }
        } else if (proto == 101) {
            if (version == a.progressVersion) {
                body.num(0, 0);
            } else {
                List<Object> daily = new ArrayList<Object>();
                List<Object> achieved = new ArrayList<Object>();
                for (Object[] t : TASKS) {
                    int target = (Integer) t[4];
                    int done = Math.min(target, progress(a, t));
                    if ((Integer) t[1] == 2) {
                        achieved.add(new SocketFrames.Out().num(0, (Integer) t[0]).num(1, 0).num(2, done).num(3, target)
                                .num(4, (Integer) t[5]).num(5, done >= target ? 1 : 0));
                    } else {
                        daily.add(new SocketFrames.Out().num(0, (Integer) t[0]).num(1, 0).num(2, 0).num(3, done)
                                .num(4, target).num(5, (Integer) t[5]).num(6, done >= target ? 1 : 0));
                    }
                }
                body.num(0, a.progressVersion).list(1, daily).list(2, achieved);
            }
        } else if (proto == 102) {
            body.num(0, 0).list(1, finished(a));
        } else {
            return;
        }
        sendTaskReply(c, proto, body);
    }

    private void sendTaskReply(Client c, int proto, SocketFrames.Out body) {
        byte[] inner = new SocketFrames.Out().num(0, proto).num(1, 1).bytes(2, body.toBytes()).toBytes();
        c.send(22, new SocketFrames.Out().bytes(0, inner));
    }

    private static int progress(Account a, Object[] task) {
        int event = (Integer) task[3];
        return (Integer) task[1] == 2 ? a.total[event] : a.daily[event];
    }

    private static List<Object> finished(Account a) {
        List<Object> ids = new ArrayList<Object>();
        for (Object[] t : TASKS) {
            if (progress(a, t) >= (Integer) t[4]) {
                ids.add(t[0]);
            }
        }
        return ids;
    }

    private static void rollDay(Account a) {
        String today = LocalDate.now().toString();
        if (!today.equals(a.day)) {
            a.day = today;
            Arrays.fill(a.daily, 0);
            a.progressVersion++;
        }
    }

    /** Counts an event for the player's tasks; tasks it finishes pay their reward and are announced (102). */
    private void count(Client c, int event) {
        Account a = accounts.get(c.uin);
        rollDay(a);
        a.daily[event]++;
        a.total[event]++;
        a.progressVersion++;
        List<Object> newlyDone = new ArrayList<Object>();
        for (Object[] t : TASKS) {
            if ((Integer) t[3] == event && progress(a, t) == (Integer) t[4]) {
                a.score += (Integer) t[5];
                newlyDone.add(t[0]);
            }
        }
        if (!newlyDone.isEmpty()) {
            sendTaskReply(c, 102, new SocketFrames.Out().num(0, 0).list(1, newlyDone));
        }
    }
}
