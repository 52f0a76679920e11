// Stand-in for the Baidu map SDK's TextureMapView: a plain view that owns a BaiduMap (which keeps
// what it is given) and draws a solid placeholder background instead of map tiles.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

public class TextureMapView extends View {

    private final BaiduMap baiduMap = new BaiduMap(this);
    private boolean zoomControlsShown = true;

    public TextureMapView(Context context) {
        super(context);
    }

    public TextureMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaiduMap getMap() {
        return baiduMap;
    }

    public void onResume() {
        invalidate();
    }

    public void onPause() {
        // nothing renders in the background
    }

    public void onDestroy() {
        baiduMap.clear();
    }

    public void showZoomControls(boolean show) {
        zoomControlsShown = show;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(0xFFEAE6DC);
    }
}
