// Stand-in for the Baidu location SDK's Poi: a point of interest near a fix (the app only lists them).
package com.baidu.location;

public class Poi {
}
