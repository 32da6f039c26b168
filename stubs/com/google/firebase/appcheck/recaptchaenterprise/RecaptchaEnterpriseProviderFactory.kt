/*
 * Stand-in for App Check's reCAPTCHA Enterprise provider (not served by any registry): the factory
 * holds the site key it is built from.
 */
package com.google.firebase.appcheck.recaptchaenterprise

import com.google.firebase.appcheck.AppCheckProviderFactory

class RecaptchaEnterpriseProviderFactory(val siteKey: String) : AppCheckProviderFactory
