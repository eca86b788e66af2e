/*
 * Converts the queued burst frames on a background thread into JPEG bytes in CameraCommon.frameAux
 * and into scaled, turned thumbnails in CameraCommon.bitmapSlots, reporting progress to a Handler.
 * setup must run before start to capture the queue length and the handler's message codes, and
 * retarget can redirect them later. run picks its pass by comparing CameraCommon.totalCount with
 * that length: either a full conversion from the raw NV21 frames or a rebuild of thumbnails from
 * JPEGs already made. cancelConvert and stopAndWait both end a pass between frames, and only a
 * finish without cancel sends doneWhat.
 */
package com.zalvora.fastcamera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.media.ExifInterface;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.zalvora.Common.HImageUtils;

import java.io.ByteArrayOutputStream;

public class BurstShotConverterThread extends Thread {
    Handler handler;
    volatile boolean running;
    final CameraCommon state;
    int messageWhat = 0;
    int doneWhat = 0;
    public int frameCount = 0;
    volatile boolean done = false;
    public byte[][] frames = null;
    public boolean ready = false;

    public BurstShotConverterThread(CameraCommon burstCameraCommon) {
        this.state = burstCameraCommon;
    }

    public void setup(Handler handler, int messageWhat, int doneWhat) {
        this.frames = CameraCommon.frameData;
        // frameCount is the convert queue length at setup. run uses it as the loop bound and
        // compares it with CameraCommon.totalCount to pick a pass.
        this.frameCount = CameraCommon.convertQueue.size();
        this.handler = handler;
        this.messageWhat = messageWhat;
        this.doneWhat = doneWhat;
    }

    /**
     * Does nothing unless running is already true. Otherwise it clears running and polls done
     * every 10 ms, at most 300 times (about 3 seconds). Unlike the auto-save thread, it leaves
     * frames as it is.
     */
    public void stopAndWait() {
        int i = 0;
        if (this.running) {
            this.done = false;
            this.running = false;
            while (i < 300) {
                if (!this.done) {
                    try {
                        Thread.sleep(10L);
                    } catch (InterruptedException e) {
                    }
                    i++;
                } else {
                    return;
                }
            }
        }
    }

    /**
     * Only the target of later progress and done messages changes; the pass in progress goes on.
     */
    public void retarget(Handler handler, int messageWhat, int doneWhat) {
        this.handler = handler;
        this.messageWhat = messageWhat;
        this.doneWhat = doneWhat;
    }

