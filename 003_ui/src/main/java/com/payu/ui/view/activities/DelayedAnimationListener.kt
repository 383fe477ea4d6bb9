/*
 * Restarts the given animation set on the offer details icon two seconds after any animation it
 * listens to ends. Attached to that same set, this makes the animation repeat with a pause.
 */
package com.payu.ui.view.activities

import android.os.Handler
import android.view.animation.Animation
import android.view.animation.Animation.AnimationListener
import android.view.animation.AnimationSet

class DelayedAnimationListener(private val activity: CheckoutActivity,  private val animationSet: AnimationSet):AnimationListener
{
    override fun onAnimationRepeat(animation: Animation?)
    {
    }

    override fun onAnimationEnd(animation: Animation?)
    {
        Handler().postDelayed({ activity.offerDetailsIcon?.startAnimation(animationSet) }, 2000)
    }

    override fun onAnimationStart(animation: Animation?)
    {
    }

}
