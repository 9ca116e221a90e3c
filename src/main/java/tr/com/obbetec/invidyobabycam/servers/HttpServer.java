/*
 * Runs an Android service that opens a server socket on the configured HTTP port, accepts
 * connections on a listener thread and serves each connection on its own client thread. A client
 * thread reads request lines, joins them and matches substrings in that text. Matches set flash,
 * sensitivity, video quality and detection state held in static fields of the encoding activity,
 * or read flash and battery values back, and each request gets a minimal 200 response. A request
 * line containing "/audio" switches the connection to push-to-talk, where a chunked body is played
 * as 8000 Hz mono 16-bit PCM through one AudioTrack shared by all clients.
 */
package tr.com.obbetec.invidyobabycam.servers;

import android.app.Service;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.LinkedList;

import tr.com.obbetec.core.util.Logger;
import tr.com.obbetec.core.util.ServerConstants;
import tr.com.obbetec.invidyobabycam.EncodingActivity;
import tr.com.obbetec.invidyobabycam.InvidyoStreamingServerApplication;
import tr.com.obbetec.invidyobabycam.streaming.EncoderBuilder;
import tr.com.obbetec.invidyobabycam.util.AppSettings;

/**
 * Service running a small HTTP control server: answers flash, battery, sensitivity,
 * stream profile and detection requests and plays push-to-talk audio sent by clients.
 */
public class HttpServer extends Service {

    /**
     * Read once when the class is initialized, so a later change to the setting is not picked up
     * by this field.
     */
    private final static int port = AppSettings.getHttpPort();

    private final IBinder binder = new LocalBinder();
    private final LinkedList<RequestListener> listeners = new LinkedList<RequestListener>();
    private ListenerThread listenerThread;
    private boolean started;
    private final Handler handler = EncoderBuilder.getInstance().getHandler();
    /**
     * Assigned by the ListenerThread constructor and closed both by ListenerThread.shutdown and by
     * stop, so the service and the listener thread share it.
     */
    private ServerSocket serverSocket;

    /**
     * Created in onCreate and released in stop; every client thread writes push-to-talk audio to
     * this same instance.
     */
    AudioTrack audioTrack;

    /**
     * A BindException or any other failure while building the listener is logged and leaves
     * listenerThread null, so no socket is accepting and the ready flag stays unset.
     */
    public void start() {
        if(started){
            stop();
        }
        if(listenerThread ==null){
            try {
                listenerThread = new ListenerThread();
            } catch (Exception e) {
                InvidyoStreamingServerApplication.logException(e);
                listenerThread = null;
            }
        }
        started = false;
    }

