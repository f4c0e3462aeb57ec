/*
 * Static client for an HTTP service. The request methods build a path with query parameters,
 * usually including the session token from config, and pass it with a ResponseHandler to
 * doRequest. doRequest opens a connection through the Transport in logger and hands 200 and 202
 * responses to that handler. Results come back through holders the calling method owns
 * (one-element arrays, StringBuffers, Vectors), which the handler fills. The login methods store
 * the credentials and loginType in static fields so that doRequest can refresh the token or log in
 * again when the server reports error 105. logger must be set, for example through setLogger,
 * before any request, because doRequest calls logger.openConnection without a null check.
 */
package com.pelrofen.cloud;

import com.pelrofen.e.error.CodedTianshuException;
import com.pelrofen.e.error.TianshuException;
import com.pelrofen.e.error.UnspecifiedTianshuException;
import com.pelrofen.e.error.WrappedTianshuException;
import com.pelrofen.e.message.PageResponse;
import com.pelrofen.e.message.TianshuMessage;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.channels.ClosedByInterruptException;
import java.security.MessageDigest;
import java.util.Vector;

import javax.net.ssl.SSLException;

import org.xml.sax.helpers.DefaultHandler;

public class EurekaClient {

    /**
     * Supplies connections through openConnection, receives every log line, and is asked for fresh
     * OAuth data in relogin.
     */
    static Transport logger;
    /**
     * Credentials of the last login, kept so relogin can repeat it. loginDevice stores the device
     * id in email, and clearSession sets both to null.
     */
    private static String email, password;
    /**
     * Set by loginOauth2 and cleared by login and clearSession. updateToken refuses to run when
     * oauthSite, email and password are all null.
     */
    private static String oauthSite, oauthToken;
    /**
     * Client identity sent with every login request and reused by relogin. clearSession leaves
     * these set.
     */
    private static String client, clientId, clientApp;
    /**
     * Domain used in the second hash of loginDevice, and reused by relogin.
     */
    private static String deviceSuffix;
    private static final byte[] crlf = new byte[]{(byte) 13, (byte) 10};

    /**
     * Holds the session token and its time, and maps each urlIndex to the base URL that doRequest
     * prefixes to args.
     */
    static final ApiConfig config = new ApiConfig();
    // the login handlers fill the session; it is the config the requests read
    static final ApiConfig session = config;

    public static String version = "1.0";

    static DefaultHandler xmlHandler = new ProfileXmlHandler();
    private static int loginType = 0;//0，邮箱密码登陆，1，设备号登陆, 2, 第三方oauth2登录
    static int counter = 0;
    /**
     * Polled by parseDownloadStream before each record. It is volatile so that a flag set from
     * another thread is seen. Every login method resets it to false.
     */
    static volatile boolean cancelled = false;


    public static int batchUpdate(
            final String folder,
            int userRev,
            final ChunkReceiver file_receiver,
            int targetRev,
            boolean onlyList,
            final ProgressListener listener) {


        // The token, folder and client revision are always sent. target_revision is added only
        // when targetRev is positive, so 0 or a negative value leaves it out.
        String req = new StringBuilder()
                .append("/batch_update?")
                .append("token=").append(config.getToken())
                .append("&folder_name=").append(UrlEncoder.encode(folder))
                .append("&client_revision=").append(userRev)
                .append("&only_list=").append(onlyList ? "1" : "0")
                .toString();
        if (targetRev > 0) {
            req += "&target_revision=" + targetRev;
        }
        // One-element holder seeded with userRev. The download handler may overwrite it, so the
        // caller gets userRev back if nothing changes it.
        int[] resultRev = new int[]{userRev};
        request(req, new DownloadResponseHandler(listener, file_receiver, resultRev), 1);
        // onFinish runs only when request returns normally; a thrown exception skips it.
        if (listener != null) {
            listener.onFinish();
        }
        return resultRev[0];
    }

