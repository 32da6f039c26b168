/*
 * Runs googleLogin with the activity and store, suspending until it returns.
 */
package com.norvibex.apprapport

import android.app.Activity

internal suspend fun loginWithGoogle(activity: Activity, store: TerrainStore) {
    googleLogin(activity, store)
}
