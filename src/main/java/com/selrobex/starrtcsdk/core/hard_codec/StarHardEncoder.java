/*
 * Wraps an Android MediaCodec video encoder that takes raw YUV 4:2:0 frames and hands back encoded
 * buffers through a blocking queue, with a leading 00 00 00 01 start code added where the codec
 * leaves it out. The constructor that takes a callback primes the codec synchronously to capture
 * its config buffer and split out the SPS and PPS units. The other constructor starts a background
 * output thread that drains the codec, probes whether its output carries start codes, and queues
 * data for takeEncodedData. encodeFrame feeds input on the caller's thread while that output
 * thread runs. resetEncodeConfig and stop block until both sides have posted an idle token on
 * stopSignals before tearing the codec down. A reset builds a fresh codec and a new output thread
 * tagged with a higher generation number.
 */
package com.selrobex.starrtcsdk.core.hard_codec;

import android.annotation.SuppressLint;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;

import com.selrobex.starrtcsdk.core.SelroBexCore;
import com.selrobex.starrtcsdk.core.im.callback.IStarCallback;
import com.selrobex.starrtcsdk.core.utils.StarLog;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import static android.media.MediaCodec.CONFIGURE_FLAG_ENCODE;
import static android.media.MediaCodec.INFO_OUTPUT_FORMAT_CHANGED;
import static android.media.MediaFormat.KEY_BIT_RATE;
import static android.media.MediaFormat.KEY_COLOR_FORMAT;
import static android.media.MediaFormat.KEY_FRAME_RATE;
import static android.media.MediaFormat.KEY_I_FRAME_INTERVAL;

/**
 * The constructor used picks the mode: the priming constructor never starts an output thread, so
 * its takeEncodedData only returns once stop posts the end marker.
 */
public class StarHardEncoder {
    /**
     * Frame size, kept so resetEncodeConfig can build the format for a replacement codec.
     */
    private int width;
    private int height;
    /**
     * Current targets; resetEncodeConfig compares a clamped request against them and skips
     * reconfiguration when both already match.
     */
    private int bitrate;
    /**
     * Key frame interval in seconds, the unit of MediaFormat.KEY_I_FRAME_INTERVAL; replaced by 1
     * in low-frame-rate mode.
     */
    private int keyFrameInterval;
    private int frameRate;
    /**
     * Caps fixed by the streaming constructor; later requests above them are clamped. maxFrameRate
     * also sets the timestamp step in nextPresentationTimeUs.
     */
    private int maxBitrate;
    private int maxFrameRate;

    private MediaCodec codec;
    /**
     * Buffer arrays from getInputBuffers/getOutputBuffers, fetched lazily, refreshed on
     * INFO_OUTPUT_FORMAT_CHANGED and nulled when the codec is replaced so encodeFrame fetches them
     * again.
     */
    private ByteBuffer[] inputBuffers;
    private ByteBuffer[] outputBuffers;
    /**
     * True only for the priming constructor; stop then skips the idle handshake, since no output
     * thread exists.
     */
    private boolean asyncMode;

    /**
     * Set when the requested fps is at or below minFps; the output thread then queues only NAL
     * units of type 5 once start-code probing has settled.
     */
    private boolean lowFrameRateMode;
    private final int minFps = 5;

    /**
     * First output buffer that begins with 00 00 00 01; while it is null every other output buffer
     * is dropped. dumpFrame writes it before key frames.
     */
    private byte[] configData = null;
    /**
     * Cut from configData: each unit starts at the NAL header byte after its start code and stops
     * before the next start code. Empty arrays if no type 7 or 8 unit is found.
     */
    private byte[] sps = null;
    private byte[] pps = null;
    /**
     * Raw-typed queue of byte[] read by takeEncodedData; stop leaves a single empty array in it as
     * an end marker.
     */
    private BlockingQueue encodedQueue = new LinkedBlockingQueue();
    /**
     * Caller's index for each frame the codec accepted, in submission order; frames dropped for
     * lack of an input buffer add no entry.
     */
    public BlockingQueue frameIndexQueue = new LinkedBlockingQueue();
    /**
     * Sized for one YUV 4:2:0 frame, width*height*3/2 bytes, e.g. 640x480 gives 460800;
     * encodeFrame swaps in the caller's array.
     */
    private byte[] inputFrame = null;
    /**
     * Number of timestamps handed out; it is not reset on reconfiguration, so timestamps keep
     * rising across resets.
     */
    private long frameCount;

