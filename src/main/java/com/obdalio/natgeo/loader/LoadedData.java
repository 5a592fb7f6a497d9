/*
 * Immutable holder that bundles a photo, its bitmap, the parser for its JSON, a count and whether
 * it came from cache. The constructor is package-private, so only loader-package code can build
 * one, while the getters are public.
 */
package com.obdalio.natgeo.loader;

import android.graphics.Bitmap;

import com.obdalio.natgeo.component.Photo;

public class LoadedData {
    private final Photo photo;
    private final Bitmap bmp;
    private final DataParser data;
    private final int count;
    private final boolean loadedFromCache;

    LoadedData(Photo photo, Bitmap bmp, DataParser data, int count, boolean loadedFromCache) {
        this.photo = photo;
        this.bmp = bmp;
        this.data = data;
        this.count = count;
        this.loadedFromCache = loadedFromCache;
    }

    public Photo getPhoto() {
        return photo;
    }

    public Bitmap getBmp() {
        return bmp;
    }

    public DataParser getData() {
        return data;
    }

    public int getCount() {
        return count;
    }

    public boolean isLoadedFromCache() {
        return loadedFromCache;
    }
}
