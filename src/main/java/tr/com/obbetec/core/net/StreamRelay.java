/*
 * Thread that bridges a plain TCP connection to a camera host with a TLS connection to a second
 * host, copying bytes both ways. run connects the camera socket first. It then retries the TLS
 * connection until the handshake and hostname check pass, and after that starts one RelayWorker
 * per direction. The volatile running flag is shared by the relay and both workers. When
 * setRunning clears it or either worker ends, the relay clears the flag and closes both sockets,
 * which unblocks the other worker.
 */
package tr.com.obbetec.core.net;

import android.os.Build;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;

import tr.com.obbetec.core.util.Logger;
import tr.com.obbetec.core.util.ServerConstants;

public class StreamRelay extends Thread {
    
    /**
     * Copies one direction from source to destination until end of stream, an error, or a cleared
     * running flag. On exit it closes both sockets, so the opposite worker's blocked read fails
     * and that worker ends too.
     */
    public class RelayWorker extends Thread {
        Socket source, destination;
        boolean cameraToWowza;
        int bufferSize = 262144;

        RelayWorker(Socket socket, Socket otherSocket, boolean cameraTowowza) {
            source = socket;
            cameraToWowza = cameraTowowza;
            destination = otherSocket;
            Logger.logError(TAG, "Current buffer size is : " + bufferSize);
        }

        @Override
        public void run() {
            try {
                byte[] inputBuffer = new byte[bufferSize];
                // running is tested only between reads, so a worker blocked in read notices a stop
                // only when data arrives, the read times out, or a socket is closed.
                while (running && source.isConnected() && destination.isConnected()) {
                    int read = 0;
                    // read returns -1 at end of stream, which ends this loop and, through the
                    // check below, the outer one; each chunk is written in full before the next
                    // read.
                    while (running && source.isConnected() && destination.isConnected() && (-1 < (read = source.getInputStream().read(inputBuffer)))) {
                        long writeStart = System.currentTimeMillis();
                        destination.getOutputStream().write(inputBuffer, 0, read);
                        long writeEnd = System.currentTimeMillis();
                        if (writeEnd - writeStart > 1000){
                            Logger.logError(TAG, writeStart + " Writing " + read + " bytes took " + (writeEnd - writeStart));
                        }
                    }
                    if (read < 0) break;
                }
            } catch (SocketException se) {

            } catch (Exception ex) {
                // A SocketException, raised when a socket is closed under a blocked read, ends the
                // worker without logging. Other failures are logged, including a
                // SocketTimeoutException once a positive readTimeoutMs elapses with no data.
                Logger.logException(ex);
            }

            // Both sockets are closed however the loop ended; closing an already closed socket has
            // no effect.
            try {
                source.close();
            } catch (IOException e1) {
                Logger.logException(e1);
            }
            try {
                destination.close();
            } catch (IOException e1) {
                Logger.logException(e1);
            }

            Logger.logInfo(TAG, "ENDING SOCKET WORKER");
        }
    }

    /**
     * volatile so that setRunning(false) from another thread is seen by this thread and by both
     * workers.
     */
    volatile boolean running = true;
    String cameraHost, wowzaHost;
    Integer cameraPort, wowzaPort;

