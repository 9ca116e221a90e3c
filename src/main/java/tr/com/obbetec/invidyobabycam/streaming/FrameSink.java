/*
 * Keeps a rolling buffer of timestamped camera frames and audio chunks and turns an armed event
 * into an uploaded MP4 clip. All state is static and shared by every caller, so init must run
 * first to set the frame size, rates and output folder. onMotionDetected records when each event
 * type was first seen and arms a single pending request. Each addVideoFrame call then checks
 * whether 8 s of video past that request are buffered and, if so, calls saveVideo on the same
 * thread. saveVideo encodes the window, uploads it and clears the event markers, while the
 * recording flag pauses trimming and blocks new requests.
 */
package tr.com.obbetec.invidyobabycam.streaming;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.YuvImage;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacv.AndroidFrameConverter;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import tr.com.obbetec.core.util.Logger;
import tr.com.obbetec.core.util.MediaUploader;
import tr.com.obbetec.core.util.ServerConstants;
import tr.com.obbetec.core.util.VmsClient;

@SuppressLint("NewApi")
public class FrameSink {

    /**
     * Frame size used both for the recorder and for converting raw YUV bytes, so it must match the
     * frames passed to addVideoFrame.
     */
    private static volatile int width;
    private static volatile int height;
    private static int audioSampleRate;
    private static int audioBitrate;
    private static int videoBitrate;
    private static File outputDir;
    private static String deviceId;
    /**
     * Set to the newest buffered video timestamp at the moment a save is triggered.
     */
    static long sendTs; //ts of packet to be send


    /**
     * First time each event type was seen since the last reset, with 0 meaning none;
     * compareAndSet(0, ts) keeps the earliest one, and saveVideo checks these against the clip
     * span to decide which types to report.
     */
    static final AtomicLong motionTs = new AtomicLong(0);
    static final AtomicLong faceTs = new AtomicLong(0);
    static final AtomicLong audioPeakTs = new AtomicLong(0);
    /**
     * The pending save request. Only one can exist, and addVideoFrame clears it when it either
     * starts a save or drops it as too old.
     */
    private static final AtomicLong motionRequestTs = new AtomicLong(0); //request time initialzed with 0 if 0 no request
    /**
     * Last trim times, so each buffer is trimmed at most once every 2.5 s instead of on every
     * append.
     */
    private static long lastVideoTrimTime;
    private static long lastAudioTrimTime;
    /**
     * Type of the pending request, later used to pick the file name prefix and always included in
     * the uploaded type list.
     */
    private static volatile VmsClient.EventType currentEventType;
    /**
     * Copied from the request when a save starts and used for the file name; it is not part of the
     * clip window bounds.
     */
    private static long eventTs; //TS of event for timestamping filenames.


    /**
     * True while saveVideo runs. It stops both trims from removing entries under the running copy,
     * and onMotionDetected refuses to arm a new request while it is set.
     */
    public static final AtomicBoolean recording = new AtomicBoolean(false);
    /**
     * Entries are appended at the tail in arrival order and trimmed from the head, so the head
     * holds the oldest data.
     */
    static volatile ConcurrentLinkedDeque<TimedData> videoBuffer = new ConcurrentLinkedDeque<>();
    static volatile ConcurrentLinkedDeque<TimedData> audioBuffer = new ConcurrentLinkedDeque<>();
    /**
     * One converter reused for every frame of every clip.
     */
    static AndroidFrameConverter frameConverter = new AndroidFrameConverter();


    /**
     * Must run before frames or samples arrive. It empties both buffers and clears every event
     * marker through reset.
     */
    public static void init(String device, File outputFilesDir, int realSizeX, int realSizeY, int audioSamplingRate, int audioSampleBitrate, int videoSampleBitrate) {

        deviceId = device;
        width = realSizeX;
        height = realSizeY;
        audioSampleRate = audioSamplingRate;
        audioBitrate = audioSampleBitrate;
        videoBitrate = videoSampleBitrate;
        outputDir = outputFilesDir;
        videoBuffer.clear();
        audioBuffer.clear();
        reset();


    }

