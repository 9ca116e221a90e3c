/*
 * Holds process-wide settings as static state: constant answers such as ports and feature flags,
 * per-sensitivity timeout and drop-rate tables, and the current video and audio encoding
 * parameters. Those parameters start from the preset chosen by EncodingActivity.videoQuality when
 * the class loads. applyQualityPreset reloads them, then refreshes VideoTrackQuality and, in FTP
 * mode, reinitializes FrameSink with them. chooseClosestResolution replaces the width and height
 * with a camera-supported preview size, and a later applyQualityPreset overwrites that choice
 * again.
 */
package tr.com.obbetec.invidyobabycam.util;

import android.hardware.Camera;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import tr.com.obbetec.core.util.Logger;
import tr.com.obbetec.invidyobabycam.EncodingActivity;
import tr.com.obbetec.invidyobabycam.InvidyoStreamingServerApplication;
import tr.com.obbetec.invidyobabycam.streaming.FrameSink;
import tr.com.obbetec.invidyobabycam.streaming.audio.AacAudioStream;
import tr.com.obbetec.invidyobabycam.streaming.video.VideoTrackQuality;

/**
 * App related settings: upload mode, ports, encoding and video quality.
 */
public class AppSettings {

    // Default timeout.
    private static int defaultTimeoutMs = 30000;

    private static final Boolean legacyEncoding = false;

    private static final Boolean hardwareEncoding = true;

    // Video encoder names.
    private static List<String> encoderNames = Arrays.asList(
            "OMX.ittiam.video.encoder.avc"
    );

    /**
     * Media upload modes.
     */

    public enum UploadMode {
        AUTO,
        FTP
    }

    /**
     * Starts as FTP and nothing in this class assigns it, so applyQualityPreset takes its
     * FrameSink branch.
     */
    private static UploadMode uploadMode = UploadMode.FTP;

    private static Boolean streamingEnabled = false;

    public enum Sensitivity {
        LOW(0),
        NORMAL(1),
        HIGH(2);

        private final int value;

        Sensitivity(int value) {
            this.value = value;
        }

        /**
         * Unknown values fall back to NORMAL; for example, 5 gives NORMAL.
         */
        public static Sensitivity fromValue(int value) {
            switch (value) {
                case 0:  return LOW;
                case 1:  return NORMAL;
                case 2:  return HIGH;
                default: return NORMAL;
            }
        }
    }


    private static Map<Sensitivity, Integer> timeoutByLevel = new EnumMap<>(Sensitivity.class);
    static {
        // Higher sensitivity gives a shorter timeout; LOW equals defaultTimeoutMs.
        timeoutByLevel.put(Sensitivity.LOW,     30000);
        timeoutByLevel.put(Sensitivity.NORMAL,  20000);
        timeoutByLevel.put(Sensitivity.HIGH,    15000);
    }

    private static Map<Sensitivity, Double> dropRateByLevel = new EnumMap<>(Sensitivity.class);
    static {
        // Higher sensitivity gives a lower drop rate, halving from NORMAL to HIGH.
        dropRateByLevel.put(Sensitivity.LOW,     0.2);
        dropRateByLevel.put(Sensitivity.NORMAL,  0.1);
        dropRateByLevel.put(Sensitivity.HIGH,    0.05);
    }

    public static int getDefaultTimeout() {
        return defaultTimeoutMs;
    }

    public static List<String> getEncoderNames() {
        return encoderNames;
    }

    public static UploadMode getUploadMode() {return uploadMode; }
    public static Boolean getStreamingEnabled() {
        return streamingEnabled;
    }

    /**
     * These answers are constants, not stored settings.
     */
    public static boolean isAutoStartAllowed() { return true; }
    public static boolean isLowPowerMode() { return false; }
    public static int getHttpPort() {
        return 9084;
    }
    public static int getControlPort() {
        return 9086;
    }

    public static boolean isRemoteControlled() {
        return false;
    }

    public static Boolean isLegacyEncoding() { return legacyEncoding; }

    public static Boolean isHardwareEncoding() {
        return hardwareEncoding;
    }

    public static enum VideoQuality {
        LOW(0),
        NORMAL(1),
        HIGH(2);

        private final int value;

        VideoQuality(int value) {
            this.value = value;
        }

        /**
         * Same mapping as Sensitivity.fromValue, with NORMAL for any other value.
         */
        public static VideoQuality fromValue(int value) {
            switch (value) {
                case 0:  return LOW;
                case 1:  return NORMAL;
                case 2:  return HIGH;
                default: return NORMAL;
            }
        }
    }

    /**
     * Holds frame size, frame rate, video bitrate and audio bitrate of a video quality level.
     */
    public  static  class QualityProfile{
        /**
         * These initial values are always replaced, since the only constructor assigns all five
         * fields.
         */
        int width =320;
        int height =240;
        int frameRate =15;
        int bitrate = 300*1000;
        int  audioBitrate =  64000;

        /**
         *
         * @param videoWidth videoframe width
         * @param videoHeight videoframe height
         * @param frameRate number of frames per secound
         * @param bitrate image vido bit rate
         * @param audioBitrate audio bitrate value.
         */
        public QualityProfile(int videoWidth, int videoHeight, int frameRate, int bitrate, int audioBitrate) {
            this.width =videoWidth;
            this.height =videoHeight;
            this.frameRate =frameRate;
            this.bitrate = bitrate;
            this.audioBitrate = audioBitrate;
        }
    }



    private static int videoWidth;
    private static int videoHeight;
    private static int frameRate;
    private static int bitrate;
    private static int  audioBitrate;

