package com.valterio.pext;

/**
 * Has no equals override, so indexOf lookups on ImageInfo lists match by identity.
 */
public class ImageInfo {
    public long phoneNumber;
    public long groupId;
    public String thumbnailUrl;
    public String imageUrl;
    public Size size;
}
