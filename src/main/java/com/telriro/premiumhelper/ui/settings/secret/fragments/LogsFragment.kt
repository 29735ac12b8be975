/*
 * Lists log items in a RecyclerView, opens a chosen one in a WebView panel, and lets the user
 * share that log's file. Loading the list and reading a file run on the IO dispatcher, then switch
 * to Main before touching any view. Opening a log shows the panel and share button; back() hides
 * them again before it ever leaves the screen.
 */
package com.telriro.premiumhelper.ui.settings.secret.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.telriro.premiumhelper.PremiumHelper
import com.telriro.premiumhelper.databinding.FragmentLogsBinding
import com.telriro.premiumhelper.ui.settings.secret.PhLogsHelper
import com.telriro.premiumhelper.ui.settings.secret.adapters.LogsAdapter
import com.telriro.premiumhelper.ui.settings.secret.model.LogItem
import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LogsFragment : Fragment() {

    /**
     * Set in onCreateView, so any read before that throws because the property is lateinit.
     */
    lateinit var binding: FragmentLogsBinding

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentLogsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupViews()
    }

    /**
     * The back button gets its listener only after the list has loaded, so until then a tap on it
     * has no handler from this code.
     */
    fun setupViews() {
        context?.let { ctx ->
            lifecycleScope.launch(Dispatchers.IO) {
                // The list is fetched and the adapter built off the main thread, but the adapter
                // is attached to the view only on Main.
                val mItems = PhLogsHelper.getLogs(ctx)
                val adapter = LogsAdapter(mItems, object : LogsAdapter.OnClickListener {
                    override fun onClick(model: LogItem) {
                        openLog(model)
                    }
                })
                withContext(Dispatchers.Main) {
                    binding.rvLogs.layoutManager = LinearLayoutManager(
                        binding.rvLogs.context,
                        LinearLayoutManager.VERTICAL,
                        false
                    )
                    binding.rvLogs.adapter = adapter

                    binding.ivBack.setOnClickListener {
                        back()
                    }
                }
            }
        }
    }

    fun openLog(item: LogItem) {
        with(binding) {
            ivShareLog.visibility = View.VISIBLE
            logsOpenLayout.visibility = View.VISIBLE
            // Each open replaces this listener, so sharing targets the most recently opened log.
            ivShareLog.setOnClickListener {
                shareFile(item.filePath)
            }
            lifecycleScope.launch(Dispatchers.IO) {
                val logsContent = readLogsContent(item.filePath)
                withContext(Dispatchers.Main) {
                    // The file text is passed as HTML, so any markup in the log is rendered rather
                    // than shown literally.
                    binding.logsWebView.loadData(logsContent, "text/html", "UTF-8")
                }
            }
        }
    }

    fun shareFile(filePath: String) {
        context?.let { ctx ->
            val file = File(filePath)
            // The authority must match a declared FileProvider, or getUriForFile throws
            // IllegalArgumentException.
            val fileUri = FileProvider.getUriForFile(
                ctx,
                ctx.packageName + ".com.telriro.premiumhelper.share",
                file
            )
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_STREAM, fileUri)
            }
            val chooserIntent = Intent.createChooser(intent, "Share Logs File")
            // The plain send intent is checked rather than the chooser, and if no app can receive
            // it a toast is shown instead.
            if (intent.resolveActivity(ctx.packageManager) != null) {
                PremiumHelper.getInstance().ignoreNextAppStart()
                startActivity(chooserIntent)
            } else {
                Toast.makeText(ctx, "No app available to handle this action", Toast.LENGTH_SHORT)
                    .show()
            }
        }
    }

    fun back() {
        // Close the opened log first; otherwise leave the screen
        if (binding.logsOpenLayout.visibility == View.VISIBLE)  {
            binding.logsOpenLayout.visibility = View.GONE
            binding.ivShareLog.visibility = View.GONE
            binding.logsWebView.clearHistory()
            // Loading a blank page removes the closed log's text from the WebView.
            binding.logsWebView.loadUrl("about:blank")
        } else {
            this.activity?.onBackPressedDispatcher?.onBackPressed()
        }
    }

    suspend fun readLogsContent(filePath: String): String {
        // A detached fragment yields empty text, so the WebView shows an empty page.
        if (context == null) return ""
        val reader: BufferedReader
        val file = File(filePath)
        val stringBuilder = StringBuilder()
        try {
            reader = BufferedReader(FileReader(file))
            var line: String?
            while (reader.readLine().also { line = it } != null) {
                // readLine strips line endings and no separator is added, so the lines "a" and "b"
                // become "ab".
                stringBuilder.append(line)
            }
            reader.close()
        } catch (e: java.lang.Exception) {
            // On any read error, such as a missing file, the trace is printed and the text read so
            // far is returned.
            e.printStackTrace()
        }
        return stringBuilder.toString()
    }
}