    /**
     * Cleared while the codec is being replaced and after stop; the output loop runs only while it
     * is true.
     */
    private AtomicBoolean working = new AtomicBoolean(true);
    /**
     * Starts true, so until encodeFrame has returned once, the output thread alone will not post
     * the idle token; stop covers this by calling encodeFrame itself.
     */
    private AtomicBoolean inputActive = new AtomicBoolean(true);
    private AtomicBoolean outputActive = new AtomicBoolean(true);
    /**
     * While true, encodeFrame drops frames and the output loop exits; whichever side goes idle
     * second posts the token.
     */
    private AtomicBoolean resetting = new AtomicBoolean(false);

    /**
     * Set to false when resetEncodeConfig gets 0 bps and 0 fps. Encoding goes on, but output is
     * no longer queued or parsed for config data.
     */
    private AtomicBoolean sendEnabled = new AtomicBoolean(true);

    /**
     * Handshake channel: resetEncodeConfig and stop each take one token, put by encodeFrame or the
     * output thread when both are idle under resetting. Both sides can post, so it is cleared
     * before each handshake.
     */
    private BlockingQueue stopSignals = new LinkedBlockingQueue();
    /**
     * Start-code probe: +1 per buffer that starts with 00 00 00 01 and -1 per buffer that does
     * not, counted only while strictly between -5 and 5. At 5 buffers pass unchanged; at -5 a
     * start code is prepended while copying. Example: five bare buffers in a row take it from 0 to
     * -5.
     */
    private int startCodeState = 0;
    /**
     * MIME type read from SelroBexCore at construction and reused for each replacement codec.
     */
    private String encoderType;
    /**
     * While false, dumpFrame returns immediately.
     */
    private boolean dumpEnabled = false;
    private OutputStream outputStream;
    /**
     * Bumped before each replacement output thread starts; a thread whose captured value no longer
     * matches leaves its loop.
     */
    private AtomicLong threadGeneration = new AtomicLong(0);
    /**
     * Running count used only in the verbose output log.
     */
    private int outputCount = 0;
    /**
     * Frames queued to the codec and encoded buffers taken out of it. The recorders log and reset
     * them once a second.
     */
    public int fpsInCount = 0;
    public int fpsOutCount = 0;

