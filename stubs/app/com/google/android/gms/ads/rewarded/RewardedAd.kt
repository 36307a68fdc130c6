// Stand-in for the Google Mobile Ads SDK's rewarded video (see MobileAds.kt). There is no ad
// network, so each load fails with "no fill", answered on the main thread half a second later, as
// a network would. Only a test's own call (fillNext) makes the next load succeed and its show reward.
package com.google.android.gms.ads.rewarded

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.AdRequest

class RewardedAd(private val context: Context, private val adUnitId: String) {
    var isLoaded = false
        private set

    fun loadAd(request: AdRequest, callback: RewardedAdLoadCallback) {
        val filled = fillNext
        fillNext = false
        Handler(Looper.getMainLooper()).postDelayed({
            isLoaded = filled
            if (filled) callback.onRewardedAdLoaded() else callback.onRewardedAdFailedToLoad(ERROR_CODE_NO_FILL)
        }, 500)
    }

    /** Stands for the video, watched to its end by the user. */
    fun show(activity: Activity, callback: RewardedAdCallback) {
        isLoaded = false
        callback.onRewardedAdOpened()
        callback.onUserEarnedReward(RewardItem("reward", 1))
        callback.onRewardedAdClosed()
    }

    companion object {
        const val ERROR_CODE_NO_FILL = 3
        /** Set by a test only: the next rewarded ad that loads gets an ad. */
        var fillNext = false
    }
}

class RewardItem(val type: String, val amount: Int)

abstract class RewardedAdLoadCallback {
    open fun onRewardedAdLoaded() {}
    open fun onRewardedAdFailedToLoad(errorCode: Int) {}
}

abstract class RewardedAdCallback {
    open fun onRewardedAdOpened() {}
    open fun onRewardedAdClosed() {}
    open fun onUserEarnedReward(reward: RewardItem) {}
    open fun onRewardedAdFailedToShow(errorCode: Int) {}
}
