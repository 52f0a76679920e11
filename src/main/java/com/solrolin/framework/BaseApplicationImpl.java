/*
 * Application base that installs MultiDex as soon as the base context is attached, and leaves
 * subclasses to supply the AppComponent.
 */
package com.solrolin.framework;

import android.content.Context;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

public abstract class BaseApplicationImpl extends MultiDexApplication {

    public abstract AppComponent getAppComponent();

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        //在合适的位置加入 MultiDex#install(this)
        MultiDex.install(this);
    }
}
