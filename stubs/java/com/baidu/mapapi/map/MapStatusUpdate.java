// Stand-in for the Baidu map SDK's MapStatusUpdate: the camera a map moves to (null: no move).
package com.baidu.mapapi.map;

public class MapStatusUpdate {

    final MapStatus status;

    public MapStatusUpdate(MapStatus status) {
        this.status = status;
    }
}
