/*
 * Captures camera frames, converts them into a rotated and cropped NV12 big stream and an optional
 * small stream, previews them, and publishes them either through a hardware encoder or as raw
 * frames to the native publisher. init() copies settings, starts a once-per-second frame-rate
 * monitor and builds the big encoder in the orientation the camera rotation implies. start()
 * creates one EncodeShareObject whose blocking queues link the threads: VideoCodecThread feeds
 * frames and indices, MediaCodecInputThread hands them to the encoder, and MediaCodecOutputThread
 * pushes NAL units. isWorking gates every loop, and stop() tears everything down once.
 */
package com.selrobex.starrtcsdk.core.pusher;

import android.annotation.SuppressLint;
import android.content.Context;

import com.selrobex.starrtcsdk.KeepMe;
import com.selrobex.starrtcsdk.api.XHConstants;
import com.selrobex.starrtcsdk.core.SelroBexCore;
import com.selrobex.starrtcsdk.core.camera.StarCameraConfig;
import com.selrobex.starrtcsdk.core.camera.StarCameraManager;
import com.selrobex.starrtcsdk.core.hard_codec.StarHardDecoder;
import com.selrobex.starrtcsdk.core.hard_codec.StarHardEncoder;
import com.selrobex.starrtcsdk.core.live.StarAudioConfig;
import com.selrobex.starrtcsdk.core.utils.StarLog;
import com.selrobex.starrtcsdk.core.videosrc.StarVideoData;
import com.selrobex.starrtcsdk.core.videosrc.XHVideoSourceCallback;
import com.selrobex.starrtcsdk.core.videosrc.XHVideoSourceManager;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

@KeepMe
public class XHCameraRecorder implements IXHRecorder {
    /**
     * Appending this gives each recorder its own log tag, because the class does not override
     * toString, so the default class-name-and-hash text is used.
     */
    public String TEXTTAG = "XHCameraRecorder" + this;
    public StarAudioConfig audioConfig;
    public XHConstants.XHCropTypeEnum starCropTypeEnum;
    public Context theContext;

    /**
     * Copied from the core globals in init(). It is multiplied by 1000 wherever it reaches the
     * encoder.
     */
    public int bitrateBig;
    /**
     * Also sets the camera frameInterval as 1000 / fpsBig, so it must be non-zero before start().
     */
    public int fpsBig;
    /**
     * Created in init() and cancelled in stop(). It runs on its own timer thread.
     */
    Timer fpsTimer;

    /**
     * Built in init() only on the hardware path with video enabled. stop() nulls it, so the
     * encoder threads copy it into a local before use.
     */
    public StarHardEncoder hardEncoder;
    public StarHardEncoder hardEncoderSmall;

    /**
     * Fed the encoded output with its frame index when the core hardDecode flag is on.
     */
    public StarHardDecoder hardDecoder;
    public StarHardDecoder hardDecoderSmall;

    /**
     * Aliases VideoCodecThread's reusable big buffer rather than copying it. The hardware path
     * therefore clones it before queuing, since the next conversion overwrites the same array.
     */
    public byte[] rotationDataNV12;
    /**
     * Points at the small buffer only for crop types that produce a small stream, and is null
     * otherwise.
     */
    public byte[] rotationDataNV12Small;

    /**
     * True from start() until stop(). Each worker loop checks it on every pass and calls stop()
     * when it turns false.
     */
    public AtomicBoolean isWorking = new AtomicBoolean(false);
    /**
     * Makes stop() run its teardown only once, even though several worker threads may call it as
     * they exit.
     */
    public AtomicBoolean hasStoped = new AtomicBoolean(false);
    /**
     * Toggled by pause() and resume(). While false, frames are still converted and previewed but
     * are neither queued for encoding nor pushed.
     */
    public AtomicBoolean isRecording = new AtomicBoolean(false);

    public XHConstants.XHRtcMediaTypeEnum mediaType;
    /**
     * Compared with "PUSHER_TYPE_PREVIEW", "PUSHER_TYPE_VOIP" and "PUSHER_TYPE_VOIP_P2P". Preview
     * never publishes, and the two VOIP types publish only the big stream.
     */
    public String pusherType;

    /**
     * A new instance is made on each start(). Every thread reads frames, indices and encoded data
     * from its queues.
     */
    private EncodeShareObject shareObject;
    /**
     * Read once in init(). A value divisible by 180 means landscape, and it picks both the
     * encoder's width and height order and the SPS/PPS set in InitThread.
     */
    private int cameraRotation = 0;

    /**
     * Adjusts only the big hardware encoder. On the software path, or before the encoder exists,
     * the call only logs.
     */
    @Override
    public void encodeLevelDown(int fps, int bitrate) {
        StarLog.d(TEXTTAG, "encodeLevelDown:" + fps + "/" + bitrate);
        if (hardEncoder != null) {
            // The encoder takes the bitrate in bits per second, as it was built with
            // bitrateBig * 1000. Example: bitrate 800 is passed as 800000, and fps unchanged.
            hardEncoder.resetEncodeConfig(bitrate * 1000, fps);
        }
    }

