import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * HTTP client for the game protocol. Each request POSTs its query ("q=CODE|...") to url: the
 * queries of send() one after another in order, the poll on a thread of its own; every line of the reply body is queued in a static reply table, in the slot
 * of its request's code. While a poll runs, slot 100 hands out the replies to send() in arrival
 * order, for the canvas's timer, which reads slot 100 before the poll's slot.
 */
public class NetworkClient {

    // Server address: set from the descriptor property "server" (getAppProperty("server")).
    public static String url;
    // False while any request is queued or in flight.
    public static boolean idle = true;

    // Integer slot -> Vector of String[] replies, oldest first.
    private static Hashtable replies = new Hashtable();
    // Integer slot -> the same Integer, for slots whose last request failed.
    private static Hashtable failed = new Hashtable();
    // Replies to send() in arrival order, as {slot, parts}.
    private static Vector order = new Vector();
    private static String error = "";
    private static int inFlight = 0;
    private static Thread poller;
    // Queries that send() queued and the thread that sends them
    private static Vector pending = new Vector();
    private static Thread sender;
    private static int pollCode = 0;

    public NetworkClient() {
    }

    // Queues the query; one thread sends the queued queries in order.
    public void send(String query) {
        synchronized (NetworkClient.class) {
            begin();
            pending.addElement(query);
            if (sender != null) {
                return;
            }
            sender = new Thread() {
                public void run() {
                    while (true) {
                        String q;
                        synchronized (NetworkClient.class) {
                            if (pending.size() == 0) {
                                sender = null;
                                return;
                            }
                            q = (String) pending.elementAt(0);
                            pending.removeElementAt(0);
                        }
                        exchange(q, codeOf(q), false);
                    }
                }
            };
            sender.start();
        }
    }

    public void sendMessage(String query) {
        send(query);
    }

    // Sends the query every interval * 100 ms until the poll is stopped.
    public void sendRepeated(String query, int interval) {
        final String q = query;
        final int code = codeOf(query);
        final long pause = interval * 100L;
        Thread t = new Thread() {
            public void run() {
                while (poller == this) {
                    begin();
                    exchange(q, code, true);
                    try {
                        Thread.sleep(pause);
                    } catch (InterruptedException e) {
                    }
                }
            }
        };
        synchronized (NetworkClient.class) {
            poller = t;
            pollCode = code;
        }
        t.start();
    }

    // Stops the poll and drops the queries not sent yet.
    public void cancelPending() {
        stopPoll();
        synchronized (NetworkClient.class) {
            inFlight -= pending.size();
            idle = inFlight == 0;
            pending.removeAllElements();
        }
    }

    public void open() {
        stopPoll();
    }

    public void close() {
        stopPoll();
    }

    public void disconnect() {
        stopPoll();
    }

    public static synchronized void resetQueue() {
        replies.clear();
        failed.clear();
        order.removeAllElements();
    }

    // 1: a reply is queued in the slot, -1: the last request for it failed, 0: neither.
    public static synchronized int state(int code) {
        if (code == 100) {
            return pollCode != 0 && order.size() > 0 ? 1 : 0;
        }
        Integer key = new Integer(code);
        Vector queue = (Vector) replies.get(key);
        if (queue != null && queue.size() > 0) {
            return 1;
        }
        return failed.containsKey(key) ? -1 : 0;
    }

    // Removes and returns the oldest reply of the slot, split on '|'; null when there is none.
    public static synchronized String[] fetch(int code) {
        if (code == 100) {
            if (pollCode == 0 || order.size() == 0) {
                return null;
            }
            code = ((Integer) ((Object[]) order.elementAt(0))[0]).intValue();
        }
        Vector queue = (Vector) replies.get(new Integer(code));
        if (queue == null || queue.size() == 0) {
            return null;
        }
        String[] parts = (String[]) queue.elementAt(0);
        queue.removeElementAt(0);
        for (int i = 0; i < order.size(); i++) {
            if (((Object[]) order.elementAt(i))[1] == parts) {
                order.removeElementAt(i);
                break;
            }
        }
        return parts;
    }

    public static String lastError() {
        return error;
    }

    private static synchronized void stopPoll() {
        poller = null;
        pollCode = 0;
    }

    private static synchronized void begin() {
        inFlight++;
        idle = false;
    }

    // The number between "q=" and the first '|', or 0.
    private static int codeOf(String query) {
        int start = query.indexOf('=') + 1;
        int end = query.indexOf('|');
        try {
            return Integer.parseInt(end < 0 ? query.substring(start) : query.substring(start, end));
        } catch (Exception e) {
            return 0;
        }
    }

    private static void exchange(String query, int code, boolean polled) {
        HttpConnection connection = null;
        InputStream in = null;
        OutputStream out = null;
        String body = null;
        String reason = "连接错误.";
        try {
            if (url == null) {
                reason = "未设置服务器地址.";
                throw new IOException(reason);
            }
            byte[] data = query.getBytes("UTF-8");
            connection = (HttpConnection) Connector.open(url);
            connection.setRequestMethod(HttpConnection.POST);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("Content-Length", String.valueOf(data.length));
            out = connection.openOutputStream();
            out.write(data);
            out.close();
            out = null;
            int status = connection.getResponseCode();
            if (status != HttpConnection.HTTP_OK) {
                reason = "服务器错误 " + status + ".";
                throw new IOException(reason);
            }
            in = connection.openInputStream();
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[256];
            int n;
            while ((n = in.read(chunk)) != -1) {
                buffer.write(chunk, 0, n);
            }
            body = new String(buffer.toByteArray(), "UTF-8");
        } catch (Exception e) {
            body = null;
        } finally {
            try {
                if (out != null) out.close();
                if (in != null) in.close();
                if (connection != null) connection.close();
            } catch (Exception e) {
            }
        }
        deliver(code, polled, body, reason);
    }

    // Queues each non-empty line of body, or marks the slot failed when body is null.
    private static synchronized void deliver(int code, boolean polled, String body, String reason) {
        Integer key = new Integer(code);
        if (body == null) {
            error = reason;
            failed.put(key, key);
        } else {
            failed.remove(key);
            Vector queue = (Vector) replies.get(key);
            if (queue == null) {
                queue = new Vector();
                replies.put(key, queue);
            }
            int start = 0;
            while (start < body.length()) {
                int end = body.indexOf('\n', start);
                if (end < 0) {
                    end = body.length();
                }
                String line = body.substring(start, end);
                if (line.endsWith("\r")) {
                    line = line.substring(0, line.length() - 1);
                }
                if (line.length() > 0) {
                    String[] parts = split(line);
                    queue.addElement(parts);
                    if (!polled) {
                        order.addElement(new Object[] {key, parts});
                    }
                }
                start = end + 1;
            }
        }
        inFlight--;
        idle = inFlight == 0;
    }

    // Splits on '|'; a trailing '|' adds no field and an empty field is the constant "".
    private static String[] split(String line) {
        Vector fields = new Vector();
        int start = 0;
        int bar;
        while ((bar = line.indexOf('|', start)) >= 0) {
            fields.addElement(bar == start ? "" : line.substring(start, bar));
            start = bar + 1;
        }
        if (start < line.length()) {
            fields.addElement(line.substring(start));
        }
        String[] parts = new String[fields.size()];
        fields.copyInto(parts);
        return parts;
    }
}