    /**
     * The per-type timestamp is recorded even when no request is armed. Example: a MOTION call at
     * 1000 arms a request and returns true. A FACE call at 1500 then sets faceTs but returns
     * false, because a request is already pending, so the clip is still saved as MOTION.
     */
    public static boolean onMotionDetected(final long ts, VmsClient.EventType type) {
        Logger.logDebug("Obbetec", "Motion detected called - type: " + type + " ts: " + ts);
        Logger.logInfo("Motion", "Motion detected called - type: " + type + " ts: " + ts);
        switch (type) {
            case MOTION:
                motionTs.compareAndSet(0, ts);
                break;
            case FACE:
                faceTs.compareAndSet(0, ts);
                break;
            case AUDIO_PEAK:
                audioPeakTs.compareAndSet(0, ts);
                break;
        }
        if (!recording.get()) {
            if (motionRequestTs.compareAndSet(0, ts )) {
                currentEventType = type;
                return true;
            }
        }
        Logger.logDebug("Obbetec", "Sending Motion or Motion request not zero: " + type + " skipped");
        Logger.logWarn("Motion", "Sending Motion or Motion request not zero: " + type + " skipped");

        return false;
    }

    /**
     * Clears the pending request, the event markers and the recording flag, so the next event can
     * arm a new request.
     */
    public static void reset() {
        Logger.logError("Motion", "Reset motion detected");
        motionRequestTs.set(0);
        eventTs = 0;
        faceTs.set(0);
        motionTs.set(0);
        audioPeakTs.set(0);
        recording.set(false);


    }

