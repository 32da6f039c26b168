package com.norvibex.apprapport

import androidx.compose.runtime.DisposableEffectResult
import com.google.firebase.firestore.ListenerRegistration

/** Arrête les abonnements Firestore au même moment que l’écran. */
class ListenerDisposer(private val listeners: List<ListenerRegistration>) : DisposableEffectResult { override fun dispose() = listeners.forEach { it.remove() } }
