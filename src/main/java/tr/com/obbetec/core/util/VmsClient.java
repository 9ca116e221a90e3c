/*
 * Implements the client side of a VMS server. Static helpers post name/value pairs to the server's
 * mobile endpoints through HttpClient. ResponseParser then turns each reply into model lists,
 * selected by a numeric type code per call. A second path talks to tunnel ports over TLS sockets,
 * built from a lazily cached factory that drops DH and DHE cipher suites, and exchanges messages
 * framed by a 4-byte length. Login calls decode a Base64 token into a numeric user id, and
 * keepLogin reuses them to restore an expired session. Setup and hello reports go over
 * HttpsURLConnection with the same socket factory.
 */
package tr.com.obbetec.core.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Base64;
import android.util.SparseArray;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import tr.com.obbetec.core.model.Camera2;
import tr.com.obbetec.core.model.PersonEvent;
import tr.com.obbetec.core.model.PushSubscription;
import tr.com.obbetec.core.model.Recording;

/**
 * VMS client API
 */

public final class VmsClient {

    /**
     * Default timeout of 30000 ms, that is 30 seconds.
     */
    public static final Integer defaultTimeoutMs = 30000;
    /**
     * Session refresh interval: 14 * 60 * 1000 gives 840000 ms. The L suffix makes the product a
     * long.
     */
    public static final Long sessionRefreshMs = 14 * 60 * 1000L; //14 dk

    /**
     * Substrings that remove a cipher suite from the tunnel factory's list. Because of the leading
     * underscore, TLS_DHE_RSA_... is dropped, while TLS_ECDHE_RSA_... has a C before DHE and is
     * kept.
     */
    private static String[] excludedCipherMarkers = new String[]{"_DHE_", "_DH_"};

    /**
     * Last IP:port reply from fetchTunnelIpPort, keyed by the tunnel port number it was fetched on
     * (49996 or 49997).
     */
    static SparseArray<String> ipPortCache = new SparseArray<String>();
    /**
     * Port queried for plain tunnel state. Each tunnel method picks tunnelHttpPort instead when
     * its http flag is true.
     */
    static int tunnelPort = 49997;
    static int tunnelHttpPort = 49996;

    /**
     * Uppercase hex digit lookup, where index 0 to 15 gives the matching character.
     */
    protected static final char[] hexDigits = "0123456789ABCDEF".toCharArray();

    /**
     * Lazily built by getCipherSuiteSocketFactory and then shared by tunnel sockets and HTTPS
     * calls. It stays null while creation fails, so later calls try again.
     */
    static CipherSuiteSocketFactory cachedSocketFactory;

