/*
 * When the animation it listens to ends, it shows the option button and starts a 500 ms slide into
 * place that holds its end position. Start and repeat events are ignored.
 */
package com.zalvora.fastcamera;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

class TranslateAnimationListener implements Animation.AnimationListener
{
    private final CozyCamera camera;

    TranslateAnimationListener(CozyCamera camera)
    {
        this.camera = camera;
    }

    @Override
    public void onAnimationEnd(Animation animation)
    {
        camera.optionButton.clearAnimation();
        camera.optionButton.setVisibility(View.VISIBLE);

        // With RELATIVE_TO_SELF, a from-x of 1 starts one button width to the right. The zeros end
        // at the laid-out x and leave y unchanged.
        TranslateAnimation aniRight = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 1,   Animation.RELATIVE_TO_SELF,
                0,  Animation.RELATIVE_TO_SELF, 0,   Animation.RELATIVE_TO_SELF,
                0);

        aniRight.setDuration(500);      // 미끄러지는 속도
        aniRight.setFillAfter(true);    // 미끄러진 후 그래픽을 그 위치에 놓기
        camera.optionButton.setAnimation(aniRight);
        aniRight.startNow();
    }

    @Override
    public void onAnimationStart(Animation animation) { }

    @Override
    public void onAnimationRepeat(Animation animation) { }
}