    /**
     * Priming constructor: feeds ten frames synchronously to capture the config buffer and reports
     * through starCallback whether it was found.
     */
    public StarHardEncoder(int frameWidth, int frameHeight, int fps, int bitsPerSecond, IStarCallback starCallback) throws Exception {
        StarLog.d("SPSPPS StarHardEncoder"," initSDK:"+frameWidth+"|"+frameHeight+"|"+fps+"|"+bitsPerSecond);
        asyncMode = true;
        encoderType = SelroBexCore.mediaCodecEncoderType;
        // maxFrameRate must be non-zero here, because nextPresentationTimeUs divides by it.
        width = frameWidth; height = frameHeight; maxFrameRate = fps;
        inputFrame = new byte[frameWidth * frameHeight * 3 / 2];
        codec = MediaCodec.createEncoderByType(encoderType);
        MediaFormat format = MediaFormat.createVideoFormat(encoderType, frameWidth, frameHeight);
        format.setInteger(KEY_BIT_RATE, bitsPerSecond);
        format.setInteger(KEY_FRAME_RATE, fps);
        format.setInteger(KEY_COLOR_FORMAT, SelroBexCore.mediaCodecColorFormat);
        format.setInteger(KEY_I_FRAME_INTERVAL, 1);
        codec.configure(format, null, null, CONFIGURE_FLAG_ENCODE);
        codec.start();
        // Runs all ten rounds even after configData is found; later outputs are only logged.
        int primingRound = 0;
        while(primingRound<10) {
            primingRound++;
            if (inputBuffers == null) {
                inputBuffers = codec.getInputBuffers();
                outputBuffers = codec.getOutputBuffers();
            }
            // A timeout of -1 waits indefinitely, so priming blocks until the codec accepts each
            // input frame.
            int inputBufferIndex = codec.dequeueInputBuffer(-1);
            StarLog.d("SPSPPS","inputBufferIndex "+ inputBufferIndex);
            if (inputBufferIndex >= 0) {
                ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
                inputBuffer.clear();
                inputBuffer.put(inputFrame);
                codec.queueInputBuffer(inputBufferIndex, 0, inputFrame.length, nextPresentationTimeUs(), 0);
            }

            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            // Polls with a 1000 microsecond timeout; any index other than a buffer or a format
            // change ends this round's drain.
            int outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, 1000);
            while (true) {
                StarLog.d("SPSPPS","outputBufferIndex "+ outputBufferIndex);
                if (outputBufferIndex >= 0) {
                    ByteBuffer outputBuffer = outputBuffers[outputBufferIndex];
                    byte[] outData = new byte[bufferInfo.size];
                    outputBuffer.get(outData);
                    // Until config is captured, only a buffer whose first four bytes read as the
                    // big-endian int 1, that is 00 00 00 01, is accepted.
                    if (configData == null) {
                        if (ByteBuffer.wrap(outData).getInt() == 1) {
                            configData = new byte[outData.length];
                            System.arraycopy(outData, 0, configData, 0, outData.length);
                            int spsOffset = 0;
                            int spsLength = 0;
                            int ppsOffset = 0;
                            int ppsLength = 0;
                            // Looks for a four-byte start code followed by a header whose low five
                            // bits are 7 (sps) or 8 (pps). Example: 00 00 00 01 67 a b c 00 00 00
                            // 01 68 d e (15 bytes) gives sps at 4 with length 8-0-4 = 4 and pps at
                            // 12 with length 15-8-4 = 3.
                            for (int i = 0; i < configData.length; i++) {
                                if (i + 4 < configData.length) {
                                    if (configData[i] == 0x00 && configData[i + 1] == 0x00 && configData[i + 2] == 0x00 && configData[i + 3] == 0x01
                                            && (configData[i + 4] & 0x1f) == 0x07) {
                                        spsOffset = i + 4;
                                        for (int j = i + 4; j < configData.length; j++) {
                                            if (j + 3 < configData.length) {
                                                if (configData[j] == 0x00 && configData[j + 1] == 0x00 && configData[j + 2] == 0x00 && configData[j + 3] == 0x01) {
                                                    spsLength = j - i - 4;
                                                    break;
                                                }
                                            } else {
                                                // Reached on each tail step once fewer than four
                                                // bytes remain, so a unit with no later start code
                                                // runs to the end of configData.
                                                spsLength = configData.length - i - 4;
                                            }
                                        }
                                    } else if (configData[i] == 0x00 && configData[i + 1] == 0x00 && configData[i + 2] == 0x00 && configData[i + 3] == 0x01
                                            && (configData[i + 4] & 0x1f) == 0x08) {
                                        ppsOffset = i + 4;
                                        for (int j = i + 4; j < configData.length; j++) {
                                            if (j + 3 < configData.length) {
                                                if (configData[j] == 0x00 && configData[j + 1] == 0x00 && configData[j + 2] == 0x00 && configData[j + 3] == 0x01) {
                                                    ppsLength = j - i - 4;
                                                    break;
                                                }
                                            } else {
                                                ppsLength = configData.length - i - 4;
                                            }
                                        }
                                    }
                                }
                            }
                            // A type never found keeps length 0 and yields an empty array; a later
                            // unit of the same type overwrites an earlier one.
                            sps = new byte[spsLength];
                            pps = new byte[ppsLength];
                            System.arraycopy(configData, spsOffset, sps, 0, spsLength);
                            System.arraycopy(configData, ppsOffset, pps, 0, ppsLength);
                            // Logs each byte as a signed decimal value.
                            String tempStr = "";
                            for (byte b : sps) { tempStr+=b+","; }
                            StarLog.d("SPSPPS ", "sps = " + tempStr);
                            tempStr = "";
                            for (byte b : pps) { tempStr += b + ","; }
                            StarLog.d("SPSPPS ", "pps = " + tempStr);
                        } else {
                            // not a config frame: release it and poll again
                            codec.releaseOutputBuffer(outputBufferIndex, false);
                            // continue skips the shared poll at the loop's end, because this
                            // branch has already polled.
                            outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, 1000);
                            continue;
                        }
                    } else {
                        // 带分割符 TAG
                        if (outData[0] == 0x00
                                && outData[1] == 0x00
                                && outData[2] == 0x00
                                && outData[3] == 0x01) {
                            StarLog.d("HardEncoder", "output 判断 有分隔符");
                        } else {
                            StarLog.d("HardEncoder", "output 判断 没有分隔符");
                        }

                    }
                    // Released on both paths so the codec can reuse the buffer.
                    codec.releaseOutputBuffer(outputBufferIndex, false);
                } else if (outputBufferIndex == INFO_OUTPUT_FORMAT_CHANGED) {
                    // Cached arrays may be stale after a format change, so both are fetched again.
                    inputBuffers = codec.getInputBuffers();
                    outputBuffers = codec.getOutputBuffers();
                } else {
                    break;
                }
                outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, 1000);
            }

        }
        // Reports success exactly when a config buffer was captured; sps and pps can still be
        // empty if neither NAL type was found.
        starCallback.onResult(configData != null, configData != null ? "success" : "no sps/pps", "");
    }

    /**
     * Streaming constructor: clamps fps to at least minFps, configures the codec and starts the
     * first output thread; kfi is the key frame interval in seconds.
     */
    public StarHardEncoder(int frameWidth, int frameHeight, int fps, int bitsPerSecond, int kfi) throws Exception {

        StarLog.d("StarHardEncoder"," initSDK:"+frameWidth+"|"+frameHeight+"|"+fps+"|"+bitsPerSecond+"|"+kfi);
        asyncMode = false;
        // Example: fps 3 becomes 5 with low-frame-rate mode on, fps 5 stays 5 with it on, fps 6
        // stays 6 with it off.
        if (fps <= minFps) {
            lowFrameRateMode = true ;
            fps = minFps;
        } else {
            lowFrameRateMode = false;
        }
        frameRate = fps; bitrate = bitsPerSecond;
        encoderType = SelroBexCore.mediaCodecEncoderType;
        // The clamped fps and the given bit rate become the caps for every later resetEncodeConfig
        // call.
        width = frameWidth; height = frameHeight; maxFrameRate = fps; maxBitrate = bitsPerSecond; keyFrameInterval = kfi;
        inputFrame = new byte[frameWidth * frameHeight * 3 / 2];
        try {
            // On IOException the trace is only printed and codec stays null for the calls below.
            codec = MediaCodec.createEncoderByType(encoderType);
        } catch (IOException e) {
            e.printStackTrace();
        }
        MediaFormat format = MediaFormat.createVideoFormat(encoderType, frameWidth, frameHeight);
        format.setInteger(KEY_BIT_RATE, bitsPerSecond);
        format.setInteger(KEY_FRAME_RATE,fps);
        format.setInteger(KEY_COLOR_FORMAT, SelroBexCore.mediaCodecColorFormat);
        // Low-frame-rate mode forwards only key frames, so the interval is forced to one second.
        format.setInteger(KEY_I_FRAME_INTERVAL, lowFrameRateMode ? 1 : keyFrameInterval);

        codec.configure(format, null, null, CONFIGURE_FLAG_ENCODE);
        codec.start();

        // The first output thread carries generation 0.
        new Thread(new TakeOutputDataThread(threadGeneration.get())).start();
    }

    /**
     * Blocks the caller until input and output sides are both idle, then replaces the codec with
     * one built from the new settings and starts a new output thread.
     */
    public void resetEncodeConfig(int bitsPerSecond, int fps) {
        // Only the pair 0 bps and 0 fps pauses queuing; any other pair resumes it before the
        // remaining checks.
        if (bitsPerSecond == 0 && fps == 0) {
            sendEnabled.set(false); return;
        } else {
            sendEnabled.set(true);
        }
        // Example: 3000000 bps against a 1000000 cap becomes 1000000. If the clamped pair equals
        // the current one, the method returns without touching the codec.
        if (bitsPerSecond > maxBitrate) { bitsPerSecond = maxBitrate; }
        if (fps > maxFrameRate) { fps = maxFrameRate; }
        if (bitrate == bitsPerSecond && frameRate == fps) { return; }
        bitrate = bitsPerSecond; frameRate = fps;
        // Tokens left over from an earlier handshake must not release this one early.
        stopSignals.clear();
        // From here encodeFrame drops frames and the output loop exits at its next pass.
        resetting.set(true);

        try {
            // Waits for one idle token; with no encodeFrame call and no output-thread exit to post
            // one, this waits indefinitely. An interrupt is only logged and teardown proceeds.
            stopSignals.take();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        StarLog.d("StarHardEncoder"," resetEncodeConfig :"+bitsPerSecond+" | "+fps);

        working.set(false);
        try {
            codec.stop();
            codec.release();
            codec = null;
            inputBuffers = null;
            outputBuffers = null;
            // Encoded data from the old codec is discarded.
            encodedQueue.clear();
            codec = MediaCodec.createEncoderByType(encoderType);
        } catch (Exception e) {
            e.printStackTrace();
            StarLog.e("Exception",e.getMessage());
        }

        MediaFormat format = MediaFormat.createVideoFormat(encoderType, width, height);
        format.setInteger(KEY_BIT_RATE, bitsPerSecond);
        // On API 21 the frame-rate key is given a null string value instead of an integer; other
        // levels get the clamped fps.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
            format.setString(KEY_FRAME_RATE, null);
        } else {
            format.setInteger(KEY_FRAME_RATE, fps);
        }
        format.setInteger(KEY_COLOR_FORMAT, SelroBexCore.mediaCodecColorFormat);
        format.setInteger(KEY_I_FRAME_INTERVAL, lowFrameRateMode ? 1 : keyFrameInterval);
        codec.configure(format, null, null, CONFIGURE_FLAG_ENCODE);
        codec.start();

        working.compareAndSet(false, true);
        // resetting is cleared before the new thread starts, since that thread leaves its loop on
        // the first pass if resetting is still set.
        resetting.set(false);
        threadGeneration.getAndIncrement();
        new Thread(new TakeOutputDataThread(threadGeneration.get())).start();
    }

    /**
     * Queues one frame without blocking; with no free input buffer the frame is dropped silently.
     * Empty frames are never encoded.
     */
    public void encodeFrame(byte[] frameData, int index) {
        // Marked busy before the resetting check, so a reset that starts after the check waits for
        // this frame.
        inputActive.set(true);
        // During a reset input is dropped; the side that goes idle second posts the single token
        // that frees the waiting reset or stop.
        if (resetting.get()) {
            inputActive.set(false);
            if (!outputActive.get()) {
                // output thread already stopped: release the waiting reset
                try {
                    stopSignals.put(true);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return;
        }

        // An empty frame only marks the input side idle, and posts the token if a reset began
        // after the check above.
        if (frameData.length == 0) {
            inputActive.set(false);
            if (resetting.get() && !outputActive.get()) {
                try {
                    StarLog.d("HardEncoder","allWorkerStop true");
                    stopSignals.put(true);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return;
        }

        if (codec == null) {
            return;
        }

        inputFrame = frameData;
        try{
            if (inputBuffers == null) {
                inputBuffers = codec.getInputBuffers();
                outputBuffers = codec.getOutputBuffers();
            }
            // A timeout of 0 makes this a non-blocking poll; a negative result drops the frame
            // with no frameIndexQueue entry.
            int inputBufferIndex = codec.dequeueInputBuffer(0);
            if (inputBufferIndex >= 0) {
                ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
                inputBuffer.clear();
                inputBuffer.put(inputFrame);
                // The timestamp comes from the frame counter, not from the caller's index or the
                // clock.
                codec.queueInputBuffer(inputBufferIndex, 0, inputFrame.length, nextPresentationTimeUs(), 0);
                // Recorded only after the codec accepted the frame, so entries stay in step with
                // frames actually encoded.
                frameIndexQueue.put(index);
                fpsInCount++;
            } else if (inputBufferIndex == INFO_OUTPUT_FORMAT_CHANGED) {
                inputBuffers = codec.getInputBuffers();
                outputBuffers = codec.getOutputBuffers();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs even when queuing throws, so a failed frame still marks the input side idle.
            inputActive.set(false);
            if (resetting.get() && !outputActive.get()) {
                try {
                    stopSignals.put(true);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Null until config is captured; the field itself is returned, not a copy.
     */
    public byte[] getSps() {
        return sps;
    }

    public byte[] getPps() {
        return pps;
    }

    /**
     * Streaming instances first run the same idle handshake as a reset, with an empty encodeFrame
     * call playing the input side; then the codec is released and any blocked consumer is woken.
     */
    public void stop() {
        try {
            if (!asyncMode) {
                stopSignals.clear();
                resetting.set(true);
                try {
                    // With resetting already set, this call only marks input idle; the token comes
                    // from here if the output thread has already exited, otherwise from that
                    // thread's finally block.
                    encodeFrame(new byte[0], 0);
                    stopSignals.take();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            codec.stop();
            codec.release();
            codec = null;
            working.set(false);
            encodedQueue.clear();
            // The empty array wakes a consumer blocked in takeEncodedData; a zero-length result
            // marks the end.
            encodedQueue.put(new byte[0]);
        } catch (Exception e) {
            e.printStackTrace();
            StarLog.e("Exception",e.getMessage());
        }
        StarLog.d("StarHardEncoder","StarHardEncoder stop!!!");
    }

    public boolean isWorking() {
        return working.get();
    }

    /**
     * Blocks until data or the end marker arrives; returns null only if interrupted.
     */
    public byte[] takeEncodedData() {
        try {
            return (byte[]) encodedQueue.take();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Microsecond timestamps spaced 1000000 / maxFrameRate apart plus 132, computed in long
     * because frameCount is long. Example at maxFrameRate 15: frame 1 gives 66666 + 132 = 66798,
     * frame 2 gives 133333 + 132 = 133465.
     */
    private long nextPresentationTimeUs() {
        frameCount++;
        return 1000000*frameCount / maxFrameRate + 132;
    }

    /**
     * Returns COLOR_FormatYUV420SemiPlanar if the first encoder listing codecMime supports it,
     * otherwise 0; always 0 below API 18.
     */
    @SuppressLint("NewApi")
    public static int findSupportedColorFormat(String codecMime){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            int numCodecs = MediaCodecList.getCodecCount();
            boolean checkedFirstEncoder = false;
            for (int i = 0; i < numCodecs && !checkedFirstEncoder; i++) {
                MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
                if (!codecInfo.isEncoder()) {
                    continue;
                }
                String[] types = codecInfo.getSupportedTypes();
                for (int j = 0; j < types.length && !checkedFirstEncoder; j++) {
                    // The MIME comparison ignores case.
                    if (types[j].equalsIgnoreCase(codecMime)) {
                        MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType(codecMime);
                        for (int k = 0; k < capabilities.colorFormats.length; k++) {
                            int colorFormat = capabilities.colorFormats[k];
                            if (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
                                StarLog.d("HardCodecUtil", "SupportVideoEncodeType:true colorFormat=" + colorFormat);
                                return colorFormat;
                            }
                        }
                        // only the first encoder supporting the type is checked
                        checkedFirstEncoder = true;
                    }
                }
            }
        }
        StarLog.d("HardCodecUtil", "SupportVideoEncodeType:false");
        return 0;
    }

    /**
     * Output drain loop; each codec generation gets its own instance on its own thread.
     */
    class TakeOutputDataThread implements Runnable {

        private long generation = 0;

        public TakeOutputDataThread(long generation) {
            this.generation = generation;
        }

        public void run() {
            try {
                byte[] outData;

                // Exits when working drops, when a newer generation has started, or when a reset
                // begins.
                while (isWorking() && generation==threadGeneration.get()) {
                    if (resetting.get()) { break; }
                    // Set on each pass and cleared only in finally, after the loop has ended.
                    outputActive.set(true);
                    // With no codec the loop polls again at once, without sleeping.
                    if (codec == null) {
                        continue;
                    }

                    MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                    int outputBufferIndex = -1;
                    try {
                        // Non-blocking poll; if it throws, the index stays -1 and the pass falls
                        // through to the 5 ms sleep.
                        outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, 0);
                    } catch (Exception e) {
                        e.printStackTrace();
                        StarLog.e("Exception",e.getMessage());
                    } catch (Throwable e) {
                        e.printStackTrace();
                        StarLog.e("Exception",e.getMessage());
                    }

                    if (outputBufferIndex >= 0) {
                        StarLog.v("@@@@@@@ HardEncoder","output "+outputCount++);
                        fpsOutCount++;
                        ByteBuffer outputBuffer = outputBuffers[outputBufferIndex];
                        // Once the probe has settled at -5, a start code is prepended while
                        // copying. Position and limit confine the copy to the valid range given by
                        // bufferInfo.
                        if (startCodeState <= -5) {
                            outData = new byte[bufferInfo.size+4];
                            outData[0] = 0x00;
                            outData[1] = 0x00;
                            outData[2] = 0x00;
                            outData[3] = 0x01;
                            outputBuffer.position(bufferInfo.offset);
                            outputBuffer.limit(bufferInfo.offset + bufferInfo.size);
                            outputBuffer.get(outData, 4, bufferInfo.size);
                        } else {
                            outData = new byte[bufferInfo.size];
                            outputBuffer.position(bufferInfo.offset);
                            outputBuffer.limit(bufferInfo.offset + bufferInfo.size);
                            outputBuffer.get(outData);
                        }
                        // While sending is paused, output is still drained, dumped and released,
                        // but nothing is queued and config is not captured.
                        if (sendEnabled.get()) {
                            // 带分隔符 START
                            if (configData != null) {
                                try {
                                    // Probe phase: each buffer moves the counter one step and is
                                    // queued with a start code, one being added if absent. The
                                    // low-frame-rate filter applies only after the counter reaches
                                    // -5 or 5.
                                    if (startCodeState > -5 && startCodeState < 5) {
                                        if (outData[0] == 0x00
                                                && outData[1] == 0x00
                                                && outData[2] == 0x00
                                                && outData[3] == 0x01) {
                                            StarLog.d("HardEncoder","output 判断有分隔符");
                                            startCodeState++;
                                            encodedQueue.put(outData);
                                        } else {
                                            StarLog.d("HardEncoder","output 判断没有分隔符");
                                            startCodeState--;
                                            byte[] sendData = new byte[4 + outData.length];
                                            sendData[0] = 0x00;
                                            sendData[1] = 0x00;
                                            sendData[2] = 0x00;
                                            sendData[3] = 0x01;
                                            System.arraycopy(outData, 0, sendData, 4, outData.length);
                                            encodedQueue.put(sendData);
                                        }
                                    } else {

                                        // After the probe, low-frame-rate mode keeps only buffers
                                        // whose NAL type is 5, reading the header at byte 4, just
                                        // after a four-byte start code.
                                        if(lowFrameRateMode) {
                                            if ((0x1f & outData[4]) == 0x05) {
                                                encodedQueue.put(outData);
                                            }
                                        } else {
                                            encodedQueue.put(outData);
                                        }

                                    }
                                } catch (InterruptedException e) {
                                    StarLog.d("HardEncoder","output InterruptedException"+e.getMessage());
                                    e.printStackTrace();
                                }
                                // 带分隔符 END
                            } else {
                                // Before config is captured, only a buffer starting with 00 00 00
                                // 01 is kept as config; every other buffer is released without
                                // being queued.
                                if (ByteBuffer.wrap(outData).getInt() == 1) {
                                    configData = new byte[outData.length];
                                    System.arraycopy(outData, 0, configData, 0, outData.length);
                                    int spsOffset = 0;
                                    int spsLength = 0;
                                    int ppsOffset = 0;
                                    int ppsLength = 0;
                                    // Same scan as in the priming constructor: offsets at the NAL
                                    // header, lengths up to the next start code or the end.
                                    for (int i = 0; i < configData.length; i++) {
                                        if (i + 4 < configData.length) {
                                            if (configData[i] == 0x00 && configData[i + 1] == 0x00 && configData[i + 2] == 0x00 && configData[i + 3] == 0x01
                                                    && (configData[i + 4] & 0x1f) == 0x07) {
                                                spsOffset = i + 4;
                                                for (int j = i + 4; j < configData.length; j++) {
                                                    if (j + 3 < configData.length) {
                                                        if (configData[j] == 0x00 && configData[j + 1] == 0x00 && configData[j + 2] == 0x00 && configData[j + 3] == 0x01) {
                                                            spsLength = j - i - 4;
                                                            break;
                                                        }
                                                    } else {
                                                        spsLength = configData.length - i - 4;
                                                    }
                                                }
                                            } else if (configData[i] == 0x00 && configData[i + 1] == 0x00 && configData[i + 2] == 0x00 && configData[i + 3] == 0x01
                                                    && (configData[i + 4] & 0x1f) == 0x08) {
                                                ppsOffset = i + 4;
                                                for (int j = i + 4; j < configData.length; j++) {
                                                    if (j + 3 < configData.length) {
                                                        if (configData[j] == 0x00 && configData[j + 1] == 0x00 && configData[j + 2] == 0x00 && configData[j + 3] == 0x01) {
                                                            ppsLength = j - i - 4;
                                                            break;
                                                        }
                                                    } else {
                                                        ppsLength = configData.length - i - 4;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    sps = new byte[spsLength];
                                    pps = new byte[ppsLength];
                                    System.arraycopy(configData, spsOffset, sps, 0, spsLength);
                                    System.arraycopy(configData, ppsOffset, pps, 0, ppsLength);
                                    String tempStr = "";
                                    for (byte b : sps) { tempStr += b + ","; }
                                    StarLog.d("SPSPPS ", "sps = " + tempStr);
                                    tempStr = "";
                                    for (byte b : pps) { tempStr += b + ","; }
                                    StarLog.d("SPSPPS ", "pps = " + tempStr);
                                }
                            }
                        }
                        // Every drained buffer reaches dumpFrame before release, whether or not it
                        // was queued.
                        dumpFrame(outData);
                        codec.releaseOutputBuffer(outputBufferIndex, false);
                    } else if (outputBufferIndex == INFO_OUTPUT_FORMAT_CHANGED) {
                        // Cached arrays are fetched again after a format change.
                        inputBuffers = codec.getInputBuffers();
                        outputBuffers = codec.getOutputBuffers();
                    } else {
                        try {
                            // Nothing ready: sleep 5 ms before polling again rather than spin.
                            Thread.sleep(5);
                        } catch (InterruptedException e) {
                            StarLog.d("HardEncoder","output InterruptedException"+e.getMessage());
                            e.printStackTrace();
                        }
                    }

                }

                // The dump stream is closed when the loop ends, on the normal path here and in the
                // catch below.
                if (outputStream != null) {
                    try {
                        outputStream.close();
                        outputStream = null;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

            } catch (Exception e){
                StarLog.d("HardEncoder","output Exception"+e.getMessage());
                e.printStackTrace();
                StarLog.e("Exception",e.getMessage());

                if (outputStream != null) {
                    try {
                        outputStream.close();
                        outputStream = null;
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }


            } finally {
                // Runs on every exit path; if input is already idle, this thread posts the token
                // that the waiting reset or stop takes.
                outputActive.set(false);
                if (resetting.get() && !inputActive.get()) {
                    try {
                        StarLog.d("HardEncoder","allWorkerStop true");
                        stopSignals.put(true);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            StarLog.d("HardEncoder","thread stop!! isWorking="+isWorking());
        }
    }

    /**
     * Writes each encoded buffer to a dump file when dumpEnabled is set, opening the file on first
     * use.
     */
    private void dumpFrame(byte[] data) {
        if (!dumpEnabled) {
            return;
        }
        if (outputStream == null) {
            File f = new File("/mnt/sdcard/", "frameData");

            File dir = new File(f.getParent());
            if (!dir.exists()) {
                dir.mkdir();
            }
            if (!f.exists()) {
                try {
                    f.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            try {
                // Opened without append, so each newly opened stream starts the file empty.
                outputStream = new BufferedOutputStream(new FileOutputStream(f));
                StarLog.d("HardEncoder", "outputStream initialized");
            } catch (IOException e) {
                StarLog.d("HardEncoder", "outputStream Error");
                e.printStackTrace();
                StarLog.e("Exception",e.getMessage());
            } catch (Exception e) {
                e.printStackTrace();
                StarLog.e("Exception",e.getMessage());
            }
        }

        try {
            // Bytes 0x65 and 0x25 both have low five bits equal to 5, the NAL type the
            // low-frame-rate filter keeps, and such buffers are written after a copy of
            // configData. data[4] is read as the header, so a four-byte start code is expected
            // first.
            if (data[4]==0x65 || data[4]==0x25) {
                byte[] outData = new byte[configData.length+data.length];
                System.arraycopy(configData,0,outData,0,configData.length);
                System.arraycopy(data, 0, outData, configData.length, data.length);
                outputStream.write(outData,0,outData.length);
                StarLog.d("HardEncoder", "outputStream write "+outData.length);
            } else {
                outputStream.write(data,0,data.length);
                StarLog.d("HardEncoder", "outputStream write "+data.length);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

    }
}
