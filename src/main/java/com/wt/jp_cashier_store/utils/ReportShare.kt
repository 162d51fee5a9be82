/*
 * Answers only shareReport on com.jzhu.share/plugin. It checks that the path argument names an
 * existing file, turns the file into a content URI of the app's FileProvider, and starts a chooser
 * around a send intent that carries that URI. Other methods get notImplemented, and a path with no
 * file gets a NOT_FOUND error.
 */
package com.wt.jp_cashier_store.utils

import android.app.Activity
import android.content.Intent
import android.webkit.MimeTypeMap

import androidx.core.content.FileProvider

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

import java.io.File

/**
 * Shares a report file that the Dart side wrote, through Android's share sheet.
 */
object ReportShare {
  fun register(activity: Activity, messenger: BinaryMessenger) {
    MethodChannel(messenger, "com.jzhu.share/plugin").setMethodCallHandler { call, result ->
      if (call.method != "shareReport") {
        result.notImplemented()
        return@setMethodCallHandler
      }
      val file = File(call.argument<String>("path") ?: "")
      if (!file.isFile) {
        result.error("NOT_FOUND", "No report file at " + file.path, null)
        return@setMethodCallHandler
      }
      val uri = FileProvider.getUriForFile(activity, "com.wt.jp_cashier_store.fileprovider", file)
      val intent = Intent(Intent.ACTION_SEND)
      intent.type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension) ?: "*/*"
      intent.putExtra(Intent.EXTRA_STREAM, uri)
      // Lets the app picked in the chooser read the content URI.
      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
      activity.startActivity(Intent.createChooser(intent, null))
      result.success(null)
    }
  }
}
