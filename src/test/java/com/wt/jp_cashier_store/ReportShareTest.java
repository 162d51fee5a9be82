/*
 * Checks shareReport on com.jzhu.share/plugin from the Dart call to the started activity. A real
 * file under the app's files folder must lead to a chooser on host.activity that wraps a send
 * intent with the file's content URI, MIME type and read grant. A missing file must get an error
 * with nothing started, and another method must get notImplemented.
 */
package com.wt.jp_cashier_store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ReportShareTest extends AppCase {
    static final String CHANNEL = "com.jzhu.share/plugin";

    @Test
    public void shareReportStartsAChooserWithTheFilesContentUri() throws Exception {
        // A file at reports/day.csv under getFilesDir maps to the URI path /files/reports/day.csv,
        // because files is the provider's root for getFilesDir.
        File report = new File(RuntimeEnvironment.getApplication().getFilesDir(), "reports/day.csv");
        report.getParentFile().mkdirs();
        Files.write(report.toPath(), "売上,2100".getBytes(StandardCharsets.UTF_8));
        assertEquals("success", host.call(CHANNEL, "shareReport", args("path", report.getPath())).kind);
        Intent chooser = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The .csv extension maps to text/comma-separated-values through MimeTypeMap.
        assertEquals("text/comma-separated-values", send.getType());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals(Uri.parse("content://com.wt.jp_cashier_store.fileprovider/files/reports/day.csv"),
                send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
    }

    @Test
    public void missingReportAnswersAnErrorAndOtherMethodsAreNotImplemented() {
        assertEquals("error", host.call(CHANNEL, "shareReport", args("path", "/no/such/report.csv")).kind);
        // The error comes before any intent is built, so nothing is started.
        assertNull(shadowOf(host.activity).getNextStartedActivity());
        assertEquals("notImplemented", host.call(CHANNEL, "shareAll", args()).kind);
    }
}
