/*
 * Dispatches button clicks in the burst-shot viewer. The buttons return the selected frame to the
 * caller, save one frame, build a collage or save all frames on daemon threads, or open the
 * gallery or the GIF creator. The shown frame comes from viewer.viewController, and shared burst
 * state comes from the static BurstShotViewer.state and CameraCommon. Clicks are ignored once the
 * viewer is finishing.
 */
package com.zalvora.fastcamera;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;

class BurstShotClickListener implements View.OnClickListener
{
    private final BurstShotViewer viewer;

    BurstShotClickListener(final BurstShotViewer viewer)
    {
        this.viewer = viewer;
    }

    @Override
    public void onClick(View view)
    {
        if (viewer.isFinishing())
            return;

        Bitmap retImage = null;

        switch (view.getId())
        {
            case R.id.BtnUpload:
                // A result is returned only when a caller supplied an output URI. The bitmap is
                // copied to ARGB_8888 and rotated by minus 90 degrees before setResultImage.
                if (BurstShotViewer.state.outputUri != null)
                {
                    retImage = viewer.viewController.getBitmap();

                    if (retImage != null)
                    {
                        try
                        {
                            BurstShotViewer.state.setResultImage(BurstShotViewer.state.activity, CameraCommon.rotateMinus90(
                                    retImage.copy(Bitmap.Config.ARGB_8888, false)));
                        }
                        catch (Throwable t)
                        {
                            // If the copy or rotation throws, for example when out of memory, a GC
                            // is requested and the viewer stays open with no result set.
                            System.gc();
                            break;
                        }

                        CameraCommon.popupShowing = true;
                        viewer.finish();
                    }
                }
                break;
            case R.id.BtnBurstSave:
                if (viewer.viewController != null)
                {
                    retImage = viewer.viewController.getBitmap();

                    if (retImage != null)
                    {
                        // The viewer's selectedIndex is translated by convertQueue.getIndex into
                        // the index of the frameInfos entry. That entry is passed along with the
                        // bitmap.
                        viewer.saveBitmapWithToast(retImage, CameraCommon.frameInfos[CameraCommon.convertQueue
                                .getIndex(viewer.selectedIndex)]);
                        CameraCommon.isShooting = true;
                    }
                }
                break;
            case R.id.BtnSaveCollage:
                if (viewer.imageUpdater != null)
                    viewer.imageUpdater.stop();

                // Every click builds and starts a fresh collage thread, after stopping the image update
                // thread.
                viewer.collageTask = new SaveCollageThread(viewer);
                viewer.collageTask.setName("BurstShotViewer-ImgSaveCollageThread");

                viewer.showProgress();
                viewer.countDownLabel.setText(" ");
                viewer.countDownLabel.setVisibility(View.VISIBLE);

                // Daemon threads do not keep the process alive if the viewer's process is ending
                // while a save is still running.
                viewer.collageTask.setDaemon(true);
                viewer.collageTask.start();
                break;
            case R.id.BtnBurstSaveAll:
                // Save-all starts only while no saveAllTask exists.
                if (viewer.saveAllTask == null)
                {
                    if (viewer.imageUpdater != null)
                        viewer.imageUpdater.stop();

                    viewer.saveAllTask = new SaveAllThread(viewer);
                    viewer.saveAllTask.setName("BurstShotViewer-SaveAllThread");

                    viewer.showProgress();
                    // The countdown label starts at the number of frames still to save, which is
                    // convertQueue size minus lastFrameIndex. For example, 30 queued frames with
                    // lastFrameIndex 10 show 20.
                    viewer.countDownLabel.setText("" + (CameraCommon.convertQueue.size() - CameraCommon.lastFrameIndex));
                    viewer.countDownLabel.setVisibility(View.VISIBLE);

                    viewer.saveAllTask.setDaemon(true);
                    viewer.saveAllTask.start();
                }
                break;
            case R.id.BtnGallery:
                Intent galIntent = new Intent(viewer.context, CozyImgViewer.class);

                if (galIntent != null)
                {
                    // The gallery viewer gets the CALLED extra set to true; the GIF creator is
                    // started without extras.
                    galIntent.putExtra("CALLED", true);
                    viewer.startActivity(galIntent);
                    // overridePendingTransition(0, 0) switches to the new activity with no
                    // transition animation.
                    viewer.overridePendingTransition(0, 0);
                }
                break;
            case R.id.BtnAnimatedGIF:
                Intent intent = new Intent(viewer.context, GIFCreatorFromBuffer.class);

                if (intent != null)
                {
                    viewer.startActivity(intent);
                    viewer.overridePendingTransition(0, 0);                    
                }
                break;
        }
    }
}
