/*
 * Checks two app-wide setups under Robolectric. The first is that launching SalesActivity runs
 * inside a LogoApplication. The second is that a file written to the app's files directory is
 * shared through the FileProvider authority as a content URI whose stream returns the same bytes.
 */
package com.priterix.a3deffect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import com.priterix.a3deffect.application.LogoApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    @Test
    public void theHostCreatesLogoApplication() {
        SalesActivity a = Robolectric.buildActivity(SalesActivity.class).setup().get();
        assertTrue(a.getApplication() instanceof LogoApplication);
    }

    @Test
    public void sharesAFileThroughItsContentUri() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Written under getFilesDir, which the provider must cover with one of its paths;
        // otherwise getUriForFile throws IllegalArgumentException.
        File file = new File(context.getFilesDir(), "result.png");
        byte[] bytes = {1, 2, 3, 4};
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        Uri uri = FileProvider.getUriForFile(context, "com.priterix.a3deffect.fileprovider", file);
        assertEquals("content", uri.getScheme());
        assertEquals("com.priterix.a3deffect.fileprovider", uri.getAuthority());

        ByteArrayOutputStream read = new ByteArrayOutputStream();
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            // Reads one byte at a time until read returns -1, so the comparison sees the whole
            // stream.
            for (int b; (b = in.read()) != -1; ) read.write(b);
        }
        // Equal arrays show the URI resolves back to this exact file.
        assertArrayEquals(bytes, read.toByteArray());
    }
}
