/*
 * Runs the app's self-update flow as view-model state that Compose can observe: a check fetches a
 * small release description, a download streams the package into the cache with progress and
 * cancellation, and an install hands the file to the system installer. Each step runs in
 * viewModelScope and moves network and file work to the IO dispatcher. The flags are written back
 * on the main thread. The expected order is check, then download, then install: download and
 * install return at once while latest is null. ready is only set to a file that has just passed
 * verify, and failures become messages in error instead of reaching the caller.
 */
package com.norvibex.apprapport

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.FileProvider
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AndroidUpdates(application: Application) : AndroidViewModel(application) {
    /**
     * Replaced on each successful check; download, install and the available/compatible getters
     * all read it.
     */
    var latest by mutableStateOf<AndroidRelease?>(null)
        private set
    var checking by mutableStateOf(false)
        private set
    var installing by mutableStateOf(false)
        private set
    var downloading by mutableStateOf(false)
        private set
    var progress by mutableIntStateOf(0)
        private set
    /**
     * Cleared when a download starts or when a check finds a different published hash.
     */
    var ready by mutableStateOf<File?>(null)
        private set
    /**
     * An empty string means there is nothing to show; error and information are both reset at the
     * start of check and download.
     */
    var error by mutableStateOf("")
        private set
    var information by mutableStateOf("")
        private set
    var checked by mutableStateOf(false)
        private set
    /**
     * Kept only so that cancelDownload can reach the running download.
     */
    private var downloadJob: Job? = null
    /**
     * Written before the request is sent, so a failed check also counts toward the throttle.
     */
    private var lastAttempt = 0L

    /**
     * False while latest is null.
     */
    val available get() = latest?.isNewerThan(17) == true
    /**
     * A missing minSdk, or a null latest, falls back to VERSION_CODES.O. For example, minSdk 29 on
     * a device at SDK 28 gives false.
     */
    val compatible get() = (latest?.minSdk ?: Build.VERSION_CODES.O) <= Build.VERSION.SDK_INT

    /**
     * Recomputed on every access, and mkdirs recreates the folder if the cache was cleared.
     */
    private val directory: File
        get() = File(getApplication<Application>().cacheDir, "updates").apply { mkdirs() }

    /**
     * force bypasses only the time throttle, never the guard against a running check, download or
     * install.
     */
    fun check(force: Boolean = false) {
        val now = System.currentTimeMillis()
        // Without force, at most one check every six hours.
        if (checking || downloading || installing || !force && now - lastAttempt < 6 * 60 * 60 * 1000) return
        lastAttempt = now
        viewModelScope.launch {
            checking = true
            error = ""
            information = ""
            try {
                val release = withContext(Dispatchers.IO) {
                    val url = "https://updates.example/downloads/android-latest.json"
                    val connection = connection(url)
                    try {
                        // Redirects are not followed, so a 3xx answer also fails here.
                        if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                            throw IllegalArgumentException("Le service de mise à jour est indisponible.")
                        }
                        // Reads at most one byte past the 32 KiB limit so an oversized answer is detected.
                        val bytes = connection.inputStream.use { input ->
                            ByteArrayOutputStream().also { output ->
                                val buffer = ByteArray(4096)
                                while (output.size() <= 32768) {
                                    // Once 32768 bytes are buffered, the read length is min(4096,
                                    // 1) = 1.
                                    val read = input.read(buffer, 0, minOf(buffer.size, 32769 - output.size()))
                                    if (read < 0) break
                                    output.write(buffer, 0, read)
                                }
                            }.toByteArray()
                        }
                        // An answer of exactly 32768 bytes passes, while 32769 bytes are rejected.
                        if (bytes.size > 32768) throw IllegalArgumentException("Informations de mise à jour invalides.")
                        AndroidRelease.parse(String(bytes, Charsets.UTF_8))
                    } finally {
                        connection.disconnect()
                    }
                }
                // A new hash means the cached file belongs to another build, so it must not stay
                // installable.
                if (latest?.sha256 != release.sha256) ready = null
                latest = release
                checked = true
                if (available && compatible) {
                    val target = File(directory, "Herisson-${release.versionCode}.apk")
                    // Reuses an earlier download only if it still passes verification.
                    ready = target.takeIf { it.exists() }?.let {
                        // Any verification failure deletes the stale file and leaves ready null,
                        // so the user downloads again.
                        withContext(Dispatchers.IO) { runCatching { verify(it, release); it }.onFailure { _ -> it.delete() }.getOrNull() }
                    }
                }
            } catch (e: CancellationException) {
                // Rethrown so that coroutine cancellation is not reported as a connection error.
                throw e
            } catch (e: Exception) {
                // A fixed message is shown here, unlike download and install, which show the
                // exception's own text.
                error = "Vérification impossible. Vérifiez votre connexion et réessayez."
            } finally {
                checking = false
            }
        }
    }

    fun download() {
        val release = latest ?: return
        // Refusing while checking keeps latest and ready from changing under a running download.
        if (!available || !compatible || downloading || checking) return
        downloadJob = viewModelScope.launch {
            downloading = true
            progress = 0
            error = ""
            information = ""
            // Cleared first so the previous file can't be installed while a new download is in
            // progress.
            ready = null
            try {
                val downloadedFile = withContext(Dispatchers.IO) {
                    val target = File(directory, "Herisson-${release.versionCode}.apk")
                    // Bytes go to the .part file and get the .apk name only after verify succeeds.
                    val partial = File(directory, "Herisson-${release.versionCode}.part")
                    val connection = connection(release.apkUrl)
                    try {
                        if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                            throw IllegalArgumentException("Téléchargement indisponible.")
                        }
                        val size = connection.contentLengthLong
                        // -1 means the server sent no length; then only the running count below
                        // limits the size.
                        if (size != -1L && size != release.sizeBytes) throw IllegalArgumentException("Taille de fichier inattendue.")
                        var downloaded = 0L
                        var lastPercent = -1
                        connection.inputStream.use { input ->
                            partial.outputStream().use { output ->
                                val buffer = ByteArray(64 * 1024)
                                while (true) {
                                    // Checked before each read, so cancelDownload takes effect
                                    // within one buffer of data.
                                    currentCoroutineContext().ensureActive()
                                    val read = input.read(buffer)
                                    if (read < 0) break
                                    downloaded += read
                                    // Stops before writing past the published size, which bounds
                                    // the disk space used.
                                    if (downloaded > release.sizeBytes) throw IllegalArgumentException("Fichier de mise à jour invalide.")
                                    output.write(buffer, 0, read)
                                    // Integer percent: with sizeBytes 200000 and downloaded 65536,
                                    // 6553600 / 200000 gives 32.
                                    val percent = (downloaded * 100 / release.sizeBytes).toInt()
                                    // Switching to the main thread only when the percent changes
                                    // limits this to about 101 updates.
                                    if (percent != lastPercent) {
                                        lastPercent = percent
                                        withContext(Dispatchers.Main) { progress = percent }
                                    }
                                }
                            }
                        }
                        verify(partial, release)
                        if (!partial.renameTo(target)) throw IllegalArgumentException("Impossible d’enregistrer la mise à jour.")
                        target
                    } catch (error: Throwable) {
                        // Catching Throwable deletes the partial file on cancellation too;
                        // rethrowing lets the outer handlers still run.
                        partial.delete(); throw error
                    } finally {
                        connection.disconnect()
                    }
                }
                ready = downloadedFile
                information = "Téléchargement vérifié. Vous pouvez installer la mise à jour."
            } catch (e: CancellationException) {
                // downloading is still reset in finally before the cancellation spreads.
                information = "Téléchargement annulé."
                throw e
            } catch (e: Exception) {
                error = e.localizedMessage ?: "Téléchargement impossible. Réessayez."
            } finally {
                downloading = false
            }
        }
    }

    /**
     * Does nothing when no download was ever started.
     */
    fun cancelDownload() { downloadJob?.cancel() }

    /**
     * Verifies the file again, because it may have changed or latest may have moved on since the
     * download.
     */
    fun install(context: Context) {
        val release = latest ?: return
        val file = ready ?: return
        if (installing) return
        viewModelScope.launch {
            installing = true
            try {
                withContext(Dispatchers.IO) { verify(file, release) }
                val manager = context.packageManager
                // Without the unknown-sources permission, this opens that settings page for this
                // package and returns, so the user has to tap install again.
                if (!manager.canRequestPackageInstalls()) {
                    information = "Autorisez Hérisson à installer ses mises à jour, puis revenez ici et appuyez sur Installer."
                    context.startActivity(
                        Intent(
                            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:${context.packageName}")
                        )
                    )
                    return@launch
                }
                // The authority must match a FileProvider declared for this package; otherwise
                // getUriForFile throws, and the exception is shown through error.
                val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", file)
                context.startActivity(
                    Intent(Intent.ACTION_VIEW)
                        .setDataAndType(uri, "application/vnd.android.package-archive")
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                )
                // Set once the installer is launched; the outcome of the installation is not
                // observed here.
                information = "Confirmez la mise à jour dans la fenêtre Android. Vos données sont conservées."
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                error = e.localizedMessage ?: "Impossible d’ouvrir l’installation."
            } finally {
                installing = false
            }
        }
    }

    private fun connection(url: String): HttpURLConnection =
        (URL(url).openConnection() as HttpURLConnection).apply {
            // In milliseconds: 15 s to connect and 30 s for each read.
            connectTimeout = 15_000; readTimeout = 30_000
            // Caching is off and the no-cache header is sent, so each check gets a fresh answer.
            instanceFollowRedirects = false; useCaches = false
            setRequestProperty("Cache-Control", "no-cache")
        }

    // Checks version, size, SHA-256, package identity and signing certificates against the installed app.
    private fun verify(file: File, release: AndroidRelease) {
        if (!release.isNewerThan(17))
            throw IllegalArgumentException("Cette version est déjà installée.")
        // The cheap length test runs before hashing the whole file.
        if (file.length() != release.sizeBytes)
            throw IllegalArgumentException("Téléchargement incomplet. Réessayez.")
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { stream ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = stream.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Lowercase hex, two digits per byte, compared exactly against release.sha256.
        if (digest.digest().joinToString("") { "%02x".format(it) } != release.sha256)
            throw IllegalArgumentException("Le fichier téléchargé ne correspond pas à la version publiée.")
        // The flag is chosen by API level so that signers can be read on old and new platforms
        // alike.
        val signatureFlag = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            PackageManager.GET_SIGNING_CERTIFICATES else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
        val packageManager = getApplication<Application>().packageManager
        val info = packageManager.getPackageArchiveInfo(file.absolutePath, signatureFlag)
            ?: throw IllegalStateException("APK illisible.")
        val installed = packageManager.getPackageInfo(BuildConfig.APPLICATION_ID, signatureFlag)
        val archiveVersion = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode
        else @Suppress("DEPRECATION") info.versionCode.toLong()
        // The package name, numeric version and version name must all match the release
        // description.
        if (info.packageName != BuildConfig.APPLICATION_ID || archiveVersion != release.versionCode || info.versionName != release.versionName)
            throw IllegalArgumentException("Ce fichier ne correspond pas à l’application Hérisson.")
        val archiveSigners = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            info.signingInfo?.apkContentsSigners else @Suppress("DEPRECATION") info.signatures
        val installedSigners = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            installed.signingInfo?.apkContentsSigners else @Suppress("DEPRECATION") installed.signatures
        // Signers are compared as sets of their char-string forms, so their order does not matter.
        // A missing or empty list on either side is rejected.
        if (archiveSigners.isNullOrEmpty() || installedSigners.isNullOrEmpty() || archiveSigners.map { it.toCharsString() }.toSet() != installedSigners.map { it.toCharsString() }.toSet())
            throw IllegalArgumentException("La signature de cette mise à jour est différente de l’application installée.")
    }
}
