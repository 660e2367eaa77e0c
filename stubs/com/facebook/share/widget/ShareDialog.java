// Stand-in for the Facebook share dialog: hands the link, quote and hashtag to the system share sheet.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.share.model.ShareLinkContent;

/**
 * The shared text is the quote, the link and the hashtag, one per line, in an ACTION_SEND intent
 * (EXTRA_TEXT).
 */
public class ShareDialog {

    private ShareDialog() {
    }

    public static void show(Activity activity, ShareLinkContent content) {
        String text = content.getQuote() + "\n" + content.getContentUrl() + "\n"
                + content.getShareHashtag().getHashtag();
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        activity.startActivity(intent);
    }
}