    /**
     * Copies the frames inside startTs..endTs, builds one mono audio track, encodes both to MP4
     * and uploads the file. Every exception is caught and logged here rather than passed to the
     * caller. The finally block always clears the recording flag and the three event markers, on
     * the early returns too.
     */
    public static void saveVideo(long startTs, long endTs, VmsClient.EventType type, String x264preset) {

        // Set before iterating so trimming cannot remove frames from the head while they are being
        // copied.
        recording.set(true);
        long collected, written, prepared, audioCollected, started, audioWritten;
        collected = written = prepared = audioCollected = started = audioWritten = 0;

        long begun = System.currentTimeMillis();
        File file = null;
        long firstTs = -1;
        long lastTs = -1;
        int colorFormat;
        try {

            // Copy the frames in range into a separate list before encoding
            List<TimedData> frameList = new ArrayList<>(150);
            // Iteration over the concurrent deque is weakly consistent: frames added meanwhile may
            // or may not be seen. copy() clones the byte arrays, so the list does not share arrays
            // with the buffer.
            for (Iterator<TimedData> iterator = videoBuffer.iterator(); iterator.hasNext(); ) {
                TimedData frame = iterator.next();
                if (frame != null && frame.timestamp >= startTs && frame.timestamp <= endTs) {
                    // firstTs is the first in-range frame in buffer order. lastTs only ever grows, so it
                    // is the running maximum.
                    if (firstTs == -1) {
                        firstTs = frame.timestamp;
                    }
                    if (lastTs > frame.timestamp) {
                        Logger.logDebug("Motion", "Timestamps out of order");
                    } else {
                        lastTs = frame.timestamp;
                    }
                    frameList.add(frame.copy());

                }
            }


            collected = System.currentTimeMillis();
            int frameCount = frameList.size();

            // No frame fell inside the window, so no file is written and nothing is uploaded.
            if (frameCount == 0) {

                Logger.logError("Obbetec", "Error saving file no frames");
                Logger.logError("Motion", "Error saving file no frames");
                frameList.clear();
                recording.set(false);
                audioPeakTs.set(0);
                faceTs.set(0);
                motionTs.set(0);

                return;

            }
            // The audio array length follows the frame span, e.g. 16000 Hz × 9500 ms / 1000 =
            // 152000 samples. Extra samples are dropped, and a shortfall stays as zeros, which is
            // silence.
            long span = lastTs - firstTs;
            short[] audio = new short[(int) (audioSampleRate * span / 1000)];
            int audioIndex = 0;
            for (Iterator<TimedData> iterator = audioBuffer.iterator(); iterator.hasNext(); ) {
                TimedData chunk = iterator.next();
                // Audio is matched on the requested window startTs..endTs, not on the firstTs..lastTs
                // frame span.
                if (chunk.timestamp >= startTs && chunk.timestamp <= endTs) {
                    for (int j = 0; j < chunk.audioData.length && audioIndex < audio.length; j++) {
                        audio[audioIndex++] = chunk.audioData[j];
                    }
                }


            }
            audioCollected = System.currentTimeMillis();
            Logger.logDebug("Motion", "Timestamps1: " + startTs + "-" + endTs);
            Logger.logDebug("Motion", "Timestamps2: " +firstTs + "-" + lastTs);
            // Frames per second over the frame span, e.g. 100 frames over 9500 ms gives 10.52; a
            // span of 0 (one frame) counts as 1 ms.
            double frameRate = (frameCount * 1000.0) / Math.max(span, 1);

            // Formats in the device's default time zone, and the names have one-second resolution.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");




            // Any other event type leaves file null, which is handled just below.
            switch (type) {
                case MOTION:
                    file = new File(outputDir, "motion-" + sdf.format(eventTs) + ".mp4");

                    break;
                case FACE:
                    file = new File(outputDir, "face-" + sdf.format(eventTs) + ".mp4");
                    break;
                case AUDIO_PEAK:
                    file = new File(outputDir, "audio-" + sdf.format(eventTs) + ".mp4");
                    break;
            }


            if (file == null) {
                Logger.logError("Obbetec", "Error saving file no file");
                Logger.logError("Motion", "Error saving file no file");
                frameList.clear();
                recording.set(false);
                audioPeakTs.set(0);
                faceTs.set(0);
                motionTs.set(0);

                return;
            }

            prepared = System.currentTimeMillis();
            // Asks the VM to delete the clip when it exits, so the file is only meant to live
            // until the upload.
            file.deleteOnExit();


            // The last argument is the audio channel count, so the clip is mono, matching the
            // single channel passed to recordSamples.
            FFmpegFrameRecorder recorder = new FFmpegFrameRecorder(file, width, height, 1);
            recorder.setAudioCodec(avcodec.AV_CODEC_ID_AAC);
            recorder.setVideoCodec(avcodec.AV_CODEC_ID_H264);

            recorder.setPixelFormat(avutil.AV_PIX_FMT_YUV420P);
            recorder.setInterleaved(false);
            recorder.setSampleRate(audioSampleRate);
            recorder.setAudioBitrate(audioBitrate);
            recorder.setVideoBitrate(videoBitrate);
            // The GOP size is the frame rate truncated to an int, e.g. 10.52 gives 10, so there is
            // about one keyframe per second of clip.
            recorder.setGopSize((int) frameRate);

            if (x264preset != null)
                recorder.setVideoOption("preset", x264preset);

            recorder.setFormat("mp4");
            recorder.setFrameRate(frameRate);

            // Taken from the first copied frame before sorting, and only used in the log line.
            colorFormat = frameList.get(0).colorFormat;
            try {
                // frameCount is reused to count recorded frames, which also gives the 1-based
                // frame numbers.
                frameCount = 0;
                // Frames were copied in buffer order, so they are sorted by timestamp through
                // TimedData.compareTo before encoding.
                Collections.sort(frameList);
                recorder.start();
                started = System.currentTimeMillis();

                for (TimedData packet : frameList) {

                    Bitmap bmp;
                    // The branch follows the flags at save time, so the buffered bytes must
                    // already be in the matching form: an encoded image, YUV for convertViaYuvImage, or
                    // YUV for yuvToRgb.
                    if (ServerConstants.framesAsJpeg) {

                        // Expects each buffered frame to hold a complete encoded image that
                        // BitmapFactory can decode.
                        bmp = BitmapFactory.decodeByteArray(packet.frameData, 0, packet.frameData.length);

                        recorder.setFrameNumber(++frameCount);

                        Frame img = frameConverter.convert(bmp);

                        recorder.record(img);
                        bmp.recycle();
                    } else {
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        if (ServerConstants.convertViaYuvImage) {
                            YuvImage yuvimage = new YuvImage(packet.frameData, packet.colorFormat, width, height, null);
                            yuvimage.compressToJpeg(new Rect(0, 0, width, height), ServerConstants.jpegQuality, baos);
                            byte[] imageBytes = baos.toByteArray();

                            bmp = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                            try {
                                baos.close();
                            } catch (IOException e) {
                                Logger.logException(e);
                            }
                        } else {
                            // The RGB bytes must fill exactly width × height RGB_565 pixels for
                            // copyPixelsFromBuffer.
                            byte[] rgbFrame = VmsClient.yuvToRgb(packet.frameData, width, height);
                            final ByteBuffer pixels = ByteBuffer.wrap(rgbFrame);
                            bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
                            bmp.copyPixelsFromBuffer(pixels);
                            pixels.clear();
                        }
                        recorder.setFrameNumber(++frameCount);
                        Frame img = frameConverter.convert(bmp);
                        recorder.record(img);
                        bmp.recycle();
                    }

                }


                written = System.currentTimeMillis();


                // All audio is written in one call after all video frames, with one channel at the
                // capture sample rate.
                recorder.recordSamples(audioSampleRate, 1, ShortBuffer.wrap(audio));

                audioWritten = System.currentTimeMillis();
            } catch (Exception e) {
                Logger.logError("Motion", e.getMessage());

                Logger.logException(e);
                // Rethrown to the outer catch, where it is logged. The inner finally still stops
                // and releases the recorder first.
                throw e;
            } finally {
                frameList.clear();
                recorder.stop();
                recorder.release();

            }
            long finished = System.currentTimeMillis();
            // Milliseconds spent in each phase: collect frames, collect audio, prepare, start,
            // write video, write audio and finish.
            Logger.logError("Motion", (collected - begun) + " - " + (audioCollected - collected) + " - " + (prepared - audioCollected) + " - " + (started - prepared) + " - " + (written - started) + " - " + (audioWritten - written) + " - " + (finished - audioWritten));
            List<VmsClient.EventType> eventTypes = new ArrayList<>(1);

            // Only times strictly between firstTs and lastTs count. A time equal to either end is
            // reported as out of scope.
            if (firstTs < audioPeakTs.get() && audioPeakTs.get() < lastTs) {
                eventTypes.add(VmsClient.EventType.AUDIO_PEAK);
            } else if (audioPeakTs.get() != 0) Logger.logError("Motion", "Audio alarm out of recordewd video scope");
            if (firstTs < motionTs.get() && motionTs.get() < lastTs) {
                eventTypes.add(VmsClient.EventType.MOTION);
            } else if (motionTs.get() != 0) Logger.logError("Motion", "Motion alarm out of recordewd video scope");
            if (firstTs < faceTs.get() && faceTs.get() < lastTs) {
                eventTypes.add(VmsClient.EventType.FACE);
            } else if (faceTs.get() != 0) Logger.logError("Motion", "Face alarm out of recordewd video scope");

            // The type that triggered the save is always reported, even when its own timestamp
            // fell outside the frame span.
            if(!eventTypes.contains(type)) {
                eventTypes.add(type);
            }
            Logger.logInfo("Motion", "Sending video file " + "(" + width + "x" + height + ")." + frameCount + " frames. " + span + "ms. Color format: " + colorFormat + " FrameRate: " + frameRate + " Video bitrate : " + videoBitrate + " Audio bitrate : " + audioBitrate);

            // Reports startTs, the requested window start, rather than the first frame's
            // timestamp.
            MediaUploader.uploadMotionClip(file, startTs, deviceId, eventTypes);
            Logger.logInfo("Obbetec", "File must have been saved");
            Logger.logInfo("Motion", "File must have been saved");


        } catch (Exception e) {
            Logger.logException(e);
            Logger.logError("Obbetec", "Error saving file");
            Logger.logError("Motion", "Error saving file");


        } finally {

            // motionRequestTs is not cleared here, because addVideoFrame clears it before calling
            // saveVideo.
            recording.set(false);
            audioPeakTs.set(0);
            faceTs.set(0);
            motionTs.set(0);
        }


    }

