// Stand-in for the multi-image-selector library's MultiImageSelector: asks the system for images
// (ACTION_GET_CONTENT, image/*, several when more than one may be picked) for the fragment's result.
// Whoever answers returns the picked files' paths as the string list extra "select_result".
package me.nereo.multi_image_selector;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

public class MultiImageSelector {

    private boolean showCamera = true;
    private int count = 9;

    public static MultiImageSelector create(Context context) {
        return new MultiImageSelector();
    }

    public MultiImageSelector showCamera(boolean show) {
        showCamera = show;
        return this;
    }

    public MultiImageSelector count(int count) {
        this.count = count;
        return this;
    }

    public void start(Fragment fragment, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, count > 1);
        fragment.startActivityForResult(intent, requestCode);
    }
}
