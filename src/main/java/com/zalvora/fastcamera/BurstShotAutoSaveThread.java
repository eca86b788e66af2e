/*
 * Drains CameraCommon.sourceQueue of frame indices on a background thread. Each raw preview frame
 * is encoded to JPEG and passed, with its frame info, to CameraCommon.saveBytesWithExif, and
 * progress goes to a Handler. setup binds the handler and message codes and must come before
 * start; start raises running before the thread begins, so stopAndWait can clear it at any time.
 * Front-camera frames go through one reusable bitmap and native conversion, back-camera frames
 * through YuvImage. Each saved frame sends messageWhat with the remaining queue size, and an empty
 * queue sends doneWhat.
 */
package com.zalvora.fastcamera;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.zalvora.Common.HImageUtils;

import java.io.ByteArrayOutputStream;

class BurstShotAutoSaveThread extends Thread {
    Handler handler;
    /**
     * Volatile because stopAndWait clears it from another thread. run checks it once per queued
     * frame, so a stop takes effect between frames, not inside one.
     */
    volatile boolean running;
    final CameraCommon state;
    int messageWhat = 0;
    int doneWhat = 0;
    public int frameCount = 0;
    /**
     * Set true only at the very end of run, including the early exit when no bitmap could be
     * allocated; stopAndWait polls it.
     */
    volatile boolean done = false;
    public byte[][] frames = null;
    public boolean ready = false;

    BurstShotAutoSaveThread(CameraCommon autoCameraCommon) {
        this.state = autoCameraCommon;
    }

    public void setup(Handler handler, int messageWhat, int doneWhat) {
        // frames and frameCount are read from the shared state at this moment. frameCount is the
        // queue length now, and run clears that many bitmapSlots entries.
        this.frames = CameraCommon.frameData;
        this.frameCount = CameraCommon.sourceQueue.size();
        this.handler = handler;
        this.messageWhat = messageWhat;
        this.doneWhat = doneWhat;
    }

    /**
     * Without a running thread this does nothing. Otherwise it clears running and polls done every
     * 10 ms, at most 300 times, so it waits about 3 seconds at most; an interrupted sleep still
     * counts as a tick. frames is dropped whether or not the thread finished.
     */
    public void stopAndWait() {
        if (this.running) {
            // done is reset first, so only a completion after this call ends the wait.
            this.done = false;
            this.running = false;
            int i = 0;
            while (i < 300) {
                if (!this.done) {
                    try {
                        Thread.sleep(10L);
                    } catch (InterruptedException e) {
                    }
                    i++;
                } else {
                    this.frames = null;
                    return;
                }
            }
            this.frames = null;
        }
    }

    /**
     * running is set here rather than in run, so a stopAndWait right after start is not lost.
     */
    @Override
    public synchronized void start() {
        this.running = true;
        super.start();
    }

    @Override
    public void run() {
        int i = 0;
        this.done = false;
        Bitmap bitmap = null;
        // Up to ten tries to allocate one preview-sized ARGB_8888 bitmap, which is reused for
        // every front-camera frame. Each failure runs GC twice and waits 200 ms. For a 1280x720
        // preview the bitmap takes 1280*720*4 = 3,686,400 bytes.
        while (true) {
            if (i >= 10) {
                break;
            }
            try {
                bitmap = Bitmap.createBitmap(this.state.previewSize.width, this.state.previewSize.height, Bitmap.Config.ARGB_8888);
                break;
            } catch (Throwable th) {
                System.gc();
                System.gc();
                try {
                    Thread.sleep(200L);
                } catch (InterruptedException e) {
                }
                i++;
            }
        }
        // After ten failures the thread ends with done set and the queue untouched, and no message
        // is sent.
        if (bitmap == null) {
            this.running = false;
            this.done = true;
            return;
        }
        for (int slot = 0; slot < this.frameCount; slot++) {
            CameraCommon.bitmapSlots[slot] = null;
        }
        // Each pass removes one index from sourceQueue. doneWhat is sent only when the queue is
        // found empty; a stop through running ends the loop without any message.
        while (this.running && CameraCommon.sourceQueue != null) {
            if (CameraCommon.sourceQueue.isEmpty()) {
                this.handler.sendEmptyMessage(this.doneWhat);
                break;
            } else {
                int frameIndex = CameraCommon.sourceQueue.poll();
                Log.d("burstcam", "BurstShotAutoSaveThread --> " + frameIndex);
                // Frames that are missing or too small to be a full preview frame are skipped.
                if (CameraCommon.frameData[frameIndex] != null && CameraCommon.frameData[frameIndex].length >= 100000) {
                    // Any Throwable from conversion or saving is swallowed by the outer catch.
                    // That frame is dropped and the loop goes on, since its index is already out
                    // of the queue.
                    try {
                        // Without the native library the loop ends here before this frame is
                        // encoded, and the rest of the queue is left as it is.
                        if (!CameraCommon.nativeLoaded) {
                            break;
                        }
                        if (CameraCommon.frontCamera) {
                            // The flag passed to YUV2RGBHV is true for a single front camera or
                            // for camera id 1, and false for other ids on multi-camera devices.
                            if (CameraCommon.multiCamera) {
                                if (CameraCommon.cameraId == 1) {
                                    HImageUtils.YUV2RGBHV(bitmap, CameraCommon.frameData[frameIndex], true, false);
                                } else {
                                    HImageUtils.YUV2RGBHV(bitmap, CameraCommon.frameData[frameIndex], false, false);
                                }
                            } else {
                                HImageUtils.YUV2RGBHV(bitmap, CameraCommon.frameData[frameIndex], true, false);
                            }
                            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, byteArrayOutputStream);
                            CameraCommon.frameAux[frameIndex] = byteArrayOutputStream.toByteArray();
                        } else {
                            try {
                                // A back-camera frame is compressed straight from NV21 at the
                                // preview size with quality 80, without the shared bitmap.
                                YuvImage yuvImage = new YuvImage(CameraCommon.frameData[frameIndex], ImageFormat.NV21, this.state.previewSize.width, this.state.previewSize.height, null);
                                Rect rect = new Rect(0, 0, this.state.previewSize.width, this.state.previewSize.height);
                                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                                yuvImage.compressToJpeg(rect, 80, byteArrayOutputStream);
                                CameraCommon.frameAux[frameIndex] = byteArrayOutputStream.toByteArray();
                            } catch (Throwable th) {
                                System.gc();
                                System.gc();
                                continue;
                            }
                        }
                        CameraCommon.lastBitmap = CameraCommon.saveBytesWithExif(CameraCommon.saveDir, CameraCommon.thumbDir, CameraCommon.frameAux[frameIndex], CameraCommon.frameInfos[frameIndex]);
                        Message message = new Message();
                        // arg1 is how many indices are still queued after this frame, e.g. 4 when
                        // five were queued before this poll and none arrived since.
                        message.arg1 = CameraCommon.sourceQueue.size();
                        message.what = this.messageWhat;
                        this.handler.sendMessage(message);
                    } catch (Throwable th) {
                    }
                }
            }
        }
        if (bitmap != null) {
            bitmap.recycle();
        }
        // These are set after the bitmap is recycled, so stopAndWait sees completion only once
        // that is done.
        this.running = false;
        this.done = true;
    }
}