    public static ServerResult queryUpdates(
            String channel, String IMEI, String operator, String platform,
            String lang, String version,
            String model, String app_version, String language,
            String MAC, String OP_group_ID, String ex_id,
            InputStream ins, int last_msg_num) {

        StringBuffer req = new StringBuffer();
        // The parameter version, not the static field of the same name, fills PV. channel, IMEI,
        // operator and lang are sent without URL encoding.
        req.append("/query_updates2?ID=" + channel + "&D=" + IMEI + "&P=" + operator + "&PL=" + UrlEncoder.encode(platform) + "&PV=" + UrlEncoder.encode(version) + "&LANG=" + lang);
        // Optional fields are appended only when non-null, while LNN is always sent.
        if (app_version != null) req.append("&VE=" + UrlEncoder.encode(app_version));
        if (model != null) req.append("&M=" + UrlEncoder.encode(model));
        if (language != null) req.append("&N=" + language);
        if (OP_group_ID != null) req.append("&OP=" + OP_group_ID);
        if (MAC != null) req.append("&L=" + MAC);
        if (ex_id != null) req.append("&IMEI=" + ex_id);
        req.append("&LNN=" + last_msg_num);
        ServerResult result = new ServerResult();
        request(req.toString(), new UpdateNotifyHandler(ins, result), 2);
        return result;
    }

    public static TransferState uploadFile(String upload_token, Vector files, int count, final ProgressListener listener) {
        String req = "/upload_file?upload_token=" + upload_token;
        // The handler receives count, files, state and listener. The caller reads the outcome from
        // the returned state.
        TransferState state = new TransferState(upload_token);
        request(req, new ChunkedUploadHandler(count, files, state, listener), 1);
        return state;
    }

    public static ApiConfig getConfig() {
        return config;
    }


    /**
     * Turns one byte into two lowercase hex digits. The mask after >>> is needed because the byte
     * is sign-extended to int. For (byte)0xA7 the int is 0xFFFFFFA7, >>> 4 gives 0x0FFFFFFA, and &
     * 0x0f gives 10, so the result is "a7".
     */
    public static String toHex(byte ib) {
        char[] Digit = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
        char[] ob = new char[2];
        ob[0] = Digit[(ib >>> 4) & 0X0f];
        ob[1] = Digit[ib & 0X0F];
        return new String(ob);
    }


    public static String batchCommit(String folder, int rev, long size) {
        String req = "/batch_commit?token=" + config.getToken() + "&folder_name=" + UrlEncoder.encode(folder) + "&client_revision=" + rev + "&data_size=" + size;
        StringBuffer sb = new StringBuffer();
        // Returns whatever text UploadTokenHandler appends to sb, or an empty string if it appends
        // nothing.
        request(req, new UploadTokenHandler(sb), 1);
        return sb.toString();
    }

    public static String sendMessage(String dstUID, TianshuMessage msg) {
        // The channel comes from the message's source, and dstUID is sent without encoding.
        // MessagePostHandler receives both msg and sb, and the method returns the text of sb.
        String req = "/send_msg?token=" + config.getToken() + "&channel=" + msg.getSource() + "&user_id=" + dstUID;
        StringBuffer sb = new StringBuffer();
        request(req, new MessagePostHandler(sb, msg), 4);
        return sb.toString();
    }

    public static String registerEmail(String email, String password,
                                       String firstName, String lastName,
                                       String language, String mobile
    ) {
        // Same as the full form, with no invitation code.
        return EurekaClient.registerEmail(email, password, firstName, lastName, language, mobile, null);
    }


    public static String registerEmail(String email, String password,
                                       String firstName, String lastName,
                                       String language, String mobile,
                                       String invitation) {

        // The password goes out as md5Hash of it plus a fixed suffix. language, mobile and
        // invitation are added only when non-null. email is not URL-encoded.
        String args = new StringBuilder()
                .append("/reg_email?")
                .append("email=").append(email)
                .append("&password=").append(md5Hash(password + "_PelroFen"))
                .append("&first_name=").append(UrlEncoder.encode(firstName))
                .append("&last_name=").append(UrlEncoder.encode(lastName))
                .append(language != null ? "&language=" + language : "")
                .append(mobile != null ? "&mobile=" + UrlEncoder.encode(mobile) : "")
                .append(invitation != null ? "&invitation=" + UrlEncoder.encode(invitation) : "")
                .toString();
        final String[] portal = new String[1];
        request(args, new RegisterEmailHandler(portal), 0);
        // Stays null unless RegisterEmailHandler finds a portal header other than "N/A".
        return portal[0];
    }


