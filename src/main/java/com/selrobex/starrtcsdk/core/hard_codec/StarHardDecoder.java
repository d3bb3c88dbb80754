/*
 * Decodes H.264 frames into raw YUV 4:2:0 byte arrays with a hardware MediaCodec decoder. The
 * constructor configures the codec from the given SPS and PPS and starts a background output
 * thread. decode() feeds one frame per call without waiting for a free input buffer. The output
 * thread copies each decoded frame into a new array and puts it on a queue, which getDecodedData()
 * blocks on. stop() shuts the codec down, clears the running flag that ends the output thread, and
 * leaves a zero-length array on the queue as an end marker.
 */
package com.selrobex.starrtcsdk.core.hard_codec;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;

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

/**
 * Callers construct it, then call decode() from one thread and getDecodedData() from another, and
 * finish with stop().
 */
public class StarHardDecoder {
    /**
     * Holds the frame from the latest decode() call; only decode() reads it.
     */
    private byte[] pendingData;
    private AtomicBoolean running;
    private OutputStream outputStream;
    /**
     * stop() clears this queue and puts a zero-length array on it, so a reader can tell shutdown
     * from a frame.
     */
    private BlockingQueue decodedDataQueue;//解码后的数据队列
    /**
     * Gets a frame id only after decode() has queued that frame to the codec, so ids stay in
     * submission order and dropped frames leave no id.
     */
    public BlockingQueue frameIdQueue;
    /**
     * Both arrays are fetched together on the first decode(); the output thread reads
     * outputBuffers only below API 21.
     */
    private ByteBuffer[] inputBuffers;
    private ByteBuffer[] outputBuffers;
    private MediaCodec codec;

    private int frameRate;
    private int height;
    private int width;
    private byte[] spsData = null;
    private byte[] ppsData = null;
    /**
     * Counts submitted frames; computePresentationTimeUs() increments it before use, so the first
     * frame gets count 1.
     */
    private int frameCount = 0;

    int inputCount;
    int outputCount;

/*-------------------------初始化 类 ------------------------------*/

