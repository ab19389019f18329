/*
 * Callback told true when layers are shown, false otherwise.
 */
package com.cydebex.spot.lib.imagezoom;

public interface ImageLoadListener {
    public void onImageLoaded(boolean isLoaded);
}
