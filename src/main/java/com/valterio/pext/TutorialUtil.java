/*
 * Builds the list of image descriptors that the tutorial passes to the composer as search results,
 * one per drawable resource id, in the order the ids are given.
 */
package com.valterio.pext;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.Size;

import com.google.common.collect.Lists;

import java.util.List;

public class TutorialUtil {
    public static List<ImageInfo> getImageInfoList(Context context, int... ids) {
        List<ImageInfo> imageInfoList = Lists.newArrayList();
        // Only bounds are decoded, so width and height are read without loading the bitmap; the
        // resource URI serves as both full image and thumbnail, and no ids gives an empty list.
        for (int id : ids) {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(context.getResources(), id, o);
            int height = o.outHeight;
            int width = o.outWidth;
            ImageInfo imageInfo = new ImageInfo();
            String imageUrl = ResourceUtil.resourceToUri(context, id).toString();
            imageInfo.imageUrl = imageUrl;
            imageInfo.thumbnailUrl = imageUrl;
            imageInfo.size = new Size(width, height);
            imageInfoList.add(imageInfo);
        }
        return imageInfoList;
    }
}
