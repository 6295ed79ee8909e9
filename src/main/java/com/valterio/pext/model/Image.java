/*
 * Thumbnail link with height and width ints, nested in Item and filled by JsonUtil.
 */
package com.valterio.pext.model;

public class Image {
    public String thumbnailLink;
    public int height;
    public int width;

    public Image() {

    }
}
