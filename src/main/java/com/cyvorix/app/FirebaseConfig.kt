/*
 * Extracts sign-in fields from google-services.json text: project id and number from project_info,
 * plus app id, first current API key and web OAuth client id from the client whose Android package
 * matches. parse returns null on missing essentials, and configured checks the rest.
 */
package com.cyvorix.app

/**
 * 從 Firebase 設定檔（google-services.json）萃取出的登入所需欄位。
 */
data class FirebaseConfig(
    val projectId: String,
    val projectNumber: String,
    val storageBucket: String?,
    val appId: String,
    val apiKey: String,
    /** 網頁 OAuth client id（`client_type` 3）。 */
    val webClientId: String,
) {
    /**
     * apiKey and webClientId may come back empty from parse, so a parsed config can still report
     * false here; projectNumber and storageBucket are not checked.
     */
    val configured: Boolean
        get() = projectId.isNotBlank() && appId.isNotBlank() && apiKey.isNotBlank() && webClientId.isNotBlank()

    companion object {
        /** `parse` 預設比對的 Android 用戶端 package name。 */
        const val PACKAGE_NAME = "com.cyvorix.app"

        /** 回傳 null = json 缺件，或沒有針對 [packageName] 註冊的 Android 用戶端。 */
        fun parse(jsonText: String, packageName: String = PACKAGE_NAME): FirebaseConfig? {
            val root = MiniJson.obj(MiniJson.parse(jsonText))
            if (root.isEmpty()) return null
            val projectInfo = MiniJson.obj(root["project_info"])
            val projectId = MiniJson.str(projectInfo["project_id"]).orEmpty()
            val projectNumber = MiniJson.str(projectInfo["project_number"]).orEmpty()
            if (projectId.isBlank() || projectNumber.isBlank()) return null

            // The package name must match exactly, and the first matching client wins if several
            // share it.
            val client = MiniJson.arr(root["client"]).map { MiniJson.obj(it) }.find { c ->
                MiniJson.str(MiniJson.obj(MiniJson.obj(c["client_info"])["android_client_info"])["package_name"]) == packageName
            } ?: return null

            val clientInfo = MiniJson.obj(client["client_info"])
            val appId = MiniJson.str(clientInfo["mobilesdk_app_id"]).orEmpty()
            val apiKey = MiniJson.arr(client["api_key"])
                .mapNotNull { MiniJson.str(MiniJson.obj(it)["current_key"]) }
                .firstOrNull().orEmpty()
            val webClientId = MiniJson.arr(client["oauth_client"])
                .map { MiniJson.obj(it) }
                .find { MiniJson.num(it["client_type"]).toInt() == 3 }
                ?.let { MiniJson.str(it["client_id"]) }
                .orEmpty()
            val storageBucket = MiniJson.str(projectInfo["storage_bucket"])

            // appId is the only client field that makes parse fail, so a missing API key or web
            // client id still yields a config.
            if (appId.isBlank()) return null
            return FirebaseConfig(projectId, projectNumber, storageBucket, appId, apiKey, webClientId)
        }
    }
}