    /**
     * Returns the first non-loopback address of the requested family, in the order
     * NetworkInterface enumerates interfaces and their addresses. It returns an empty string when
     * none matches or enumeration throws.
     */
    public static String getLocalIpAddress(boolean ipv4) {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses
                        ());
                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress()) {
                        // Uppercased, so IPv6 hex digits come back in capitals.
                        String sAddr = addr.getHostAddress().toUpperCase();
                        boolean isIPv4 = addr instanceof
                                Inet4Address;
                        if (ipv4) {
                            if (isIPv4) {
                                return sAddr;
                            }
                        } else {
                            if (!isIPv4) {
                                // A scoped IPv6 text such as ADDR%ZONE is cut at the percent sign
                                // to give ADDR. A string without a percent sign is returned whole.
                                int delim = sAddr.indexOf('%'); // drop
                                // ip6
                                // zone
                                // suffix
                                return delim < 0 ? sAddr : sAddr
                                        .substring(0, delim);
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            Logger.logException(ex);
        }
        return "";
    }

    /**
     * Opens a TLS client socket to the host part of origin on the given port. Only the part before
     * any colon is used as host. The handshake is not started here; callers call startHandshake.
     * Returns null on any failure, including a null factory.
     */
    protected static SSLSocket openTunnelSocket(String origin, int tunnelPort) {
        SSLSocket sslSocket = null;
        try {
            sslSocket = (SSLSocket) getCipherSuiteSocketFactory().createSocket(origin.split(":")[0], tunnelPort);
            sslSocket.setUseClientMode(true);
            sslSocket.setNeedClientAuth(false);
            // Reads on this socket block at most ServerConstants.writeTimeoutMs before throwing.
            sslSocket.setSoTimeout(ServerConstants.writeTimeoutMs);
        } catch (Exception e) {
            Logger.logException(e);
            sslSocket = null;
        }
        return sslSocket;
    }

    /**
     * Builds the factory once and caches it. On failure it logs and returns null, and callers such
     * as openTunnelSocket and setSSLSocketFactory receive that null.
     */
    public static CipherSuiteSocketFactory getCipherSuiteSocketFactory() {
        if (cachedSocketFactory != null) {
            return cachedSocketFactory;
        }

        try {
            // Use the platform's default trust managers
            SSLContext context;
            // Below Android M the generic TLS protocol name is requested; from M on TLSv1.2 is
            // requested explicitly.
            if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                context = SSLContext.getInstance("TLS");
            } else {
                context = SSLContext.getInstance("TLSv1.2");
            }

            // Null key and trust managers make the context use the platform defaults.
            context.init(null, null, new java.security.SecureRandom());
            SSLParameters params = context.getSupportedSSLParameters();
            List<String> enabledCipherList = new ArrayList<String>();

            // Filters the supported suites rather than the default ones, so the factory can enable
            // suites beyond the platform default set, minus any matching an excluded marker.
            for (String cipher: params.getCipherSuites()) {
                boolean excluded = false;
                if (excludedCipherMarkers != null) {
                    // Stops at the first marker found in the cipher name. A suite is kept only
                    // when no marker occurs anywhere in it.
                    for (int i = 0; i < excludedCipherMarkers.length && !excluded; ++i) {
                        if (cipher.indexOf(excludedCipherMarkers[i]) >= 0) {
                            excluded = true;
                        } else {
                            excluded = false;
                        }
                    }
                }

                if (!excluded) {
                    enabledCipherList.add(cipher);
                }
            }

            // Copies the kept names into an array, because SSLSocket.setEnabledCipherSuites takes
            // String[].
            String[] enabledCipherArray = new String[enabledCipherList.size()];
            enabledCipherList.toArray(enabledCipherArray);
            // Create an ssl socket factory with the enabled cipher suites
            cachedSocketFactory = new CipherSuiteSocketFactory(context.getSocketFactory(), enabledCipherArray);
            return cachedSocketFactory;

        } catch (Exception e) {
            Logger.logException(e);
        }
        return null;
    }

    /**
     * Asks the tunnel server whether the device serial has a tunnel, on the HTTP or plain tunnel
     * port. Returns 0 when the reply, trimmed, is exactly ACK. Any other reply, or any exception,
     * gives -1.
     */
    public static int queryTunnelState(String serial, boolean http) {
        String origin = "https://www.vms-host.example/";
        String urlParameters = "GET-TNL-STATE:" + serial;
        int rv = -1;
        try {
            SSLSocket socket = openTunnelSocket(origin.replace("https://", "").replace("/", ""), http ? tunnelHttpPort : tunnelPort);
            socket.startHandshake();
            // Sends GET-TNL-STATE:serial framed by sendMessage, then blocks in readMessage until
            // the framed reply or the read timeout.
            sendMessage(socket, urlParameters);
            // wait for server response
            String serverResp = readMessage(socket);
            socket.close();
            Logger.logInfo("VmsClient", "Server says: " + serverResp + " for port " + (http ? tunnelHttpPort : tunnelPort));
            if (serverResp.trim().equals("ACK")) {
                rv = 0;
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
        return rv;
    }

    /**
     * Requests the public IP:port registered for a serial. It reads one framed reply, sends ACK,
     * then closes the socket. Returns the text after IP-PORT=, "ERROR" when the marker is missing,
     * or null on any exception.
     */
    public static String fetchTunnelIpPort(String serial, boolean http) {
        String origin = "https://www.vms-host.example/";
        String urlParameters = "GET-IP-PORT:" + serial;
        String rv = null;
        try {
            SSLSocket socket = openTunnelSocket(origin.replace("https://", "").replace("/", ""), http ? tunnelHttpPort : tunnelPort);
            socket.startHandshake();
            sendMessage(socket, urlParameters);
            // wait for server response
            String serverResp = readMessage(socket);
            Logger.logInfo("VmsClient", "IP-PORT-RESULT: " + serverResp);
            // send ack to server
            sendMessage(socket, "ACK");
            // close connection to server
            socket.close();
            if (serverResp.contains("IP-PORT=")) {
                // A reply of IP-PORT=host:port yields host:port. The value is also cached under
                // the port used, so the HTTP and plain tunnels keep separate entries.
                rv = serverResp.replace("IP-PORT=", "").trim();
                ipPortCache.put(http ? tunnelHttpPort : tunnelPort, rv);
            } else {
                Logger.logError("VMSCLIENT", "Error on ip port");
                rv = "ERROR";
            }
        } catch (Exception e) {
            Logger.logException(e);
            rv = null;
        }
        return rv;
    }

    /**
     * Frames a message as a 4-byte big-endian length followed by the message bytes. For example,
     * ACK goes out as 00 00 00 03 then A C K. Failures are logged and rethrown unchecked, so
     * tunnel callers' catch blocks see them.
     */
    protected static final void sendMessage(Socket socket, String msg) {
        try {
            DataOutputStream outToServer = new DataOutputStream
                    (socket.getOutputStream());
            byte[] msgBytes = msg.getBytes();
            int len = msgBytes.length;
            // The length comes from msg.getBytes() in the default charset, while writeBytes below
            // sends the low byte of each char. For ASCII text, both give the same count.
            outToServer.writeInt(len);
            // Flushing between length and body pushes the 4-byte header out before the body is
            // written.
            outToServer.flush();
            outToServer.writeBytes(msg);
            outToServer.flush();
        } catch (Exception e) {
            Logger.logException(e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Sends one camera setting to camerarequest as serial, action and value pairs. The meaning of
     * value depends on action, and value must be non-null for every branch except night_vision.
     */
    public static String setCameraOption(String action, Integer value, String serial) {
        List<String> nameValue = new ArrayList<String>(6);
        nameValue.add("serial");
        nameValue.add(serial);
        nameValue.add("action");
        nameValue.add(action);

        if (action.equals("video_quality")) {
            nameValue.add("value");
            nameValue.add(Integer.toString(value));
        } else if (action.equals("face_detection")) {
            nameValue.add("value");
            // For face detection, -1 means off; any other number turns it on, and the number
            // itself is not sent.
            nameValue.add(value == -1 ? "false" : "true");
        } else if (action.equals("night_vision")) {
            nameValue.add("value");
            // String.valueOf renders a null value as the text null instead of throwing.
            nameValue.add(String.valueOf(value));
        } else if (value == -1) {
            nameValue.add("value");
            nameValue.add("false");
        } else {
            nameValue.add("value");
            nameValue.add("true");
            nameValue.add("sensitivity");
            nameValue.add(Integer.toString(value));
        }

        return HttpClient.postRequest("https://www.vms-host.example/vms/mobile/camerarequest", null, null, nameValue.toArray(new String[nameValue.size()]));
    }

    /**
     * Reads one frame written by sendMessage: a 4-byte big-endian length, then exactly that many
     * bytes, decoded with the default charset. The 1024-byte buffer means the announced length
     * must be at most 1024.
     */
    protected static final String readMessage(Socket socket) throws IOException {
        byte[] buf = new byte[1024];
        DataInputStream inputStream = new DataInputStream(socket.getInputStream());
        // DataInputStream does no buffering of its own, so after readInt the raw stream used below
        // is positioned at the first payload byte.
        int messageLength = inputStream.readInt();
        int totalRead = 0;
        int bytesToRead = messageLength;
        int bytesRead = 0;
        while (bytesToRead > 0) {
            // Each read fills buf at totalRead and asks for only the remaining count, so partial
            // reads are stitched together. For length 10, reads of 6 then 4 end with bytesToRead
            // at 0.
            bytesRead = socket.getInputStream().read(buf, totalRead, bytesToRead);
            // A return of -1 means the peer closed before the full payload arrived.
            if (bytesRead < 0) {
                throw new IOException("Read negative from socket!!!");
            }
            totalRead += bytesRead;
            bytesToRead -= bytesRead;
        }
        if (bytesToRead != 0) {
            throw new IOException("Invalid size read from socket " + totalRead + " / " + bytesRead + " / " + bytesToRead);
        }
        return new String(buf, 0, messageLength);
    }

    /**
     * Returns count characters drawn uniformly from A to Z and 0 to 9, which is 36 symbols, using
     * java.util.Random. A count of 0 returns an empty string.
     */
    public static String randomAlphanumeric(int count) {
        char[] upperCaseAndDigits = {'A', 'B', 'C', 'D', 'E',
                'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q',
                'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z',

                // digits
                '0', '1', '2', '3', '4', '5', '6', '7', '8', '9'};

        int mAlphanumericMaxValue = upperCaseAndDigits.length;
        char[] buf = new char[count];
        Random r = new Random();
        for (int i = 0; i < count; i++) {
            buf[i] = upperCaseAndDigits[r.nextInt(mAlphanumericMaxValue)];
        }
        return new String(buf);
    }

    /**
     * Endpoint used by both sendSetupInfo and sendHelloStatus. The action parameter in the body
     * tells them apart.
     */
    static String tunnelVersionUrl = "https://www.vms-host.example/vms/seam/resource/tunnelVersion";
    /**
     * Sent as value1 in setup and hello bodies; clientAppId below goes as value3.
     */
    static String clientVersion = "90004";
    static String clientAppId = "90004";

    /**
     * Reports a camera being set up. The body is
     * action=setting_up&key=serial&value1=clientVersion&value2=local
     * IP&value3=clientAppId&value4=false:userId:encoded name. Returns the response lines joined
     * with no separators.
     */
    public static String sendSetupInfo(String serial, String userId, String
            cameraName, String localIp) throws IOException {

        URL url = new URL(tunnelVersionUrl);
        HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
        con.setUseCaches(true);
        con.setConnectTimeout(ServerConstants.connectTimeoutMs);
        con.setSSLSocketFactory(VmsClient.getCipherSuiteSocketFactory());
        con.setReadTimeout(ServerConstants.readTimeoutMs);
        // Attaches the cookies held by HttpClient, so this request carries the same session as the
        // HttpClient posts.
        HttpClient.cookies.applyTo(con);
        // optional default is GET
        con.setRequestMethod("GET");
        // When no IP is given, the first local IPv4 address is used, which may be an empty string.
        String localIPAddress = (localIp == null) ?
                VmsClient.getLocalIpAddress(true) : localIp;
        // Only cameraName is URL-encoded; serial, userId and the IP are inserted as they are.
        String urlParameters = "action=setting_up&key=" + serial + "&value1=" + clientVersion + "&value2=" + localIPAddress + "&value3=" + clientAppId + "&value4=false:" + userId + ":" + URLEncoder.encode(cameraName, "UTF-8");
        // Send post request
        con.setDoOutput(true);
        DataOutputStream wr = new DataOutputStream(con.getOutputStream());
        wr.writeBytes(urlParameters);
        wr.flush();
        wr.close();
        int responseCode = con.getResponseCode();
        Logger.logInfo("VmsClient", String.valueOf(responseCode));
        // HttpURLConnection.getInputStream throws IOException for error status codes, so such
        // responses leave this method by exception.
        BufferedReader in = new BufferedReader(
                new InputStreamReader(con.getInputStream()));
        String inputLine;
        StringBuffer response = new StringBuffer("");
        while ((inputLine = in.readLine()) != null) {
            response.append(inputLine);
        }
        in.close();
        con.disconnect();
        //print result
        Logger.logInfo("VmsClient", "SETUP RESPONSE: " + response);
        return response.toString();
    }

    /**
     * Sends a periodic hello with battery level and, when sendAudio is true, audio levels as
     * audio:max,mean|battery:level. The body is encrypted by CipherHelper and sent as enc=..., and
     * the decrypted reply is returned.
     */
    public static String sendHelloStatus(String serial, String userId, String
            cameraName, String maxAudioStr, String meanAudioStr, String
            batteryLevel, String localIp, boolean mobroxy_restarted, boolean
            sendAudio) throws IOException {
        CipherHelper cipherHelper = new CipherHelper();
        URL url = new URL(tunnelVersionUrl);
        HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
        con.setSSLSocketFactory(VmsClient.getCipherSuiteSocketFactory());
        con.setUseCaches(true);
        con.setConnectTimeout(ServerConstants.connectTimeoutMs);
        con.setReadTimeout(ServerConstants.readTimeoutMs);

        con.setRequestMethod("GET");

        String localIPAddress = (localIp == null) ?
                VmsClient.getLocalIpAddress(true) : localIp;

        String urlParameters;
        if(sendAudio)
            urlParameters = "action=hello&key=" + serial + "&value1=" +
                    clientVersion + "&value2=" + localIPAddress + "&value3=" +
                    clientAppId + "&value5=audio:" + maxAudioStr + "," +
                    meanAudioStr + "|battery:" + batteryLevel;
        else
            urlParameters = "action=hello&key=" + serial + "&value1=" +
                    clientVersion + "&value2=" + localIPAddress + "&value3=" +
                    clientAppId + "&value5=battery:" + batteryLevel;

        // String.replace changes each occurrence of hello in the parameter string, turning
        // action=hello into action=mobroxy_restarted.
        if (mobroxy_restarted)
            urlParameters = urlParameters.replace("hello",
                    "mobroxy_restarted");

        // Send post request
        con.setDoOutput(true);
        DataOutputStream wr = new DataOutputStream(con.getOutputStream());
        try {
            // If encryption throws, the exception is logged and the unencrypted parameters are
            // written instead.
            urlParameters = "enc=" + cipherHelper.encrypt(urlParameters);
        } catch (Exception e) {
            Logger.logException(e);
        }
        wr.writeBytes(urlParameters);
        wr.flush();
        wr.close();
        // Forces the request to complete, so the error stream check below reflects the server's
        // status.
        con.getResponseCode();
        // An error body is only logged. getInputStream below still runs and throws IOException on
        // an error status.
        if (con.getErrorStream() != null) {
            BufferedReader error = new BufferedReader(new InputStreamReader
                    (con.getErrorStream()));
            String errorLine;
            StringBuffer err = new StringBuffer("");
            while ((errorLine = error.readLine()) != null) {
                err.append(errorLine);
            }
            Logger.logInfo("VmsClient", err.toString());
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(con
                .getInputStream()));
        String inputLine;
        StringBuffer response = new StringBuffer("");
        while ((inputLine = in.readLine()) != null) {
            response.append(inputLine);
        }
        in.close();
        con.disconnect();

        String ret = "";
        try {
            // The reply is expected to be ciphertext. A decryption failure is logged and yields an
            // empty string.
            ret = cipherHelper.decrypt(response.toString());
        } catch (Exception e) {
            Logger.logException(e);
        }

        return ret;
    }

    /**
     * Registers an account with name, surname, email and password. On success it returns the user
     * id decoded from the reply token, and "-14" is returned as is. Any other outcome, including a
     * null or empty response, returns null.
     */
    public static String signUp(String name, String surname, String email, String
            pwd) {
        String response = HttpClient.postRequest("https://www.vms-host.example/vms/mobile/signup", null, null, "name", name, "surname", surname, "email", email, "pass", pwd);
        String value = null;
        if (response != null && !response.isEmpty()) {
            List<String> results = (List<String>) ResponseParser.parseResponse
                    (response, 8);
            if (results != null && results.size() > 0 && results.get(0) != null
                    && results.get(0).equals("success")) {
                // On success, the token is the second parsed item. login uses the third.
                byte[] tokenBytes = Base64.decode(results.get(1), Base64.DEFAULT);
                Long id = 0L;
                try {
                    String token = new String(tokenBytes, "UTF-8");
                    // Drops the last 8 characters of the decoded token and divides the remaining
                    // number by 61. For example, a decoded 122 followed by 8 more characters gives
                    // 122 / 61 = 2. A non-numeric prefix throws NumberFormatException, which is
                    // not caught here.
                    String idString = token.substring(0, token.length() - 8);
                    id = Long.parseLong(idString) / 61L;
                } catch (UnsupportedEncodingException e) {
                    Logger.logException(e);
                }
                value = String.valueOf(id);
            } else if (results != null && results.size() > 0 && "-14".equals(results.get(0))) {
                value = results.get(0);
            }
        }
        return value;
    }

    /**
     * Posts credentials to the login endpoint. It returns the decoded user id on success,
     * "unverified" for code -16 and "failure" otherwise. Null is returned only when the post gives
     * a null or empty response.
     */
    public static String login(String username, String password) {
        String response = HttpClient.postRequest("https://www.vms-host.example/vms/mobile/login", null, null, "uname", username, "pass", password);
        if (response == null) {
            return null;
        } else if (response.isEmpty()) {
            return null;
        } else {
            String value = null;
            List<String> results = (List<String>) ResponseParser.parseResponse
                    (response, 7);
            if (results != null && results.size() > 0 && results.get(0) != null
                    && results.get(0).equals("success")) {
                Logger.logInfo("VmsClient", "Login success");
                // The id token is the third parsed item and is decoded the same way as in signUp:
                // strip 8 trailing characters, parse, divide by 61.
                byte[] tokenBytes = Base64.decode(results.get(2), Base64.DEFAULT);
                Long id = 0L;
                try {
                    String token = new String(tokenBytes, "UTF-8");
                    String idString = token.substring(0, token.length() - 8);
                    id = Long.parseLong(idString) / 61L;
                } catch (UnsupportedEncodingException e) {
                    Logger.logException(e);
                }

                value = String.valueOf(id);
            } else if(results != null && results.size() > 0 && results.get
                    (0) != null
                    && results.get(0).equals("-16")){
                Logger.logInfo("VmsClient", "Unverified account");
                value = "unverified";
            } else {
                Logger.logInfo("VmsClient", "Login failure. res: " + response);
                value = "failure";
            }

            return value;
        }
    }

    /**
     * Logs out, sending regId only when the registration id is non-blank. Returns false on a null
     * response and true only when the first parsed result is success.
     */
    public static boolean logout(String registrationId) {
        String response;
        if(registrationId != null && !registrationId.trim().equalsIgnoreCase(""))
            response = HttpClient.postRequest("https://www.vms-host.example/vms/mobile/logout", null, null,
                    "regId", registrationId);
        else
            response = HttpClient.postRequest("https://www.vms-host.example/vms/mobile/logout", null, null);
        if (response == null) {
            return false;
        }
        List<String> results = (List<String>) ResponseParser.parseResponse
                (response, 11);
        return (results.get(0).equals("success"));
    }

    /**
     * Checks the server session through isloggedin. Synchronized, so concurrent callers do not
     * re-login at the same time.
     */
    public synchronized static String keepLogin(String username, String
            password, String platform, String accessToken, boolean isBaby) {
        String response = HttpClient.postRequest("https://www.vms-host.example/vms/seam/resource/isloggedin", null, null);
        // A null response means the post failed, not that the session ended, and the caller gets
        // "connection failed".
        if (response == null) {
            return "connection failed";
        } else if (response.isEmpty()) {
            if(platform.isEmpty()) {
                Logger.logInfo("VmsClient", "Keeplogin failed. Re-logging in");
                String result = login(username, password);
                // A numeric id from a re-login maps to "refresh". Null, "unverified" or "failure"
                // is passed back unchanged.
                if (result != null && !"unverified".equals
                        (result) && !"failure".equals(result)) {
                    Logger.logInfo("VmsClient", "Returning refresh");
                    return "refresh";
                } else {
                    return result;
                }
            } else {
                // Social accounts can only re-login with an access token. Without one the result
                // is "failure".
                if(accessToken != null) {
                    Logger.logInfo("VmsClient", "Accesstoken is not null");
                    String result = loginWithSocial(accessToken, platform, isBaby);
                    if (result != null && !"unverified".equals
                            (result) && !"failure".equals(result)) {
                        Logger.logInfo("VmsClient", "Returning refresh");
                        return "refresh";
                    } else {
                        return result;
                    }
                } else {
                    Logger.logInfo("VmsClient","Keeplogin failed in google mode. Find a solution.");
                    return "failure";
                }
            }
        } else {
            Logger.logInfo("VmsClient", "Keeplogin success.");
        }
        // Reached only when isloggedin returned a non-empty body.
        return "success";
    }

    /**
     * Asks the server to start a stream for a recording or event. It returns the first Recording
     * parsed from the reply, null when the post failed, and the passed resource when nothing was
     * parsed.
     */
    public static Recording startStreaming(Recording resource, boolean forceRemote) {

        String type;
        Long id;

        // Resources of type f are PersonEvents. For these, the event id is sent with type e
        // instead of the resource's own id and type.
        if (resource.getType().equals("f")) {
            type = "e";
            id = ((PersonEvent) resource).getEventId();
        } else {
            id = resource.getId();
            type = resource.getType();
        }

        String response = HttpClient.postRequest("https://www.vms-host.example/vms/mobile/startstreaming", null, null, "id", String.valueOf(id), "client", ServerConstants.streamScheme, "type", type, "forcetoremote", forceRemote ? "true" : "false");
        if (response == null) {
            return null;
        }

        List<Recording> resources = (List<Recording>) ResponseParser.parseResponse(response, 2);
        if (resources != null && resources.size() > 0) {
            return resources.get(0);
        }

        return resource;
    }

    /**
     * Stops a stream by id and type, always with client rtsp. Returns false only when the
     * resource, its id or its type is null; otherwise true whatever the server replied.
     */
    public static Boolean stopStreaming(Recording resource) {
        Long resourceId = resource != null ? resource.getId() : null;
        String type = resource != null ? resource.getType() : null;
        if (resourceId == null || type == null) {
            return false;
        }
        String response = HttpClient.postRequest("https://www.vms-host.example/vms/mobile/stopstreaming", null, null, "id", String
                .valueOf(resourceId), "client", "rtsp", "type", type);

        Logger.logInfo("VmsClient", response);
        return true;
    }

    /**
     * Fetches the camera list, parsed with type 1. The flag adds printnewestevent_ts=true. Returns
     * null when the post fails.
     */
    public static List<Camera2> getStreamList(boolean retrievenewevents) {
        String response;
        if(!retrievenewevents)
            response = HttpClient.postRequest("https://www.vms-host.example/vms/mobile/streamlist", null, null);
        else
            response = HttpClient.postRequest("https://www.vms-host.example/vms/mobile/streamlist", null, null,
                    "printnewestevent_ts", "true");
        return (response == null) ? null : (List<Camera2>)
                ResponseParser.parseResponse(response, 1);
    }

    /**
     * Filters the stream list by serial and parses it with type 15. Returns null when the post
     * fails.
     */
    public static List<Camera2> getStreamListBySerial(final String serial) {
        List<String> nameValue = new ArrayList<String>(2);
        nameValue.add("serial");
        nameValue.add(serial);
        String response = HttpClient.postRequest("https://www.vms-host.example/vms/mobile/streamlist", null, null, nameValue.toArray(new String[nameValue.size()]));
        return response == null ? null : (List<Camera2>)
                ResponseParser.parseResponse(response, 15);
    }

    /**
     * Filters the stream list by stream id and parses it with type 15. A failed post gives an
     * empty list rather than null.
     */
    public static List<Camera2> getStreamListById(final String id) {
        List<String> nameValue = new ArrayList<String>(2);
        nameValue.add("stream");
        nameValue.add(id);
        String response = HttpClient.postRequest("https://www.vms-host.example/vms/mobile/streamlist", null, null, nameValue.toArray(new String[nameValue.size()]));
        return response == null ? new ArrayList<Camera2>(0) : (List<Camera2>)
                ResponseParser.parseResponse(response, 15);
    }

    /**
     * Fetches one page of events, parsed with type 3, optionally filtered by serial. recentFirst
     * adds summary_reverse=true and reverse_timestamp. Otherwise, a start timestamp is sent as
     * from_ts.
     */
    public static List<Recording> getEventList(int page, boolean recentFirst, Long startTimestamp, String serial) {
        List<String> nameValue = new ArrayList<String>(10);

        nameValue.add("page");
        nameValue.add(Integer.toString(page));

        if (recentFirst) {
            nameValue.add("summary_reverse");
            nameValue.add("true");
            if (startTimestamp != null) {
                nameValue.add("reverse_timestamp");
                nameValue.add(String.valueOf(startTimestamp));
            }
        } else {
            if (startTimestamp != null) {
                nameValue.add("from_ts");
                nameValue.add(String.valueOf(startTimestamp));
            }
        }

        if (serial != null) {
            nameValue.add("serial");
            nameValue.add(serial);
        }

        String response = HttpClient.postRequest("https://www.vms-host.example/vms/mobile/eventlist", null, null, nameValue.toArray(new String[nameValue.size()]));
        return response == null ? null : (List<Recording>) ResponseParser
                .parseResponse(response, 3);
    }

    /**
     * Fetches a page of recently seen persons, parsed with type 18. Serial and size are sent only
     * when non-null.
     */
    public static List<PersonEvent> getLastSeenPersons(int page, String serial, Integer size) {
        List<String> nameValue = new ArrayList<String>(2);

        nameValue.add("page");
        nameValue.add(Integer.toString(page));

        if (serial != null) {
            nameValue.add("serial");
            nameValue.add(serial);
        }

        if (size != null) {
            nameValue.add("size");
            nameValue.add(Integer.toString(size));
        }

        String response = HttpClient.postRequest("https://www.vms-host.example/vms/mobile/lastseenpersonlist", null, null, nameValue.toArray(new String[nameValue.size()]));
        return response == null ? null : (List<PersonEvent>) ResponseParser.parseResponse(response, 18);
    }

    /**
     * Fetches face entries of one person, parsed with type 18. personId must be non-null because
     * Long.toString unboxes it.
     */
    public static List<PersonEvent> getPersonFaces(Long personId, Integer size) {
        List<String> nameValue = new ArrayList<String>(2);

        nameValue.add("personid");
        nameValue.add(Long.toString(personId));

        if (size != null) {
            nameValue.add("size");
            nameValue.add(Integer.toString(size));
        }

        String response = HttpClient.postRequest("https://www.vms-host.example/vms/mobile/personFaceList", null, null, nameValue.toArray(new String[nameValue.size()]));
        return response == null ? null : (List<PersonEvent>)
                ResponseParser.parseResponse(response, 18);
    }

    /**
     * Lists persons that already carry a label, parsed with type 18. Returns null when the post
     * fails.
     */
    public static List<PersonEvent> getLabeledPersons() {
        String response = HttpClient.postRequest("https://www.vms-host.example/vms/mobile/labeledpersonlist", null, null);
        return response == null ? null : (List<PersonEvent>)
                ResponseParser.parseResponse(response, 18);
    }

    /**
     * Sends a label action for a person with the chosen face ids. A null personId or personName is
     * sent as an empty string.
     */
    public static String labelPerson(String action, Long personId, String personName, List<Long> selectedFaces) {

        StringBuilder personFaceIds = new StringBuilder(10);
        // Joins ids with commas and no trailing comma, so [3, 7, 9] becomes 3,7,9 and an empty
        // list becomes an empty string.
        for (int i = 0, n = selectedFaces.size(); i < n; ++i) {
            personFaceIds.append(Long.toString(selectedFaces.get(i)));
            if (i != (n - 1)) {
                personFaceIds.append(',');
            }
        }

        List<String> nameValue = new ArrayList<String>(8);

        nameValue.add("action");
        nameValue.add(action);
        nameValue.add("personid");
        nameValue.add(personId == null ? "" : Long.toString(personId));
        nameValue.add("personname");
        nameValue.add(personName == null ? "" : personName);
        nameValue.add("personlogid");
        nameValue.add(personFaceIds.toString());

        return HttpClient.postRequest("https://www.vms-host.example/vms/mobile/labelperson", null, null, nameValue.toArray(new String[nameValue.size()]));
    }

    /**
     * Requests info for one event id with action get and type CameraStream, parsed with type 17.
     * Returns null when the post fails.
     */
    public static List<String> getEventInfo(String eid) {
        List<String> nameValue = new ArrayList<String>(10);

        nameValue.add("action");
        nameValue.add("get");

        nameValue.add("type");
        nameValue.add("CameraStream");

        nameValue.add("eid");
        nameValue.add(eid);

        String response = HttpClient.postRequest("https://www.vms-host.example/vms/mobile/info", null, null, nameValue.toArray(new String[nameValue.size()]));
        return response == null ? null : (List<String>)
                ResponseParser.parseResponse(response, 17);
    }

    /**
     * Counts events per EventType, parsed with type 14. Serial, time range and printdetails are
     * each sent only when given. Returns the first map, or null when the post fails or nothing was
     * parsed.
     */
    public static Map<EventType, Integer> getEventCounts(String serial, Long startTime, Long endTime, boolean printTimelines) {
        List<String> nameValue = new ArrayList<String>(8);

        if (serial != null) {
            nameValue.add("serial");
            nameValue.add(serial);
        }

        if (startTime != null) {
            nameValue.add("from_ts");
            nameValue.add(String.valueOf(startTime));
        }

        if (endTime != null) {
            nameValue.add("to_ts");
            nameValue.add(String.valueOf(endTime));
        }

        if (printTimelines) {
            nameValue.add("printdetails");
            nameValue.add("true");
        }

        String response = HttpClient.postRequest("https://www.vms-host.example/vms/mobile/eventcount", null, null, nameValue.toArray(new String[nameValue.size()]));
        if (response == null) {
            return null;
        } else {
            List<Map<EventType, Integer>> list = (List<Map<EventType, Integer>>) ResponseParser.parseResponse(response, 14);
            return list.isEmpty() ? null : list.get(0);
        }
    }

    /**
     * Logs in with a social platform's one-time code, sending empty uname and pass plus device
     * model and app name. Returns the decoded user id, "unverified" (-16), "notObtained" (-17) or
     * "failure".
     */
    public static String loginWithSocial(String accessToken, String platform, boolean isBaby) {
        //FIXME: check if response is null
        List<String> nameValue = new ArrayList<>(10);
        nameValue.add("uname");
        nameValue.add("");
        nameValue.add("pass");
        nameValue.add("");
        nameValue.add("device");
        // Device text is the model, a comma and the Android release, taken from Build.
        nameValue.add(Build.MODEL + ", " + Build.VERSION.RELEASE);
        nameValue.add("socialPlatform");
        nameValue.add(platform);
        nameValue.add("oneTimeCode");
        nameValue.add(accessToken);
        nameValue.add("appname");
        // isBaby selects CamAppBaby as appname instead of CamApp.
        nameValue.add(isBaby ? "CamAppBaby" : "CamApp");
        String response = HttpClient.postRequest("https://www.vms-host.example/vms/mobile/login",null, null, nameValue.toArray(new String[nameValue.size()]));


        String value = null;
        List<String> results = (List<String>) ResponseParser.parseResponse
                (response, 7);
        if (results != null && results.size() > 0 && results.get(0) != null
                && results.get(0).equals("success")) {
            Logger.logInfo("VmsClient", "Login success");
            // Same token layout as login: the third item, with 8 trailing characters stripped and
            // the rest divided by 61.
            byte[] tokenBytes = Base64.decode(results.get(2), Base64.DEFAULT);
            Long id = 0L;
            try {
                String token = new String(tokenBytes, "UTF-8");
                String idString = token.substring(0, token.length() - 8);
                id = Long.parseLong(idString) / 61L;
            } catch (UnsupportedEncodingException e) {
                Logger.logException(e);
            }
            value = String.valueOf(id);
        } else if(results != null && results.size() > 0 && results.get
                (0) != null
                && results.get(0).equals("-16")){
            Logger.logInfo("VmsClient", "Unverified account");
            value = "unverified";
        } else if(results != null && results.size() > 0 && results.get
                (0) != null
                && results.get(0).equals("-17")){
            Logger.logInfo("VmsClient", "Email not obtained");
            value = "notObtained";
        } else {
            Logger.logInfo("VmsClient", "Login failure. res: " + response);
            value = "failure";
        }

        return value;

    }

    /**
     * Signs up through a social platform, sending empty name, surname, email and pass with
     * language, platform and one-time code. Results map as in loginWithSocial, except there is no
     * -17 case.
     */
    public static String signUpWithSocial(String accessToken, String lang, String platform, boolean isBaby) {
        //FIXME: check if response is null
        List<String> nameValue = new ArrayList<>(14);
        nameValue.add("name");
        nameValue.add("");
        nameValue.add("surname");
        nameValue.add("");
        nameValue.add("email");
        nameValue.add("");
        nameValue.add("pass");
        nameValue.add("");
        nameValue.add("lang");
        nameValue.add(lang);
        nameValue.add("socialPlatform");
        nameValue.add(platform);
        nameValue.add("oneTimeCode");
        nameValue.add(accessToken);
        nameValue.add("appname");
        nameValue.add(isBaby ? "CamAppBaby" : "CamApp");
        String response = HttpClient.postRequest("https://www.vms-host.example/vms/mobile/signup",null, null, nameValue.toArray(new String[nameValue.size()]));


        String value = null;
        List<String> results = (List<String>) ResponseParser.parseResponse
                (response, 7);
        if (results != null && results.size() > 0 && results.get(0) != null
                && results.get(0).equals("success")) {
            Logger.logInfo("VmsClient", "Login success");
            // Unlike signUp, the token here is read from the third parsed item.
            byte[] tokenBytes = Base64.decode(results.get(2), Base64.DEFAULT);
            Long id = 0L;
            try {
                String token = new String(tokenBytes, "UTF-8");
                String idString = token.substring(0, token.length() - 8);
                id = Long.parseLong(idString) / 61L;
            } catch (UnsupportedEncodingException e) {
                Logger.logException(e);
            }
            value = String.valueOf(id);
        } else if(results != null && results.size() > 0 && results.get
                (0) != null
                && results.get(0).equals("-16")){
            Logger.logInfo("VmsClient", "Unverified account");
            value = "unverified";
        } else {
            Logger.logInfo("VmsClient", "Login failure. res: " + response);
            value = "failure";
        }

        return value;

    }

    /**
     * Posts one face detection sample: capture and current times, image size, face count and the
     * first face's box. It returns "done" when the post produced any response and null otherwise.
     */
    public static String sendFaceResult(String serial, long captureTime, long
            currentTime, int imageWidth, int imageHeight, int
            numberOfFacesInCurrentImage, int faceX, int faceY, int faceWidth,
                                        int faceHeight)
    {
        List<String> nameValuePairs = new ArrayList<>(20);
        nameValuePairs.add("serial");
        nameValuePairs.add(serial);
        nameValuePairs.add("captureTime");
        nameValuePairs.add(String.valueOf(captureTime));
        nameValuePairs.add("currentTime");
        nameValuePairs.add(String.valueOf(currentTime));
        nameValuePairs.add("imageWidth");
        nameValuePairs.add(String.valueOf(imageWidth));
        nameValuePairs.add("imageHeight");
        nameValuePairs.add(String.valueOf(imageHeight));
        nameValuePairs.add("numberOfFacesInCurrentImage");
        nameValuePairs.add(String.valueOf(numberOfFacesInCurrentImage));
        nameValuePairs.add("faceX");
        nameValuePairs.add(String.valueOf(faceX));
        nameValuePairs.add("faceY");
        nameValuePairs.add(String.valueOf(faceY));
        nameValuePairs.add("faceWidth");
        nameValuePairs.add(String.valueOf(faceWidth));
        nameValuePairs.add("faceHeight");
        nameValuePairs.add(String.valueOf(faceHeight));

        // This is the only call in the class that passes non-null second and third arguments to
        // postRequest.
        String result = HttpClient.postRequest("https://www.vms-host.example/vms/seam/resource/face","faceRecognizer","<FACE_SERVICE_PASSWORD>",
                nameValuePairs.toArray(new String[nameValuePairs.size()]));

        return   result == null ? null : "done";
    }

    /**
     * Registers the push registration id with the device model and release, type ANDROID and the
     * app name. Returns true whatever the post returns.
     */
    public static boolean registerDevice(String mRegId, boolean isbaby)
            throws UnsupportedEncodingException {
        List<String> nameValuePairs = new ArrayList<>(8);
        nameValuePairs.add("regId");
        nameValuePairs.add(mRegId);
        nameValuePairs.add("name");
        nameValuePairs.add(Build.MODEL + ", "+Build.VERSION.RELEASE);

        nameValuePairs.add("type");
        nameValuePairs.add("ANDROID");


        nameValuePairs.add("appname");
        nameValuePairs.add(isbaby ? "CamApp Baby" : "CamApp");

        nameValuePairs.add("notificationtypesenabled");
        nameValuePairs.add("true");

        HttpClient.postRequest("https://www.vms-host.example/vms/mobile/register", null, null, nameValuePairs.toArray(new String[nameValuePairs.size()]));
        return true;
    }

    /**
     * Returns true only when an active network exists and reports itself connected. It relies on
     * the deprecated NetworkInfo API.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected());
    }

    /**
     * A camera counts as a mobile resource when its platform is exactly Android or Apple. A null
     * camera gives false.
     */
    public static boolean isMobileResource(Camera2 camera) {
        return (camera != null && (camera.getPlatform().equals("Android") ||
                camera.getPlatform().equals("Apple")));
    }


    /**
     * Lists push subscriptions for a serial and registration id, parsed with type 16.
     */
    public static List<PushSubscription> getNotificationSettings(String
            serial, String
            registrationId) {
        //FIXME: check if response is null
        return (List<PushSubscription>)
                ResponseParser.parseResponse(HttpClient.postRequest
                        ("https://www.vms-host.example/vms/mobile/advancedNotificationSettingsAction", null, null, "action", "list", "serial", serial, "regId", registrationId), 16);
    }

    /**
     * Enables a notification type for the subscription with the given id. The value is always
     * true, and id must be non-null.
     */
    public static String updateNotificationType(Long id, String notificationType, String serial) {
        return HttpClient.postRequest("https://www.vms-host.example/vms/mobile/advancedNotificationSettingsAction", null, null, "action", "update", "id", id.toString(), "value", "true", "notificationtypes", notificationType, "serial", serial);
    }

    /**
     * Renames the camera with the given serial through camerainfo and returns the raw response.
     */
    public static String renameCamera(String serial, String newName) {
        return HttpClient.postRequest("https://www.vms-host.example/vms/mobile/camerainfo", null, null, "action", "update", "serial", serial, "name", newName);
    }

    /**
     * Turns email notification on or off for a contact entry. Both the id and checked must be
     * non-null, because each is unboxed or dereferenced.
     */
    public static String updateEmailNotification(Long clientContactEmailId, Boolean checked, String serial) {
        return HttpClient.postRequest("https://www.vms-host.example/vms/mobile/advancedNotificationSettingsAction", null, null, "action", "update", "serial", serial, "id", clientContactEmailId.toString(), "value", Boolean.toString(checked));
    }

    /**
     * Keys of the map returned by getEventCounts.
     */
    public enum EventType {
        FACE, MOTION, FOREGROUND_MOTION, AUDIO_PEAK, SENSOR_CHANGE, ILLUMINATION_CHANGE, GLOBAL_MOTION, TEMPERATURE, HUMIDITY, AIR_QUALITY
    }

    public static String openStream(String streamId) {
        return HttpClient.postRequest("https://www.vms-host.example/vms/mobile/openstream", null, null, "id", streamId);
    }

    /**
     * Closes a stream. The timestamp argument is sent under the name duration.
     */
    public static String closeStream(String streamId, String timestamp) {
        return HttpClient.postRequest("https://www.vms-host.example/vms/mobile/closestream", null, null, "id", streamId, "duration", timestamp);
    }

    /**
     * Converts a frame whose width by height luma bytes are followed by interleaved V,U pairs into
     * two bytes per pixel. The loop handles two horizontally adjacent pixels at a time, which
     * share one V,U pair, so width must be even.
     */
    public static byte[] yuvToRgb(byte[] data, int width, int height) {
        final int frameSize = width * height;
        // Output is sized from the input length; only the first width * height * 2 bytes are
        // written, starting at index 0.
        final byte[] rgb555 = new byte[data.length * 3 / 2];
        int yp = 0;
        int lineEnd = width;
        int uvp = frameSize;
        int rgbIndex = 0;

        while (true) {
            // At each row end, the loop stops after the last row. Otherwise it moves the chroma
            // pointer to that row's chroma line.
            if (yp == lineEnd) {
                if (yp == frameSize) {
                    break;
                }
                lineEnd += width;
                // For row k, (yp >> 1) / width * width equals (k / 2) * width, so rows 0 and 1
                // share chroma row 0. For width 4, row 2 starts at yp 8 and gives offset 4.
                uvp = frameSize + (yp >> 1) / width * width;
            }
            final int y1 = data[yp++] & 0xff;
            final int y2 = data[yp++] & 0xff;

            // V is read before U in each pair, and both are centred by subtracting 128.
            final int v = (data[uvp++] & 0xff) - 128;
            final int u = (data[uvp++] & 0xff) - 128;

            // Fixed-point products are shifted right by 8. For example, u = 100 gives bu = (454 *
            // 100) >> 8 = 177.
            int bu = (0x01C6 * u) >> 8;
            int guv = (0x0058 * u + 0x00B7 * v) >> 8;
            final int rv = (0x0167 * v) >> 8;


            // First pixel
            int r = y1 + rv;
            // Each channel is clamped to 0 to 255 before packing, so out-of-range sums do not
            // wrap.
            if (r < 0) {
                r = 0;
            } else if (r > 255) {
                r = 255;
            }
            int g = y1 - guv;
            if (g < 0) {
                g = 0;
            } else if (g > 255) {
                g = 255;
            }
            int b = y1 + bu;
            if (b < 0) {
                b = 0;
            } else if (b > 255) {
                b = 255;
            }
            // The first byte takes b's top 5 bits in its low bits plus g's middle bits above them.
            // The second byte takes g shifted down with r's top 5 bits.
            rgb555[rgbIndex++] = (byte) ((b >> 3) | ((g & 0x3c) << 3));
            rgb555[rgbIndex++] = (byte) ((g >> 5) | (r & 0xf8));

            // Second pixel
            r = y2 + rv;
            if (r < 0) {
                r = 0;
            } else if (r > 255) {
                r = 255;
            }
            g = y2 - guv;
            if (g < 0) {
                g = 0;
            } else if (g > 255) {
                g = 255;
            }
            b = y2 + bu;
            if (b < 0) {
                b = 0;
            } else if (b > 255) {
                b = 255;
            }
            rgb555[rgbIndex++] = (byte) ((b >> 3) | ((g & 0x3c) << 3));
            rgb555[rgbIndex++] = (byte) ((g >> 5) | (r & 0xf8));
        }
        return rgb555;
    }

    /**
     * An SSLSocketFactory wrapper that forwards every socket creation to the platform factory,
     * then restricts the socket to the filtered cipher list.
     */
    static class CipherSuiteSocketFactory extends SSLSocketFactory {
        private SSLSocketFactory delegate = null;
        private String[] enabledCiphers = null;

        private CipherSuiteSocketFactory(SSLSocketFactory sf, String[] enabledCiphers) {
            delegate = sf;
            this.enabledCiphers = enabledCiphers;
        }

        /**
         * Non-SSL sockets and a null list are returned untouched. Otherwise,
         * setEnabledCipherSuites replaces whatever the delegate enabled.
         */
        private Socket applyEnabledCiphers(Socket socket) {
            if (enabledCiphers != null && socket != null && socket instanceof SSLSocket) {
                ((SSLSocket) socket).setEnabledCipherSuites(enabledCiphers);
            }

            return socket;
        }

        @Override
        public Socket createSocket(Socket socket, String hostname, int port, boolean autoClose) throws IOException {
            // Used when layering TLS over an existing socket, such as through a proxy; the same
            // cipher restriction applies.
            return applyEnabledCiphers(delegate.createSocket(socket, hostname, port, autoClose));
        }

        @Override
        public String[] getDefaultCipherSuites() {
            return delegate.getDefaultCipherSuites();
        }

        @Override
        public String[] getSupportedCipherSuites() {
            // Reports the filtered list as supported, while default suites still come from the
            // delegate.
            return enabledCiphers == null ? delegate.getSupportedCipherSuites() : enabledCiphers;
        }

        @Override
        public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
            return applyEnabledCiphers(delegate.createSocket(host, port));
        }

        @Override
        public Socket createSocket(InetAddress host, int port) throws IOException {
            return applyEnabledCiphers(delegate.createSocket(host, port));
        }

        @Override
        public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException, UnknownHostException {
            return applyEnabledCiphers(delegate.createSocket(host, port, localHost, localPort));
        }

        @Override
        public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
            return applyEnabledCiphers(delegate.createSocket(address, port, localAddress, localPort));
        }

    }
}