    /**
     * Must run before start(), which relies on theContext, mediaType, fpsBig and oid set here. The
     * flags are reset so a recorder can be stopped again after being initialised anew.
     */
    @Override
    public void init(Context context, StarAudioConfig audioConfig, XHConstants.XHCropTypeEnum cropTypeEnum, String pusherType, XHConstants.XHRtcMediaTypeEnum mediaType, int recOid) {
        StarLog.d(TEXTTAG, " init:"+cropTypeEnum+"|"+pusherType );
        this.pusherType = pusherType;
        this.mediaType = mediaType;
        // Keeps the application context, so the recorder does not hold on to a shorter-lived
        // Context passed in.
        this.theContext = context.getApplicationContext();
        this.audioConfig = audioConfig;
        this.starCropTypeEnum = cropTypeEnum;

        // These are snapshots of the globals at this moment. Later changes to the globals reach
        // this recorder only through encodeLevelDown().
        fpsBig = SelroBexCore.fpsBig;
        bitrateBig = SelroBexCore.bitRateBig;

        // Tags every native publisher call, preview upload and push made by this recorder.
        this.oid = recOid;

        hasStoped.set(false);
        isWorking.set(false);

        // compares captured and encoded frame counts once per second
        fpsTimer = new Timer();
        // The first check runs one second after init() and then repeats every second, until stop()
        // cancels the timer.
        fpsTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Fires when capture outpaces encoding. Example: 320 captured and 60 encoded gives
                // a gap of 260, 320 is above 300, and 60 is below 100, so 60 + 50 = 110 is sent to
                // the helper.
                if(cameraCount - fpsCount>1 && cameraCount >300 && fpsCount < 100){
                    fpsCount+=50;
                    SelroBexCore.device.sendMsgToHelperAddFPS(fpsCount);
                    StarLog.d(TEXTTAG,"sendMsgToHelperAddFPS:"+fpsCount);
                }
                // Resetting both counters makes each check measure a single one-second window.
                cameraCount = 0;
                fpsCount = 0;
            }
        }, 1000,1000);

        // Only media types that carry video build an encoder. Audio-only recorders skip straight
        // to the end of init().
        if(this.mediaType == XHConstants.XHRtcMediaTypeEnum.STAR_RTC_MEDIA_TYPE_VIDEO_ONLY
                ||this.mediaType == XHConstants.XHRtcMediaTypeEnum.STAR_RTC_MEDIA_TYPE_VIDEO_AND_AUDIO){
            try{
                if(SelroBexCore.isHardEncode()){
                    cameraRotation = StarCameraManager.getInstance().getCameraRotation(theContext);
                    StarLog.d("StarVideoPusher"," cameraRotation:"+cameraRotation);

                    if(SelroBexCore.videoEnable){
                        // Rotation 0 or 180 builds a landscape encoder with the longer side as
                        // width. Example: a big size of 480x640 gives a 640x480 encoder at
                        // rotation 0 and a 480x640 encoder at rotation 90.
                        if(cameraRotation %180 ==0) {
                            hardEncoder = new StarHardEncoder(Math.max(SelroBexCore.bigVideoW, SelroBexCore.bigVideoH), Math.min(SelroBexCore.bigVideoW, SelroBexCore.bigVideoH), fpsBig, bitrateBig * 1000, SelroBexCore.gopBig);
                        }else{
                            hardEncoder = new StarHardEncoder(Math.min(SelroBexCore.bigVideoW, SelroBexCore.bigVideoH), Math.max(SelroBexCore.bigVideoW, SelroBexCore.bigVideoH), fpsBig, bitrateBig * 1000, SelroBexCore.gopBig);
                        }
                    }
                }
            }catch (Exception e) {
                e.printStackTrace();
                StarLog.e(TEXTTAG, "HardEncoderBig error need stop!" + e.getMessage());
                SelroBexCore.setHardEncode(false);
                if(hardEncoder!=null){
                    hardEncoder.stop();
                    hardEncoder = null;
                }
                if(hardDecoder!=null){
                    hardDecoder.stop();
                    hardDecoder = null;
                }
            }
        }
    }

    /**
     * Reports isRecording rather than isWorking, so it returns false while paused even though the
     * threads keep running.
     */
    @Override
    public boolean isWorking() {
        return isRecording.get();
    }

    /**
     * shareObject is set only by start(), so before that call the camera manager receives null.
     * Threads keep running while paused.
     */
    @Override
    public void pause() {
        StarLog.d(TEXTTAG,"pause!!!!!!!");
        isRecording.set(false);
        if(this.mediaType == XHConstants.XHRtcMediaTypeEnum.STAR_RTC_MEDIA_TYPE_VIDEO_ONLY
                ||this.mediaType == XHConstants.XHRtcMediaTypeEnum.STAR_RTC_MEDIA_TYPE_VIDEO_AND_AUDIO) {
            StarCameraManager.getInstance().pauseCamera(shareObject);
        }
    }

    @Override
    @SuppressLint("NewApi")
    public void resume() {
        StarLog.d(TEXTTAG,"resume!!!!!!!");
        isRecording.set(true);
        if(this.mediaType == XHConstants.XHRtcMediaTypeEnum.STAR_RTC_MEDIA_TYPE_VIDEO_ONLY
                ||this.mediaType == XHConstants.XHRtcMediaTypeEnum.STAR_RTC_MEDIA_TYPE_VIDEO_AND_AUDIO) {
            StarCameraManager.getInstance().resumeCamera(shareObject);
        }
    }

    /**
     * The flags are set before any thread starts, so each worker's first isWorking check passes.
     */
    @Override
    public void start() {
        StarLog.d(TEXTTAG,"start!!!!!!!");
        isWorking.set(true);
        isRecording.set(true);

        startCodecAndPushThread();
    }

    /**
     * Releases the shared queues, encoders and decoders, flags the frame buffers for dropping,
     * stops the camera and timer, and ends the native publisher. Worker threads call this when
     * they see isWorking false, and the hasStoped guard turns those later calls into no-ops.
     */
    @SuppressLint("NewApi")
    @Override
    public void stop() {
        StarLog.d(TEXTTAG,"stop !!!!!!!");
        StarLog.d(TEXTTAG,"hasStoped !!!!!!!"+hasStoped);
        // A second call returns at once. This covers both a user call and the calls made by
        // exiting worker threads.
        if(hasStoped.get()){
            return;
        }
        hasStoped.set(true);
        if(isRecording.get()){
            isRecording.set(false);
        }

        // Released before the encoders are stopped. Worker loops end either on a false isWorking
        // or on an empty array from a take.
        if(shareObject != null){
            shareObject.release();
            StarLog.d(TEXTTAG,"stop shareObject");
        }

        if(hardEncoder != null){
            hardEncoder.stop();
            hardEncoder = null;
            StarLog.d(TEXTTAG,"stop hardEncoder");
        }
        if(hardEncoderSmall != null){
            hardEncoderSmall.stop();
            hardEncoderSmall = null;
            StarLog.d(TEXTTAG,"stop hardEncoderSmall");
        }

        if(hardDecoder != null){
            hardDecoder.stop();
            hardDecoder = null;
            StarLog.d(TEXTTAG,"stop hardDecoder");
        }
        if(hardDecoderSmall != null){
            hardDecoderSmall.stop();
            hardDecoderSmall = null;
            StarLog.d(TEXTTAG,"stop hardDecoderSmall");
        }

        // Read by VideoCodecThread after its current conversion, which then drops its local
        // buffers. The next frame returns at the both-null check.
        arrNeedDestory = true;
        // Cleared only after the teardown, so each loop sees it on its next pass and exits.
        isWorking.set(false);
        if(this.mediaType == XHConstants.XHRtcMediaTypeEnum.STAR_RTC_MEDIA_TYPE_VIDEO_ONLY
                ||this.mediaType == XHConstants.XHRtcMediaTypeEnum.STAR_RTC_MEDIA_TYPE_VIDEO_AND_AUDIO) {
            StarCameraManager.getInstance().stopCamera(shareObject);
            StarLog.d(TEXTTAG,"stop stopCamera");
        }
        if(fpsTimer !=null){
            StarLog.d(TEXTTAG,"stop fpsTimer");
            fpsTimer.cancel();
        }
        // The first argument is always 0 here. oid names which publisher the native side stops.
        SelroBexCore.getInstance().stopPublisher(0,oid);
        StarLog.d(TEXTTAG,"stop OK");
    }

    /**
     * Called only by start(). It builds the shared object, configures and opens the camera for
     * video types, and starts the frame loop. The publisher is then initialised on a separate
     * thread for hardware encoding, or directly for software encoding.
     */
    private void startCodecAndPushThread(){
        shareObject = new EncodeShareObject();

        if(this.mediaType == XHConstants.XHRtcMediaTypeEnum.STAR_RTC_MEDIA_TYPE_VIDEO_ONLY
                ||this.mediaType == XHConstants.XHRtcMediaTypeEnum.STAR_RTC_MEDIA_TYPE_VIDEO_AND_AUDIO) {
            if (SelroBexCore.videoEnable) {
                StarLog.d(TEXTTAG, "VideoCodecThread start!");

                StarCameraConfig starCameraConfig = new StarCameraConfig();
                starCameraConfig.width = SelroBexCore.cameraPreviewW;
                starCameraConfig.height = SelroBexCore.cameraPreviewH;
                starCameraConfig.previewFrameRate = SelroBexCore.cameraPreviewFramrate;
                // Integer milliseconds between frames. Example: fpsBig 15 gives 66 and fpsBig 30
                // gives 33. A value of 0 throws ArithmeticException.
                starCameraConfig.frameInterval = 1000 / fpsBig;
                StarCameraManager.getInstance().initCamera(theContext, shareObject, starCameraConfig,SelroBexCore.ctrlFps);

                // Started after initCamera(), so the camera is already delivering frames into
                // shareObject when the loop first blocks on it.
                new Thread(new VideoCodecThread(shareObject)).start();

            }
        }

        // The hardware path needs the SPS/PPS headers, so InitThread passes them together with the
        // encoder threads. The software path passes null headers with zero lengths, and a rotation
        // only for video types.
        if(SelroBexCore.isHardEncode()){
            new Thread(new InitThread(shareObject)).start();
        }else{
            int rotate = 0;
            if(this.mediaType == XHConstants.XHRtcMediaTypeEnum.STAR_RTC_MEDIA_TYPE_VIDEO_ONLY
                    ||this.mediaType == XHConstants.XHRtcMediaTypeEnum.STAR_RTC_MEDIA_TYPE_VIDEO_AND_AUDIO){
                rotate = StarCameraManager.getInstance().getCameraRotation(theContext);
            }
            SelroBexCore.getInstance().initPublisher(audioConfig,  null, 0, null, 0, null, 0, null, 0,  pusherType, rotate,oid);
        }
    }
    /**
     * Incremented once per converted frame by VideoCodecThread and zeroed each second by the
     * timer.
     */
    int cameraCount =0;
    /**
     * Incremented per NAL unit pushed by MediaCodecOutputThread. The timer may raise it by 50
     * before reporting it.
     */
    int fpsCount =0;
    /**
     * Stays -1 until init() copies recOid into it.
     */
    private int oid = -1;
    /**
     * Runs the per-frame pipeline. It takes a camera frame, converts it to NV12 at the big and
     * small sizes, uploads previews, and then queues or pushes the frame. With a video source
     * callback it instead converts only the big frame, passes it through the callback, and derives
     * the small frame from the result.
     */
    class VideoCodecThread implements Runnable{
        private EncodeShareObject shareObject;
        public VideoCodecThread(EncodeShareObject shareObject){
            this.shareObject = shareObject;
        }
        @Override
        @SuppressLint("NewApi")
        public void run() {

            byte[] rawBufferSmall=null;
            byte[] rawBufferBig=null;

            // NV12 uses 1.5 bytes per pixel. Example: 640x480 gives 640*480*3/2 = 460800 bytes. A
            // zero dimension leaves that buffer null.
            if(SelroBexCore.smallVideoH != 0 && SelroBexCore.smallVideoW != 0) {
                rawBufferSmall = new byte[SelroBexCore.smallVideoH * SelroBexCore.smallVideoW * 3 / 2];
            }
            if(SelroBexCore.bigVideoH != 0 && SelroBexCore.bigVideoW !=0) {
                rawBufferBig = new byte[SelroBexCore.bigVideoH * SelroBexCore.bigVideoW * 3 / 2];
            }
            long id = 0;
            // Fetched once, so the choice between the direct path and the callback path holds for
            // the whole life of this thread.
            XHVideoSourceCallback videoSourceCallback = XHVideoSourceManager.getInstance().getVideoSourceCallback();

            while (true) {
                if(!isWorking.get()){
                    stop();
                    break;
                }
                StarLog.v(TEXTTAG,"takeWaitRotationData!");
                // Blocks until the camera delivers a frame. An empty NV21 array on the next line
                // acts as the end signal.
                EncodeShareObject.WaitRotationData data = shareObject.takeWaitRotationData();
                if(data.getNv21Data().length==0){
                    break;
                }
                // Both buffers are null when both configured sizes are zero, or after
                // arrNeedDestory has dropped them. Returning here skips the stop() call.
                if(rawBufferSmall == null && rawBufferBig == null){
                    return;
                }
                // One index is taken per frame and queued beside that frame, so the encoder output
                // can carry it.
                int outId = shareObject.takeFrameIndex();
                // Read again on every frame, so a device turn changes the output orientation from
                // the next frame on.
                int rotation = StarCameraManager.getInstance().getCameraRotation(theContext);
                StarLog.d(TEXTTAG,"VideoCodecThread rotation "+rotation);
                int isFront = StarCameraManager.getInstance().getMirror();

                // Missing planes are passed as size 0, so the native converter is told which
                // buffers it received.
                int inNv21Size = data.getNv21Data()==null?0:data.getNv21Data().length;
                int inUSize = data.getUData()==null?0:data.getUData().length;
                int inVSize = data.getVData()==null?0:data.getVData().length;
                int formatType = 0;
                // formatType tells the native converter how the chroma is laid out. It is 0 for a
                // single packed NV21 buffer without separate planes. It is 1 when the U plane is
                // smaller than 3/8 of the first buffer. Otherwise it is 2. Example: a first buffer
                // of 345600 bytes gives a threshold of 129600. A U plane of 86400 then gives 1,
                // and a U plane of 172800 gives 2.
                if(data.getNv21Data()!=null && data.getUData()==null && data.getVData()==null){
                    formatType = 0;
                }else if(inNv21Size*3/8 > inUSize){
                    formatType = 1;
                }else{
                    formatType = 2;
                }

                // Counted before the path split, so frames on both paths reach the timer's capture
                // total.
                cameraCount++;
                if(videoSourceCallback ==null) {

                    StarLog.v("rotateAndCropVideoRawoNV12", StarCameraManager.getInstance().getConfig().width +
                                    " " + StarCameraManager.getInstance().getConfig().height +
                                    " " + rawBufferBig.length +
                                    " " + rawBufferSmall +
                                    " " + formatType +
                                    " " + data.getNv21Data() +
                                    " " + inNv21Size +
                                    " " + data.getUData() +
                                    " " + inUSize +
                                    " " + data.getVData() +
                                    " " + inVSize +
                                    " " + starCropTypeEnum.ordinal() +
                                    " " + rotation +
                                    " " + isFront);

                    // Fills rawBufferBig and rawBufferSmall in place from the camera planes. The
                    // crop type travels as its enum ordinal, and the rotation and mirror flag are
                    // applied here.
                    SelroBexCore.getInstance().rotateAndCropVideoRawToNV12(
                            StarCameraManager.getInstance().getConfig().width,
                            StarCameraManager.getInstance().getConfig().height,
                            rawBufferBig,
                            rawBufferSmall,
                            formatType,
                            data.getNv21Data(), inNv21Size,
                            data.getUData(), inUSize,
                            data.getVData(), inVSize, starCropTypeEnum.ordinal(), rotation, isFront);
                    // When stop() has flagged, the local buffers are dropped. This frame still
                    // uses the field's last buffer, and the next frame returns at the both-null
                    // check.
                    if(arrNeedDestory){
                        arrNeedDestory = false;
                        rawBufferSmall = null;
                        rawBufferBig = null;
                    }
                    if(rawBufferBig!=null){
                        rotationDataNV12 = rawBufferBig;
                    }
                    // The listed *_SMALL_NONE crop types have no small stream. For them the small
                    // reference is cleared, so nothing small is previewed or pushed.
                    if (XHConstants.XHCropTypeEnum.STAR_VIDEO_CONFIG_176BW_320BH_SMALL_NONE != starCropTypeEnum
                            && XHConstants.XHCropTypeEnum.STAR_VIDEO_CONFIG_240BW_320BH_SMALL_NONE != starCropTypeEnum
                            && XHConstants.XHCropTypeEnum.STAR_VIDEO_CONFIG_480BW_480BH_SMALL_NONE != starCropTypeEnum
                            && XHConstants.XHCropTypeEnum.STAR_VIDEO_CONFIG_360BW_640BH_SMALL_NONE != starCropTypeEnum
                            && XHConstants.XHCropTypeEnum.STAR_VIDEO_CONFIG_480BW_640BH_SMALL_NONE != starCropTypeEnum
                            && XHConstants.XHCropTypeEnum.STAR_VIDEO_CONFIG_640BW_640BH_SMALL_NONE != starCropTypeEnum
                            && XHConstants.XHCropTypeEnum.STAR_VIDEO_CONFIG_720BW_1280BH_SMALL_NONE != starCropTypeEnum
                            && XHConstants.XHCropTypeEnum.STAR_VIDEO_CONFIG_1080BW_1920BH_SMALL_NONE != starCropTypeEnum
                            && XHConstants.XHCropTypeEnum.STAR_VIDEO_CONFIG_BIG_NOCROP_SMALL_NONE != starCropTypeEnum
                            ) {
                        rotationDataNV12Small = rawBufferSmall;
                    }else{
                        rotationDataNV12Small = null;
                    }

                    // Preview sizes follow the rotation. At 0 or 180 the longer side is the width,
                    // otherwise the height. Example: a big size of 480x640 at rotation 90 uploads
                    // as 480 wide and 640 high. The first argument is 1 for big and 0 for small.
                    if (rotationDataNV12 != null) {
                        StarLog.v(TEXTTAG+"INSERT_VIDEO", "rotation " + rotation+" size " + SelroBexCore.bigVideoW + "x" + SelroBexCore.bigVideoH + " upload preView" + rotationDataNV12.length);
                        if (rotation == 0 || rotation == 180) {
                            SelroBexCore.getInstance().uploadPreview(1, Math.max(SelroBexCore.bigVideoW, SelroBexCore.bigVideoH), Math.min(SelroBexCore.bigVideoW, SelroBexCore.bigVideoH), rotationDataNV12,oid);
                            if (rotationDataNV12Small != null) {
                                SelroBexCore.getInstance().uploadPreview(0, Math.max(SelroBexCore.smallVideoW, SelroBexCore.smallVideoH), Math.min(SelroBexCore.smallVideoW, SelroBexCore.smallVideoH), rotationDataNV12Small,oid);
                                StarLog.v(TEXTTAG+"INSERT_VIDEO", "upload preViewSmall" + rotationDataNV12Small.length);
                            }
                        } else {
                            SelroBexCore.getInstance().uploadPreview(1, Math.min(SelroBexCore.bigVideoW, SelroBexCore.bigVideoH), Math.max(SelroBexCore.bigVideoW, SelroBexCore.bigVideoH), rotationDataNV12,oid);
                            if (rotationDataNV12Small != null) {
                                SelroBexCore.getInstance().uploadPreview(0, Math.min(SelroBexCore.smallVideoW, SelroBexCore.smallVideoH), Math.max(SelroBexCore.smallVideoW, SelroBexCore.smallVideoH), rotationDataNV12Small,oid);
                                StarLog.v(TEXTTAG+"INSERT_VIDEO", "upload preViewSmall" + rotationDataNV12Small.length);
                            }
                        }
                        // Preview-only recorders and paused recorders stop here, after the preview
                        // upload.
                        if (!pusherType.equals("PUSHER_TYPE_PREVIEW") && isRecording.get()) {
                            // With hardware encoding the big frame is cloned into the encode
                            // queue, because rawBufferBig is overwritten by the next conversion.
                            // For non-VOIP types the small frame is still pushed raw, since no
                            // small encoder is fed.
                            if (SelroBexCore.isHardEncode()) {
                                if(pusherType.equals("PUSHER_TYPE_VOIP")||pusherType.equals("PUSHER_TYPE_VOIP_P2P")){
                                    if(rotationDataNV12 != null){
                                        shareObject.putEncodeIndex(outId);
                                        shareObject.putEncodeData(rotationDataNV12.clone());
                                    }
                                }else{
                                    if(rotationDataNV12 != null){
                                        shareObject.putEncodeIndex(outId);
                                        shareObject.putEncodeData(rotationDataNV12.clone());
                                    }
                                    if(rotationDataNV12Small == null){
                                        continue;
                                    }
                                    StarLog.v(TEXTTAG+"INSERT_VIDEO", "upload pushVideoRawSmall" + rotationDataNV12Small.length);
                                    SelroBexCore.getInstance().pushVideoRaw(false, rotationDataNV12Small, rotationDataNV12Small.length, oid);
                                }

                            } else {
                                // Software path. The big frame goes out raw with the flag true,
                                // and the small frame goes out with false only for non-VOIP types.
                                // Empty or null buffers are skipped.
                                if (null!=rotationDataNV12 && rotationDataNV12.length!=0) {
                                    StarLog.v(TEXTTAG+"INSERT_VIDEO", "upload pushVideoRaw" + rotationDataNV12.length+" oid="+oid);
                                    SelroBexCore.getInstance().pushVideoRaw(true, rotationDataNV12, rotationDataNV12.length, oid);
                                }

                                if(!pusherType.equals("PUSHER_TYPE_VOIP")&&!pusherType.equals("PUSHER_TYPE_VOIP_P2P")) {
                                    if (null!=rotationDataNV12Small && rotationDataNV12Small.length!=0) {
                                        StarLog.v(TEXTTAG+"INSERT_VIDEO", "upload pushVideoRawSmall" + rotationDataNV12Small.length+" oid="+oid);
                                        SelroBexCore.getInstance().pushVideoRaw(false, rotationDataNV12Small, rotationDataNV12Small.length, oid);
                                    }
                                }
                            }
                        }
                    }
                }else{
                    // Callback path. Only the big frame is converted here, and the callback's
                    // result replaces it for preview and publishing.
                    StarLog.v(TEXTTAG+"rotateAndCropToNV12", StarCameraManager.getInstance().getConfig().width +
                            " " + StarCameraManager.getInstance().getConfig().height +
                            " " + rawBufferBig.length +
                            " " + formatType +
                            " " + data.getNv21Data() +
                            " " + inNv21Size +
                            " " + data.getUData() +
                            " " + inUSize +
                            " " + data.getVData() +
                            " " + inVSize +
                            " " + starCropTypeEnum.ordinal() +
                            " " + rotation +
                            " " + isFront);

                    SelroBexCore.getInstance().rotateAndCropToNV12(
                            StarCameraManager.getInstance().getConfig().width,
                            StarCameraManager.getInstance().getConfig().height,
                            rawBufferBig,
                            formatType,
                            data.getNv21Data(), inNv21Size,
                            data.getUData(), inUSize,
                            data.getVData(), inVSize, starCropTypeEnum.ordinal(), rotation, isFront);
                    // Width and height follow the same rule as the preview, so the callback
                    // receives the oriented dimensions.
                    if(rawBufferBig != null){
                        StarVideoData starVideoData = new StarVideoData();
                        starVideoData.setIndex(id++);
                        starVideoData.setData(rawBufferBig);
                        starVideoData.setDataLength(rawBufferBig.length);
                        if (rotation == 0 || rotation == 180){
                            starVideoData.setWidth(Math.max(SelroBexCore.bigVideoW, SelroBexCore.bigVideoH));
                            starVideoData.setHeight(Math.min(SelroBexCore.bigVideoW, SelroBexCore.bigVideoH));
                        }else{
                            starVideoData.setWidth(Math.min(SelroBexCore.bigVideoW, SelroBexCore.bigVideoH));
                            starVideoData.setHeight(Math.max(SelroBexCore.bigVideoW, SelroBexCore.bigVideoH));
                        }
                        // A result with null or empty data drops this frame, and the loop moves on
                        // to the next camera frame.
                        StarVideoData backData = videoSourceCallback.onVideoFrame(starVideoData);
                        if(backData.getData() == null || backData.getData().length==0){
                            StarLog.d(TEXTTAG,"BeautyProcessThread Data=null!");
                            continue;
                        }
                        id++;
                        byte[] processedData = backData.getData();
                        if(processedData != null && processedData.length > 0){
                            if (rotation == 0 || rotation == 180){
                                SelroBexCore.getInstance().uploadPreview(1, Math.max(SelroBexCore.bigVideoW, SelroBexCore.bigVideoH), Math.min(SelroBexCore.bigVideoW, SelroBexCore.bigVideoH), processedData,oid);
                                StarLog.v(TEXTTAG+"INSERT_VIDEO"+"_Beauty", "big rotation "+rotation+" size "+Math.max(SelroBexCore.bigVideoW, SelroBexCore.bigVideoH) +"x" + Math.min(SelroBexCore.bigVideoW, SelroBexCore.bigVideoH) + " upload preView" + processedData.length);
                            }else{
                                SelroBexCore.getInstance().uploadPreview(1, Math.min(SelroBexCore.bigVideoW, SelroBexCore.bigVideoH), Math.max(SelroBexCore.bigVideoW, SelroBexCore.bigVideoH), processedData,oid);
                                StarLog.v(TEXTTAG+"INSERT_VIDEO"+"_Beauty", "big rotation "+rotation+" size "+Math.min(SelroBexCore.bigVideoW, SelroBexCore.bigVideoH)  +"x" + Math.max(SelroBexCore.bigVideoW, SelroBexCore.bigVideoH) + " upload preView" + processedData.length);
                            }

                            if (!pusherType.equals("PUSHER_TYPE_PREVIEW") && isRecording.get()) {
                                if (SelroBexCore.isHardEncode()) {
                                    if(pusherType.equals("PUSHER_TYPE_VOIP")||pusherType.equals("PUSHER_TYPE_VOIP_P2P")){
                                        if(processedData != null){
                                            // processedData is queued as it came from the
                                            // callback, without a clone, and its index is the
                                            // frame counter cast to int.
                                            shareObject.putEncodeIndex((int) id);
                                            shareObject.putEncodeData(processedData);
                                        }
                                    }else{
                                        if(processedData != null){
                                            shareObject.putEncodeIndex((int) id);
                                            shareObject.putEncodeData(processedData);
                                        }
                                    }

                                } else {
                                    StarLog.v(TEXTTAG+"INSERT_VIDEO"+"_Beauty", "upload pushVideoRaw" + processedData.length);
                                    SelroBexCore.getInstance().pushVideoRaw(true, processedData, processedData.length, oid);
                                }
                            }
                        }

                        // The same crop-type check as on the direct path decides whether a small
                        // frame is derived from the processed big frame.
                        if (XHConstants.XHCropTypeEnum.STAR_VIDEO_CONFIG_176BW_320BH_SMALL_NONE != starCropTypeEnum
                                && XHConstants.XHCropTypeEnum.STAR_VIDEO_CONFIG_240BW_320BH_SMALL_NONE != starCropTypeEnum
                                && XHConstants.XHCropTypeEnum.STAR_VIDEO_CONFIG_480BW_480BH_SMALL_NONE != starCropTypeEnum
                                && XHConstants.XHCropTypeEnum.STAR_VIDEO_CONFIG_360BW_640BH_SMALL_NONE != starCropTypeEnum
                                && XHConstants.XHCropTypeEnum.STAR_VIDEO_CONFIG_480BW_640BH_SMALL_NONE != starCropTypeEnum
                                && XHConstants.XHCropTypeEnum.STAR_VIDEO_CONFIG_640BW_640BH_SMALL_NONE != starCropTypeEnum
                                && XHConstants.XHCropTypeEnum.STAR_VIDEO_CONFIG_720BW_1280BH_SMALL_NONE != starCropTypeEnum
                                && XHConstants.XHCropTypeEnum.STAR_VIDEO_CONFIG_1080BW_1920BH_SMALL_NONE != starCropTypeEnum
                                && XHConstants.XHCropTypeEnum.STAR_VIDEO_CONFIG_BIG_NOCROP_SMALL_NONE != starCropTypeEnum
                                ) {
                            // A new small buffer is allocated for each frame on this path. It
                            // replaces the one from the thread's start.
                            rawBufferSmall = new byte[SelroBexCore.smallVideoW * SelroBexCore.smallVideoH * 3 / 2];
                            // outW and outH describe the processed big frame, which is the source
                            // size for the resize.
                            int outW = 0;
                            int outH = 0;
                            if (rotation == 0 || rotation == 180){
                                outW = Math.max(SelroBexCore.bigVideoW, SelroBexCore.bigVideoH);
                                outH = Math.min(SelroBexCore.bigVideoW, SelroBexCore.bigVideoH);
                            }else{
                                outW = Math.min(SelroBexCore.bigVideoW, SelroBexCore.bigVideoH);
                                outH = Math.max(SelroBexCore.bigVideoW, SelroBexCore.bigVideoH);
                            }
                            StarLog.v(TEXTTAG+"resizeToSmall", rawBufferSmall.length + " " + outW + " " + outH + " " + processedData.length + " " + starCropTypeEnum.ordinal() + " " + rotation);
                            // Scales processedData down into rawBufferSmall, using the crop
                            // ordinal and rotation to pick the target layout.
                            SelroBexCore.getInstance().resizeToSmall(rawBufferSmall, outW, outH, processedData, processedData.length, starCropTypeEnum.ordinal(), rotation);

                            if(rawBufferSmall != null && rawBufferSmall.length > 0){

                                if(rotation == 0 || rotation == 180){
                                    SelroBexCore.getInstance().uploadPreview(0, Math.max(SelroBexCore.smallVideoW, SelroBexCore.smallVideoH), Math.min(SelroBexCore.smallVideoW, SelroBexCore.smallVideoH), rawBufferSmall,oid);
                                    StarLog.v(TEXTTAG+"INSERT_VIDEO"+"_Beauty", "small rotation "+rotation+" size "+Math.max(SelroBexCore.smallVideoW, SelroBexCore.smallVideoH) +"x" + Math.min(SelroBexCore.smallVideoW, SelroBexCore.smallVideoH) + " upload preView" + rawBufferSmall.length);
                                }else {
                                    SelroBexCore.getInstance().uploadPreview(0, Math.min(SelroBexCore.smallVideoW, SelroBexCore.smallVideoH), Math.max(SelroBexCore.smallVideoW, SelroBexCore.smallVideoH), rawBufferSmall,oid);
                                    StarLog.v(TEXTTAG+"INSERT_VIDEO"+"_Beauty", "small rotation "+rotation+" size "+Math.min(SelroBexCore.smallVideoW, SelroBexCore.smallVideoH)  +"x" + Math.max(SelroBexCore.smallVideoW, SelroBexCore.smallVideoH) + " upload preView" + rawBufferSmall.length);
                                }
                                // The small frame is pushed raw with the flag false in both
                                // encoding modes, and never for the VOIP types.
                                if (!pusherType.equals("PUSHER_TYPE_PREVIEW") && isRecording.get()) {

                                    if (SelroBexCore.isHardEncode()) {
                                        if(!pusherType.equals("PUSHER_TYPE_VOIP")&&!pusherType.equals("PUSHER_TYPE_VOIP_P2P")){
                                            SelroBexCore.getInstance().pushVideoRaw(false, rawBufferSmall, rawBufferSmall.length, oid);
                                        }
                                    } else {
                                        if(!pusherType.equals("PUSHER_TYPE_VOIP")&&!pusherType.equals("PUSHER_TYPE_VOIP_P2P")) {
                                            SelroBexCore.getInstance().pushVideoRaw(false, rawBufferSmall, rawBufferSmall.length, oid);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            StarLog.d(TEXTTAG,"VideoCodecThread need stop!");
        }
    }
    /**
     * Set by stop() and read, then cleared, by VideoCodecThread after each conversion on the
     * direct path.
     */
    private boolean arrNeedDestory = false;


    /**
     * Runs only on the hardware path. It starts the big encoder's input and output threads for
     * video media types. It then calls initPublisher with the SPS/PPS that match the encoder's
     * orientation, and leaves the small header slots null with length 0. The encoder threads use
     * the outer shareObject field.
     */
    class InitThread implements Runnable{
        private EncodeShareObject shareObject;
        public InitThread(EncodeShareObject shareObject){
            this.shareObject = shareObject;
        }
        @Override
        public void run() {
            if(SelroBexCore.isHardEncode()) {

                if( (mediaType == XHConstants.XHRtcMediaTypeEnum.STAR_RTC_MEDIA_TYPE_VIDEO_ONLY
                        ||mediaType == XHConstants.XHRtcMediaTypeEnum.STAR_RTC_MEDIA_TYPE_VIDEO_AND_AUDIO)
                        &&SelroBexCore.videoEnable) {
                    new Thread(new MediaCodecInputThread(XHCameraRecorder.this.shareObject)).start();
                    new Thread(new MediaCodecOutputThread(XHCameraRecorder.this.shareObject)).start();
                }

                byte[] bigSps;
                byte[] bigPps;
                int rotate = 0;
                // Uses the rotation stored by init(), the same value that set the encoder's width
                // and height order. Example: 90 selects the portrait headers for a portrait
                // encoder.
                if(cameraRotation %180 ==0){
                    bigSps = SelroBexCore.spsLandscape;
                    bigPps = SelroBexCore.ppsLandscape;
                }else{
                    bigSps = SelroBexCore.spsPortrait;
                    bigPps = SelroBexCore.ppsPortrait;
                }
                if(mediaType == XHConstants.XHRtcMediaTypeEnum.STAR_RTC_MEDIA_TYPE_VIDEO_ONLY
                        ||mediaType == XHConstants.XHRtcMediaTypeEnum.STAR_RTC_MEDIA_TYPE_VIDEO_AND_AUDIO){
                    // A fresh rotation is read here for the publisher. Audio-only recorders pass
                    // 0.
                    rotate = StarCameraManager.getInstance().getCameraRotation(theContext);
                }

                SelroBexCore.getInstance().initPublisher(audioConfig, bigSps, bigSps.length, bigPps, bigPps.length, null, 0, null, 0,  pusherType, rotate,oid);
            }
        }
    }

    /**
     * Moves queued frames into the big hardware encoder. Data and index come from separate queues
     * and stay paired because VideoCodecThread puts one of each per frame.
     */
    class MediaCodecInputThread implements Runnable {
        private EncodeShareObject shareObject;
        public MediaCodecInputThread(EncodeShareObject shareObject){
            this.shareObject = shareObject;
        }
        @Override
        public void run() {
            StarLog.d(TEXTTAG,"MediaCodecInputThread start!");
            while (true) {
                if(!isWorking.get()){
                    StarLog.d(TEXTTAG,"MediaCodecInputThread need stop!");
                    stop();
                    break;
                }
                // Blocks until a frame is queued. The index taken next belongs to this frame.
                byte[] rawData = shareObject.takeEncodeData();
                int inId = shareObject.takeEncodeIndex();

                // The field is read once, since stop() may null it from another thread.
                StarHardEncoder encoder = hardEncoder;
                if(encoder!=null) {
                    encoder.encodeFrame(rawData, inId);
                }
                // The data is passed to the encoder before the empty-array check. An empty end
                // marker therefore reaches encodeFrame() once before the loop exits.
                if(rawData.length==0){
                    StarLog.d(TEXTTAG,"MediaCodecInputThread need stop!");
                    break;
                }
            }
            StarLog.d(TEXTTAG,"MediaCodecInputThread stop!!!!");
        }
    }
    /**
     * Drains the big encoder. It pairs each encoded chunk with its frame index, optionally decodes
     * it locally, pushes it as NAL data, and counts it for the frame-rate timer.
     */
    class MediaCodecOutputThread implements Runnable{
        private EncodeShareObject shareObject;
        public MediaCodecOutputThread(EncodeShareObject shareObject){
            this.shareObject = shareObject;
        }
        @Override
        public void run() {
            StarLog.d(TEXTTAG,"MediaCodecOutputThread start!");
            int index = 0;
            while (true) {
                if(!isWorking.get()){
                    StarLog.d(TEXTTAG,"MediaCodecOutputThread need stop!");
                    stop();
                    break;
                }
                // Without a hardware encoder there is nothing to drain, so the thread ends at
                // once. The field is read once, since stop() may null it from another thread.
                StarHardEncoder encoder = hardEncoder;
                if(encoder==null){
                    break;
                }
                // Blocks until the encoder produces output. An empty array ends the thread.
                byte[] encodedData = encoder.takeEncodedData();
                if(encodedData.length==0){
                    StarLog.d(TEXTTAG,"MediaCodecOutputThread need stop!");
                    break;
                }
                try {
                    // If interrupted, the index from the previous chunk is reused for this one.
                    index = (int)encoder.frameIndexQueue.take();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if(SelroBexCore.hardDecode) {

                    if(hardDecoder !=null) {
                        hardDecoder.decode(encodedData, index);
                    }
                }
                if (encodedData.length > 0) {
                    // Counted only for the big stream. The timer compares this with cameraCount.
                    fpsCount++;
                    StarLog.v("INSERT_VIDEO", "upload naluData , dataLen=" + encodedData.length);
                    SelroBexCore.getInstance().pushNaluData(encodedData, oid);
                }
            }
            StarLog.d(TEXTTAG,"MediaCodecOutputThread  stop!!!!");
        }
    }


    /**
     * Mirrors MediaCodecInputThread for hardEncoderSmall. It reads the small queues and takes the
     * data before the index, and an empty array ends the loop before any encode.
     */
    class SmallMediaCodecInputThread implements Runnable{
        private EncodeShareObject shareObject;
        public SmallMediaCodecInputThread(EncodeShareObject shareObject){
            this.shareObject = shareObject;
        }
        @Override
        public void run() {
            while (true) {
                if(!isWorking.get()){
                    StarLog.d(TEXTTAG,"SmallMediaCodecInputThread need stop!");
                    stop();
                    break;
                }
                byte[] rawData = shareObject.takeSmallEncodeData();
                if(rawData.length==0){
                    StarLog.d(TEXTTAG,"SmallMediaCodecInputThread need stop!");
                    break;
                }
                int inId = shareObject.takeSmallEncodeIndex();
                hardEncoderSmall.encodeFrame(rawData, inId);
            }
            StarLog.d(TEXTTAG,"SmallMediaCodecInputThread stop!!!!");

        }
    }


    /**
     * Mirrors MediaCodecOutputThread for hardEncoderSmall. It pushes the small stream's NAL units
     * under the same oid, and it does not add to fpsCount.
     */
    class SmallMediaCodecOutputThread implements Runnable{
        private EncodeShareObject shareObject;
        public SmallMediaCodecOutputThread(EncodeShareObject shareObject){
            this.shareObject = shareObject;
        }
        @Override
        public void run() {
            int index = 0;
            while (true) {
                if(!isWorking.get()){
                    StarLog.d(TEXTTAG,"SmallMediaCodecOutputThread need stop!");
                    stop();
                    break;
                }
                // Blocks until the small encoder has output. An empty array ends the thread.
                byte[] encodedData = hardEncoderSmall.takeEncodedData();
                if(encodedData.length==0){
                    StarLog.d(TEXTTAG,"SmallMediaCodecOutputThread need stop!");
                    break;
                }
                try {
                    index = (int)hardEncoderSmall.frameIndexQueue.take();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Decodes the small output locally only when the core hardDecode flag is on.
                if (SelroBexCore.hardDecode) {

                   hardDecoderSmall.decode(encodedData, index);

                }
                if (encodedData.length > 0) {
                    StarLog.v("INSERT_VIDEO", "upload naluDataSmall , dataLen=" + encodedData.length);
                    SelroBexCore.getInstance().pushNaluData(encodedData,oid);
                }

            }
            StarLog.d(TEXTTAG,"SmallMediaCodecOutputThread  stop!!!!");

        }
    }
}
