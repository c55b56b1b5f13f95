/*
 * Opens a downloaded file's URI in another app, then always runs the callback it was invoked with.
 * It is itself a function taking that callback, so it fits wherever a (() -> Unit) -> Unit is
 * expected. The flow checks the URI can be read, turns file: URIs into FileProvider content URIs,
 * picks a MIME type, then tries a view chooser and, if that fails, an edit or send chooser,
 * showing a toast when nothing fits.
 */
package app.auth

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.MimeTypeMap
import android.widget.Toast
import androidx.core.content.FileProvider
import com.evlemex.R
import com.evlemex.activities.WebViewActivity
import java.io.File
import java.util.Locale

class FileOpener(val activity: WebViewActivity, val uri: Uri) : (() -> Unit) -> Unit {

    /**
     * The callback runs after success, after a missing file and after a caught failure alike; an
     * exception thrown by the callback itself is not caught.
     */
    override fun invoke(unit: () -> Unit) {
        // a failure while opening the file is told to the user
        runCatching {
            if (isAvailable(activity, uri)) {
                openUri(activity, uri)
            } else {
                Toast.makeText(activity, R.string.no_apps, Toast.LENGTH_SHORT).show()
            }
        }
            .onFailure { Toast.makeText(activity, R.string.something_wrong, Toast.LENGTH_SHORT).show() }

        unit.invoke()
    }
    /**
     * Only the file and content schemes can pass: a file must exist, and a content URI must open
     * for reading (the stream is closed at once). Any other scheme, a null path or a thrown error
     * counts as unavailable.
     */
    private fun isAvailable(context: Context, uri: Uri): Boolean {
        return when (uri.scheme) {
            "file" -> File(uri.path ?: "").exists()
            "content" -> {
                try {
                    context.contentResolver.openInputStream(uri)?.use { }
                    true
                } catch (e: Exception) {
                    false
                }
            }
            else -> false
        }
    }

    private fun openUri(context: Context, originalUri: Uri) {

        // Other apps cannot read a raw file: URI, so it is wrapped by the provider registered
        // under "<packageName>.fileprovider"; a path outside that provider's configured roots
        // makes getUriForFile throw, which invoke turns into the error toast.
        val uri = if (originalUri.scheme == "file") {
            FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                File(originalUri.path!!)
            )
        } else originalUri

        // определяем MIME-тип
        val ext = MimeTypeMap
            .getFileExtensionFromUrl(uri.toString())
            .lowercase(Locale.ROOT)
        val mimeType =
            MimeTypeMap
                .getSingleton()
                .getMimeTypeFromExtension(ext) ?: context.contentResolver.getType(uri) ?: "*/*"

        // view intent
        val viewIntent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, mimeType)
            // Read access to the URI is granted to the app that handles the intent.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }

        val chooserIntent = Intent.createChooser(viewIntent, "Open file").apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        // Only ActivityNotFoundException leads to the fallbacks; other exceptions reach invoke's
        // runCatching and show the error toast.
        try {
            context.startActivity(chooserIntent)
        } catch (e: ActivityNotFoundException) {
            // 1. Пробуем ACTION_EDIT
            val editIntent = Intent(Intent.ACTION_EDIT).apply {
                setDataAndType(uri, mimeType)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            // 2. Или хотя бы SEND
            val sendIntent = Intent(Intent.ACTION_SEND).apply {
                putExtra(Intent.EXTRA_STREAM, uri)
                type = mimeType
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }

            // Edit is tried before send; the first intent that resolves to some activity is
            // launched and the method returns, otherwise the no-apps toast follows.
            listOf(editIntent, sendIntent).forEach { intent ->
                if (intent.resolveActivity(context.packageManager) != null) {
                    context.startActivity(
                        Intent.createChooser(intent, "Open via")
                    )
                    return
                }
            }

            Toast.makeText(context, R.string.download_no_apps, Toast.LENGTH_SHORT).show()
        }
    }
}