    /**
     * Fixed once when the class loads: 16000 if AacAudioStream reports high sample rate support,
     * else 8000.
     */
    private static final int audioSampleRate = AacAudioStream.isHighSampleRateSupported() ? 16000 : 8000;

    public static int getPreviewHeight() {return videoHeight; }
    public static int getPreviewWidth() {return videoWidth;}

    public static int getFrameRate() {
        return frameRate;
    }
    public static int getBitrate() {
        return bitrate;
    }
    public static int getAudioBitrate()  {
        return  audioBitrate;
    }
    public static int getAudioSampleRate() {
        return audioSampleRate;
    }

    public static void setVideoHeight(int videoHeight) {
        AppSettings.videoHeight = videoHeight;
    }

    public static void setVideoWidth(int videoWidth) {
        AppSettings.videoWidth = videoWidth;
    }


    /**
     * Returns the live map, so a change made by one caller is seen by every other.
     */
    public static Map<Sensitivity, Integer> getTimeoutByLevel() {
        return timeoutByLevel;
    }
    public static Map<Sensitivity, Double> getDropRateByLevel() {
        return dropRateByLevel;
    }



    /**
     * One profile per quality level; all three share 15 frames per second and 64000 audio bitrate
     * and differ in frame size and video bitrate.
     */
    private static final Map<VideoQuality,QualityProfile > presets;
    static {
        // Static blocks run in source order, so the maps above are filled before this one. The
        // reads below need EncodingActivity.videoQuality to name one of the three presets at class
        // load, since any other key yields null and the field access throws.
        presets = new EnumMap<>(VideoQuality.class);
        presets.put( VideoQuality.LOW, new  QualityProfile(160,120,15,200*1000,64000));
        presets.put( VideoQuality.NORMAL, new  QualityProfile(320,240,15,300*1000,64000));
        presets.put( VideoQuality.HIGH, new  QualityProfile(640,480,15,500*1000,64000));

        // Start with the parameters of the currently selected quality.
        videoWidth =presets.get(EncodingActivity.videoQuality).width;
        videoHeight =presets.get(EncodingActivity.videoQuality).height;
        frameRate =presets.get(EncodingActivity.videoQuality).frameRate;
        bitrate = presets.get(EncodingActivity.videoQuality).bitrate;
        audioBitrate = presets.get(EncodingActivity.videoQuality).audioBitrate;
    }
    private static Boolean uploadEnabled = true;


    /**
     * Choose camera resolution closest to desired (videoWidth x videoHeight).
     *
     * @param parameters camera parameters.
     */
    public static void chooseClosestResolution(Camera.Parameters parameters) {
        // The requested size is kept in resX and resY for the final log line, while videoWidth and
        // videoHeight are overwritten as candidates are found.
        int resX = videoWidth;
        int resY = videoHeight;

        // With an empty list nothing is chosen and the current width and height stay.
        int minDist = Integer.MAX_VALUE;
        StringBuilder supportedSizesStr = new StringBuilder("Supported resolutions: ");
        List<Camera.Size> supportedSizes = parameters.getSupportedPreviewSizes();
        for (Iterator<Camera.Size>  it = supportedSizes.iterator(); it.hasNext();) {
            Camera.Size size = it.next();
            supportedSizesStr.append(size.width).append('x').append(size.height).append(it.hasNext() ? ", " : "");
            // An exact match ends the loop at once, so sizes after it are left out of the logged
            // list.
            if(resX == size.width && resY == size.height) {
                videoWidth = size.width;
                videoHeight = size.height;
                break;
            } else {
                // Only width distance ranks sizes; the chosen size brings its own height whatever
                // its distance, and ties keep the earlier size. Example: wanting 320x240 from
                // 640x480, 352x288 and 176x144 gives width distances 320, 32 and 144, so 352x288
                // wins.
                int heightDist = Math.abs(resY - size.height);
                int widthDist = Math.abs(resX - size.width);
                if(widthDist < minDist) {
                    minDist = widthDist;
                    videoWidth = size.width;
                    videoHeight = size.height;
                    if(heightDist < minDist) videoHeight = size.height;
                }
            }
        }



        Logger.logError("CamServer", supportedSizesStr.toString());
        Logger.logError("CamServer", "CAMERA OPEN Surefire resolution is: " + resX + "x" + resY + "->" + videoWidth + "x" + videoHeight);
    }

    /**
     * Loads the parameters of the selected video quality and reinitializes streaming.
     */

    public  static  void applyQualityPreset(){
        Logger.logInfo("CamServer", "Update quality 1");
        // Overwrites any size picked by chooseClosestResolution with the preset's own size.
        videoWidth =presets.get(EncodingActivity.videoQuality).width;
        videoHeight =presets.get(EncodingActivity.videoQuality).height;
        frameRate =presets.get(EncodingActivity.videoQuality).frameRate;
        bitrate = presets.get(EncodingActivity.videoQuality).bitrate;
        audioBitrate = presets.get(EncodingActivity.videoQuality).audioBitrate;

        Logger.logInfo("CamServer", "Update quality 2");
        VideoTrackQuality.refresh();

        Logger.logInfo("CamServer", "Update quality 3");
        if ( getUploadMode().equals(UploadMode.FTP) ) {
            // FrameSink is rebuilt with the new frame size, audio sample rate and bitrates, using
            // the app's unique identifier and files directory.
            FrameSink.init(
                    InvidyoStreamingServerApplication.getUniqueIdentifier(),
                    InvidyoStreamingServerApplication.getAppContext().getFilesDir(),
                    videoWidth,
                    videoHeight,
                    audioSampleRate,

                    audioBitrate,
                    bitrate
            );
            Logger.logInfo("CamServer", "Update quality 4");
        }
        Logger.logInfo("CamServer", "Update quality 5");
    }
}
