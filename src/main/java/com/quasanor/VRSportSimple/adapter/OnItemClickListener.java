/*
 * Callback for a tap on a list row or one of its child views, with the tapped view and a position.
 */
package com.quasanor.VRSportSimple.adapter;

import android.view.View;

public interface OnItemClickListener {

    void onItemClick(View view, int position);

}