    @Override
    public void run() {
        // Clearing cancelConvert here means a cancel left from an earlier run does not stop this
        // one. Since running is first set here, a stopAndWait made before the thread reaches this
        // line returns at once and does not stop it.
        CameraCommon.cancelConvert = false;
        this.running = true;
        this.done = false;
        int i = 0;
        Bitmap bitmap = null;
        Bitmap fallback = null;
        // Up to ten allocation tries, with GC and a 200 ms wait after each failure. running is
        // checked on each try, so a stop during the retries ends the thread with done set.
        while (true) {
            if (i >= 10) {
                break;
            }
            try {
                if (!this.running) {
                    this.done = true;
                    return;
                }
                bitmap = Bitmap.createBitmap(this.state.previewSize.width, this.state.previewSize.height, Bitmap.Config.ARGB_8888);
                // fallback keeps a reference to the first bitmap. In the rebuild pass it stands in
                // for a frame whose JPEG fails to decode.
                fallback = bitmap;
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
        // With no bitmap after ten tries the thread ends without a done message.
        if (fallback == null) {
            this.done = true;
            this.running = false;
            return;
        }
        for (int slot = 0; slot < this.frameCount; slot++) {
            CameraCommon.bitmapSlots[slot] = null;
        }
        // Thumbnail edge length derived from the preview width.
        int targetSize;
        // For example, a preview width of 1280 gives 400, 640 gives 200, and 176 stays 176. The
        // scale below is then 400/1280 = 0.3125, so a 1280x720 frame becomes a 400x225 thumbnail
        // before turning.
        if (CameraCommon.previewWidth >= 800) {
            targetSize = 400;
        } else if (CameraCommon.previewWidth < 200) {
            targetSize = CameraCommon.previewWidth;
        } else {
            targetSize = 200;
        }
        // totalCount records how many thumbnails were built. Fewer than the queue length means the
        // raw frames still need converting.
        if (CameraCommon.totalCount < this.frameCount) {
            // Convert the raw preview frames to JPEG and build the thumbnails.
            for (int index = 0; index < this.frameCount && !CameraCommon.cancelConvert && this.running; index++) {
                Log.d("burstcam", "BurstShotConverterThread --> " + index);
                Message message = new Message();
                // arg1 counts the frames left including this one, so five frames send 5, 4, 3, 2,
                // 1. The message goes out before the frame is converted.
                message.arg1 = this.frameCount - index;
                message.what = this.messageWhat;
                this.handler.sendMessage(message);
                try {
                    // Without the native library the thread ends at once: done is set and the
                    // bitmap recycled, but no done message is sent.
                    if (!CameraCommon.nativeLoaded) {
                        this.done = true;
                        if (bitmap != null) {
                            bitmap.recycle();
                        }
                        return;
                    }
                    if (CameraCommon.frontCamera) {
                        if (CameraCommon.multiCamera) {
                            if (CameraCommon.cameraId == 1) {
                                HImageUtils.YUV2RGBHV(bitmap, CameraCommon.frameData[CameraCommon.convertQueue.indexAt(index)], true, false);
                            } else {
                                HImageUtils.YUV2RGBHV(bitmap, CameraCommon.frameData[CameraCommon.convertQueue.indexAt(index)], false, false);
                            }
                        } else {
                            HImageUtils.YUV2RGBHV(bitmap, CameraCommon.frameData[CameraCommon.convertQueue.indexAt(index)], true, false);
                        }
                        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, byteArrayOutputStream);
                        // JPEG bytes are stored at the loop position index, while the raw data is
                        // read at convertQueue.indexAt(index).
                        CameraCommon.frameAux[index] = byteArrayOutputStream.toByteArray();
                    } else {
                        // On the back-camera path the shared bitmap is recycled (unless a slot keeps
                        // it) and replaced by a decode of the new JPEG. bitmap therefore always holds
                        // the current frame.
                        if (bitmap != null) {
                            bitmap.recycle();
                            bitmap = null;
                        }
                        try {
                            YuvImage yuvImage = new YuvImage(CameraCommon.frameData[CameraCommon.convertQueue.indexAt(index)], ImageFormat.NV21, this.state.previewSize.width, this.state.previewSize.height, null);
                            Rect rect = new Rect(0, 0, this.state.previewSize.width, this.state.previewSize.height);
                            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                            yuvImage.compressToJpeg(rect, 80, byteArrayOutputStream);
                            CameraCommon.frameAux[index] = byteArrayOutputStream.toByteArray();
                            bitmap = BitmapFactory.decodeByteArray(CameraCommon.frameAux[index], 0, CameraCommon.frameAux[index].length);
                        } catch (Throwable th) {
                            // If encoding or decoding fails, bitmap stays null. The thumbnail step
                            // below then throws, and its catch skips this frame without advancing
                            // totalCount.
                            System.gc();
                            System.gc();
                        }
                    }
                } catch (Throwable th) {
                    // A failure in the front-camera conversion skips the thumbnail for this frame.
                    continue;
                }
                try {
                    Matrix matrix = new Matrix();
                    // The frame's own orientation decides the turn: 90 and 270 are applied, and
                    // any other value leaves the thumbnail unturned. preScale puts the scaling
                    // before the turn.
                    switch (CameraCommon.frameInfos[CameraCommon.convertQueue.indexAt(index)].getOrientation()) {
                        case ExifInterface.ORIENTATION_ROTATE_90:
                            matrix.postRotate(90.0f);
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_270:
                            matrix.postRotate(270.0f);
                            break;
                        default:
                            break;
                    }
                    float scale = (float) targetSize / CameraCommon.previewWidth;
                    matrix.preScale(scale, scale);
                    CameraCommon.bitmapSlots[index] = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                    // An identity matrix (scale 1, no turn) hands back the decoded frame itself,
                    // which the slot now keeps, so it is not recycled.
                    if (CameraCommon.bitmapSlots[index] == bitmap) {
                        bitmap = null;
                    }
                    // totalCount advances only after a thumbnail is stored, so a later run over
                    // the same queue takes the rebuild pass.
                    CameraCommon.totalCount = index + 1;
                } catch (Throwable th) {
                    System.gc();
                    System.gc();
                }
            }
        } else {
            // JPEGs already exist: only rebuild the thumbnails from them.
            CameraCommon.totalCount = 0;
            // frameAux is read at the loop position, matching where the conversion pass stored it,
            // while orientation still comes from convertQueue.indexAt(index).
            for (int index = 0; index < this.frameCount; index++) {
                if (CameraCommon.cancelConvert) {
                    break;
                }
                if (!this.running) {
                    break;
                }
                Log.d("burstcam", "BurstShotConverterThread --> " + index);
                Message message = new Message();
                message.arg1 = this.frameCount - index;
                message.what = this.messageWhat;
                this.handler.sendMessage(message);
                Bitmap decoded;
                try {
                    // If decoding throws, the previous frame's bitmap, or the blank first one, is
                    // used instead, so the slot gets a copy of that image.
                    decoded = BitmapFactory.decodeByteArray(CameraCommon.frameAux[index], 0, CameraCommon.frameAux[index].length);
                } catch (Throwable th) {
                    System.gc();
                    decoded = fallback;
                    System.gc();
                }
                try {
                    Matrix matrix = new Matrix();
                    switch (CameraCommon.frameInfos[CameraCommon.convertQueue.indexAt(index)].getOrientation()) {
                        case ExifInterface.ORIENTATION_ROTATE_90:
                            matrix.postRotate(90.0f);
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_270:
                            matrix.postRotate(270.0f);
                            break;
                        default:
                            break;
                    }
                    float scale = (float) targetSize / CameraCommon.previewWidth;
                    matrix.preScale(scale, scale);
                    CameraCommon.bitmapSlots[index] = Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), matrix, true);
                    CameraCommon.totalCount = index + 1;
                } catch (Throwable th) {
                    System.gc();
                    System.gc();
                }
                // Only the last decoded bitmap is kept as bitmap, and that one is recycled after
                // the loop unless its slot holds it.
                bitmap = CameraCommon.bitmapSlots[index] == decoded ? null : decoded;
                // The next failed decode reuses this frame.
                fallback = decoded;
            }
        }
        // Recycles the last working bitmap unless a slot holds it.
        if (bitmap != null) {
            bitmap.recycle();
        }
        this.running = false;
        this.done = true;
        // A cancel ends the run without the done message and leaves allocEnabled as it was. A stop
        // through stopAndWait without cancel still sends it.
        if (!CameraCommon.cancelConvert) {
            CameraCommon.allocEnabled = false;
            this.handler.sendEmptyMessage(this.doneWhat);
        }
    }
}