    public static Vector getMessages(String channel, int last_msg_count,
                                     int max_count, final ProgressListener pl) {
        StringBuffer sb = new StringBuffer();
        sb.append("/get_msg?token=" + config.getToken()
                + "&channel=" + channel
                + "&client_msg_num=" + last_msg_count);
        // Batch parameters are sent only when max_count is above 1; with 1 or less, the server
        // gets only client_msg_num.
        if (max_count > 1) {
            sb.append("&batch_mode=1&max_msg_num=" + max_count);
        }

        Vector files = new Vector();
        FileDownloadHandler handler = new FileDownloadHandler(pl, files);
        // Unlike request(), this passes timeout 0 to doRequest instead of 60 * 1000, while still
        // allowing a token refresh.
        doRequest(sb.toString(), handler, 4, true, 0);
        if (pl != null) {
            pl.onFinish();
        }
        return files;
    }


    /**
     * 更新token
     *
     * @param life_time 有效时长
     */
    public static synchronized void updateToken(int life_time) throws TianshuException {
        String req = "/update_token?token=" + config.getToken() + "&life_time=" + life_time;
        // With no email, password or OAuth site stored (after clearSession, for example), there is
        // nothing to log in with again, so the call fails with -400 before any request.
        if (email == null && password == null && oauthSite == null) {
            throw new TianshuException(-400, "user cancel operation(logout)");
        } else {
            // updateToken=false matters here. If this refresh itself gets error 105, doRequest
            // calls relogin instead of refreshToken again, so the refresh cannot recurse into
            // itself.
            request(req, new TokenStoreHandler(), 0, false);
        }
    }

    public static void setLogger(Transport logger) {
        // This sets the process-wide http.keepAlive property, so HttpURLConnection connections
        // throughout the process, not only this client's, stop being reused.
        System.setProperty("http.keepAlive", "false");
        EurekaClient.logger = logger;
    }


    public static void logDebug(String msg) {
        logDebug(msg, (Throwable) null);
    }

    /**
     * doRequest calls this with time 0 on error 105, which keeps the token text but resets its
     * time.
     */
    public static synchronized void saveToken(String token, long time) {
        config.setToken(token, time);
    }


    /**
     * Default form, with token refresh on error 105 enabled.
     */
    private static void request(String args, ResponseHandler handler, int urlIndex) {
        request(args, handler, urlIndex, true);
    }

    /**
     * Fixes the timeout at 60 * 1000. updateToken=false is used by the login, update_token, logout
     * and fetchUrl calls.
     */
    private static void request(String args, ResponseHandler handler, int urlIndex, boolean updateToken) {
        doRequest(args, handler, urlIndex, updateToken, 60 * 1000);
    }