    //Adds video frame data, trims old frames if necessary and decides if a clip should be saved


    public static void addVideoFrame(byte[] data, long ts, int colorFormat) {
        // Empty frames are dropped before they reach the buffer.
        if (1 > data.length) {
            Logger.logError("Obbetec", "Array is null");
            return;
        }


        TimedData videoData = new TimedData();
        videoData.timestamp = ts;
        videoData.frameData = data;
        // Every 2.5 s, drop frames older than 12.5 s
        if (2500L < System.currentTimeMillis() - lastVideoTrimTime) {
            lastVideoTrimTime = System.currentTimeMillis();
            trimVideoBuffer(12500L);
        }
        videoData.colorFormat = colorFormat;
        videoBuffer.addLast(videoData);

        // Normally the timestamp of the frame just appended.
        long videoLastTimestamp = latestTimestamp(videoBuffer);
        // Save once 8 s of video after the request are buffered
        if (0 < motionRequestTs.get() && !videoBuffer.isEmpty() && !audioBuffer.isEmpty() && videoLastTimestamp > motionRequestTs.get() + 8000.0) {
            //new motion received, call saveVideo(motionts)

            Logger.logInfo("Obbetec", "TRYING TO SEND " + currentEventType + " WITH FTP ts: " + System.currentTimeMillis());
            Logger.logInfo("Motion", "TRYING TO SEND " + currentEventType + " WITH FTP ts: " + System.currentTimeMillis());
            // Example: a request at 100000 triggers on the first frame newer than 108000. That
            // call saves the window 98001..108000.
            eventTs = motionRequestTs.get();
            motionRequestTs.set(0);
            sendTs = videoLastTimestamp;
            // Runs on the calling thread, so frame delivery blocks until encoding and the upload
            // call return.
            saveVideo(eventTs - 1999L, eventTs + 8000L, currentEventType, "superfast");
        } else if (motionRequestTs.get() != 0 && motionRequestTs.get() < videoLastTimestamp - 8000L) {
            Logger.logInfo("Motion", "Motion request too old by " + (videoLastTimestamp - 8000L - motionRequestTs.get()));
            motionRequestTs.set(0);
        }


    }


