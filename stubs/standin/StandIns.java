package standin;

import java.util.Map;

/**
 * Starts the stand-ins for the client's two servers on this machine: the hall (HallServer, HTTP,
 * reached through the JVM proxy setting) and the game server (GameServer, socket), and tells the
 * hall the game server's port so that its start info lists 127.0.0.1:<game port>.
 * Arguments: [hall port (8080)] [game port (14000)] [lowest accepted build] [latest build] (the
 * builds default to the client's own, so no update prompt). Runs until the process is stopped.
 */
public final class StandIns {
    private StandIns() {
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        int hallPort = args.length > 0 && args[0].length() > 0 ? Integer.parseInt(args[0]) : 8080;
        int gamePort = args.length > 1 ? Integer.parseInt(args[1]) : 14000;
        GameServer game = new GameServer(gamePort);
        game.setLog(System.out);
        game.start();
        HallServer hall = new HallServer(hallPort);
        hall.setGamePort(game.getPort());
        hall.setBuilds(args.length > 2 ? Long.parseLong(args[2]) : 0, args.length > 3 ? Long.parseLong(args[3]) : 0);
        for (Map.Entry<Integer, Integer> stake : hall.getStakes().entrySet()) {
            game.setRoomStake(stake.getKey(), stake.getValue());
        }
        hall.start();
        System.out.println("hall stand-in: http proxy 127.0.0.1:" + hall.getPort()
                + ", game stand-in: 127.0.0.1:" + game.getPort());
        Object forever = new Object();
        synchronized (forever) {
            forever.wait();
        }
    }
}
