package com.norvibex.apprapport

import com.google.firebase.appcheck.FirebaseAppCheck
import com.google.firebase.appcheck.recaptchaenterprise.RecaptchaEnterpriseProviderFactory

/**
 * Installs the App Check provider built from the reCAPTCHA site key, once Firebase is initialised.
 */
object AppCheckInstaller {
    fun install() = FirebaseAppCheck.getInstance().installAppCheckProviderFactory(RecaptchaEnterpriseProviderFactory(BuildConfig.RECAPTCHA_SITE_KEY))
}
