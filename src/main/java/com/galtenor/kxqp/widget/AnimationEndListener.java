/*
 * Callback with a single method, called when an animation has finished.
 */
package com.galtenor.kxqp.widget;

public interface AnimationEndListener {
    abstract void onAnimationEnd();
}
