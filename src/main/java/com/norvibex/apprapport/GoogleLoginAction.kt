/*
 * Suspending wrapper that hands the activity and store straight to googleLogin.
 */
package com.norvibex.apprapport

import android.app.Activity

internal suspend fun googleLoginAction(activity: Activity, store: TerrainStore) = googleLogin(activity, store)