    public StarHardDecoder(int w, int h, int frameRate, byte[] sps, byte[] pps) {
        this.inputCount = 0;
        this.outputCount = 0;
        this.decodedDataQueue = new LinkedBlockingQueue();
        this.frameIdQueue = new LinkedBlockingQueue();
        this.pendingData = null;
        this.running = new AtomicBoolean(true);
        this.frameRate = frameRate;
        this.width = w;
        this.height = h;
        // Each parameter set gets a 4-byte Annex B start code (00 00 00 01) in front, so a 10-byte
        // SPS becomes 14 bytes.
        this.spsData = new byte[sps.length+4];
        this.ppsData = new byte[pps.length+4];
        this.spsData[0] = 0x00;
        this.spsData[1] = 0x00;
        this.spsData[2] = 0x00;
        this.spsData[3] = 0x01;
        System.arraycopy(sps,0,this.spsData,4,sps.length);
        this.ppsData[0] = 0x00;
        this.ppsData[1] = 0x00;
        this.ppsData[2] = 0x00;
        this.ppsData[3] = 0x01;
        System.arraycopy(pps,0,this.ppsData,4,pps.length);
        MediaFormat mediaFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, this.width, this.height);
        mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        // On API 21 exactly, the frame-rate key is set as a null string; every other level gets
        // the integer rate.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
            mediaFormat.setString(MediaFormat.KEY_FRAME_RATE, null);
        } else {
            mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        }
        // The prefixed SPS and PPS go in as codec-specific data csd-0 and csd-1, so the decoder
        // has its parameters before the first frame.
        mediaFormat.setByteBuffer("csd-0", ByteBuffer.wrap(this.spsData));
        mediaFormat.setByteBuffer("csd-1", ByteBuffer.wrap(this.ppsData));
        try {
            codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // There is no output surface, so decoded frames stay in byte buffers that the output
        // thread copies out.
        codec.configure(mediaFormat, null, null, 0);
        codec.start();
        // The thread loops until stop() sets running to false.
        new Thread(new TakeOutputDataThread()).start();
    }

    private void dumpToFile(byte[] data) {
        if(outputStream==null){
            File file = new File("/mnt/sdcard/", "decode.yuv");
            File parent = new File(file.getParent());
            if (!parent.exists()) {
                parent.mkdir();
            }

            if (!file.exists()) {
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            try {
                outputStream = new BufferedOutputStream(new FileOutputStream(file));
                StarLog.d("HardDecoder", "outputStream initialized");
            } catch (IOException e) {
                StarLog.d("HardDecoder", "outputStream Error");
                e.printStackTrace();
                StarLog.e("HardDecoder",e.getMessage());
            } catch (Exception e) {
                e.printStackTrace();
                StarLog.e("HardDecoder",e.getMessage());
            }
        }
        try {
            outputStream.write(data, 0,data.length);
            StarLog.d("HardEncoder", "outputStream write " + data.length);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Spaces timestamps evenly by frame rate; at 30 fps, frame 1 gives 1000000/30 + 132 = 33465 µs
     * and frame 2 gives 66798 µs. frameRate must not be zero.
     */
    private long computePresentationTimeUs() {
        ++frameCount;
        return (long) frameCount * 1000000 / frameRate + 132;
    }

    /**
     * Releases the codec before clearing the flag and the queue; the empty array then wakes a
     * reader blocked in getDecodedData().
     */
    public synchronized void stop() {
        try {
            codec.stop();
            codec.release();
            running.set(false);
            decodedDataQueue.clear();
            decodedDataQueue.put(new byte[0]);
        } catch(Exception e) {
            e.printStackTrace();
            StarLog.e("Exception",e.getMessage());
        }

        StarLog.d("StarHardDecoder", "StarHardDecoder stop!!!");
    }

    /**
     * Each call handles exactly one frame and never blocks. Any exception is only printed, so the
     * caller cannot tell whether the frame was accepted.
     */
    public void decode(byte[] data,int frameId) {
        this.pendingData = data;
        try {
            if (null == inputBuffers) {
                inputBuffers = codec.getInputBuffers();
                outputBuffers = codec.getOutputBuffers();
            }
            // A timeout of 0 returns at once; when no input buffer is free the index is negative
            // and the frame is dropped.
            int inputBufferIndex = codec.dequeueInputBuffer(0);
            if (inputBufferIndex >= 0) {

                ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
                inputBuffer.clear();
                byte[] dataToPut = null;
                // Input buffer indexes 0, 9, 18 and so on also carry SPS and PPS in front of the
                // frame; with a 14-byte SPS, an 8-byte PPS and a 1000-byte frame, 1022 bytes are
                // queued.
                if(inputBufferIndex%9 == 0) {
                    dataToPut = new byte[spsData.length+ppsData.length+pendingData.length];
                    System.arraycopy(spsData,0,dataToPut,0,spsData.length);
                    System.arraycopy(ppsData,0,dataToPut,spsData.length,ppsData.length);
                    System.arraycopy(pendingData,0,dataToPut,spsData.length+ppsData.length,pendingData.length);
                }else{
                    dataToPut = pendingData;
                }
                inputBuffer.put(dataToPut);
                codec.queueInputBuffer(inputBufferIndex, 0, dataToPut.length,
                        computePresentationTimeUs(), 0);

                frameIdQueue.put(frameId);
            }

        } catch(Exception e) {
            e.printStackTrace();
        } catch(Throwable t) {
            t.printStackTrace();
        }
    }

    public synchronized boolean isRunning() {
        return this.running.get();
    }

    /**
     * Blocks until a frame is available. Returns null if the thread is interrupted, and a
     * zero-length array after stop().
     */
    public byte[] getDecodedData() {
        byte[] data = null;
        try {
            data = (byte[])this.decodedDataQueue.take();
        } catch (InterruptedException e) {
            e.printStackTrace();
            data = null;
        }
        return data;
    }

    class TakeOutputDataThread implements Runnable
    {
        public void run() {
            try {
                // isRunning() is checked once per pass, so the loop ends at most one dequeue
                // timeout after stop().
                while (isRunning()) {
                    MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                    int outputBufferIndex = -1;
                    try {
                        // Waits up to 10000 µs (10 ms). A failed dequeue leaves the index at -1
                        // and falls into the sleep branch.
                        outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, 10000);
                    } catch(Exception e) {
                        e.printStackTrace();
                        StarLog.e("Exception",e.getMessage());
                    }

                    // Negative results, such as try-again or a format or buffer change, cause a 5
                    // ms sleep instead of a copy.
                    if (outputBufferIndex >= 0) {
                        StarLog.d("HardDecoder", "output " + outputCount++ + "dataLen = " + bufferInfo.size);

                        ByteBuffer outputBuffer;
                        // From API 21 the buffer comes from getOutputBuffer; before that it comes
                        // from the array fetched in decode().
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            outputBuffer = codec.getOutputBuffer(outputBufferIndex);
                        } else {
                            outputBuffer = outputBuffers[outputBufferIndex];
                        }
                        MediaFormat outputBuffersFormat = codec.getOutputFormat();
                        int color_format = outputBuffersFormat.getInteger(MediaFormat.KEY_COLOR_FORMAT);
                        int outWidth = outputBuffersFormat.getInteger(MediaFormat.KEY_WIDTH);
                        // The crop rectangle is inclusive, so crop-left 0 and crop-right 639 give
                        // a width of 640.
                        if(outputBuffersFormat.containsKey(MediaFormat.KEY_CROP_LEFT)&&outputBuffersFormat.containsKey(MediaFormat.KEY_CROP_RIGHT)) {
                            outWidth = outputBuffersFormat.getInteger(MediaFormat.KEY_CROP_RIGHT) + 1 - outputBuffersFormat.getInteger(MediaFormat.KEY_CROP_LEFT);
                        }
                        int outHeight = outputBuffersFormat.getInteger(MediaFormat.KEY_HEIGHT);
                        if(outputBuffersFormat.containsKey(MediaFormat.KEY_CROP_TOP)&&outputBuffersFormat.containsKey(MediaFormat.KEY_CROP_BOTTOM)) {
                            outHeight = outputBuffersFormat.getInteger(MediaFormat.KEY_CROP_BOTTOM) + 1 - outputBuffersFormat.getInteger(MediaFormat.KEY_CROP_TOP);
                        }
                        // Some decoders leave out the stride or slice-height key; the frame's own
                        // width and height stand in for a missing one.
                        int outWidthStride = outputBuffersFormat.containsKey(MediaFormat.KEY_STRIDE) ? outputBuffersFormat.getInteger(MediaFormat.KEY_STRIDE) : outWidth;
                        int outHeightSlice = outputBuffersFormat.containsKey(MediaFormat.KEY_SLICE_HEIGHT) ? outputBuffersFormat.getInteger(MediaFormat.KEY_SLICE_HEIGHT) : outHeight;
                        StarLog.d("HardDecoder","color_format = "+color_format + " || w = "+outWidth+",h = "+outHeight+ "||ksw = "+outWidthStride+",ksh = "+outHeightSlice);
                        byte[] yuvBuffer;
                        // A zero stride or slice height falls back to the cropped size. Otherwise
                        // the padded size is used: stride 1280 and slice 736 give 1280*736*3/2 =
                        // 1413120 bytes.
                        if(outWidthStride ==0||outHeightSlice==0) {
                            yuvBuffer = new byte[outWidth * outHeight * 3 / 2];
                        }else{
                            //这里没有进行进行align处理，不够严谨,也没有考虑fli-x
                            yuvBuffer = new byte[outWidthStride*outHeightSlice*3/2];
                        }
                        // The frame is copied out and the buffer is released without rendering,
                        // since the codec was configured with no surface; getDecodedData hands it out.
                        outputBuffer.get(yuvBuffer);
                        outputBuffer.clear();
                        codec.releaseOutputBuffer(outputBufferIndex, false);
                        // The queue is unbounded, so frames pile up here if no one calls
                        // getDecodedData().
                        decodedDataQueue.put(yuvBuffer);

                    } else {
                        try {
                            StarLog.d("HardDecoder ","outputBufferIndex = "+outputBufferIndex+" output sleep 5ms");
                            Thread.sleep(5L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            if(outputStream!=null) {
                                outputStream.close();
                                outputStream = null;
                            }
                        }
                    }
                }
                // Closes the file stream, if one was opened, once the loop ends.
                if(outputStream!=null) {
                    outputStream.close();
                    outputStream = null;
                }
            } catch(Exception e) {
                e.printStackTrace();
                StarLog.e("Exception",e.getMessage());
                if(outputStream!=null) {
                    try {
                        outputStream.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                    outputStream = null;
                }
            }
        }
    }
}
