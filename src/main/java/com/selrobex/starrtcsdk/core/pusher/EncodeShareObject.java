package com.selrobex.starrtcsdk.core.pusher;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The queues one recorder shares between its camera and its worker threads: raw frames waiting to
 * be rotated with their indexes, and frames waiting for the big and small encoders with theirs.
 * The take methods block; release wakes every waiter with an empty frame and index -1.
 */
public class EncodeShareObject {
    /**
     * Unbounded queues: offer never blocks or drops, so frames pile up in memory while a worker
     * lags.
     */
    private BlockingQueue waitRotationQueue = new LinkedBlockingQueue();
    private BlockingQueue frameIndexQueue = new LinkedBlockingQueue();
    private BlockingQueue encodeDataQueue = new LinkedBlockingQueue();
    private BlockingQueue encodeIndexQueue = new LinkedBlockingQueue();
    private BlockingQueue smallEncodeDataQueue = new LinkedBlockingQueue();
    private BlockingQueue smallEncodeIndexQueue = new LinkedBlockingQueue();

    /**
     * One raw frame: a packed NV21 buffer alone, or the Y, U and V planes.
     */
    public class WaitRotationData {
        /**
         * For a packed NV21 frame, uData and vData are null. release uses a zero-length nv21Data
         * as the end marker.
         */
        private byte[] nv21Data;
        private byte[] uData;
        private byte[] vData;

        public WaitRotationData(byte[] nv21Data, byte[] uData, byte[] vData) {
            this.nv21Data = nv21Data;
            this.uData = uData;
            this.vData = vData;
        }

        public byte[] getNv21Data() {
            return nv21Data;
        }

        public byte[] getUData() {
            return uData;
        }

        public byte[] getVData() {
            return vData;
        }
    }

    public void putWaitRotationData(WaitRotationData data) {
        waitRotationQueue.offer(data);
    }

    public WaitRotationData takeWaitRotationData() {
        // Blocks until a frame arrives. After release it returns the marker, whose nv21 buffer is
        // empty.
        return (WaitRotationData) take(waitRotationQueue);
    }

    public void putFrameIndex(int index) {
        frameIndexQueue.offer(index);
    }

    public int takeFrameIndex() {
        // Unboxes the index; -1 is the marker put by release.
        return (Integer) take(frameIndexQueue);
    }

    public void putEncodeData(byte[] data) {
        encodeDataQueue.offer(data);
    }

    public byte[] takeEncodeData() {
        return (byte[]) take(encodeDataQueue);
    }

    public void putEncodeIndex(int index) {
        encodeIndexQueue.offer(index);
    }

    public int takeEncodeIndex() {
        return (Integer) take(encodeIndexQueue);
    }

    public byte[] takeSmallEncodeData() {
        return (byte[]) take(smallEncodeDataQueue);
    }

    public int takeSmallEncodeIndex() {
        return (Integer) take(smallEncodeIndexQueue);
    }

    /**
     * Drops what is queued and puts the end marker (an empty frame, index -1) on every queue, so
     * each blocked take returns.
     */
    public void release() {
        // Clearing first puts each marker at the head, so a waiting take gets it at once instead
        // of stale frames.
        waitRotationQueue.clear();
        frameIndexQueue.clear();
        encodeDataQueue.clear();
        encodeIndexQueue.clear();
        smallEncodeDataQueue.clear();
        smallEncodeIndexQueue.clear();
        // One marker per queue wakes one taker; a second taker of the same queue stays blocked
        // until release runs again.
        waitRotationQueue.offer(new WaitRotationData(new byte[0], null, null));
        frameIndexQueue.offer(-1);
        encodeDataQueue.offer(new byte[0]);
        encodeIndexQueue.offer(-1);
        smallEncodeDataQueue.offer(new byte[0]);
        smallEncodeIndexQueue.offer(-1);
    }

    /**
     * An interrupt cannot end a take. The loop retries, and only release wakes a blocked worker.
     */
    private Object take(BlockingQueue queue) {
        while (true) {
            try {
                return queue.take();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