    public StreamRelay(String cameraMachineP2Phost, Integer cameraMachineP2Pport, String wowzaHost, Integer wowzaPort) {
        cameraHost = cameraMachineP2Phost;
        cameraPort = cameraMachineP2Pport;
        this.wowzaHost = wowzaHost;
        this.wowzaPort = wowzaPort;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    
    @Override
    public void run() {
        try {

            // Options are set before connect; a receive buffer above 64 KiB must be requested then
            // to take effect on the TCP window.
            Socket cameraSocket = new Socket();
            cameraSocket.setKeepAlive(true);
            cameraSocket.setTcpNoDelay(true);
            cameraSocket.setSendBufferSize(262144);
            cameraSocket.setReceiveBufferSize(262144);
            cameraSocket.setSoTimeout(ServerConstants.readTimeoutMs);
            cameraSocket.setPerformancePreferences(10, 10, 10);

            SocketAddress socketAddress = new InetSocketAddress(cameraHost, cameraPort);
            // connect blocks for at most connectTimeoutMs and throws on failure; on success
            // isConnected is already true, so the loop below normally breaks on its first pass.
            cameraSocket.connect(socketAddress, ServerConstants.connectTimeoutMs);
            int count = 0;

            do {
                if (cameraSocket.isConnected()) {
                    Logger.logInfo(TAG, "camera socket connected. Buffer size is :" + cameraSocket.getReceiveBufferSize() + "/" + cameraSocket.getSendBufferSize());
                    break;
                } else if (!running) {
                    Logger.logInfo(TAG, "ENDING MOBROXY 1");
                    cameraSocket.close();
                    return;
                }

                count++;
                // Thread.sleep rejects negative values, so a negative pollIntervalMs means polling
                // with no pause.
                if(ServerConstants.pollIntervalMs > -1)
                    Thread.sleep(ServerConstants.pollIntervalMs);
            } while (60 != count);

            if (60 == count) {
                Logger.logInfo(TAG, "camera socket timeout");
                cameraSocket.close();
                return;
            } else {
                // wait for second socket connection
                SSLSocket wowzaSocket = null;
                // Retries without limit until a TLS socket connects and passes the hostname check;
                // only clearing running ends this loop early.
                do {
                    if (!running) {
                        Logger.logInfo(TAG, "ENDING MOBROXY 2");
                        cameraSocket.close();
                        return;
                    }
                    try {
                        wowzaSocket = createTlsSocket(wowzaHost, wowzaPort);
                        // createTlsSocket returns null on failure, and that case retries
                        // without sleeping.
                        if (wowzaSocket != null) {
                            // Client mode has to be set before the handshake; the handshake then
                            // runs explicitly so the session exists for the hostname check.
                            wowzaSocket.setUseClientMode(true);
                            wowzaSocket.setNeedClientAuth(false);

                            wowzaSocket.setSoTimeout(ServerConstants.readTimeoutMs);
                            wowzaSocket.setKeepAlive(true);
                            wowzaSocket.setTcpNoDelay(true);
                            wowzaSocket.setSendBufferSize(262144);
                            wowzaSocket.setReceiveBufferSize(262144);
                            wowzaSocket.setPerformancePreferences(10, 10, 10);

                            wowzaSocket.startHandshake();
                            // Checks the session certificate against wowzaHost with the default
                            // HTTPS hostname verifier; a mismatch closes the socket and throws, so
                            // the catch below logs it, waits and retries.
                            if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(wowzaHost, wowzaSocket.getSession())) {
                                try { wowzaSocket.close(); } catch (IOException e) { }
                                throw new SSLPeerUnverifiedException("Host name does not match certificate: " + wowzaHost);
                            }
                            break;
                        }
                    } catch (Exception ex) {
                        Logger.logException(ex);
                        if (wowzaSocket != null)
                            try { wowzaSocket.close(); } catch (IOException e) { }
                        // only a failed attempt waits before retrying
                        if(ServerConstants.pollIntervalMs > -1)
                            Thread.sleep(ServerConstants.pollIntervalMs);
                    }
                } while (true);

                // createTlsSocket hands back an already connected socket, so this check normally
                // passes at once; it uses the same 60-pass limit as the camera check.
                count = 0;
                do {
                    if (wowzaSocket.isConnected()) {
                        Logger.logInfo(TAG, "wowza socket connected. Buffer size is :" + wowzaSocket.getReceiveBufferSize() + "/" + wowzaSocket.getSendBufferSize());
                        break;
                    } else if (!running) {
                        Logger.logInfo(TAG, "ENDING MOBROXY 3");
                        cameraSocket.close();
                        wowzaSocket.close();
                        return;
                    }
                    count++;
                    if(ServerConstants.pollIntervalMs > -1)
                        Thread.sleep(ServerConstants.pollIntervalMs);
                } while (60 != count);

                if (60 == count) {
                    cameraSocket.close();
                    wowzaSocket.close();
                    Logger.logInfo(TAG, "wowza socket timeout");
                    return;
                } else {

                    // start relay workers
                    RelayWorker wowzaThread = new RelayWorker(wowzaSocket, cameraSocket, false);
                    RelayWorker cameraThread = new RelayWorker(cameraSocket, wowzaSocket, true);
                    cameraThread.start();
                    wowzaThread.start();
                    // wait for threads
                    do {
                        if (!running || !cameraThread.isAlive() || !wowzaThread.isAlive()) {
                            break;
                        }
                        if(ServerConstants.pollIntervalMs > -1)
                            Thread.sleep(ServerConstants.pollIntervalMs);
                    } while (true);

                        Logger.logInfo(TAG, "ENDING MOBROXY 4");
                        // Clearing running and closing both sockets unblocks whichever worker is
                        // still reading, so both threads finish.
                        running = false;
                        try { cameraSocket.close(); } catch (IOException e) { }
                        try { wowzaSocket.close(); } catch (IOException e) { }


                }
            }
        } catch (Exception ex) {
            // Any setup failure, such as a failed camera connect or an interrupted sleep, is
            // logged and ends the relay thread.
            Logger.logException(ex);
        }
    }

    private static final String TAG = "CameraRelay";

    protected static SSLSocket createTlsSocket(String ip, int port) {
        SSLSocket socket = null;

        try {
            SSLContext sslContext;
            // Requests the generic "TLS" protocol below API level 23 and "TLSv1.2" from 23 on.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                sslContext = SSLContext.getInstance("TLS");
            } else {
                sslContext = SSLContext.getInstance("TLSv1.2");
            }
            // Null key and trust managers select the platform defaults, so the handshake checks
            // the server certificate against the default trust store.
            sslContext.init(null, null, new SecureRandom());

            try {
                // The factory call opens the TCP connection immediately; a failure here or above
                // is logged and null is returned.
                socket = (SSLSocket) sslContext.getSocketFactory().createSocket(ip, port);
            } catch (Exception ex) {
                Logger.logException(ex);
            }
        } catch (Exception ex) {
            Logger.logException(ex);
        }
        return socket;
    }
}