    /**
     * The array is stored as given, not copied, so the caller must not refill it after passing it
     * in.
     */
    public static void addAudioSamples(short[] data, long ts, int length) {
        if (1 <= data.length) {

            // Every 2.5 s, drop samples older than 12.5 s
            if (2500L < System.currentTimeMillis() - lastAudioTrimTime) {
                lastAudioTrimTime = System.currentTimeMillis();
                trimAudioBuffer(12500L);
            }
            TimedData timedAudioData = new TimedData();
            timedAudioData.timestamp = ts;
            timedAudioData.audioData = data;
            audioBuffer.addLast(timedAudioData);
        }

    }


    /**
     * Removes entries from the head while they are older than the newest minus timeDiff, e.g.
     * newest 50000 and 12500 gives a cutoff of 37500. The loop stops at the first entry inside the
     * window, and the newest entry itself never meets the condition.
     */
    private static void trimVideoBuffer(long timeDiff) {
        if (!videoBuffer.isEmpty() && !recording.get()) {
            long lastFrameTs = videoBuffer.getLast().timestamp;

            while (videoBuffer.getFirst().timestamp < lastFrameTs - timeDiff) {
                videoBuffer.removeFirst();
            }

        }

    }

    private static void trimAudioBuffer(long timeDiff) {
        if (!audioBuffer.isEmpty() && !recording.get()) {
            long lastFrameTs = audioBuffer.getLast().timestamp;

            while (audioBuffer.getFirst().timestamp < lastFrameTs - timeDiff) {
                audioBuffer.removeFirst();
            }


        }

    }

    /**
     * Returns 0 for an empty deque. The catch also returns 0 if the deque empties between the size
     * check and getLast.
     */
    private static long latestTimestamp(ConcurrentLinkedDeque<TimedData> dataContainer) {

        long ts = 0;
        if (dataContainer.size() > 0) {
            try {
                ts = dataContainer.getLast().timestamp;
            } catch (Exception e) {
                ts = 0;
            }
        }

        return ts;

    }


    /**
     * One buffered entry: a video frame with its color format, or an audio chunk, stamped with its
     * capture time.
     */
    private static class TimedData implements Comparable<TimedData> {
        public long timestamp;
        public byte[] frameData;

        public int colorFormat;
        public short[] audioData;

        @Override
        public int compareTo(TimedData other) {
            return compareTimestamp(other);
        }

        /**
         * Orders by timestamp alone, so entries with equal timestamps compare as 0.
         */
        public int compareTimestamp(TimedData another) {
            return (this.timestamp < another.timestamp ? -1 : (this.timestamp == another.timestamp ? 0 : 1));
        }

        /**
         * Equality uses the timestamp and color format only, ignoring the data, which matches
         * hashCode.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null || getClass() != obj.getClass()) return false;
            TimedData other = (TimedData) obj;
            return (timestamp == other.timestamp) && (colorFormat == other.colorFormat);
        }

        @Override
        public int hashCode() {
            int result = (int) (timestamp ^ (timestamp >>> 32));
            return 31 * result + colorFormat;
        }

        /**
         * Clones both arrays, so the copy owns its data apart from the original.
         */
        public TimedData copy() {
            TimedData copy = new TimedData();
            if (frameData != null) {
                copy.frameData = frameData.clone();
            }
            if (audioData != null) {
                copy.audioData = audioData.clone();
            }
            copy.timestamp = timestamp;
            copy.colorFormat = colorFormat;
            return copy;
        }
    }


}
