/*
 * A plain stand-in for the game's server and its invite service, which can't be had.
 * It answers only from what it was sent (accounts, chat, challenges, boards, moves), keeps
 * everything in memory and has no canned data.
 *
 * Run: java stubs/StandInServer.java [port]   (JDK 11+, default port 9201, binds 127.0.0.1)
 *
 *   POST /        the game protocol: body "q=CODE|name|password|platform|uid|args...|";
 *                 reply lines "CODE|200|fields...|" or "CODE|STATUS|error text|", one per line.
 *   POST /invite  the invite service: form body with fhp=PHONE; reply "1|" or "0|".
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Random;

public class StandInServer {

    static final class Player {
        final String name, password;
        String nick = "";
        boolean online, accepting = true;
        int score, wins, games;
        Room room;
        final ArrayDeque<String> lobby = new ArrayDeque<>();
        final ArrayDeque<String> match = new ArrayDeque<>();
        final Set<String> challengers = new HashSet<>();
        final List<Player> friends = new ArrayList<>();

        Player(String name, String password) {
            this.name = name;
            this.password = password;
        }

        // The name other players see: the nickname once set, else the account name.
        String shown() {
            return nick.isEmpty() ? name : nick;
        }
    }

    static final class Room {
        final int id;
        final Player[] members;
        final Player[] seats = new Player[3];
        final String[] boards = new String[3];
        final int[] homes = new int[3];
        final String[] ties = new String[3];
        int turns;

        Room(int id, Player a, Player b) {
            this.id = id;
            this.members = new Player[] {a, b};
        }

        int seatOf(Player p) {
            return seats[1] == p ? 1 : seats[2] == p ? 2 : 0;
        }
    }

    private static void require(boolean ok, int status, String text) throws Refusal {
        if (!ok) {
            throw new Refusal(status, text);
        }
    }

    /** Thrown by a handler to answer "CODE|status|text|". */
    static final class Refusal extends Exception {
        final int status;

        Refusal(int status, String text) {
            super(text);
            this.status = status;
        }
    }

    private final Map<String, Player> players = new LinkedHashMap<>();
    private int nextRoom = 1;
    private final Random random = new Random();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9201;
        StandInServer game = new StandInServer();
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", ex -> game.serve(ex, false));
        http.createContext("/invite", ex -> game.serve(ex, true));
        http.start();
        System.out.println("stand-in server on http://127.0.0.1:" + port + "/ (invite: /invite)");
    }

    private void serve(HttpExchange ex, boolean invite) throws IOException {
        String path = ex.getRequestURI().getPath();
        int status = 200;
        String reply;
        if (!"POST".equals(ex.getRequestMethod())) {
            status = 405;
            reply = "POST only\n";
        } else if (!invite && !path.equals("/")) {
            status = 404;
            reply = "no such path\n";
        } else {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            reply = invite ? invite(body) : game(body);
            System.out.println("< " + body.trim() + "\n> " + reply.trim().replace("\n", "\n> "));
        }
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** The invite service: 1 when fhp looks like a phone number, else 0 (refused). */
    private String invite(String body) {
        String phone = "";
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals("fhp")) {
                try {
                    phone = URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8).trim();
                } catch (IllegalArgumentException e) {
                    phone = "";
                }
            }
        }
        return phone.matches("\\+?[0-9]+") ? "1|" : "0|";
    }

    /** The game protocol: one request in, one or more reply lines out. */
    private synchronized String game(String body) {
        String q = body.trim();
        if (q.startsWith("q=")) {
            q = q.substring(2);
        }
        if (q.endsWith("|")) {
            q = q.substring(0, q.length() - 1);
        }
        String[] f = q.split("\\|", -1);
        for (int i = 0; i < f.length; i++) {
            f[i] = percentDecode(f[i]);
        }
        String code = f[0];
        try {
            require(f.length >= 5, 400, "请求格式错误");
            if (code.equals("110")) {
                return register(f);
            }
            Player me = players.get(f[1]);
            require(me != null, 404, "用户不存在");
            require(me.password.equals(f[2]), 401, "密码错误");
            return handle(code, me, f);
        } catch (Refusal r) {
            return code + "|" + r.status + "|" + r.getMessage() + "|\n";
        } catch (RuntimeException e) {
            return code + "|400|数据错误|\n";
        }
    }

    private String register(String[] f) throws Refusal {
        require(!f[1].isEmpty() && !f[2].isEmpty(), 400, "用户名和密码不能为空");
        require(find(f[1]) == null, 409, "用户名已存在");
        players.put(f[1], new Player(f[1], f[2]));
        return "110|200|\n";
    }

    private String handle(String code, Player me, String[] f) throws Refusal {
        switch (code) {
            case "111":
                leaveRoom(me, false);
                me.online = true;
                me.lobby.clear();
                me.match.clear();
                me.challengers.clear();
                return "111|200|" + me.nick + "|\n";
            case "1004": {
                String nick = clean(f[5]).trim();
                Player other = find(nick);
                require(!nick.isEmpty(), 400, "昵称不能为空");
                require(other == null || other == me, 409, "昵称已存在");
                me.nick = nick;
                return "1004|200|\n";
            }
            case "1001":
                return playerList(me, f);
            case "1002":
                return friendList(me, Integer.parseInt(f[6]));
            case "1003": {
                Player p = find(f[5]);
                require(p != null, 404, "玩家不存在");
                require(p != me, 400, "不能加自己为战友");
                me.friends.remove(p);
                if (f[6].equals("0")) {
                    me.friends.add(p);
                }
                return "1003|200|\n";
            }
            case "1005":
                return hallOfFame(me);
            case "1006":
                me.accepting = !me.accepting;
                return "1006|200|\n";
            case "1007":
                return "1007|200|" + me.nick + "|" + me.score + "|" + me.wins + "|" + me.games + "|"
                        + rankOf(me) + "|\n";
            case "3003":
                for (Player p : players.values()) {
                    if (p.online && p.room == null) {
                        p.lobby.add("300|200|3003|" + me.shown() + ": " + clean(f[5]) + "|");
                    }
                }
                return "3003|200|\n";
            case "3001":
                return challenge(me, f[5].equals("1") ? f[6] : null);
            case "3002":
                return answer(me, f[5].equals("0"), f[6]);
            case "300":
                return drain(me.lobby);
            case "200":
                return drain(me.match);
            case "2001": case "2002": case "2003": case "2004": case "2008":
                return roomRequest(code, me, f);
            case "102":
                leaveRoom(me, true);
                me.online = false;
                me.challengers.clear();
                return "102|200|\n";
            default:
                throw new Refusal(500, "未知请求");
        }
    }

    // |8|0|0| entering the lobby, |8|2|0| refresh, |10|1|NAME| search.
    private String playerList(Player me, String[] f) {
        List<Player> found = new ArrayList<>();
        boolean search = f[6].equals("1");
        if (f[6].equals("0")) {
            leaveRoom(me, false);
        }
        for (Player p : players.values()) {
            boolean hit = search ? (p.shown().contains(f[7]) || p.name.contains(f[7]))
                    : (p.online && p != me);
            if (hit && found.size() < 10) {
                found.add(p);
            }
        }
        return "1001|200|" + found.size() + "|" + pairs(found) + "\n";
    }

    private String friendList(Player me, int offset) {
        int from = Math.max(0, Math.min(offset, me.friends.size()));
        int to = Math.min(from + 10, me.friends.size());
        return "1002|200|" + (to - from) + "|" + pairs(me.friends.subList(from, to))
                + (to < me.friends.size() ? 1 : 0) + "|\n";
    }

    private List<Player> ranking() {
        List<Player> all = new ArrayList<>(players.values());
        all.sort((a, b) -> b.score - a.score);
        return all;
    }

    private int rankOf(Player me) {
        return ranking().indexOf(me) + 1;
    }

    private String hallOfFame(Player me) {
        List<Player> all = ranking();
        StringBuilder sb = new StringBuilder("1005|200|" + me.score + "|" + rankOf(me) + "|");
        sb.append(pairs(all.subList(0, Math.min(5, all.size()))));
        for (int i = all.size(); i < 5; i++) {
            sb.append("-|0|");
        }
        return sb.append('\n').toString();
    }

    // "name|score|" for each player.
    private static String pairs(List<Player> list) {
        StringBuilder sb = new StringBuilder();
        for (Player p : list) {
            sb.append(p.shown()).append('|').append(p.score).append('|');
        }
        return sb.toString();
    }

    // name == null: automatic match with any other free player who accepts challenges.
    private String challenge(Player me, String name) throws Refusal {
        Player target = null;
        if (name == null) {
            for (Player p : players.values()) {
                if (p != me && p.online && p.accepting && p.room == null) {
                    target = p;
                    break;
                }
            }
            require(target != null, 404, "没有可挑战的玩家");
        } else {
            target = find(name);
            require(target != null, 404, "玩家不存在");
            require(target != me, 400, "不能挑战自己");
            require(target.online, 404, "玩家不在线");
            require(target.accepting, 403, "对方拒绝挑战");
            require(target.room == null, 409, "对方正在游戏中");
        }
        target.challengers.add(me.name);
        target.lobby.add("300|200|3001|" + me.shown() + "|");
        return "3001|200|\n";
    }

    // Pushes 3002 to the challenger: roomState 0 accepted (with the new room id), 1 refused.
    private String answer(Player me, boolean accept, String challengerName) throws Refusal {
        Player ch = find(challengerName);
        require(ch != null && me.challengers.remove(ch.name), 410, "挑战已失效");
        if (!accept) {
            ch.lobby.add("300|200|3002|" + me.shown() + "|1|0|");
            return "3002|200|0|\n";
        }
        require(ch.online && ch.room == null, 410, "对方已离开");
        leaveRoom(me, false);
        Room room = new Room(nextRoom++, ch, me);
        ch.room = room;
        me.room = room;
        ch.match.clear();
        me.match.clear();
        ch.lobby.add("300|200|3002|" + me.shown() + "|0|" + room.id + "|");
        return "3002|200|" + room.id + "|\n";
    }

    // Match requests; the room is the sender's own (the room id field is not trusted). The
    // reply line is followed by the sender's pending match pushes, so a seat is known before
    // the board that needs it.
    private String roomRequest(String code, Player me, String[] f) throws Refusal {
        Room r = me.room;
        require(r != null, 404, "房间不存在");
        int seat = r.seatOf(me);
        String reply = code + "|200|\n";
        switch (code) {
            case "2001": {
                require(f.length >= 20, 400, "布阵数据不完整");
                if (seat == 0) {
                    seat = r.seats[1] == null ? 1 : 2;
                    r.seats[seat] = me;
                }
                r.boards[seat] = String.join("|", Arrays.copyOfRange(f, 6, 18));
                r.homes[seat] = Integer.parseInt(f[18]) * 10 + Integer.parseInt(f[19]);
                reply = "2001|200|" + seat + "|\n";
                if (r.boards[1] != null && r.boards[2] != null) {
                    r.seats[1].games++;
                    r.seats[2].games++;
                    toRoom(r, "200|200|2001|" + r.boards[1] + "|" + r.boards[2] + "|"
                            + (r.homes[1] * 100 + r.homes[2]) + "|");
                }
                break;
            }
            case "2002": // fromX, fromY, toX, toY
            case "2004": // action, col, row, value
                toRoom(r, "200|200|" + code + "|" + f[6] + "|" + f[7] + "|" + f[8] + "|" + f[9] + "|" + seat + "|");
                // the box drops for both on each side's fifth, tenth, ... turn (the game's
                // turnCount 5, 10, ...): 1 lucky star, 2 empty, 3 transform, 4 mine, 5 poison
                if (code.equals("2002") && ++r.turns % 10 == 8) {
                    toRoom(r, "200|200|2005|" + (1 + random.nextInt(5)) + "|" + (1 + random.nextInt(5)) + "|");
                }
                break;
            case "2003":
                require(seat != 0, 409, "尚未布阵");
                r.ties[seat] = f[6];
                if (r.ties[1] != null && r.ties[2] != null) {
                    toRoom(r, "200|200|2003|" + r.ties[1] + "|" + r.ties[2] + "|");
                    r.ties[1] = null;
                    r.ties[2] = null;
                }
                break;
            default: // 2008: the chat text directly follows the uid, there is no room id
                toRoom(r, "200|200|2008|" + clean(f[5]) + "|" + seat + "|");
                break;
        }
        return reply + drain(me.match);
    }

    private void toRoom(Room r, String line) {
        for (Player p : r.members) {
            if (p.room == r) {
                p.match.add(line);
            }
        }
    }

    // Leaves the player's room; with notify the other player gets "200|200|2007|seat|".
    private void leaveRoom(Player me, boolean notify) {
        Room r = me.room;
        if (r == null) {
            return;
        }
        me.room = null;
        if (notify) {
            toRoom(r, "200|200|2007|" + r.seatOf(me) + "|");
        }
    }

    // Removes the queued pushes, one per line; an empty poll gets an empty reply, which queues
    // nothing on the client.
    private static String drain(ArrayDeque<String> queue) {
        StringBuilder sb = new StringBuilder();
        while (!queue.isEmpty()) {
            sb.append(queue.poll()).append('\n');
        }
        return sb.toString();
    }

    // A player by account name, or else by nickname.
    private Player find(String name) {
        Player p = players.get(name);
        if (p != null || name.isEmpty()) {
            return p;
        }
        for (Player q : players.values()) {
            if (q.nick.equals(name)) {
                return q;
            }
        }
        return null;
    }

    // Keeps a reply field from splitting the reply.
    private static String clean(String s) {
        return s.replace('|', 'l').replace('\n', ' ').replace('\r', ' ');
    }

    // Undoes the client's escape() of '&' and '%'.
    private static String percentDecode(String s) {
        return s.replace("%26", "&").replace("%25", "%");
    }
}
