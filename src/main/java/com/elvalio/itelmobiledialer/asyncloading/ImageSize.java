/*
 * Plain holder of a width and height, filled by ImageUtils.getImageSize.
 */
package com.elvalio.itelmobiledialer.asyncloading;

/**
 * Width and height of an image in pixels.
 */
public class ImageSize {
    public int width;
    public int height;

    public ImageSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
