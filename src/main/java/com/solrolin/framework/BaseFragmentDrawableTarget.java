/*
 * Glide target for an ImageView. When a Drawable finishes loading, it first passes the Drawable to
 * a DrawableCallback and then sets it on the view. Clearing and failed loads change nothing.
 */
package com.solrolin.framework;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.request.target.CustomViewTarget;
import com.bumptech.glide.request.transition.Transition;

class BaseFragmentDrawableTarget extends CustomViewTarget<ImageView, Drawable> {

    ImageView imageView;

    BaseActivity.DrawableCallback drawableCallback;

    BaseFragmentDrawableTarget(ImageView imageView, BaseActivity.DrawableCallback drawableCallback) {
        super(imageView);
        this.imageView = imageView;
        this.drawableCallback = drawableCallback;
    }

    @Override
    public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {

        // The callback runs before the image is set, so during the callback the view still holds
        // its previous drawable.
        drawableCallback.onDrawableLoaded(resource);

        imageView.setImageDrawable(resource);
    }

    @Override
    protected void onResourceCleared(@Nullable Drawable placeholder) {

    }

    @Override
    public void onLoadFailed(@Nullable Drawable errorDrawable) {

    }
}
