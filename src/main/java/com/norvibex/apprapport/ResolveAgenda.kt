/*
 * Passes the data intent of a finished activity result to the agenda's resolution step.
 */
package com.norvibex.apprapport

import android.app.Activity
import androidx.activity.result.ActivityResult

internal suspend fun resolveAgenda(agenda: GoogleAgenda, activity: Activity, result: ActivityResult) {
    agenda.resolution(activity, result.data)
}
