/*
 * Stand-in for the maker's cloud server, which can't be had. It speaks the protocol that
 * com.pelrofen.cloud.EurekaClient speaks, on a loopback port, with everything kept in memory.
 * Paths are <base>/<call>: the user base "/user" holds the sign-in service; the sync and message
 * parts go under "/sync" and "/msg" of the same server, the update check under "/app": it names
 * a download only when it holds a newer build of the product asked for than the version asked
 * with (setLatest, or PRODUCT=VERSION arguments at the start). Every base answers <base>/ping.
 *
 * Accounts: reg_email makes an account that waits for activation (asking again, as the app's
 * "resend" does, just succeeds); the first login stands for the click on the activation mail, and
 * from then on reg_email answers 202. No mail is sent: the mail portal is "N/A".
 *
 * Sync ("/sync"): each account has folders (the app uses CamCard, CamCard_Group, CamCard_Image)
 * holding files and a revision that every accepted change raises by one. batch_update streams the
 * latest change of each file after the client's revision, ending with "<revision> Null";
 * batch_commit hands out an upload token and upload_file takes the client's records, numbered by
 * the client from its revision on. A client that is behind gets nothing accepted: code -11/-12
 * when its first record touches a file changed since, else -10. Each accepted upload posts a
 * folder-update message (type 3) for the account's other clients (other tokens).
 *
 * Messages ("/msg"): per account, numbered from 1, in the format CloudMessage.parseMessages reads.
 * get_msg waits up to MSG_WAIT seconds for a message the caller has not sent itself.
 *
 * Start: java -cp target/classes com.pelrofen.cloudserver.CloudServer PORT [PRODUCT=VERSION ...]
 * The app reaches it with the system property cloud.userUrl=http://127.0.0.1:PORT/user.
 */
package com.pelrofen.cloudserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

public class CloudServer {

    /** A token lives this many seconds unless update_token asks for another life time. */
    static final int TOKEN_LIFE = 86400;
    /** Seconds a get_msg waits for a new message before it answers with none. */
    static int MSG_WAIT = 20;

    static final class Account {
        final String uid = UUID.randomUUID().toString().replace("-", "");
        final String email;
        String password; // the hash the client sends: md5_16(password + "_PelroFen")
        boolean activated;
        final Map<String, CloudFolder> folders = new HashMap<>();
        final List<Msg> messages = new ArrayList<>(); // guarded by the account

        Account(String email, String password) {
            this.email = email;
            this.password = password;
        }
    }

    /** One change of a folder; data is null for a removal. */
    static final class Change {
        final int rev;
        final int action; // 1 Add, 2 Remove, 3 Modify
        final String name;
        final long time;
        final byte[] data;

        Change(int rev, int action, String name, long time, byte[] data) {
            this.rev = rev;
            this.action = action;
            this.name = name;
            this.time = time;
            this.data = data;
        }
    }

    static final class CloudFolder {
        final long id;
        final String name;
        final long created = now();
        int rev;
        /** The latest change of each file, removals included; added: the revision it was added at. */
        final Map<String, Change> latest = new LinkedHashMap<>();
        final Map<String, Integer> added = new HashMap<>();

