/*
 * Turns raw camera frames handed in by the caller into NV12 video for a publisher run by
 * SelroBexCore. It uploads a preview of each frame and publishes it either as raw frames or as
 * hardware-encoded NAL units. Frames go from fillData_* through the shared EncodeShareObject to
 * VideoCodecThread, which rotates and crops them natively and optionally passes them through a
 * video source callback. On the hardware path the result then goes back through the share object
 * to MediaCodecInputThread, the StarHardEncoder, and MediaCodecOutputThread, which pushes the
 * encoded output. init() must run before start(), because start() reads the media and pusher types
 * and the encoder that init() builds. Worker loops watch the shared isWorking flag and call stop()
 * when it turns false, and hasStoped lets that teardown run only once.
 */
package com.selrobex.starrtcsdk.core.pusher;

import android.annotation.SuppressLint;
import android.content.Context;

import com.selrobex.starrtcsdk.KeepMe;
import com.selrobex.starrtcsdk.api.XHConstants.XHCropTypeEnum;
import com.selrobex.starrtcsdk.api.XHConstants.XHRtcMediaTypeEnum;
import com.selrobex.starrtcsdk.core.SelroBexCore;
import com.selrobex.starrtcsdk.core.hard_codec.StarHardDecoder;
import com.selrobex.starrtcsdk.core.hard_codec.StarHardEncoder;
import com.selrobex.starrtcsdk.core.live.StarAudioConfig;
import com.selrobex.starrtcsdk.core.utils.StarLog;
import com.selrobex.starrtcsdk.core.videosrc.StarVideoData;
import com.selrobex.starrtcsdk.core.videosrc.XHVideoSourceCallback;
import com.selrobex.starrtcsdk.core.videosrc.XHVideoSourceManager;

import java.util.Timer;
import java.util.TimerTask;

@KeepMe
public class XHCustomRecorder implements IXHRecorder {
    /**
     * Log tag passed to the StarLog calls that take a tag.
     */
    public static String TEXTTAG = "XHCustomRecorder";

    /**
     * Source frame size from the constructor, passed to the native rotate/crop calls. Comparing
     * width with height picks a landscape or portrait encoder size and SPS/PPS.
     */
    private int srcWidth = 0;
    private int srcHeight = 0;
    /**
     * Post-incremented once per filled frame, so the first frame gets index 0; VideoCodecThread
     * takes one index per frame to stay paired.
     */
    private int frameIndex = 0;
    /**
     * Rotation in degrees, passed to rotate/crop, preview sizing and initPublisher. With 270,
     * rotation % 180 is 90, so a portrait source (width <= height) gets a landscape encoder of max
     * x min.
     */
    private int rotation = 270;
    /**
     * Sent to the native rotate/crop calls as 1 when true and 0 when false.
     */
    private boolean needMirror = true;

    public Context theContext;
    /**
     * isWorking keeps the worker loops alive and hasStoped makes stop() run once. isRecording only
     * gates pushing to the publisher, because preview uploads happen before it is checked.
     */
    public Boolean isWorking = false;
    public Boolean hasStoped = false;
    public Boolean isRecording = false;
    /**
     * Main hardware encoder. It is built in init() only for hardware encoding of video, and stop()
     * may set it to null while worker threads still read it.
     */
    public StarHardEncoder hardEncoder;
    public StarHardDecoder hardDecoder;
    public StarHardEncoder hardEncoderSmall;
    public StarHardDecoder hardDecoderSmall;
    private EncodeShareObject shareObject;
    public StarAudioConfig audioConfig;
    public String pusherType;
    public XHRtcMediaTypeEnum mediaType;
    public XHCropTypeEnum starCropTypeEnum;
    /**
     * Latest big and small NV12 frames, reassigned on each frame by the no-callback branch of
     * VideoCodecThread.
     */
    public byte[] rotationDataNV12;
    public byte[] rotationDataNV12Small;
    private Timer fpsTimer;
    /**
     * Copied from SelroBexCore in init(). The bitrate is in kbps and is multiplied by 1000 for the
     * encoder, so 800 becomes 800000.
     */
    public int fpsBig;
    public int bitrateBig;
    /**
     * fillCount counts frames converted by VideoCodecThread and fpsCount counts encoded buffers
     * pushed. The timer logs both and resets them each second.
     */
    int fillCount = 0;
    int fpsCount = 0;
    /**
     * Publisher id passed to every SelroBexCore call made for this recorder; it stays -1 until
     * init().
     */
    private int oid = -1;

    /**
     * Set by stop(). VideoCodecThread drops its frame buffers after the conversion that follows,
     * and in the no-callback branch the next frame then ends the thread through its null-buffer
     * check.
     */
    private boolean arrNeedDestory = false;

    /**
     * The r and isHardEncode arguments are not stored, so rotation and the encode mode come from
     * the field default and SelroBexCore instead.
     */
    public XHCustomRecorder(int w,int h,int r,boolean isHardEncode) {
        srcWidth = w;
        srcHeight = h;
        // Created here rather than in init(), so fillData_* calls that come before init() are
        // already queued.
        shareObject = new EncodeShareObject();
    }

