// Stand-in for ShareSDK's one-key share sheet: a share of an image file is kept as the last share
// (a test reads it with takeLastShare); a share without a path shares nothing.
package cn.sharesdk.onekeyshare;

import android.content.Context;

public class OnekeyShare {

    private static String lastShare;
    private String imagePath;

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public void show(Context context) {
        if (imagePath != null) {
            lastShare = imagePath;
        }
    }

    /** The image path of the last share, or null; clears it. */
    public static String takeLastShare() {
        String share = lastShare;
        lastShare = null;
        return share;
    }
}
