/*
 * Immutable record of one update's version code and name, APK URL, SHA-256 string and release
 * notes.
 */
package com.syvator.app.update

data class AvailableUpdate(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val sha256: String,
    val releaseNotes: String,
)
