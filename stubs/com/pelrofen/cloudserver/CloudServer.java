/*
 * Stand-in for the maker's cloud server, which can't be had. It speaks the protocol that
 * com.pelrofen.cloud.EurekaClient speaks, on a loopback port, with everything kept in memory.
 * Paths are <base>/<call>: the user base "/user" holds the sign-in service; the sync and message
 * parts go under "/sync" and "/msg" of the same server. Every base answers <base>/ping.
 *
 * Accounts: reg_email makes an account that waits for activation (asking again, as the app's
 * "resend" does, just succeeds); the first login stands for the click on the activation mail, and
 * from then on reg_email answers 202. No mail is sent: the mail portal is "N/A".
 *
 * Start: java -cp target/classes com.pelrofen.cloudserver.CloudServer PORT
 * The app reaches it with the system property cloud.userUrl=http://127.0.0.1:PORT/user.
 */
package com.pelrofen.cloudserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CloudServer {

    /** A token lives this many seconds unless update_token asks for another life time. */
    static final int TOKEN_LIFE = 86400;

    static final class Account {
        final String uid = UUID.randomUUID().toString().replace("-", "");
        final String email;
        String password; // the hash the client sends: md5_16(password + "_PelroFen")
        boolean activated;

        Account(String email, String password) {
            this.email = email;
            this.password = password;
        }
    }

    static final class Token {
        final Account account;
        long expires; // epoch seconds

        Token(Account account, long expires) {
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

    /** Port 0 takes a free port; see getPort. */
    public CloudServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
    }

    public static void main(String[] args) throws IOException {
        CloudServer cloud = new CloudServer(Integer.parseInt(args[0]));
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
                tokens.put(token, new Token(account, now() + TOKEN_LIFE));
                sendToken(ex, token);
                String base = "http://" + ex.getRequestHeaders().getFirst("Host");
                String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<Login>"
                        + "<UID>" + account.uid + "</UID>"
                        + "<UAPI>" + base + "/user</UAPI>"
                        + "<SAPI>" + base + "/sync</SAPI>"
                        + "<MAPI>" + base + "/msg</MAPI>"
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

    // ---- plumbing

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
