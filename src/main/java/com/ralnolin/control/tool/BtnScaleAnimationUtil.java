/*
 * Plays short scale animations around the view's centre for a button press and release. pressAnim
 * shrinks the view to 85% and holds that size, and upAnim starts from 85%, grows to 120% and then
 * drops back. Calling upAnim after pressAnim therefore continues from the held size.
 */
package com.ralnolin.control.tool;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

/**
 * Button 的动画类
 *
 */
public class BtnScaleAnimationUtil {

    public static void pressAnim(View view){
        pressAnim(view, 1.0f, 0.85f, 1.0f, 0.85f);
    }

    public static void pressAnim(View view, float fromX, float toX, float fromY, float toY){
        pressAnim(view, 100, fromX, toX, fromY, toY);
    }

    public static void upAnim(View view){
        upAnim(view, 0.85f, 1.2f, 0.85f, 1.2f);
    }

    public static void upAnim(View view, float fromX, float toX, float fromY, float toY){
        upAnim(view, 100, fromX, toX, fromY, toY);
    }

    public static void upAnim(View view, int duration, float fromX, float toX, float fromY, float toY){
        // With fillAfter false, the view returns to its normal size once the animation ends. By
        // default that is after 100 ms, going from 0.85 to 1.2 and then back to 1.0.
        ScaleAnimation scaleAnimation= new ScaleAnimation(fromX,toX,fromY,toY,Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
        scaleAnimation.setDuration(duration);
        scaleAnimation.setFillAfter(false);
        view.startAnimation(scaleAnimation);
    }

    public static void pressAnim(View view, int duration, float fromX, float toX, float fromY, float toY){
        ScaleAnimation scaleAnimation= new ScaleAnimation(fromX,toX,fromY,toY,Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
        scaleAnimation.setDuration(duration);
        // fillAfter true keeps the last frame, for example 85% size, until another animation
        // replaces it.
        scaleAnimation.setFillAfter(true);
        view.startAnimation(scaleAnimation);
    }
}
