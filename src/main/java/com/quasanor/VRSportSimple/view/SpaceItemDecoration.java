package com.quasanor.VRSportSimple.view;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Leaves verticalSpace px below every item and horizontalSpace px on its left and right.
 */
public class SpaceItemDecoration extends RecyclerView.ItemDecoration {

    private final int verticalSpace;
    private final int horizontalSpace;

    public SpaceItemDecoration(int verticalSpace, int horizontalSpace) {
        this.verticalSpace = verticalSpace;
        this.horizontalSpace = horizontalSpace;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(horizontalSpace, 0, horizontalSpace, verticalSpace);
    }
}