    /**
     * Runs one logical request as a loop of HTTP attempts. A 302 loops to the Location URL, and an
     * error 105 with updateToken loops after the token in args is replaced. Every other status
     * ends the loop, either through the handler (200, 202) or through an exception that carries
     * the URL. The catch blocks turn I/O failures into TianshuException codes, except
     * ClosedByInterruptException, which returns normally.
     */
    private static void doRequest(String args, ResponseHandler handler, int urlIndex, boolean updateToken, int timeout) {

        HttpConnection con = null;
        int retry = 0;
        boolean redirect = true;
        String port = null;
        String location = null;
        try {
            do {
                // A redirect target is used as is. Otherwise the URL is rebuilt from the base for
                // urlIndex and args, so a token rewritten in args takes effect on the next pass.
                port = location != null ? location : config.getUrl(urlIndex) + args;
                location = null;
                redirect = false;
                // Counts every attempt, redirects and token retries included. The fifth pass
                // throws -304 before connecting, so at most four connections are opened.
                retry++;
                if (retry > 4) {
                    throw new TianshuException(-304, port);
                }
                logDebug("url\t" + withoutQuery(port));
                con = logger.openConnection(port, timeout, urlIndex);
                // A null handler means the call needs only the status, and any response body is
                // ignored.
                if (handler != null) {
                    handler.prepareRequest(con);
                }


                int code = con.getResponseCode();
                logDebug("\tResoonseCode " + code);
                if (code == 200) {
                    if (handler != null) {
                        handler.handleResponse(con, 200);
                    }
                } else if (code == 202) {
                    if (handler != null) {
                        handler.handleResponse(con, 202);
                    }
                } else if (code == 302) {
                    // port is overwritten here so that any later exception reports the redirect
                    // target.
                    port = con.getHeader("Location");
                    location = port;
                    redirect = true;
                    logDebug("\tnew Location: " + port);
                    con.connect();
                } else if (code == 400) {
                    throw new TianshuException(code, port);
                } else if (code == 503) {
                    //temporarily not available
                    String delay = con.getHeader("X-IS-Time-Left");
                    // The X-IS-Time-Left value is only logged and put into the message; nothing
                    // here waits or retries.
                    logInfo("Server will be available after " + delay + " seconds.");
                    throw new TianshuException(code, port + " \t" + delay);
                } else if (code == 500) {
                    //Internal server error
                    throw new TianshuException(code, port);
                } else if (code == 406) {
                    // Error details arrive in headers. A missing code reads as 0, which is thrown
                    // like any other code that is not 105.
                    int err = con.getIntHeader("X-IS-Error-Code", 0);
                    String msg = con.getHeader("X-IS-Error-Msg");
                    logDebug("\tX-IS-Error-Msg: " + msg);
                    logDebug("\tX-IS-Error-Code: " + err);
                    // every error code except 105 goes back to the caller
                    if (err != 105) {
                        // 206 is raised as CodedTianshuException so that the OAuth path in relogin
                        // can catch it and fetch a new access token.
                        if (err == 206) {
                            throw new CodedTianshuException(err, port + " \t" + msg);
                        }
                        throw new TianshuException(err, port + " \t" + msg);
                    }
                    logDebug("\tupdateToken: " + updateToken);
                    // Resets the token's time to 0 before either recovery path runs.
                    saveToken(config.getToken(), 0);
                    if (updateToken) {
                        logDebug("oldToken " + maskToken(config.getToken()));
                        refreshToken();
                        logDebug("newToken " + maskToken(config.getToken()));
                        // Swaps the old token in args for the new one. For "/a?token=abc&x=1",
                        // index points at "token=" and next at the "&", so oldToken is "abc" and
                        // every "abc" in args becomes the new token. For "token=" with no value,
                        // the new token is inserted after it.
                        int index = args.indexOf("token=");
                        if (index != -1) {
                            String oldToken;
                            int next = args.indexOf("&", index);
                            if (next == -1) {
                                oldToken = args.substring(index + 6);
                            } else {
                                oldToken = args.substring(index + 6, next);
                            }
                            String newToken = config.getToken();
                            // If there is no token after the refresh, break leaves the loop
                            // without re-sending the request. The handler never runs and the call
                            // returns normally.
                            if (newToken == null) {
                                break;
                            }
                            if (oldToken.length() > 0) {
                                args = args.replace(oldToken, newToken);
                            } else {
                                args = args.replace("token=", "token=" + newToken);
                            }
                        }
                        // redirect=true repeats the loop with location null, so the URL is rebuilt
                        // from the new args.
                        redirect = true;
                        logDebug("newArgs   " + withoutQuery(args));
                        con.connect();
                    } else {
                        // Without token refresh, this logs in again with the stored credentials.
                        // redirect stays false, so the original request is not sent again.
                        relogin();
                    }
                } else if (code == -1) {
                    // Reads the error body in 1024-byte chunks only to log it before throwing.
                    InputStream errStream = con.getErrorStream();
                    if (errStream != null) {
                        byte[] buf = new byte[1024];
                        int len;
                        ByteArrayOutputStream errBaos = new ByteArrayOutputStream();
                        while (true) {
                            len = errStream.read(buf);
                            if (len > 0) {
                                errBaos.write(buf, 0, len);
                            } else {
                                break;
                            }
                        }
                        logInfo("responseCode(-1):" + errBaos.toString());
                        errStream.close();
                    }
                    logInfo("throw EurekaException");
                    throw new UnspecifiedTianshuException(port);
                } else {
                    // Any other status, including 3xx codes other than 302 and 401, 403 or 404,
                    // becomes -111 with the code in the message.
                    throw new TianshuException(-111, "responseCode(" + code + ")" + port);
                }
            } while (redirect);
        } catch (SSLException e) {
            e.printStackTrace();
            throw new WrappedTianshuException(port, e);
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            throw new TianshuException(-102, port, e);
        } catch (ConnectException e) {
            e.printStackTrace();
            throw new TianshuException(-101, port, e);
        } catch (UnknownHostException e) {
            e.printStackTrace();
            throw new TianshuException(-103, port, e);
        } catch (ClosedByInterruptException e) {
            // Restores the thread's interrupt flag and returns without an exception, so the caller
            // gets whatever the handler filled, possibly nothing.
            Thread.currentThread().interrupt();
        } catch (EOFException e) {
            throw new TianshuException(-106, port, e);
        } catch (IOException e) {
            e.printStackTrace();
            throw new TianshuException(-100, port, e);
        } catch (TianshuException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            throw new TianshuException(-111, port, e);
        } finally {
            if (con != null) {
                con.connect();
            }
        }
    }