        CloudFolder(long id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    static final class Msg {
        final int type;
        final String body; // the "Name=value" lines after Source
        final String sender; // token of the sending client
        final long time = now();

        Msg(int type, String body, String sender) {
            this.type = type;
            this.body = body;
            this.sender = sender;
        }
    }

    static final class Upload {
        final Token token;
        final CloudFolder folder;
        final int from;

        Upload(Token token, CloudFolder folder, int from) {
            this.token = token;
            this.folder = folder;
            this.from = from;
        }
    }

    static final class Token {
        final String id;
        final Account account;
        long expires; // epoch seconds

        Token(String id, Account account, long expires) {
            this.id = id;
            this.account = account;
            this.expires = expires;
        }
    }

    /** The reply for a 406: the client reads the code from X-IS-Error-Code. */
    static final class Refusal extends Exception {
        final int code;

        Refusal(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    final HttpServer server;
    final ExecutorService executor = Executors.newCachedThreadPool();
    final Map<String, Account> accounts = new ConcurrentHashMap<>(); // by e-mail
    final Map<String, Token> tokens = new ConcurrentHashMap<>();
    final Map<String, Upload> uploads = new ConcurrentHashMap<>();
    /** The newest build of each product (the update check's ID, e.g. CamCardHDLite). */
    final Map<String, String> latest = new ConcurrentHashMap<>();
    long nextFolderId = 1;

    /** Port 0 takes a free port; see getPort. */
    public CloudServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
    }

    public static void main(String[] args) throws IOException {
        CloudServer cloud = new CloudServer(Integer.parseInt(args[0]));
        for (int i = 1; i < args.length; i++) {
            String[] build = args[i].split("=", 2);
            cloud.setLatest(build[0], build[1]);
        }
        cloud.start();
        System.out.println("Cloud stand-in on http://127.0.0.1:" + cloud.getPort()
                + "/user (app: -Dcloud.userUrl=http://127.0.0.1:" + cloud.getPort() + "/user)");
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public void setLatest(String product, String version) {
        latest.put(product, version);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    void handle(HttpExchange ex) throws IOException {
        try {
            String[] path = ex.getRequestURI().getPath().split("/");
            if (path.length != 3) {
                reply(ex, 404);
            } else if ("ping".equals(path[2])) {
                reply(ex, 200);
            } else if ("user".equals(path[1])) {
                user(ex, path[2], params(ex));
            } else if ("sync".equals(path[1])) {
                sync(ex, path[2], params(ex));
            } else if ("msg".equals(path[1])) {
                msg(ex, path[2], params(ex));
            } else if ("app".equals(path[1]) && "query_updates2".equals(path[2])) {
                Map<String, String> p = params(ex);
                String newest = latest.get(p.get("ID"));
                if (newest != null && older(p.get("VE"), newest)) {
                    ex.getResponseHeaders().set("X-IS-Update-URL",
                            "http://127.0.0.1:" + getPort() + "/app/" + p.get("ID") + "-" + newest + ".apk");
                    ex.getResponseHeaders().set("X-IS-Update-Version", newest);
                } else {
                    ex.getResponseHeaders().set("X-IS-Update-URL", "N/A");
                }
                reply(ex, 200);
            } else {
                reply(ex, 404);
            }
        } catch (Refusal r) {
            System.out.println(ex.getRequestURI().getPath() + ": " + r.code + " " + r.getMessage());
            ex.getResponseHeaders().set("X-IS-Error-Code", String.valueOf(r.code));
            ex.getResponseHeaders().set("X-IS-Error-Msg", r.getMessage());
            reply(ex, 406);
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply(ex, 500);
        } finally {
            ex.close();
        }
    }

    // ---- the sign-in service (user base)

    void user(HttpExchange ex, String call, Map<String, String> p) throws IOException, Refusal {
        switch (call) {
            case "reg_email": {
                String email = p.get("email");
                if (email == null || email.indexOf('@') < 1) {
                    throw new Refusal(102, "bad e-mail");
                }
                Account account = accounts.get(email);
                if (account != null && account.activated) {
                    throw new Refusal(202, "e-mail already registered");
                }
                if (account == null) {
                    account = new Account(email, p.get("password"));
                    accounts.put(email, account);
                } else {
                    account.password = p.get("password");
                }
                System.out.println("activation mail for " + email);
                ex.getResponseHeaders().set("X-IS-Email-Portal", "N/A");
                reply(ex, 200);
                break;
            }
            case "login": {
                Account account = account(p.get("email"));
                if (!account.password.equals(p.get("password"))) {
                    throw new Refusal(206, "wrong password");
                }
                account.activated = true;
                String token = UUID.randomUUID().toString().replace("-", "");
                tokens.put(token, new Token(token, account, now() + TOKEN_LIFE));
                sendToken(ex, token);
                String base = "http://" + ex.getRequestHeaders().getFirst("Host");
                String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<Login>"
                        + "<UID>" + account.uid + "</UID>"
                        + "<UAPI>" + base + "/user</UAPI>"
                        + "<SAPI>" + base + "/sync</SAPI>"
                        + "<MAPI>" + base + "/msg</MAPI>"
                        + "<AAPI>" + base + "/app</AAPI>"
                        + "</Login>\r\n";
                reply(ex, 200, xml.getBytes(StandardCharsets.UTF_8));
                break;
            }
            case "update_token": {
                Token t = tokens.get(String.valueOf(p.get("token")));
                if (t == null) {
                    throw new Refusal(105, "unknown token");
                }
                t.expires = now() + Integer.parseInt(p.getOrDefault("life_time", "" + TOKEN_LIFE));
                sendToken(ex, p.get("token"));
                reply(ex, 200);
                break;
            }
            case "reset_password": {
                account(p.get("email"));
                System.out.println("password reset mail for " + p.get("email"));
                ex.getResponseHeaders().set("X-IS-Email-Portal", "N/A");
                reply(ex, 200);
                break;
            }
            case "modify_password": {
                Account account = session(p).account;
                if (!account.password.equals(p.get("old_pass"))) {
                    throw new Refusal(206, "wrong password");
                }
                account.password = p.get("new_pass");
                reply(ex, 200);
                break;
            }
            case "logout":
                tokens.remove(String.valueOf(p.get("token")));
                reply(ex, 200);
                break;
            case "query":
                ex.getResponseHeaders().set("X-IS-UserID", account(p.get("email")).uid);
                reply(ex, 200);
                break;
            default:
                reply(ex, 404);
        }
    }

    Account account(String email) throws Refusal {
        Account account = email == null ? null : accounts.get(email);
        if (account == null) {
            throw new Refusal(201, "e-mail not registered");
        }
        return account;
    }

    /** The valid token of a call; an unknown or expired one is 105, which makes the client renew it. */
    Token session(Map<String, String> p) throws Refusal {
        Token t = tokens.get(String.valueOf(p.get("token")));
        if (t == null || t.expires < now()) {
            throw new Refusal(105, "token expired");
        }
        return t;
    }

    void sendToken(HttpExchange ex, String token) {
        ex.getResponseHeaders().set("X-IS-Token", token);
        // absolute expiry in epoch seconds, as ApiConfig.isTokenValid compares it
        ex.getResponseHeaders().set("X-IS-Token-Expires", String.valueOf(tokens.get(token).expires));
    }

    // ---- the sync service (sync base)

    void sync(HttpExchange ex, String call, Map<String, String> p) throws IOException, Refusal {
        if ("upload_file".equals(call)) {
            upload(ex, p);
            return;
        }
        Token t = session(p);
        Account account = t.account;
        synchronized (account) {
            String name = p.get("folder_name");
            CloudFolder f = account.folders.get(name);
            switch (call) {
                case "create_folder":
                    if (f == null) {
                        account.folders.put(name, new CloudFolder(nextFolderId++, name));
                    }
                    reply(ex, 200);
                    return;
                case "query_folder": {
                    folder(f);
                    long size = 0;
                    int files = 0;
                    for (Change c : f.latest.values()) {
                        if (c.data != null) {
                            size += c.data.length;
                            files++;
                        }
                    }
                    String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<folders><folder id=\""
                            + f.id + "\" rev=\"" + f.rev + "\" last_modified=\"" + modified(f)
                            + "\" create_time=\"" + f.created + "\" size=\"" + size + "\" file_num=\""
                            + files + "\">" + f.name + "</folder></folders>\r\n";
                    reply(ex, 200, xml.getBytes(StandardCharsets.UTF_8));
                    return;
                }
                case "batch_update": {
                    folder(f);
                    int from = Integer.parseInt(p.get("client_revision"));
                    if (from >= f.rev) {
                        throw new Refusal(350, "no update");
                    }
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    line(out, "Version 1.0");
                    List<Change> changes = new ArrayList<>();
                    for (Change c : f.latest.values()) {
                        if (c.rev > from) {
                            changes.add(c);
                        }
                    }
                    changes.sort((a, b) -> a.rev - b.rev);
                    for (Change c : changes) {
                        // a file the client has not seen yet is an Add for it
                        int action = c.action == 3 && f.added.get(c.name) > from ? 1 : c.action;
                        line(out, c.rev + " " + (action == 1 ? "Add" : action == 2 ? "Remove" : "Modify"));
                        line(out, "Time=" + c.time);
                        line(out, "Name=" + c.name);
                        if (c.data != null) {
                            line(out, "Size=" + c.data.length);
                            out.write(c.data);
                            line(out, "");
                        }
                        line(out, "");
                    }
                    line(out, f.rev + " Null");
                    reply(ex, 200, out.toByteArray());
                    return;
                }
                case "batch_commit": {
                    folder(f);
                    String upload = UUID.randomUUID().toString().replace("-", "");
                    uploads.put(upload, new Upload(t, f, Integer.parseInt(p.get("client_revision"))));
                    ex.getResponseHeaders().set("X-IS-Upload-Token", upload);
                    reply(ex, 200);
                    return;
                }
                case "list_files": {
                    folder(f);
                    StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<files>");
                    for (Change c : f.latest.values()) {
                        if (c.data != null) {
                            xml.append("<file id=\"").append(c.rev).append("\" revision=\"").append(c.rev)
                                    .append("\" last_modified=\"").append(c.time).append("\" create_time=\"")
                                    .append(c.time).append("\" file_size=\"").append(c.data.length)
                                    .append("\" hash=\"\">").append(c.name).append("</file>");
                        }
                    }
                    reply(ex, 200, xml.append("</files>\r\n").toString().getBytes(StandardCharsets.UTF_8));
                    return;
                }
                case "download_file": {
                    folder(f);
                    Change c = f.latest.get(p.get("file_name"));
                    if (c == null || c.data == null) {
                        throw new Refusal(301, "no such file");
                    }
                    reply(ex, 200, c.data);
                    return;
                }
                default:
                    reply(ex, 404);
            }
        }
    }

    static void folder(CloudFolder f) throws Refusal {
        if (f == null) {
            throw new Refusal(302, "no such folder");
        }
    }

    static long modified(CloudFolder f) {
        long last = f.created;
        for (Change c : f.latest.values()) {
            last = Math.max(last, c.time);
        }
        return last;
    }

    /** upload_file: the gzip body holds "Version 1.0" and then the records, as batch_update sends them. */
    void upload(HttpExchange ex, Map<String, String> p) throws IOException, Refusal {
        Upload u = uploads.remove(String.valueOf(p.get("upload_token")));
        if (u == null) {
            throw new Refusal(105, "unknown upload token");
        }
        List<Change> records = new ArrayList<>();
        InputStream body = ex.getRequestBody();
        if ("gzip".equals(ex.getRequestHeaders().getFirst("Content-Encoding"))) {
            body = new GZIPInputStream(body);
        }
        DataInputStream in = new DataInputStream(body);
        readLine(in); // Version
        for (String head = readLine(in); head != null; head = readLine(in)) {
            if (head.isEmpty()) {
                continue;
            }
            String[] first = head.split(" ");
            int action = "Remove".equals(first[1]) ? 2 : "Modify".equals(first[1]) ? 3 : 1;
            long time = Long.parseLong(value(readLine(in)));
            String name = value(readLine(in));
            byte[] data = null;
            if (action != 2) {
                data = new byte[Integer.parseInt(value(readLine(in)))];
                in.readFully(data);
            }
            records.add(new Change(Integer.parseInt(first[0]), action, name, time, data));
        }
        Account account = u.token.account;
        CloudFolder f = u.folder;
        synchronized (account) {
            if (records.isEmpty()) {
                throw new Refusal(351, "nothing to commit");
            }
            if (u.from < f.rev) {
                // the client has not seen the changes after its revision: accept nothing
                Change firstRecord = records.get(0);
                Change theirs = f.latest.get(firstRecord.name);
                int code = theirs != null && theirs.rev > u.from ? (firstRecord.action == 2 ? -12 : -11) : -10;
                ex.getResponseHeaders().set("X-IS-Error-Code-Ext", String.valueOf(code));
                ex.getResponseHeaders().set("X-IS-Revision", String.valueOf(u.from));
                reply(ex, 200);
                return;
            }
            for (Change c : records) {
                if (c.rev != f.rev + 1) {
                    break;
                }
                f.rev = c.rev;
                if (c.action != 2 && !f.added.containsKey(c.name)) {
                    f.added.put(c.name, c.rev);
                } else if (c.action == 2) {
                    f.added.remove(c.name);
                }
                f.latest.remove(c.name);
                f.latest.put(c.name, c);
            }
            System.out.println(account.email + " " + f.name + " now at revision " + f.rev);
            post(account, new Msg(3, "Folder=" + f.name + "\r\nRevision=" + f.rev + "\r\n", u.token.id));
        }
        ex.getResponseHeaders().set("X-IS-Error-Code-Ext", "0");
        ex.getResponseHeaders().set("X-IS-Revision", String.valueOf(f.rev));
        reply(ex, 200);
    }

    static String value(String line) {
        return line.substring(line.indexOf('=') + 1);
    }

    /** A CRLF line; null at the end of the stream. */
    static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1 && b != '\n') {
            line.write(b);
        }
        if (b == -1 && line.size() == 0) {
            return null;
        }
        String s = line.toString(StandardCharsets.UTF_8);
        return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
    }

    static void line(ByteArrayOutputStream out, String text) throws IOException {
        out.write((text + "\r\n").getBytes(StandardCharsets.UTF_8));
    }

    // ---- the message service (msg base)

    void msg(HttpExchange ex, String call, Map<String, String> p) throws IOException, Refusal {
        Token t = session(p);
        Account account = t.account;
        switch (call) {
            case "query_msg_num": {
                int count;
                int first;
                synchronized (account) {
                    count = account.messages.size();
                    first = count + 1;
                    long time = Long.parseLong(p.getOrDefault("time", "0"));
                    while (first > 1 && account.messages.get(first - 2).time >= time) {
                        first--;
                    }
                }
                if (p.containsKey("time")) {
                    // the number of the first message from that time on
                    ex.getResponseHeaders().set("X-IS-Msg-Num-By-Time", String.valueOf(first));
                } else {
                    ex.getResponseHeaders().set("X-IS-Msg-Num", String.valueOf(count));
                }
                reply(ex, 200);
                break;
            }
            case "get_msg": {
                int from = Integer.parseInt(p.get("client_msg_num"));
                int max = Integer.parseInt(p.getOrDefault("max_msg_num", String.valueOf(from + 1)));
                StringBuilder out = new StringBuilder();
                synchronized (account) {
                    if (from > account.messages.size()) {
                        throw new Refusal(402, "bad message number");
                    }
                    long end = System.currentTimeMillis() + MSG_WAIT * 1000L;
                    while (out.length() == 0) {
                        for (int n = from + 1; n <= Math.min(max, account.messages.size()); n++) {
                            Msg m = account.messages.get(n - 1);
                            if (!t.id.equals(m.sender)) {
                                out.append(n).append(' ').append(m.type).append("\r\nSource=")
                                        .append(p.get("channel")).append("\r\n").append(m.body).append("\r\n");
                            }
                        }
                        long left = end - System.currentTimeMillis();
                        if (out.length() > 0 || left <= 0) {
                            break;
                        }
                        try {
                            account.wait(left);
                        } catch (InterruptedException e) {
                            break;
                        }
                    }
                }
                reply(ex, 200, out.toString().getBytes(StandardCharsets.UTF_8));
                break;
            }
            case "send_msg": {
                Account to = null;
                for (Account a : accounts.values()) {
                    if (a.uid.equals(p.get("user_id"))) {
                        to = a;
                    }
                }
                if (to == null) {
                    throw new Refusal(201, "no such user");
                }
                InputStream body = ex.getRequestBody();
                if ("gzip".equals(ex.getRequestHeaders().getFirst("Content-Encoding"))) {
                    body = new GZIPInputStream(body);
                }
                String text = new String(body.readAllBytes(), StandardCharsets.UTF_8);
                // "<number> <type>", "Source=…", then the lines kept as the message's body
                String[] lines = text.split("\r\n", 3);
                int type = Integer.parseInt(lines[0].substring(lines[0].indexOf(' ') + 1));
                String rest = lines.length > 2 ? lines[2] : "";
                int id = post(to, new Msg(type, rest.endsWith("\r\n\r\n")
                        ? rest.substring(0, rest.length() - 2) : rest, t.id));
                ex.getResponseHeaders().set("X-IS-Message-ID", String.valueOf(id));
                reply(ex, 200);
                break;
            }
            default:
                reply(ex, 404);
        }
    }

    /** Adds a message to the account's list and wakes its waiting get_msg calls; returns its number. */
    static int post(Account account, Msg m) {
        synchronized (account) {
            account.messages.add(m);
            account.notifyAll();
            return account.messages.size();
        }
    }

    // ---- plumbing

    /**
     * Whether version a (none counts as oldest) is older than b. The app's URL encoder drops the
     * dots ("1.0" arrives as "10"), so both compare digit by digit without them.
     */
    static boolean older(String a, String b) {
        return a == null || a.replace(".", "").compareTo(b.replace(".", "")) < 0;
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    static Map<String, String> params(HttpExchange ex) {
        Map<String, String> p = new HashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    p.put(pair.substring(0, eq),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return p;
    }

    static void reply(HttpExchange ex, int code) throws IOException {
        ex.sendResponseHeaders(code, -1);
    }

    static void reply(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