    @Override
    public void init(Context context, StarAudioConfig audioConfig, XHCropTypeEnum cropTypeEnum, String pusherType, XHRtcMediaTypeEnum selroBexMediaTypeEnum,int oid) {
        StarLog.d(TEXTTAG," init:"+cropTypeEnum+"|"+pusherType);
        this.pusherType = pusherType;
        this.mediaType = selroBexMediaTypeEnum;
        // Keeps the application context instead of the caller's context.
        theContext = context.getApplicationContext();
        this.audioConfig = audioConfig;
        this.starCropTypeEnum = cropTypeEnum;
        // Only snapshots of the core values; a later encodeLevelDown changes the encoder but not
        // these fields.
        this.fpsBig = SelroBexCore.fpsBig;
        this.bitrateBig = SelroBexCore.bitRateBig;
        this.oid = oid;

        // First run after 1000 ms, then every 1000 ms. The counters are logged and reset only
        // while hardEncoder is non-null, and stop() cancels the timer.
        fpsTimer = new Timer();
        fpsTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                StarLog.d("INSERT_FPS: hardEncoder:" + hardEncoder + " hardEncoderS:" + hardEncoderSmall + " shareObj:" + shareObject);
                if (hardEncoder != null) {
                    if(SelroBexCore.isHardEncode()) {
                        StarLog.d("INSERT_FPS: fpsIn:" + hardEncoder.fpsInCount + " fpsOut:" + hardEncoder.fpsOutCount);
                        hardEncoder.fpsInCount = 0;
                        hardEncoder.fpsOutCount = 0;
                    }
                    StarLog.d("INSERT_FPS: fill:" + fillCount + " upload:" + fpsCount);
                    fillCount = 0;
                    fpsCount = 0;
                }
            }
        }, 1000, 1000);

        // Resets both flags, so a recorder only enters the working state through start().
        hasStoped = false;
        isWorking = false;

        try {
            // The encoder exists only with hardware encoding on, a media type that includes video,
            // and video enabled. Otherwise hardEncoder stays null and the hardware output thread
            // ends at once.
            if(SelroBexCore.isHardEncode() && (selroBexMediaTypeEnum == XHRtcMediaTypeEnum.STAR_RTC_MEDIA_TYPE_VIDEO_ONLY
                    || selroBexMediaTypeEnum == XHRtcMediaTypeEnum.STAR_RTC_MEDIA_TYPE_VIDEO_AND_AUDIO) && SelroBexCore.videoEnable) {
                // The encoder size swaps width and height from the core's big size depending on
                // source orientation and rotation. For example, with a 640x360 big size, a
                // 720x1280 source and rotation 270, the else branch gives 640x360. InitThread
                // picks SPS/PPS with the same four-way split.
                if (srcWidth > srcHeight) {
                    if (rotation % 180 == 0) {
                        hardEncoder = new StarHardEncoder(Math.max(SelroBexCore.bigVideoW, SelroBexCore.bigVideoH), Math.min(SelroBexCore.bigVideoW, SelroBexCore.bigVideoH),
                                fpsBig, bitrateBig * 1000, SelroBexCore.gopBig);
                    } else {
                        hardEncoder = new StarHardEncoder(Math.min(SelroBexCore.bigVideoW, SelroBexCore.bigVideoH), Math.max(SelroBexCore.bigVideoW, SelroBexCore.bigVideoH),
                                fpsBig, bitrateBig * 1000, SelroBexCore.gopBig);
                    }
                } else {
                    if (rotation % 180 == 0) {
                        hardEncoder = new StarHardEncoder(Math.min(SelroBexCore.bigVideoW, SelroBexCore.bigVideoH), Math.max(SelroBexCore.bigVideoW, SelroBexCore.bigVideoH),
                                fpsBig, bitrateBig * 1000, SelroBexCore.gopBig);
                    } else {
                        hardEncoder = new StarHardEncoder(Math.max(SelroBexCore.bigVideoW, SelroBexCore.bigVideoH), Math.min(SelroBexCore.bigVideoW, SelroBexCore.bigVideoH),
                                fpsBig, bitrateBig * 1000, SelroBexCore.gopBig);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            StarLog.e(TEXTTAG, "HardEncoderBig error need stop!" + e.getMessage());
            // A failed encoder setup turns hard encoding off globally, so start() later takes the
            // software initPublisher path instead of InitThread.
            SelroBexCore.setHardEncode(false);
            if (hardEncoder != null) {
                hardEncoder.stop();
                hardEncoder = null;
            }
            if (hardDecoder != null) {
                hardDecoder.stop();
                hardDecoder = null;
            }
        }
    }

    @Override
    public void encodeLevelDown(int levelBigFps, int levelBigBitrate) {
        StarLog.d(TEXTTAG,"encodeLevelDown:"+levelBigFps+"/"+levelBigBitrate);
        // Only the hardware encoder is reconfigured; on the software path this call changes
        // nothing here. The bitrate is converted from kbps to bps.
        if(hardEncoder != null){
            hardEncoder.resetEncodeConfig(levelBigBitrate*1000,levelBigFps);
        }
    }

    public void fillData_NV21(byte[] data) {
        // Frames are dropped silently if the share object is null.
        if(shareObject != null) {
            StarLog.d(TEXTTAG," fillData_NV21:"+shareObject);
            // U and V are null, so VideoCodecThread treats this frame as one packed buffer
            // (formatType 0).
            shareObject.putWaitRotationData(shareObject.new WaitRotationData(data,null,null));
            shareObject.putFrameIndex(frameIndex++);
        }
    }

    public void fillData_YUV_420_888(byte[] y,byte[] u,byte[] v) {
        if(shareObject != null) {
            StarLog.d(TEXTTAG," fillData_YUV_420_888:"+shareObject);
            // Separate planes; VideoCodecThread picks formatType 1 or 2 from the U plane's size
            // relative to Y.
            shareObject.putWaitRotationData(shareObject.new WaitRotationData(y,u,v));
            shareObject.putFrameIndex(frameIndex++);
        }
    }

    @Override
    public boolean isWorking() {
        // Reports isRecording, not the isWorking field, so after pause() this returns false while
        // all threads keep running.
        return isRecording;
    }

    @Override
    public void pause() {
        StarLog.d(TEXTTAG, "pause!!!!!!!");
        // Stops pushing only. Frames are still converted and previewed, and the encoder threads
        // keep waiting on their queues.
        isRecording = false;
    }

    @SuppressLint("NewApi")
    @Override
    public void resume() {
        StarLog.d(TEXTTAG,"resume!!!!!!!");
        isRecording = true;
    }

    @Override
    public void start() {
        StarLog.d(TEXTTAG,"start!!!!!!!");
        // Both flags must be true before the threads start, since each loop exits as soon as it
        // sees isWorking false.
        isWorking = true;
        isRecording = true;
        startCodecAndPushThread();
    }

    @SuppressLint("NewApi")
    @Override
    public void stop() {
        StarLog.d(TEXTTAG,"stop !!!!!!!");
        // Each worker loop calls stop() when it sees isWorking false, so this guard turns those
        // repeat calls into no-ops.
        if(hasStoped){
            return;
        }
        hasStoped = true;
        if(isRecording) {
            isRecording = false;
        }
        if(shareObject != null) {
            // The share object is released before the encoders are stopped, ahead of the publisher
            // shutdown at the end.
            shareObject.release();
            StarLog.d(TEXTTAG, "stop shareObject");
        }
        if(hardEncoder != null) {
            hardEncoder.stop();
            hardEncoder = null;
            StarLog.d(TEXTTAG, "stop hardEncoder");
        }
        if(hardEncoderSmall != null) {
            hardEncoderSmall.stop();
            hardEncoderSmall = null;
            StarLog.d(TEXTTAG, "stop hardEncoderSmall");
        }
        if(hardDecoder != null) {
            hardDecoder.stop();
            hardDecoder = null;
            StarLog.d(TEXTTAG, "stop hardDecoder");
        }
        if(hardDecoderSmall != null) {
            hardDecoderSmall.stop();
            hardDecoderSmall = null;
            StarLog.d(TEXTTAG, "stop hardDecoderSmall");
        }
        // The video thread may be mid-frame, so it is only flagged to drop its buffers here
        // instead of having them taken away.
        arrNeedDestory = true;
        isWorking = false;
        if(fpsTimer != null){
            // Only cancelled when init() created the timer; stop() before init() skips this.
            fpsTimer.cancel();
        }
        // The publisher is stopped last, after all codecs are released.
        SelroBexCore.getInstance().stopPublisher(0,oid);
    }

    private void startCodecAndPushThread(){
        // The conversion thread runs only when video is part of the media type and enabled.
        if((mediaType == XHRtcMediaTypeEnum.STAR_RTC_MEDIA_TYPE_VIDEO_ONLY
                || mediaType == XHRtcMediaTypeEnum.STAR_RTC_MEDIA_TYPE_VIDEO_AND_AUDIO) && SelroBexCore.videoEnable ) {
            StarLog.d(TEXTTAG, "VideoCodecThread start!");
            new Thread(new VideoCodecThread(shareObject)).start();
        }
        // Hardware mode hands publisher setup to InitThread, which also needs the SPS/PPS.
        // Software mode starts the publisher right away with no SPS/PPS.
        if(SelroBexCore.isHardEncode()){
            new Thread(new InitThread(shareObject)).start();
        }else{
            SelroBexCore.getInstance().initPublisher(audioConfig, null, 0, null,
                    0, null, 0, null, 0, pusherType, rotation,oid);
        }
    }

    /**
     * Drains the small encoder: it takes an encoded buffer, pairs it with the next queued frame
     * index, optionally decodes it locally, and pushes it to the publisher.
     */
    class SmallMediaCodecOutputThread implements Runnable {
        private EncodeShareObject shareObject;

        public SmallMediaCodecOutputThread(EncodeShareObject obj) {
            this.shareObject = obj;
        }

        @Override
        public void run() {
            int index = 0;
            while (true) {
                if(!isWorking){
                    StarLog.d(TEXTTAG, "SmallMediaCodecOutputThread need stop!");
                    stop();
                    break;
                }
                // A zero-length buffer ends the loop without calling stop().
                byte[] outData = hardEncoderSmall.takeEncodedData();
                if(outData.length==0){
                    StarLog.d(TEXTTAG, "SmallMediaCodecOutputThread need stop!");
                    break;
                }
                try {
                    // If the take is interrupted, index keeps the previous frame's index.
                    index = (int)hardEncoderSmall.frameIndexQueue.take();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if(SelroBexCore.hardDecode) {
                    // Unlike the big-stream thread, this checks only the hardDecode flag, not
                    // whether hardDecoderSmall exists.
                    hardDecoderSmall.decode(outData, index);
                }
                if (outData.length > 0) {
                    StarLog.v("INSERT_VIDEO", "upload naluDataSmall , dataLen=" + outData.length);
                    SelroBexCore.getInstance().pushNaluData(outData, oid);
                }
            }
            StarLog.d(TEXTTAG, "SmallMediaCodecOutputThread  stop!!!!");
        }
    }

    /**
     * Feeds the small encoder, taking each frame's data and then its index from the share object,
     * and stops on a zero-length buffer.
     */
    class SmallMediaCodecInputThread implements Runnable {
        private EncodeShareObject shareObject;

        public SmallMediaCodecInputThread(EncodeShareObject obj){
            this.shareObject = obj;
        }

        @Override
        public void run() {
            while (true){
                if(!isWorking){
                    StarLog.d(TEXTTAG,"SmallMediaCodecInputThread need stop!");
                    stop();
                    break;
                }
                // The index is taken right after the data, so each small buffer is paired with the
                // index queued alongside it.
                byte[] inputData = shareObject.takeSmallEncodeData();
                if(inputData.length==0){
                    StarLog.d(TEXTTAG,"SmallMediaCodecInputThread need stop!");
                    break;
                }
                int index = shareObject.takeSmallEncodeIndex();
                hardEncoderSmall.encodeFrame(inputData, index);
            }
            StarLog.d(TEXTTAG,"SmallMediaCodecInputThread stop!!!!");
        }
    }

    /**
     * The conversion loop: it takes each queued raw frame, rotates and crops it to NV12, uploads
     * previews, and routes the big and small streams to the encoder queue or to the publisher as
     * raw frames.
     */
    class VideoCodecThread implements Runnable {
        private EncodeShareObject shareObject;

        public VideoCodecThread(EncodeShareObject obj) {
            StarLog.d(TEXTTAG,"VideoCodecThread!");
            this.shareObject = obj;
        }

        @SuppressLint("NewApi")
        @Override
        public void run() {
            StarLog.d(TEXTTAG, "VideoCodecThread started!");
            // Frame counter used only on the video source callback path.
            long index = 0;
            byte[] rotationDataSmall = null;
            // NV12 needs width*height*3/2 bytes; for 640x360 that is 345600. A buffer is allocated
            // only when both of its dimensions are non-zero.
            if(SelroBexCore.smallVideoH != 0 && SelroBexCore.smallVideoW != 0) {
                rotationDataSmall = new byte[SelroBexCore.smallVideoH * SelroBexCore.smallVideoW * 3 / 2];
            }
            byte[] rotationData = null;
            if(SelroBexCore.bigVideoH != 0 && SelroBexCore.bigVideoW != 0){
                rotationData = new byte[SelroBexCore.bigVideoH * SelroBexCore.bigVideoW * 3 / 2];
            }
            // Read once when the thread starts, so registering or clearing a callback later does
            // not change the path this thread takes.
            XHVideoSourceCallback videoSourceCallback = XHVideoSourceManager.getInstance().getVideoSourceCallback();
            while (true) {
                if(!isWorking){
                    stop();
                    break;
                }

                StarLog.v(TEXTTAG,"takeWaitRotationData!"+shareObject);
                EncodeShareObject.WaitRotationData wr = shareObject.takeWaitRotationData();
                // A zero-length frame is taken as the end signal and leaves the loop.
                if(wr.getNv21Data().length == 0){
                    break;
                }
                if(rotationDataSmall == null && rotationData == null){
                    // Returns without the final log when neither size was configured, or after
                    // stop() has made the thread drop its buffers.
                    return;
                }
                // One index is taken per frame to match the single putFrameIndex made for it in
                // fillData_*.
                int frameIndex = shareObject.takeFrameIndex();
                if(videoSourceCallback == null) {
                    // 0: one packed buffer; 1 or 2: separate planes, told apart by the U plane size
                    int formatType = 0;
                    byte[] y = wr.getNv21Data();
                    int yLen = (y == null ? 0 : y.length);
                    byte[] u = wr.getUData();
                    int uLen = (u == null ? 0 : u.length);
                    byte[] v = wr.getVData();
                    int vLen = (v == null ? 0 : v.length);
                    if (y != null && u == null && v == null) {
                        formatType = 0;
                    } else if (yLen * 3 / 8 > uLen) {
                        formatType = 1;
                    } else {
                        formatType = 2;
                    }
                    fillCount++;
                    StarLog.v(TEXTTAG, "rotateAndCropVideoRawoNV12:" + srcWidth + " " + srcHeight + " " + rotationData.length + " " + rotationDataSmall + " " + formatType + " " + y + " " + yLen + " " + u + " " + uLen + " " + v + " " + vLen + " " + starCropTypeEnum.ordinal() + " " + rotation + " " + needMirror);
                    // A single native call fills both the big and the small buffer from the source
                    // frame.
                    SelroBexCore.getInstance().rotateAndCropVideoRawToNV12(srcWidth, srcHeight,
                            rotationData, rotationDataSmall, formatType, y, yLen, u, uLen, v, vLen,
                            starCropTypeEnum.ordinal(), rotation, (needMirror ? 1 : 0));
                    if (arrNeedDestory) {
                        arrNeedDestory = false;
                        rotationDataSmall = null;
                        rotationData = null;
                    }

                    // The big buffer is reused and overwritten on the next frame, so the encode
                    // queue gets a copy of it.
                    if(rotationData != null) {
                        rotationDataNV12 = rotationData;
                    }
                    // crop types without a small stream
                    if (starCropTypeEnum == XHCropTypeEnum.STAR_VIDEO_CONFIG_176BW_320BH_SMALL_NONE
                            || starCropTypeEnum == XHCropTypeEnum.STAR_VIDEO_CONFIG_240BW_320BH_SMALL_NONE
                            || starCropTypeEnum == XHCropTypeEnum.STAR_VIDEO_CONFIG_480BW_480BH_SMALL_NONE
                            || starCropTypeEnum == XHCropTypeEnum.STAR_VIDEO_CONFIG_360BW_640BH_SMALL_NONE
                            || starCropTypeEnum == XHCropTypeEnum.STAR_VIDEO_CONFIG_480BW_640BH_SMALL_NONE
                            || starCropTypeEnum == XHCropTypeEnum.STAR_VIDEO_CONFIG_640BW_640BH_SMALL_NONE
                            || starCropTypeEnum == XHCropTypeEnum.STAR_VIDEO_CONFIG_720BW_1280BH_SMALL_NONE
                            || starCropTypeEnum == XHCropTypeEnum.STAR_VIDEO_CONFIG_1080BW_1920BH_SMALL_NONE
                            || starCropTypeEnum == XHCropTypeEnum.STAR_VIDEO_CONFIG_BIG_NOCROP_SMALL_NONE) {
                        // For these crop types no small stream is previewed or pushed, even though
                        // rotationDataSmall may have been filled.
                        rotationDataNV12Small = null;
                    } else {
                        rotationDataNV12Small = rotationDataSmall;
                    }

                    if (rotationDataNV12 != null) {
                        StarLog.v(TEXTTAG, "INSERT_VIDEO" + "rotation " + rotation + " size " + SelroBexCore.bigVideoW + "x" + SelroBexCore.bigVideoH + " upload preView" + rotationDataNV12.length);
                        // Preview size follows rotation. At 0 or 180 the width is the larger side,
                        // while at 90 or 270 the sides swap, so a 640x360 big size previews as
                        // 360x640.
                        if (rotation == 0 || rotation == 180) {
                            SelroBexCore.getInstance().uploadPreview(1, Math.max(SelroBexCore.bigVideoW, SelroBexCore.bigVideoH), Math.min(SelroBexCore.bigVideoW, SelroBexCore.bigVideoH),
                                    rotationDataNV12, oid);
                            if (rotationDataNV12Small != null) {
                                SelroBexCore.getInstance().uploadPreview(0, Math.max(SelroBexCore.smallVideoW, SelroBexCore.smallVideoH), Math.min(SelroBexCore.smallVideoW, SelroBexCore.smallVideoH),
                                        rotationDataNV12Small, oid);
                                StarLog.v(TEXTTAG, "INSERT_VIDEO" + "upload preViewSmall" + rotationDataNV12Small.length);
                            }
                        } else {
                            SelroBexCore.getInstance().uploadPreview(1, Math.min(SelroBexCore.bigVideoW, SelroBexCore.bigVideoH), Math.max(SelroBexCore.bigVideoW, SelroBexCore.bigVideoH),
                                    rotationDataNV12, oid);
                            if (rotationDataNV12Small != null) {
                                SelroBexCore.getInstance().uploadPreview(0, Math.min(SelroBexCore.smallVideoW, SelroBexCore.smallVideoH), Math.max(SelroBexCore.smallVideoW, SelroBexCore.smallVideoH),
                                        rotationDataNV12Small, oid);
                                StarLog.v(TEXTTAG, "INSERT_VIDEO" + "upload preViewSmall" + rotationDataNV12Small.length);
                            }
                        }
                        // A preview-only pusher uploads previews but never publishes frames.
                        if (!pusherType.equals("PUSHER_TYPE_PREVIEW")) {
                            if (isRecording) {
                                if(SelroBexCore.isHardEncode()) {
                                    // On the hardware path VOIP pushers publish only the big
                                    // stream. Other pushers also send the small stream to the
                                    // publisher as raw frames, because it is never
                                    // hardware-encoded here.
                                    if (pusherType.equals("PUSHER_TYPE_VOIP") || pusherType.equals("PUSHER_TYPE_VOIP_P2P")) {

                                        if (rotationDataNV12 != null) {
                                            // Index first, then data; MediaCodecInputThread takes
                                            // them the other way round, but queue order keeps each
                                            // pair matched.
                                            shareObject.putEncodeIndex(frameIndex);
                                            shareObject.putEncodeData(rotationDataNV12.clone());
                                        }
                                    } else {

                                        if (rotationDataNV12 != null) {
                                            shareObject.putEncodeIndex(frameIndex);
                                            shareObject.putEncodeData(rotationDataNV12.clone());
                                        }
                                        if (rotationDataNV12Small != null) {
                                            StarLog.v(TEXTTAG, "INSERT_VIDEO" + "upload pushVideoRawSmall" + rotationDataNV12Small.length);
                                            SelroBexCore.getInstance().pushVideoRaw(false, rotationDataNV12Small, rotationDataNV12Small.length, oid);
                                        }
                                    }
                                } else{
                                    // Software path: the big frame is pushed raw with the flag
                                    // true and the small one with false, and empty buffers are
                                    // skipped.
                                    if (rotationDataNV12 != null && rotationDataNV12.length != 0) {
                                        StarLog.v(TEXTTAG, "INSERT_VIDEO" + "upload pushVideoRaw" + rotationDataNV12.length);
                                        SelroBexCore.getInstance().pushVideoRaw(true, rotationDataNV12, rotationDataNV12.length, oid);
                                    }
                                    if (!pusherType.equals("PUSHER_TYPE_VOIP") && !pusherType.equals("PUSHER_TYPE_VOIP_P2P")) {
                                        if (rotationDataNV12Small != null && rotationDataNV12Small.length != 0) {
                                            StarLog.v(TEXTTAG, "INSERT_VIDEO" + "upload pushVideoRawSmall" + rotationDataNV12Small.length);
                                            SelroBexCore.getInstance().pushVideoRaw(false, rotationDataNV12Small, rotationDataNV12Small.length, oid);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }else{
                    // Same format detection as the no-callback branch.
                    int formatType = 0;
                    byte[] y = wr.getNv21Data();
                    int yLen = (y == null ? 0 : y.length);
                    byte[] u = wr.getUData();
                    int uLen = (u == null ? 0 : u.length);
                    byte[] v = wr.getVData();
                    int vLen = (v == null ? 0 : v.length);
                    if (y != null && u == null && v == null) {
                        formatType = 0;
                    } else if (yLen * 3 / 8 > uLen) {
                        formatType = 1;
                    } else {
                        formatType = 2;
                    }
                    fillCount++;
                    StarLog.v(TEXTTAG, "rotateAndCropToNV12:" + srcWidth + " " + srcHeight + " " + rotationData.length + " " + formatType + " " + y + " " + yLen + " " + u + " " + uLen + " " + v + " " + vLen + " " + starCropTypeEnum.ordinal() + " " + rotation + " " + needMirror);
                    // Only the big buffer is filled here; on this path the small stream is later
                    // made by resizing the callback's output.
                    SelroBexCore.getInstance().rotateAndCropToNV12(srcWidth, srcHeight,
                            rotationData, formatType, y, yLen, u, uLen, v, vLen,
                            starCropTypeEnum.ordinal(), rotation, (needMirror ? 1 : 0));

                    if(rotationData != null) {
                        // The frame is passed to the callback with its size adjusted for rotation,
                        // the same way the preview is sized.
                        StarVideoData starvideoData = new StarVideoData();
                        starvideoData.setIndex(index++);
                        starvideoData.setData(rotationData);
                        starvideoData.setDataLength(rotationData.length);
                        if (rotation == 0 || rotation == 180) {
                            starvideoData.setWidth(Math.max(SelroBexCore.bigVideoW, SelroBexCore.bigVideoH));
                            starvideoData.setHeight(Math.min(SelroBexCore.bigVideoW, SelroBexCore.bigVideoH));
                        } else {
                            starvideoData.setWidth(Math.min(SelroBexCore.bigVideoW, SelroBexCore.bigVideoH));
                            starvideoData.setHeight(Math.max(SelroBexCore.bigVideoW, SelroBexCore.bigVideoH));
                        }
                        // The callback's returned frame replaces the converted one. An empty
                        // result skips the frame entirely, including the small stream.
                        StarVideoData beautyData = videoSourceCallback.onVideoFrame(starvideoData);
                        if(beautyData.getData()==null || beautyData.getData().length == 0){
                            StarLog.d(TEXTTAG,"BeautyProcessThread Data=null!");
                            continue;
                        }
                        index ++;
                        byte[] data = beautyData.getData();
                        if (data != null && data.length > 0) {
                            if (rotation == 0 || rotation == 180) {
                                SelroBexCore.getInstance().uploadPreview(1, Math.max(SelroBexCore.bigVideoW, SelroBexCore.bigVideoH), Math.min(SelroBexCore.bigVideoW, SelroBexCore.bigVideoH),
                                        data, oid);
                                StarLog.v("INSERT_VIDEO_Beauty", "big rotation " + rotation + " size " + Math.max(SelroBexCore.bigVideoW, SelroBexCore.bigVideoH) + "x" + Math.min(SelroBexCore.bigVideoW, SelroBexCore.bigVideoH) + " upload preView" + data.length);
                            } else {
                                SelroBexCore.getInstance().uploadPreview(1, Math.min(SelroBexCore.bigVideoW, SelroBexCore.bigVideoH), Math.max(SelroBexCore.bigVideoW, SelroBexCore.bigVideoH),
                                        data, oid);
                                StarLog.v("INSERT_VIDEO_Beauty", "big rotation " + rotation + " size " + Math.min(SelroBexCore.bigVideoW, SelroBexCore.bigVideoH) + "x" + Math.max(SelroBexCore.bigVideoW, SelroBexCore.bigVideoH) + " upload preView" + data.length);
                            }
                            // Same routing as the no-callback branch, except that the callback's
                            // buffer is queued for encoding without a copy.
                            if (!pusherType.equals("PUSHER_TYPE_PREVIEW")) {
                                if (isRecording) {
                                    if(SelroBexCore.isHardEncode()) {
                                        if (pusherType.equals("PUSHER_TYPE_VOIP") || pusherType.equals("PUSHER_TYPE_VOIP_P2P")) {
                                            if (data != null) {
                                                shareObject.putEncodeIndex((int) index);
                                                shareObject.putEncodeData(data);
                                            }
                                        } else {
                                            if (data != null) {
                                                shareObject.putEncodeIndex((int) index);
                                                shareObject.putEncodeData(data);
                                            }
                                        }
                                    } else{
                                        StarLog.v("INSERT_VIDEO_Beauty", "upload pushVideoRaw" + data.length);
                                        SelroBexCore.getInstance().pushVideoRaw(true, data, data.length, oid);
                                    }
                                }
                            }
                        }

                        // Crop types without a small stream end the frame here, after the big
                        // stream is handled.
                        if (starCropTypeEnum == XHCropTypeEnum.STAR_VIDEO_CONFIG_176BW_320BH_SMALL_NONE
                                || starCropTypeEnum == XHCropTypeEnum.STAR_VIDEO_CONFIG_240BW_320BH_SMALL_NONE
                                || starCropTypeEnum == XHCropTypeEnum.STAR_VIDEO_CONFIG_480BW_480BH_SMALL_NONE
                                || starCropTypeEnum == XHCropTypeEnum.STAR_VIDEO_CONFIG_360BW_640BH_SMALL_NONE
                                || starCropTypeEnum == XHCropTypeEnum.STAR_VIDEO_CONFIG_480BW_640BH_SMALL_NONE
                                || starCropTypeEnum == XHCropTypeEnum.STAR_VIDEO_CONFIG_640BW_640BH_SMALL_NONE
                                || starCropTypeEnum == XHCropTypeEnum.STAR_VIDEO_CONFIG_720BW_1280BH_SMALL_NONE
                                || starCropTypeEnum == XHCropTypeEnum.STAR_VIDEO_CONFIG_1080BW_1920BH_SMALL_NONE
                                || starCropTypeEnum == XHCropTypeEnum.STAR_VIDEO_CONFIG_BIG_NOCROP_SMALL_NONE) {
                            continue;
                        }

                        // A fresh small buffer is allocated for every frame, sized from the core's
                        // small dimensions with the NV12 3/2 factor.
                        byte[] smallData = new byte[SelroBexCore.smallVideoW * SelroBexCore.smallVideoH * 3 / 2];
                        int newW = 0;
                        int newH = 0;
                        if (rotation == 0 || rotation == 180) {
                            newW = Math.max(SelroBexCore.bigVideoW, SelroBexCore.bigVideoH);
                            newH = Math.min(SelroBexCore.bigVideoW, SelroBexCore.bigVideoH);
                        } else {
                            newW = Math.min(SelroBexCore.bigVideoW, SelroBexCore.bigVideoH);
                            newH = Math.max(SelroBexCore.bigVideoW, SelroBexCore.bigVideoH);
                        }
                        StarLog.v("resizeToSmall", smallData.length + " " + newW + " " + newH + " " + data.length + " " + starCropTypeEnum.ordinal() + " " + rotation);
                        // The small frame is derived from the callback's processed big frame,
                        // using the same rotation-dependent width and height.
                        SelroBexCore.getInstance().resizeToSmall(smallData, newW, newH,
                                data, data.length, starCropTypeEnum.ordinal(), rotation);
                        // This tests the size of the buffer that was allocated, so it passes
                        // whenever the small dimensions are non-zero.
                        if (smallData.length > 0) {

                            if (rotation == 0 || rotation == 180) {
                                SelroBexCore.getInstance().uploadPreview(0, Math.max(SelroBexCore.smallVideoW, SelroBexCore.smallVideoH), Math.min(SelroBexCore.smallVideoW, SelroBexCore.smallVideoH),
                                        smallData, oid);
                                StarLog.v("INSERT_VIDEO_Beauty", "small rotation " + rotation + " size " + Math.max(SelroBexCore.smallVideoW, SelroBexCore.smallVideoH) + "x" + Math.min(SelroBexCore.smallVideoW, SelroBexCore.smallVideoH) + " upload preView" + smallData.length);
                            } else {
                                SelroBexCore.getInstance().uploadPreview(0, Math.min(SelroBexCore.smallVideoW, SelroBexCore.smallVideoH), Math.max(SelroBexCore.smallVideoW, SelroBexCore.smallVideoH),
                                        smallData, oid);
                                StarLog.v("INSERT_VIDEO_Beauty", "small rotation " + rotation + " size " + Math.min(SelroBexCore.smallVideoW, SelroBexCore.smallVideoH) + "x" + Math.max(SelroBexCore.smallVideoW, SelroBexCore.smallVideoH) + " upload preView" + smallData.length);
                            }
                            if (!pusherType.equals("PUSHER_TYPE_PREVIEW")) {
                                if (isRecording) {
                                    if(SelroBexCore.isHardEncode()) {
                                        // The small stream is published raw for non-VOIP pushers
                                        // in both encode modes.
                                        if (!pusherType.equals("PUSHER_TYPE_VOIP") && !pusherType.equals("PUSHER_TYPE_VOIP_P2P")) {
                                            SelroBexCore.getInstance().pushVideoRaw(false, smallData, smallData.length, oid);
                                        }
                                    } else{
                                        if (!pusherType.equals("PUSHER_TYPE_VOIP") && !pusherType.equals("PUSHER_TYPE_VOIP_P2P")) {
                                            SelroBexCore.getInstance().pushVideoRaw(false, smallData, smallData.length, oid);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

            }
            StarLog.d(TEXTTAG, "VideoCodecThread need stop!");
        }
    }

    class InitThread implements Runnable {
        private EncodeShareObject shareObject;

        public InitThread(EncodeShareObject obj) {
            this.shareObject = obj;
        }

        @Override
        public void run() {
            // Encoder threads are started before initPublisher so encoded data can be taken as soon
            // as pushing begins.
            if(SelroBexCore.isHardEncode()) {
                // Encoder threads start only when video is active; initPublisher below still runs
                // for audio-only sessions.
                if ((mediaType == XHRtcMediaTypeEnum.STAR_RTC_MEDIA_TYPE_VIDEO_ONLY
                        || mediaType == XHRtcMediaTypeEnum.STAR_RTC_MEDIA_TYPE_VIDEO_AND_AUDIO) && SelroBexCore.videoEnable) {
                    new Thread(new MediaCodecInputThread(shareObject)).start();
                    new Thread(new MediaCodecOutputThread(shareObject)).start();
                }
                byte[] bigSps = null;
                byte[] bigPps = null;
                // SPS/PPS orientation follows the same rule as the encoder size in init():
                // landscape when the encoder was built as max x min.
                if (srcWidth > srcHeight) {
                    if (rotation % 180 == 0) {
                        bigSps = SelroBexCore.spsLandscape;
                        bigPps = SelroBexCore.ppsLandscape;
                    } else {
                        bigSps = SelroBexCore.spsPortrait;
                        bigPps = SelroBexCore.ppsPortrait;
                    }
                } else {
                    if (rotation % 180 == 0) {
                        bigSps = SelroBexCore.spsPortrait;
                        bigPps = SelroBexCore.ppsPortrait;
                    } else {
                        bigSps = SelroBexCore.spsLandscape;
                        bigPps = SelroBexCore.ppsLandscape;
                    }
                }
                // The publisher is set up with the big stream's parameter sets only; the
                // small-stream slots are empty.
                SelroBexCore.getInstance().initPublisher(audioConfig, bigSps, bigSps.length, bigPps,
                        bigPps.length, null, 0, null, 0, pusherType, rotation,oid);
            }
        }
    }

    /**
     * Moves frames from the share object's encode queue into the big hardware encoder.
     */
    class MediaCodecInputThread implements Runnable {
        private EncodeShareObject shareObject;

        public MediaCodecInputThread(EncodeShareObject obj){
            this.shareObject = obj;
        }
        @Override
        public void run() {
            StarLog.d(TEXTTAG,"MediaCodecInputThread start!");
            while (true){
                if(!isWorking){
                    StarLog.d(TEXTTAG,"MediaCodecInputThread need stop!");
                    stop();
                    break;
                }
                // Data is taken before its index, matching VideoCodecThread, which queues one
                // index per data buffer.
                byte[] inputData = shareObject.takeEncodeData();
                int index = shareObject.takeEncodeIndex();
                // The field is read once, since stop() may null it from another thread.
                StarHardEncoder encoder = hardEncoder;
                if(encoder != null) {
                    encoder.encodeFrame(inputData, index);
                }
                // The zero-length end buffer is still passed to the encoder before the loop ends.
                if(inputData.length==0){
                    StarLog.d(TEXTTAG,"MediaCodecInputThread need stop!");
                    break;
                }
            }
            StarLog.d(TEXTTAG,"MediaCodecInputThread stop!!!!");
        }
    }

    /**
     * Drains the big encoder and pushes each encoded buffer to the publisher, optionally decoding
     * it locally first.
     */
    class MediaCodecOutputThread implements Runnable {
        private EncodeShareObject shareObject;

        public MediaCodecOutputThread(EncodeShareObject obj) {
            this.shareObject = obj;
        }

        @Override
        public void run() {
            StarLog.d(TEXTTAG,"MediaCodecOutputThread start!");
            int index = 0;
            while (true) {
                if(!isWorking){
                    StarLog.d(TEXTTAG, "MediaCodecOutputThread need stop!");
                    stop();
                    break;
                }
                // No encoder means init() failed or stop() already ran; the thread ends without
                // pushing. The field is read once, since stop() may null it from another thread.
                StarHardEncoder encoder = hardEncoder;
                if(encoder == null){
                    break;
                }
                // A zero-length buffer from the encoder ends the loop without calling stop().
                byte[] outData = encoder.takeEncodedData();
                if(outData.length==0){
                    StarLog.d(TEXTTAG, "MediaCodecOutputThread need stop!");
                    break;
                }
                try {
                    // Each encoded buffer takes one index; if the take is interrupted, index keeps
                    // the previous value.
                    index = (int)encoder.frameIndexQueue.take();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Local decoding happens only when the core's hardDecode flag is set and a decoder
                // has been assigned.
                if(SelroBexCore.hardDecode && hardDecoder != null) {
                    hardDecoder.decode(outData, index);
                }
                if (outData.length > 0) {
                    // Counts pushed buffers for the per-second log, where it is compared with
                    // fillCount.
                    fpsCount++;
                    StarLog.v("INSERT_VIDEO", "upload naluData , dataLen=" + outData.length);
                    SelroBexCore.getInstance().pushNaluData(outData, oid);
                }
            }
            StarLog.d(TEXTTAG, "MediaCodecOutputThread  stop!!!!");
        }
    }

}