    // keeps request parameters such as tokens and password hashes out of the log
    private static String withoutQuery(String url) {
        int index = url.indexOf('?');
        return index == -1 ? url : url.substring(0, index);
    }

    /**
     * Logs only whether a token exists: null stays null, and any other value prints as ***.
     */
    private static String maskToken(String token) {
        return token == null ? null : "***";
    }

    public static void modifyPassword(String oldPass, String newPass) {
        // Both passwords are hashed with the same suffix as login. The response is ignored, so
        // success means no exception was thrown.
        String req = "/modify_password?"
                + "&old_pass=" + md5Hash(oldPass + "_PelroFen")
                + "&new_pass=" + md5Hash(newPass + "_PelroFen")
                + "&token=" + config.getToken();
        request(req, null, 0);
    }

    public static void downloadFile(final String folder, final String fileName,
                                    final OutputStream fos,
                                    final ProgressListener listener,
                                    int file_rev) {
        // -1 for both range values means the whole file.
        downloadFile(folder, fileName, fos, listener, -1, -1, file_rev);
    }

    public static void downloadFile(final String folder, final String fileName,
                                    final OutputStream fos,
                                    final ProgressListener listener,
                                    long start_pos, long size, int file_rev) {
        StringBuffer sb = new StringBuffer();
        sb.append("/download_file?"
                + "token=" + config.getToken()
                + "&folder_name=" + UrlEncoder.encode(folder)
                + "&file_name=" + UrlEncoder.encode(fileName));
        // A range is sent only when both start_pos and size are positive, so start_pos 0 with any
        // size fetches the whole file.
        if (start_pos > 0 && size > 0) {
            sb.append("&start_pos=" + start_pos + "&size=" + size);
        }
        // file_rev is omitted unless it is positive.
        if (file_rev > 0) {
            sb.append("&file_rev=" + file_rev);
        }
        request(sb.toString(), new FileDownloadHandler2(listener, fos), 1);
        if (listener != null) {
            listener.onFinish();
        }
    }


    /**
     * email is not used. This only delegates to modifyPassword, which works on the current token.
     */
    public static void changePassword(String email, String oldPass, String newPass) {
        modifyPassword(oldPass, newPass);
    }

    public static synchronized void login(String username, String password,
                                          String client, String clientId,
                                          String clientApp) throws TianshuException {
        // loginType is set before validation, so a rejected call still changes which path relogin
        // takes.
        loginType = 0;
        if (username == null || username.trim().length() < 1) {
            throw new TianshuException(206, "email is empty");
        }
        if (password == null || password.length() < 1) {
            throw new TianshuException(206, "password is empty");
        }
        // Repeat calls with the same credentials and a valid token skip the request. With
        // different credentials, a stored OAuth site with a valid token also returns early and
        // leaves the existing session in place.
        if (username.equals(EurekaClient.email) && password.equals(EurekaClient.password)) {
            logDebug(maskToken(config.getToken()) + "(" + config.isTokenValid() + ")");
            if (config.isTokenValid()) {
                return;
            }
        } else {
            if (oauthSite != null && config.isTokenValid()) {
                return;
            }
        }
        setCancelled(false);
        // Credentials are stored before the request, so they stay even if the server rejects the
        // login.
        EurekaClient.email = username;
        EurekaClient.password = password;
        EurekaClient.oauthSite = null;
        EurekaClient.oauthToken = null;
        EurekaClient.client = client;
        EurekaClient.clientId = clientId;
        EurekaClient.clientApp = clientApp;

        String req = "/login?email=" + username
                + "&password=" + md5Hash(password + "_PelroFen")
                + "&client=" + UrlEncoder.encode(client)
                + "&client_id=" + clientId
                + (clientApp == null ? "" : "&client_app=" + UrlEncoder.encode(clientApp));
        // With updateToken=false, an error 105 here leads to relogin rather than a token refresh.
        request(req, new TokenSyncHandler(), 0, false);
    }


    /**
     * The calls to logger.logError use level 1 for debug, 2 for error and 3 for info. Without a
     * logger, messages are dropped.
     */
    public static void logDebug(String msg, Throwable throwable) {
        if (logger != null) {
            logger.logError(1, msg, throwable);
        }
    }

