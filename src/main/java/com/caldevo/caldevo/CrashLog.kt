package com.caldevo.caldevo

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import android.util.Log

import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * "Boîte noire" : garde localement la trace d'un plantage pour l'afficher au prochain lancement,
 * sans rien envoyer en ligne.
 *
 * Deux sources, toutes deux locales :
 *  - les plantages Java, que NOUS interceptons (trace complète) ;
 *  - les arrêts qu'Android rapporte lui-même au prochain démarrage via `ApplicationExitInfo`
 *    (Android 11+) : plantage natif, ANR, mémoire insuffisante…
 */
object CrashLog {

    private const val PREFS = "caldevo_crash"
    private const val SEEN = "seen"

    /**
     * Reçoit un résumé d'une erreur rattrapée sur un thread protégé par [guard] : un thread mort
     * ne fait pas planter l'appli, mais il faut quand même le savoir.
     */
    @Volatile
    var onCaught: ((String) -> Unit)? = null

    private var app: Context? = null

    /**
     * Install the JVM crash handler. Does no I/O at startup — writing is deferred to the moment
     * of a crash, and reading to the next launch.
     */
    fun install(context: Context) {
        val appContext = context.applicationContext
        // Kept so guard can write without a Context. Before install, guarded threads only log and
        // notify.
        app = appContext
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        // Write first, then chain to the previous handler, so the system's usual crash handling
        // still runs after the file is saved.
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            write(appContext, "Plantage (erreur Java)", thread, error)
            previous?.uncaughtException(thread, error)
        }
    }

    /**
     * Le texte d'un plantage à afficher à l'écran, ou `null` s'il n'y en a pas de nouveau.
     */
    fun last(context: Context): String? {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // With the default 0, every matching exit Android still keeps counts until clear is first
        // called.
        val since = prefs.getLong(SEEN, 0L)

        val output = buildString {
            // 1. A crash or error we recorded ourselves — the most detailed source.
            val file = file(context)
            if (file.exists()) {
                append(runCatching { file.readText() }.getOrDefault(""))
            }

            // 2. Deaths reported by Android since we last looked: native crashes, ANR,
            //    low memory, an oversized process, a startup that never completed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Any failure while querying Android drops only this section; the recorded file
                // text is still returned.
                runCatching {
                    val relevant = intArrayOf(
                        ApplicationExitInfo.REASON_CRASH,
                        ApplicationExitInfo.REASON_CRASH_NATIVE,
                        ApplicationExitInfo.REASON_ANR,
                        ApplicationExitInfo.REASON_LOW_MEMORY,
                        ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE,
                        ApplicationExitInfo.REASON_INITIALIZATION_FAILURE,
                    )
                    // Only the 8 most recent exit records are scanned. The first one that is newer
                    // than the last clear and has a listed reason wins.
                    val last = context.getSystemService(ActivityManager::class.java)
                        ?.getHistoricalProcessExitReasons(context.packageName, 0, 8)
                        ?.firstOrNull { it.timestamp > since && it.reason in relevant }

                    if (last != null) {
                        val reason = when (last.reason) {
                            ApplicationExitInfo.REASON_CRASH -> "erreur Java"
                            ApplicationExitInfo.REASON_CRASH_NATIVE -> "plantage natif (vidéo / OpenGL / WebRTC)"
                            ApplicationExitInfo.REASON_ANR -> "appli bloquée (ANR)"
                            ApplicationExitInfo.REASON_LOW_MEMORY -> "mémoire insuffisante"
                            ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> "trop de ressources utilisées"
                            else -> "échec au démarrage"
                        }
                        // The blank line is added only when file text came before.
                        if (isNotEmpty()) append("\n\n")
                        append("Arrêt signalé par Android le ${date(last.timestamp)} : $reason\n")
                        append("CaldeVo ${version(context)} · Android ${Build.VERSION.RELEASE} · ${Build.MODEL}\n")
                        last.description?.let { append("Détail : $it\n") }
                        // pss is in kilobytes, so 204,800 kB shows as 200 Mo.
                        append("Mémoire utilisée : ${last.pss / 1024} Mo\n")
                        // The ANR trace shows what every thread was doing when the UI froze.
                        if (last.reason == ApplicationExitInfo.REASON_ANR) {
                            last.traceInputStream?.use { stream ->
                                append("\n")
                                append(
                                    anrExcerpt(
                                        BufferedReader(InputStreamReader(stream)).readText()
                                    )
                                )
                            }
                        }
                    }
                }
            }
        }

        return output.ifBlank { null }
    }

    /** Forget the last crash: deletes the recorded file and marks Android's reports as seen. */
    fun clear(context: Context) {
        runCatching { file(context).delete() }
        // Android exits up to this instant are treated as seen from now on.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putLong(SEEN, System.currentTimeMillis()).apply()
    }

    /** Record an error we caught ourselves, shown by [last] at the next launch. */
    @JvmName("record")
    fun record(context: Context, header: String, details: String): Result<Unit> =
        runCatching {
            // writeText overwrites, so only the latest recorded error survives. write does the
            // same.
            file(context).writeText(buildString {
                append("$header le ${date(System.currentTimeMillis())}\n")
                append("CaldeVo ${version(context)} · Android ${Build.VERSION.RELEASE} · ${Build.MODEL}\n\n")
                append(details.take(12_000))
            })
        }

    /**
     * A thread we launch ourselves that dies on an exception would otherwise go unnoticed. The
     * error is logged and recorded, and [onCaught] gets a summary; the app keeps running.
     */
    fun guard(thread: Thread): Thread {
        thread.uncaughtExceptionHandler = Thread.UncaughtExceptionHandler { t, error ->
            Log.e("CaldeVo", "erreur rattrapée sur ${t.name}", error)
            app?.let { write(it, "Erreur rattrapée (l'appli a continué)", t, error) }
            // A failing callback must not throw out of the uncaught-exception handler.
            runCatching {
                onCaught?.invoke(
                    "${t.name} : ${error::class.java.simpleName} ${error.message ?: ""}".trim()
                )
            }
        }
        // The same thread is returned; the caller still has to start it.
        return thread
    }

    private fun write(
        context: Context,
        header: String,
        thread: Thread,
        error: Throwable,
    ): Result<Unit> = runCatching {
        file(context).writeText(buildString {
            append("$header le ${date(System.currentTimeMillis())}\n")
            append("CaldeVo ${version(context)} · Android ${Build.VERSION.RELEASE} · ${Build.MODEL}\n")
            append("Fil : ${thread.name}\n\n")
            append(Log.getStackTraceString(error).take(12_000))
        })
    }

    private fun file(context: Context) = File(context.filesDir, "crash.txt")

    private fun date(millis: Long) =
        SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.FRANCE).format(Date(millis))

    private fun version(context: Context): String = runCatching {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        "${info.versionName} (${if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else 0})"
    }.getOrDefault("?")

    /**
     * L'extrait utile d'une trace d'ANR, trop longue pour l'écran : l'en-tête, puis les threads
     * qui nous concernent (le thread principal et ceux de l'appli), dans la limite de [max]
     * caractères.
     *
     * On coupe à chaque ligne qui ouvre un thread (`"nom" prio=…`) et on ne garde que les blocs
     * utiles. Si aucun ne l'est, on garde le début brut de la trace.
     */
    fun anrExcerpt(trace: String, max: Int = 14_000): String {
        // Zero-width split point: with (?m), ^ matches each line start, and the lookahead marks a
        // line that opens a thread (a quoted name, then prio, daemon or sysTid) without consuming
        // it, so every block keeps its own header line.
        val header = Regex("(?m)^(?=\"[^\"]+\" (?:prio|daemon|sysTid))")
        val blocks = mutableListOf<String>()
        var last = 0
        for (match in header.findAll(trace)) {
            // The first block is whatever comes before the first thread. With no match at all, the
            // only block is the whole trace.
            blocks.add(trace.substring(last, match.range.first))
            last = match.range.first
        }
        blocks.add(trace.substring(last))

        // drop(1) keeps that preamble out of the thread filter; it is only used for the header
        // below.
        val mine = blocks.drop(1).filter {
            it.startsWith("\"main\"") ||
                it.contains("com.caldevo") ||
                it.startsWith("\"Program") ||
                it.startsWith("\"Music") ||
                it.contains("ProgramEngine")
        }

        return buildString {
            // The header is the preamble's lines up to its first blank line.
            append(blocks.firstOrNull()?.lineSequence()?.takeWhile { it.isNotBlank() }?.joinToString("\n") ?: "")
            append("\n")
            for (block in mine) {
                // The length includes the header, so a header already past max leaves no room for
                // threads.
                if (length >= max) break
                append("\n")
                // Cuts the block so the total stops at max. For example, at length 13,500 only 500
                // more characters are kept.
                append(block.trimEnd().take(max - length))
            }
            if (mine.isEmpty()) {
                append("\n")
                // This fallback is not reduced by the header's length.
                append(trace.take(max))
            }
        }
    }
}
