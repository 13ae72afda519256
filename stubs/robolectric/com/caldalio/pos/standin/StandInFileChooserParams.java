/*
 * Stand-in for the host's file chooser result parsing: Robolectric has no WebView provider, so
 * WebChromeClient.FileChooserParams.parseResult throws there. This shadow returns the result
 * Intent's data Uri when the result is OK, and null otherwise.
 */
package com.caldalio.pos.standin;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebChromeClient.FileChooserParams.class)
public class StandInFileChooserParams {
    @Implementation
    protected static Uri[] parseResult(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) return null;
        return new Uri[]{data.getData()};
    }
}