    public static void setCancelled(boolean cancelled) {
        EurekaClient.cancelled = cancelled;
    }


    /*
    如果返回-1 则表明没有下载到任何数据或者因异常中断
     */
    static int parseDownloadStream(InputStream is, int file_count,
                                   ChunkReceiver handler, ProgressListener listener) {

        // Reads text lines ended by CR (13) plus one more byte, which is skipped. A header line
        // comes first. Each record then has a "seq action" line, then a time line and a name line
        // whose values follow '='. Types 1 and 3 add a size line and a body of that many bytes.
        // count adds the length plus 2 for each line, so a 3-character header adds 5.
        int previous = -1;
        int seqNum, type;
        String action, val, name;
        long modifyTime, size;
        int count = 0;
        int temp;
        ByteArrayOutputStream baos = null;
        try {
            baos = new ByteArrayOutputStream(32);
            temp = is.read();
            // An empty stream returns -1 before anything is parsed. EOF inside a line throws
            // EOFException, which the IOException catch turns into a return of the last completed
            // seqNum.
            if (temp == -1) return previous;
            for (; temp != 13; ) {
                if (temp == -1) throw new EOFException();
                baos.write(temp);
                temp = is.read();
            }
            is.read();
            val = baos.toString();

            logDebug("download>> " + val);
            count += val.length() + 2;
            temp = is.read();
            while (temp != -1) {
                // Cancellation is checked only between records; a body being read by handler is
                // not interrupted here.
                if (isCancelled()) {
                    break;
                }
                baos.reset();
                for (; temp != 13; ) {
                    if (temp == -1) throw new EOFException();
                    baos.write(temp);
                    temp = is.read();
                }
                is.read();
                val = baos.toString();
                count += val.length() + 2;
                logDebug("download>> " + val);
                int next = val.indexOf(' ');
                // Parse failures are not caught in this method, so a malformed number line throws
                // NumberFormatException to the caller.
                seqNum = Integer.parseInt(val.substring(0, next));
                action = val.substring(next + 1);

                type = ActionType.parseAction(action);
                // A Null action ends the stream: handler gets a null name and stream, and that
                // seqNum counts as the last one handled.
                if ("Null".equals(action)) {
                    handler.onChunk(null, seqNum, type, 0, 0, null);
                    previous = seqNum;
                    break;
                } else {
                    baos.reset();
                    temp = is.read();
                    for (; temp != 13; ) {
                        if (temp == -1) throw new EOFException();
                        baos.write(temp);
                        temp = is.read();
                    }
                    is.read();
                    val = baos.toString();
                    count += val.length() + 2;
                    modifyTime = Long.parseLong(val.substring(val.indexOf('=') + 1));
                    logDebug("download>>Time=" + modifyTime);

                    baos.reset();
                    temp = is.read();
                    for (; temp != 13; ) {
                        if (temp == -1) throw new EOFException();
                        baos.write(temp);
                        temp = is.read();
                    }
                    is.read();
                    val = baos.toString();

                    count += val.length() + 2;
                    name = val.substring(val.indexOf('=') + 1);
                    logDebug("download>>name=" + name);
                    switch (type) {
                        case 1:
                        case 3:
                            baos.reset();
                            temp = is.read();
                            for (; temp != 13; ) {
                                if (temp == -1) throw new EOFException();
                                baos.write(temp);
                                temp = is.read();
                            }
                            is.read();
                            count += 2;
                            val = baos.toString();
                            logDebug("download>>" + val);
                            size = Long.parseLong(val.substring(val.indexOf('=') + 1));
                            // handler reads the body straight from is. Parsing resumes right after
                            // it, so handler has to leave the stream just past size bytes.
                            handler.onChunk(name, seqNum, type, size, modifyTime, is);
                            count += size;
                            is.read();//SKIP LF
                            is.read();
                            break;
                        // Type 2 has no body, so handler gets size 0 and no stream. Other types
                        // get no callback, but their trailing bytes are still skipped.
                        case 2:
                            handler.onChunk(name, seqNum, type, 0, modifyTime, null);
                            break;
                    }
                    // Two more bytes end the record. Then the first byte of the next record line
                    // is read, and -1 there ends the loop.
                    is.read();
                    is.read();
                    try {
                        temp = is.read();
                    } catch (EOFException ex2) {
                        ex2.printStackTrace();
                        break;
                    }
                    count += 2;

                    if (listener != null) {
                        listener.onProgress(1, count, file_count);
                    }

                    // Updated only after a record has been fully read, so an exception or a cancel
                    // leaves the last complete seqNum.
                    previous = seqNum;

                }
            }
            if (listener != null) {
                listener.onProgress(1, count, file_count);
            }
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return previous;
    }

    public static String queryMsgNum(String channel, long startTime) {
        // time is sent only for a positive startTime, and channel is not encoded. Returns what
        // MessageCountHandler appends to sb.
        String url = "/query_msg_num?channel=" + channel
                + "&token=" + config.getToken()
                + (startTime > 0 ? "&time=" + startTime : "");
        StringBuffer sb = new StringBuffer();
        request(url, new MessageCountHandler(startTime, sb), 4);
        return sb.toString();
    }


    public static String resetPassword(String email, String lang) {
        // Needs no token. Returns null unless ResetPasswordHandler sees a portal header other than
        // "N/A".
        String req = "/reset_password?email=" + email + (lang == null ? "" : "&language=" + lang);
        String[] url = new String[1];
        request(req, new ResetPasswordHandler(url), 0);
        return url[0];
    }


    public static synchronized void clearSession() {
        // Clears the token and every stored credential, so a later updateToken throws -400.
        // loginType and the client fields keep their values.
        config.setToken(null, 0);
        EurekaClient.email = null;
        EurekaClient.password = null;
        EurekaClient.oauthSite = null;
        EurekaClient.oauthToken = null;
    }

    public static void logInfo(String msg) {
        logInfo(msg, (Throwable) null);
    }

    public static synchronized void loginOauth2(String site,
                                                String accessToken,
                                                String client, String clientId,
                                                String clientApp) throws TianshuException {
        // email and password are not cleared here. The OAuth path in relogin passes them to
        // logger.request.
        loginType = 2;
        if (site == null || site.trim().length() < 1) {
            throw new TianshuException(206, "email is empty");
        }
        if (accessToken == null || accessToken.trim().length() < 1) {
            throw new TianshuException(206, "password is empty");
        }
        // Skips the request only when the site and access token are the same as before and the
        // token is valid.
        if (site.equals(EurekaClient.oauthSite) && accessToken.equals(EurekaClient.oauthToken)) {
            logDebug(maskToken(config.getToken()) + "(" + config.isTokenValid() + ")");
            if (config.isTokenValid()) {
                return;
            }
        }
        setCancelled(false);
        EurekaClient.oauthSite = site;
        EurekaClient.oauthToken = accessToken;
        EurekaClient.client = client;
        EurekaClient.clientId = clientId;
        EurekaClient.clientApp = clientApp;

        String req = "/login_oauth2?site=" + UrlEncoder.encode(site)
                + "&access_token=" + UrlEncoder.encode(accessToken)

                + "&client=" + UrlEncoder.encode(client)
                + "&client_id=" + clientId
                + (clientApp == null ? "" : "&client_app=" + UrlEncoder.encode(clientApp));
        request(req, new TokenSyncHandler(), 0, false);
    }


    public static synchronized void loginDevice(String device, String password, String client, String clientId,
                                                String clientApp, String type, String domain)
            throws TianshuException {
        // The device id and password are kept in email and password, so relogin with loginType 1
        // reuses them with type "device".
        loginType = 1;
        if (device == null || device.trim().length() < 1) {
            throw new TianshuException(206, "deviceid is empty");
        }
        if (password == null || password.length() < 1) {
            throw new TianshuException(206, "password is empty");
        }
        if (device.equals(EurekaClient.email) && password.equals(EurekaClient.password)) {
            logDebug(maskToken(config.getToken()) + "(" + config.isTokenValid() + ")");
            if (config.isTokenValid()) {
                return;
            }
        }
        setCancelled(false);
        EurekaClient.email = device;
        EurekaClient.password = password;
        EurekaClient.deviceSuffix = domain;
        EurekaClient.client = client;
        EurekaClient.clientId = clientId;
        EurekaClient.clientApp = clientApp;

        // Hashed twice: first with the fixed suffix as in login, then the 16-character result with
        // "_" and domain appended.
        String temp = md5Hash(password + "_PelroFen");
        temp = md5Hash(temp + "_" + domain);
        // device and type are not URL-encoded.
        String req = "/login2?user=" + device
                + "&password=" + temp
                + "&client=" + UrlEncoder.encode(client)
                + "&client_id=" + clientId
                + (clientApp == null ? "" : "&client_app=" + UrlEncoder.encode(clientApp))
                + "&type=" + type;
        request(req, new TokenSyncHandler(), 0, false);
    }

    public static void logInfo(String msg, Throwable throwable) {
        if (logger != null) {
            logger.logError(3, msg, throwable);
        }
    }

    public static void logout() {
        // The stored credentials and token are left in place; clearSession removes them.
        String req = "/logout?token=" + config.getToken();
        request(req, null, 0, false);
    }

    public static void logError(String msg) {
        logError(msg, null);
    }

    public static void logError(String msg, Throwable throwable) {
        if (logger != null) {
            logger.logError(2, msg, throwable);
        }
    }

    public static String queryUserId(String email) {
        // email is not URL-encoded. The result is the text of the X-IS-UserID header.
        String req = "/query?email=" + email;
        StringBuffer buff = new StringBuffer();
        request(req, new QueryUserIdHandler(buff), 0);
        return buff.toString();
    }

    public static synchronized void refreshToken() throws com.pelrofen.e.error.TianshuException {
        // Requests a life time of 24 * 60 * 60 = 86400.
        EurekaClient.updateToken(24 * 60 * 60);
    }

    /**
     * 新建目录
     */
    public static void createFolder(String folder) {
        // No handler is given, so success means no exception was thrown.
        request("/create_folder?token=" + config.getToken() + "&folder_name=" + UrlEncoder.encode(folder), null, 1);
    }

    /**
     * 查询客户端的某一目录
     */
    public static Folder queryFolder(String folder) {
        String req = "/query_folder?token=" + config.getToken() + "&folder_name=" + UrlEncoder.encode(folder);
        Vector v = new Vector(1);
        request(req, new ItemListResponseHandler(v), 1);
        // Returns null unless the handler collected exactly one item, which is cast to Folder.
        return v.size() == 1 ? (Folder) v.get(0) : null;
    }

    private static void relogin() throws TianshuException {
        // Repeats the last kind of login with the stored credentials, chosen by loginType. Any
        // other value does nothing.
        if (loginType == 1) {
            // Device logins are always repeated with type "device", whatever type the original
            // call used.
            loginDevice(email, password, client, clientId, clientApp, "device", deviceSuffix);
        } else if (loginType == 0) {
            login(email, password, client, clientId, clientApp);
        } else if (loginType == 2) {
            try {
                loginOauth2(oauthSite, oauthToken, client, clientId, clientApp);
            } //On rejection, ask the transport for a new access token and retry.
            catch (CodedTianshuException ex) {
                // If the reply is null, the CodedTianshuException is swallowed and the method
                // returns without a new session.
                ResponseData responseData = logger.request(oauthSite, email, password);
                if (responseData != null) {
                    loginOauth2(oauthSite, responseData.payload, client, clientId, clientApp);
                }
            }
        }
    }


    public static Vector listFiles(String folder) {
        String req = "/list_files?token=" + config.getToken() + "&folder_name=" + UrlEncoder.encode(folder);
        Vector folders = new Vector();
        // Returns the vector FolderListHandler filled, empty if it added nothing.
        request(req, new FolderListHandler(folders), 1);
        return folders;
    }


    static boolean isCancelled() {
        return cancelled;
    }

    public static Vector queryFolderUpdates(String client_folders) {
        String req = "/query_folder_update?token=" + config.getToken() + "&client_folders=" + UrlEncoder.encode(client_folders);
        Vector vecFile = new Vector(3);
        request(req, new RevisionListHandler(vecFile), 1);
        return vecFile;
    }

    public static PageResponse fetchUrl(String url) {
        PageResponse[] wrapper = new PageResponse[1];
        // url is passed as args with urlIndex -1 and no token refresh. The result stays null
        // unless the handler sets it.
        request(url, new DocumentResponseHandler(wrapper), -1, false);
        return wrapper[0];
    }


    /**
     * Hex-encodes the 16-byte MD5 digest of the UTF-8 bytes and keeps the first 16 of the 32 hex
     * characters, which is the first 8 bytes. A digest starting 0x5d, 0x41 yields text starting
     * "5d41".
     */
    public static String md5Hash(String s) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes("utf-8"));
            byte messageDigest[] = digest.digest();

            StringBuilder hexString = new StringBuilder();
            for (int i = 0; i < 16; i++) {
                hexString.append(toHex(messageDigest[i]));
            }
            return hexString.toString().substring(0, 16);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return s;
    }


}
