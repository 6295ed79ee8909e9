/*
 * Describes one image for paging: owner ids, thumbnail and full-size URLs, and size.
 */
package com.valterio.pext;

import android.util.Size;

public class ImageInfo {
    public long phoneNumber;
    public long groupId;
    public String thumbnailUrl;
    public String imageUrl;
    public Size size;
}
