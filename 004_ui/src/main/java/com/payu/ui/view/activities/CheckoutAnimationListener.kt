/*
 * Loops the offer details icon animation. When the set ends, it is restarted on CheckoutActivity's
 * icon two seconds later, so each end schedules the next run.
 */
package com.payu.ui.view.activities

import android.os.Handler
import android.view.animation.Animation
import android.view.animation.AnimationSet

class CheckoutAnimationListener(
    private val activity: CheckoutActivity,
    private val animationSet: AnimationSet
) : Animation.AnimationListener {

    override fun onAnimationStart(animation: Animation?) {

    }

    override fun onAnimationRepeat(animation: Animation?) {

    }

    override fun onAnimationEnd(animation: Animation?) {
        // Restart the icon animation after a short pause
        Handler().postDelayed({
            // The icon is read when the delay expires, so a null icon then skips that restart.
            activity.offerDetailsIcon?.startAnimation(animationSet)
        }, 2000)

    }
}