    /**
     * Client threads loop only while listenerThread is non-null, so clearing it in the finally
     * block makes them leave after their current request, even when shutdown throws.
     */
    public void stop() {
        if(listenerThread !=null) {
            try {
                listenerThread.shutdown();
                if (serverSocket != null)
                    serverSocket.close();
            } catch (Exception e) {
                InvidyoStreamingServerApplication.logException(e);
            } finally {
                listenerThread = null;
                EncodingActivity.httpReady.set(false);
            }
        }
        if(audioTrack != null){
            audioTrack.release();
            audioTrack = null;
        }
        Logger.logError("HTTP", "Http server is stopped");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service if its process is killed.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        // The listener is started before the AudioTrack exists, so a client that reaches
        // push-to-talk in that window finds audioTrack still null.
        start();
        int sampleRate = 8000, channelConfig = AudioFormat.CHANNEL_OUT_MONO, encoding = AudioFormat.ENCODING_PCM_16BIT, mode = AudioTrack.MODE_STREAM, streamType = AudioManager.STREAM_MUSIC;
        int minBuffSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, encoding);
        if(audioTrack == null){
            // The streaming buffer is twice the minimum the device reports for this rate, channel
            // layout and encoding.
            audioTrack = new AudioTrack(
                    streamType, sampleRate, channelConfig, encoding, minBuffSize*2, mode
            );
        }
    }

    @Override
    public void onDestroy() {
        stop();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Iterates under the list's lock so it cannot overlap another block synchronized on the same
     * list.
     */
    private void notifyError(Exception e, int id) {
        synchronized(listeners) {
            if(listeners.size()>0) {
                for(RequestListener listener : listeners) {
                    listener.onError(this, e, id);
                }
            }
        }
    }

    private interface RequestListener {
        public void onError(HttpServer server, Exception e, int id);
    }

    /**
     * The constructor binds the socket and starts the thread itself, so creating an instance is
     * enough to begin accepting connections.
     */
    private class ListenerThread extends Thread {
        public ListenerThread() throws IOException {
            try {
                serverSocket = new ServerSocket(port);
                start();
            }
            catch (BindException e)
            {
                Logger.logInfo("HTTP", "Port already in use !");
                InvidyoStreamingServerApplication.logException(e);
                // Listeners are told about the failure before it is rethrown, and start then
                // catches it and leaves listenerThread null.
                notifyError(e, 0);
                throw e;
            }
        }

        @Override
        public void run() {
            Logger.logInfo("HTTP", "HTTP server listening on port " +  serverSocket.getLocalPort());
            EncodingActivity.httpReady.set(true);
            boolean running = true;
            // Closing serverSocket makes accept throw a SocketException, which clears running and
            // is the normal way this loop ends.
            while(!Thread.interrupted() && running && serverSocket != null && !serverSocket.isClosed()) {
                try {
                    Socket socket = serverSocket.accept();
                    // Client threads are not kept anywhere, so shutdown neither waits for them nor
                    // closes their sockets.
                    new ClientHandler(socket).start();
                }
                catch(SocketException e)
                {
                    Logger.logError("HTTP", "HTTP server stopped !");
                    EncodingActivity.httpReady.set(false);
                    running = false;
                }
                catch(Exception e) {
                    InvidyoStreamingServerApplication.logException(e);
                }
            }
            Logger.logError("HTTP", "HTTP server stopped !");
            EncodingActivity.httpReady.set(false);
        }

        /**
         * Closing the socket unblocks accept, and join then waits for run to finish; calling this
         * from the listener thread itself would wait on its own end forever.
         */
        public void shutdown() {
            try {
                serverSocket.close();
            } catch (IOException e) {
                InvidyoStreamingServerApplication.logException(e);
            }
            try {
                join();
            } catch (InterruptedException e) {
                //Ignore
            }
        }
    }

    /**
     * Reads byte by byte and splits lines on CR, LF or CRLF.
     */
    public static class LineReader extends InputStream {
        private final InputStream source;
        private StringBuilder lineBuffer;
        private boolean sawCarriageReturn;
        /**
         * Zero means no byte is held; read returns a held byte before it reads the source again.
         */
        private int pushback;

        public LineReader(InputStream in){
            source = in;
            lineBuffer = new StringBuilder("");
            sawCarriageReturn = false;
            pushback = 0;
        }

        @Override
        public synchronized int read() throws IOException {
            return (pushback == 0) ? readRaw() : takePushback();
        }

        /**
         * Returns the bytes before the next CR or LF, an empty string for a blank line, and null
         * only at end of stream with nothing read. A final unterminated line is still returned:
         * "ab\r\ncd" gives "ab", then "cd", then null.
         */
        public synchronized String readLine() throws IOException{
            int ch;
            boolean eof = false;
            lineBuffer = new StringBuilder("");
            while (true){
                ch = read();
                if(-1 == ch) {
                    eof = true;
                    break;
                } else if(('\r' == ch)){
                    sawCarriageReturn = true;
                    break;
                } else if ('\n' == ch){
                    break;
                } else {
                    // Each byte becomes one char in the 0–255 range, so a multi-byte character
                    // arrives as several chars.
                    lineBuffer.append((char) (ch & 255));
                }
            }
            return (lineBuffer.length() == 0 && eof) ? null : lineBuffer.toString();

        }

        /**
         * Closing the socket's input stream also closes the socket.
         */
        public synchronized void close() throws IOException {
            super.close();
            lineBuffer = null;
            source.close();
        }

        private int takePushback() {
            final int result = pushback;
            pushback = 0;
            return result;
        }

        /**
         * The CR flag is set only by readLine, so raw byte reads pass data through unchanged,
         * apart from an LF that directly follows a line's CR.
         */
        private int readRaw() throws IOException {
            final int result = source.read();
            if(sawCarriageReturn){
                sawCarriageReturn = false;
                char c = (char) (result & 255);
                return ('\n' == c) ? read() : result;
            } else {
                return result;
            }
        }
    }

    private class ClientHandler extends Thread {
        private final BufferedReader reader;
        private final OutputStream output;
        private final Socket socket;

        public ClientHandler(Socket socket) throws IOException {
            reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            output = socket.getOutputStream();

            this.socket = socket;
        }

        @Override
        public void run() {
            boolean running = true;
            // Holds a line read in audio mode that was not a chunk size, so the next pass handles
            // it as a request instead of reading a new one.
            String audioInterruptLine = null;
            Logger.logInfo("HTTP", "Connection from " + socket.getInetAddress().getHostAddress());
            LineReader lineReader = null;
            try {
                lineReader = new LineReader(socket.getInputStream());
            } catch (IOException e) {
                InvidyoStreamingServerApplication.logException(e);
            }
            while(!Thread.interrupted() && running && listenerThread != null) {
                boolean audio = false;
                while(running && listenerThread != null) {
                    try {
                        String line = null;
                        if (audio){
                            Logger.logError("HTTP", "It is audio (PTT)!!!");
                            byte[] audioBuffer = new byte[4096];
                            boolean dataStarted = false;
                            int unProcessedByteCount = 0;
                            // Stays in push-to-talk until the socket closes or a zero-size or
                            // unparsable chunk-size line is met.
                            while(socket.isConnected() && !socket.isClosed() && !socket.isInputShutdown()) {
                                if(!dataStarted){
                                    // skip the request headers up to the blank line
                                    line = lineReader.readLine();
                                    if(line.isEmpty()){
                                        dataStarted = true;
                                    }
                                } else {
                                    // chunked body: hex size line, chunk data, then line end
                                    line = lineReader.readLine();
                                    int chunkSize = 0;
                                    try{
                                        // The size line is hexadecimal, so "1a0" gives 416 bytes.
                                        chunkSize = Integer.parseInt(line, 16);
                                        if (chunkSize < 0) {
                                            throw new NumberFormatException(line);
                                        }
                                    }catch (Exception ex){
                                        Logger.logError("Acme", "PTT END (ERROR)");
                                        // A line such as a new request line is kept and parsed as
                                        // a request after playback stops.
                                        audioInterruptLine = line;
                                        break;
                                    }
                                    if(chunkSize == 0){
                                        Logger.logInfo("Acme", "PTT END");
                                        break;
                                    }
                                    // Playback starts on the first non-empty chunk, not when the
                                    // audio request arrives.
                                    if(AudioTrack.PLAYSTATE_PLAYING != audioTrack.getPlayState()){
                                        audioTrack.play();
                                    }
                                    int remainingChunkBytes = chunkSize;
                                    while (remainingChunkBytes > 0) {
                                        // Reads only as much as fits after the bytes still
                                        // pending: with 100 pending in the 4096-byte buffer and a
                                        // 5000-byte chunk, at most 3996 are read.
                                        int readLength = Math.min(remainingChunkBytes, audioBuffer.length - unProcessedByteCount);
                                        // InputStream's array read is built on read(), so these
                                        // bytes go through the same pushback and CR handling as
                                        // lines.
                                        int readCount = lineReader.read(audioBuffer, unProcessedByteCount, readLength);
                                        if (readCount < 0) {
                                            break;
                                        }
                                        remainingChunkBytes -= readCount;
                                        int pendingByteCount = unProcessedByteCount + readCount;
                                        // A negative result is an error code; counting the bytes
                                        // as written drops them, so the stream keeps moving.
                                        int processedByteCount = audioTrack.write(audioBuffer, 0, pendingByteCount);
                                        if (processedByteCount < 0) {
                                            processedByteCount = pendingByteCount;
                                        }
                                        unProcessedByteCount = pendingByteCount - processedByteCount;
                                        // Pending bytes fill the whole buffer only when the buffer
                                        // was full and write took nothing; they are dropped so the
                                        // next read has room.
                                        if (unProcessedByteCount >= audioBuffer.length) {
                                            unProcessedByteCount = 0;
                                        } else if (unProcessedByteCount > 0) {
                                            // Unwritten bytes move to the front: 4096 pending with
                                            // 4000 written leaves 96 bytes at offset 0.
                                            System.arraycopy(audioBuffer, processedByteCount, audioBuffer, 0, unProcessedByteCount);
                                        }
                                    }

                                    // Consumes the line end that follows each chunk's data.
                                    lineReader.readLine();
                                }
                            }
                            // Falls through to request handling, which uses audioInterruptLine if
                            // the audio loop stopped on an unparsable line.
                            audio = false;
                            Logger.logError("HTTP", "No more audio data to read");
                            if (audioTrack != null)
                                audioTrack.stop();
                            Logger.logError("HTTP", "PTT over");
                        }
                        StringBuilder builder;
                        if(audioInterruptLine == null) {
                            builder = new StringBuilder("");
                            // Lines are appended with no separator, so the branches below search
                            // one joined string of the request line and headers.
                            while ((line = lineReader.readLine()) != null) {

                                Logger.logInfo("HTTP", "Line : " + line);

                                // The "/audio" line is not added to builder; the audio branch on
                                // the next pass skips the rest of its headers.
                                if (line.contains("/audio")) {
                                    audio = true;
                                    break;
                                } else {
                                    builder.append(line);
                                }

                                // The blank line that ends the headers has already been appended,
                                // which adds nothing to builder.
                                if (line.isEmpty()) {
                                    break;
                                }
                            }
                            // End of stream ends this connection after the current text is
                            // handled.
                            if (line == null)
                                running = false;
                        } else {
                            // The interrupted line alone is the request text; if it is another
                            // "/audio" request, continue re-enters push-to-talk, which skips its
                            // headers.
                            builder = new StringBuilder(audioInterruptLine);
                            audioInterruptLine = null;
                            if(builder.toString().contains("/audio")) {
                                audio = true;
                                continue;
                            }
                        }
                        // Text with no content, such as a lone blank line, only waits for the poll
                        // interval when that interval is zero or more.
                        if (builder.length() == 0) {
                            if (ServerConstants.pollIntervalMs > -1)
                                Thread.sleep(ServerConstants.pollIntervalMs);
                        } else {
                            String response = "";
                            Logger.logInfo("HTTP", builder.toString());
                            // The first matching branch wins, and only a single character after
                            // "value=" is used: "value=1" turns the flash on and "value=0" turns
                            // it off.
                            if (builder.toString().contains("flash?")) {
                                String value = builder.substring(builder.indexOf("value=") + 6, builder.indexOf("value=") + 7);
                                Message msg = new Message();
                                // The UI handler gets message code 3 with the new state as a
                                // Boolean.
                                msg.what = 3;
                                boolean enabled = false;
                                if (value.equalsIgnoreCase("1")) {
                                    enabled = true;
                                }
                                msg.obj = enabled;
                                EncodingActivity.flashOn.set(enabled);
                                EncodingActivity.uiHandler.sendMessage(msg);
                            } else if (builder.toString().contains("flashValue")) {
                                String value = "value=";
                                if (EncodingActivity.flashOn.get())
                                    value = value + "1";
                                else
                                    value = value + "0";
                                response = value;
                            } else if (builder.toString().contains("batteryValue")) {
                                response = "battery=" + EncodingActivity.batteryLevel;
                            } else if (builder.toString().contains("sensitivity")) {
                                if (builder.toString().contains("type=motion")) {
                                    // One digit is parsed, so "value=2" becomes fromValue(2) and
                                    // "value=12" also reads as 1.
                                    EncodingActivity.motionSensitivity = AppSettings.Sensitivity.fromValue(Integer.parseInt(builder.substring(builder.indexOf("value=") + 6, builder.indexOf("value=") + 7)));
                                    Logger.logInfo("Acme", "Current Motion Sensitivity: " + EncodingActivity.motionSensitivity);
                                } else if (builder.toString().contains("type=audio")) {
                                    EncodingActivity.audioSensitivity = AppSettings.Sensitivity.fromValue(Integer.parseInt(builder.substring(builder.indexOf("value=") + 6, builder.indexOf("value=") + 7)));
                                    Logger.logInfo("Acme", "Current Audio Sensitivity: " + EncodingActivity.audioSensitivity);
                                }
                            } else if (builder.toString().contains("streamProfile")) {
                                AppSettings.VideoQuality oldQuality = EncodingActivity.videoQuality;
                                // One digit after "quality=" selects the profile; an RTSP reset is
                                // requested only when it changes and no reset is already running.
                                EncodingActivity.videoQuality = AppSettings.VideoQuality.fromValue(Integer.parseInt(builder.substring(builder.indexOf("quality=") + 8, builder.indexOf("quality=") + 9)));
                                Logger.logInfo("Acme", "Current Video Quality: " + EncodingActivity.videoQuality);
                                if (!oldQuality.equals(EncodingActivity.videoQuality)) {
                                    Logger.logInfo("Acme", "Video quality changed resetting rtsp");
                                    if(!EncodingActivity.rtspResetting.get())
                                        EncodingActivity.rtspResetNeeded.set(true);
                                }
                            } else if (builder.toString().contains("detection")) {
                                // The type runs up to the first "&" in the whole text and the
                                // value up to the next space, so "GET
                                // /detection?type=motion&value=true HTTP/1.1" sets motionEnabled
                                // true; other values leave the flag unchanged.
                                String type = builder.substring(builder.indexOf("type=") + 5, builder.indexOf("&"));
                                String value = builder.substring(builder.indexOf("value=") + 6, builder.indexOf(" ", builder.indexOf("value=")));
                                if (type.equals("face")) {
                                    if (value.equals("true"))
                                        EncodingActivity.faceEnabled = true;
                                    else if (value.equals("false"))
                                        EncodingActivity.faceEnabled = false;
                                } else if (type.equals("motion")) {
                                    if (value.equals("true"))
                                        EncodingActivity.motionEnabled = true;
                                    else if (value.equals("false"))
                                        EncodingActivity.motionEnabled = false;
                                } else if (type.equals("audio")) {
                                    if (value.equals("true"))
                                        EncodingActivity.audioEnabled = true;
                                    else if (value.equals("false"))
                                        EncodingActivity.audioEnabled = false;
                                }
                            }
                            // Setter branches send an empty body, while reads send "value=0" or
                            // "value=1", or "battery=" and the level. The connection stays open
                            // for the next request.
                            PrintWriter writer = new PrintWriter(output);
                            writer.println("HTTP/1.1 200 OK");
                            writer.println("Content-Type: text/html");
                            writer.println("Content-Length: " + response.length());
                            writer.println();
                            writer.print(response);
                            writer.flush();
                        }
                    }catch(Exception e) {
                        InvidyoStreamingServerApplication.logException(e);
                        running = false;
                    }
                }
            }
            // Closing the reader also closes the client socket.
            if (lineReader != null)
                try {
                    lineReader.close();
                } catch (IOException e) {
                    InvidyoStreamingServerApplication.logException(e);
                }
            Logger.logError("HTTP", "Http Client disconnected");
        }
    }

    /**
     * Lets a component bound in the same process get the service instance and call start or stop
     * directly.
     */
    public class LocalBinder extends Binder {
        public HttpServer getService() {
            return HttpServer.this;
        }
    }

}
