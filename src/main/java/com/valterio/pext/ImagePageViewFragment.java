/*
 * Shows the images of an ImageProvider as ViewPager pages, one ImageView per page, using the
 * full-size bitmap when it is loaded and the thumbnail otherwise. Every provider built here starts
 * with a blank placeholder at index 0, and until setImageProvider is called the pager shows only
 * that placeholder. As the page changes, the provider's active ranges follow the current page, one
 * page either side for full images and two for thumbnails. The provider's load callbacks refresh
 * whichever live page shows the loaded index. Observers learn of taps and of each newly shown
 * page. ViewPager, adapter and provider exist only after onCreateView, so other public methods
 * need it to have run.
 */
package com.valterio.pext;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.common.collect.Lists;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Wrapper for a ViewPager to facilitate popping up images for viewing.
 * <p/>
 * Can be passed an ImageProvider that eventually loads full-size and thumbnail-size images.
 */
public class ImagePageViewFragment extends android.app.Fragment implements ViewPager.OnPageChangeListener, View.OnClickListener, ImageProvider.Observer, AutoremovableObserver.Fragment {
    public ViewPager viewPager;
    private ImagePagerAdapter imagePagerAdapter;
    private ImageProvider imageProvider;
    private ObserverList<Observer> observerList = ObserverListUtil.createObserverList(Observer.class);
    /**
     * The last page index seen by onPageScrolled. It starts at -1 so that the first callback, even
     * for page 0, counts as a change.
     */
    private int currentItem = -1;
    /**
     * True from moveLeft or moveRight calling setCurrentItem until the page change it makes
     * reaches onPageScrolled, which an animated move delivers later. That change is not tracked
     * as a swipe.
     */
    private boolean suppressAnalytics;
    /**
     * Set by arrow moves and by swipes counted in onPageScrolled; it stays set until
     * clearUserDidChangeImage.
     */
    private boolean userDidChangeImage;
    private final AutoremovableObserver.AutoremoveManager autoremoveManager = AutoremoveManagerUtil.create();

    public void addObserver(Observer observer) {
        observerList.addObserver(observer);
    }

    public void removeObserver(Observer observer) {
        observerList.removeObserver(observer);
    }

    @Override
    public void onClick(View view) {
        observerList.proxy().imagePageViewFragmentWasPressed(this);
    }

    public ImageProvider getImageProvider() {
        return imageProvider;
    }

    /**
     * Meant for after infos are added to the current provider: the pager recounts its pages and
     * the active ranges are recomputed for the new count.
     */
    public void imageInfosWereAddedToImageProvider() {
        imagePagerAdapter.notifyDataSetChanged();
        updateImageProviderRangesForCurrentPage();
    }

    /**
     * @return the full-size image currently being shown, or null if it isn't loaded.
     */
    public Bitmap currentImage() {
        int currentItem = viewPager.getCurrentItem();
        // Any index outside the provider, such as -1, gives null without asking the provider.
        return currentItem < imageProvider.count() && currentItem >= 0 ? imageProvider.imageAtIndex(currentItem) : null;
    }

    public Bitmap currentThumbnailImage() {
        int currentItem = viewPager.getCurrentItem();
        return currentItem < imageProvider.count() && currentItem >= 0 ? imageProvider.thumbnailImageAtIndex(currentItem) : null;
    }

    public ImageInfo imageInfoForCurrentImage() {
        return imageInfoForIndex(viewPager.getCurrentItem());
    }

    public ImageInfo imageInfoForIndex(int index) {
        return index < imageProvider.count() && index >= 0 ? imageProvider.imageInfoAtIndex(index) : null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        viewPager = new ViewPager(getActivity());
        viewPager.setOnPageChangeListener(this);
        imagePagerAdapter = new ImagePagerAdapter();
        // The fragment does not register as an observer of this initial placeholder-only provider;
        // only setImageProvider adds the observer.
        imageProvider = createImageProviderWithBlankImage(null);
        viewPager.setAdapter(imagePagerAdapter);
        return viewPager;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public boolean userDidChangeImage() {
        return userDidChangeImage;
    }

    public void clearUserDidChangeImage() {
        userDidChangeImage = false;
    }

    /**
     * Returns the full-size image for the given index, or if that isn't available, the thumbnail one.
     */
    private Bitmap bestImageAtIndex(int index) {
        // If the thumbnail is missing too, the result is null and the page shows no bitmap.
        Bitmap bestImage = imageProvider.imageAtIndex(index);

        // no full image
        if (bestImage == null) {
            bestImage = imageProvider.thumbnailImageAtIndex(index);
        }

        return bestImage;
    }

    private void updateImageOnItemAtIndex(int index) {
        // Only pages the ViewPager currently holds as children are checked. A page created later
        // gets its bitmap in instantiateItem instead.
        for (int i = 0; i < viewPager.getChildCount(); i++) {
            ImageView imageView = (ImageView) viewPager.getChildAt(i);
            int positionOfImageView = imagePagerAdapter.indexOfView(imageView);

            if (positionOfImageView == index) {
                imageView.setImageBitmap(bestImageAtIndex(index));
            }
        }
    }

    private String blankImageUrl() {
        return ResourceUtil.resourceToUri(Application.getDefaultApplicationContext(), R.drawable.blank).toString();
    }

    public boolean isBlankImageInfo(ImageInfo imageInfo) {
        // A placeholder is recognised by its URL alone, compared with the blank drawable's
        // resource URI.
        return blankImageUrl().equals(imageInfo.imageUrl);
    }

    /**
     * The placeholder is inserted into the given list itself, shifting the caller's entries: a
     * list of 3 infos becomes 4, with its old first info now at index 1. A null list gives a
     * placeholder-only provider.
     */
    public ImageProvider createImageProviderWithBlankImage(List<ImageInfo> imageInfos) {
        if (imageInfos == null) {
            imageInfos = Lists.newArrayList();
        }

        ImageInfo imageInfo = new ImageInfo();
        imageInfo.imageUrl = blankImageUrl();
        imageInfo.thumbnailUrl = imageInfo.imageUrl;
        imageInfo.size = new Size(320, 160);
        imageInfos.add(0, imageInfo);

        return new ImageProvider(imageInfos);
    }

    public void setImageProvider(ImageProvider imageProvider, int index) {
        // Read before switching so the old and new images at the target page can be compared.
        ImageInfo oldImageInfo = imageInfoForCurrentImage();

        if (imageProvider == null) {
            imageProvider = createImageProviderWithBlankImage(null);
        }

        // Stops observing the old provider so that its later loads no longer reach this fragment.
        if (this.imageProvider != null) {
            this.imageProvider.removeObserver(this);
        }

        this.imageProvider = imageProvider;
        imageProvider.addObserver(this);

        // The move is animated only when the target page has a different image URL. Re-setting a
        // provider whose page at index shows the same URL jumps without animation.
        boolean animated = !oldImageInfo.imageUrl.equals(imageProvider.imageInfoAtIndex(index).imageUrl);
        // The adapter reads count and positions from this.imageProvider, so it is refreshed before
        // setCurrentItem.
        viewPager.getAdapter().notifyDataSetChanged();
        viewPager.setCurrentItem(index, animated);
        updateImageProviderRangesForCurrentPage();
    }

    public void imageProviderDidLoadImageAtIndex(int index) {
        updateImageOnItemAtIndex(index);
    }

    public void imageProviderDidLoadThumbnailImageAtIndex(int index) {
        updateImageOnItemAtIndex(index);
    }

    public void imageProviderDidFailToLoadImageAtIndex(int index) {

    }

    public void imageProviderDidFailToLoadThumbnailImageAtIndex(int index) {

    }

    private void updateImageProviderRangesForCurrentPage() {
        int currentItem = viewPager.getCurrentItem();
        // Example: page 0 of 5 images gives a full range of [-1,1] ∩ [0,4] = [0,1] and a thumbnail
        // range of [0,2].
        Range<Integer> currentItemRange = new Range<Integer>(currentItem - 1, currentItem + 1);
        Range<Integer> currentItemThumbnailRange = new Range<Integer>(currentItem - 2, currentItem + 2);
        Range<Integer> allPossibleRange = new Range<Integer>(0, imageProvider.count() - 1);

        imageProvider.setActiveRange(currentItemRange.intersect(allPossibleRange));
        imageProvider.setActiveThumbnailRange(currentItemThumbnailRange.intersect(allPossibleRange));
    }

    @Override
    public void onPageScrolled(int i, float v, int i2) {
        // ViewPager calls this on every scroll frame with the first visible page as i, so work
        // happens only when that index changes.
        if (i != currentItem) {
            currentItem = i;
            updateImageProviderRangesForCurrentPage();

            observerList.proxy().imagePageViewFragmentDidShowImageWithInfo(this, imageInfoForIndex(i), i);

            // A change caused by moveLeft or moveRight is not counted as a swipe. The flag is then
            // reset so the next change counts.
            if (!suppressAnalytics) {
                userDidChangeImage = true;
                AnalyticsUtil.track("ImagePageViewControllerSwipe", null, true);
            }
            suppressAnalytics = false;
        }
    }

    @Override
    public void onPageSelected(int i) {
    }

    @Override
    public void onPageScrollStateChanged(int i) {
    }

    public void moveLeft(boolean animated) {
        final int newIndex = viewPager.getCurrentItem() - 1;
        if (newIndex >= 0) {
            // Raised around setCurrentItem. A non-animated move delivers its scroll callback
            // during the call and consumes the flag, so it is reset to false. An animated move
            // reports later, so the flag stays true until then.
            suppressAnalytics = true;
            viewPager.setCurrentItem(newIndex, animated);
            suppressAnalytics = animated;

            userDidChangeImage = true;
            AnalyticsUtil.track("ImagePageViewControllerArrowPressed", null, true);
        }
    }

    public void moveRight(boolean animated) {
        final int newIndex = viewPager.getCurrentItem() + 1;
        // The bound is the adapter's page count, which is the provider's count including the
        // placeholder.
        if (newIndex < viewPager.getAdapter().getCount()) {
            suppressAnalytics = true;
            viewPager.setCurrentItem(newIndex, animated);
            suppressAnalytics = animated;

            userDidChangeImage = true;
            AnalyticsUtil.track("ImagePageViewControllerArrowPressed", null, true);
        }
    }

    public boolean canMoveLeft() {
        int newIndex = viewPager.getCurrentItem() - 1;
        return newIndex >= 0;
    }

    public boolean canMoveRight() {
        int newIndex = viewPager.getCurrentItem() + 1;
        return newIndex < imagePagerAdapter.getCount();
    }

    /**
     * Its page objects are ImagePagerObjects pairing an ImageInfo with its view. Weak references
     * to them let indexOfView map a child view back to a position.
     */
    private class ImagePagerAdapter extends PagerAdapter {
        List<WeakReference<ImagePagerObject>> imagePagerObjects = Lists.newArrayList();

        int indexOfView(ImageView imageView) {
            for (WeakReference<ImagePagerObject> imagePagerObjectRef : imagePagerObjects) {
                ImagePagerObject imagePagerObject = imagePagerObjectRef.get();
                if (imagePagerObject != null && imagePagerObject.imageView == imageView) {
                    // The position comes from the info's place in the current provider, not the
                    // position at creation, so it follows later inserts. ImageInfo does not
                    // override equals, so indexOf matches the same instance.
                    return imageProvider.imageInfos().indexOf(imagePagerObject.imageInfo);
                }
            }
            return -1;
        }

        @Override
        public int getItemPosition(Object object) {
            ImagePagerObject imagePagerObject = (ImagePagerObject) object;
            int index = imageProvider.imageInfos().indexOf(imagePagerObject.imageInfo);
            // Pages whose info has left the provider return POSITION_NONE, which makes ViewPager
            // destroy them on notifyDataSetChanged; the others move to their info's new index.
            return index == -1 ? POSITION_NONE : index;
        }

        public int getCount() {
            return imageProvider.count();
        }

        public boolean isViewFromObject(View view, Object object) {
            ImagePagerObject imagePagerObject = (ImagePagerObject) object;
            return view == imagePagerObject.imageView;
        }

        public Object instantiateItem(ViewGroup collection, int position) {
            ImagePagerObject imagePagerObject = new ImagePagerObject();
            imagePagerObject.imageInfo = imageProvider.imageInfoAtIndex(position);
            imagePagerObject.imageView = new ImageView(getActivity());
            imagePagerObject.imageView.setImageBitmap(bestImageAtIndex(position));
            imagePagerObject.imageView.setOnClickListener(ImagePageViewFragment.this);
            imagePagerObjects.add(new WeakReference<ImagePagerObject>(imagePagerObject));
            Log.d("ImagePageViewFragment", "imageInfo: " + imagePagerObject.imageInfo.hashCode() + " position: " + position);
            collection.addView(imagePagerObject.imageView);
            return imagePagerObject;
        }

        public void destroyItem(ViewGroup collection, int position, Object view) {
            ImagePagerObject imagePagerObject = (ImagePagerObject) view;
            // Only the view is removed. The weak entry stays until notifyDataSetChanged prunes it.
            collection.removeView(imagePagerObject.imageView);
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();

            // remove dead ImagePagerObjects
            List<ImageInfo> imageInfos = imageProvider.imageInfos();
            // Drops entries whose object was collected or whose info left the provider. The i--
            // rechecks the same index, since remove shifts the next entry down.
            for (int i = 0; i < imagePagerObjects.size(); i++) {
                ImagePagerObject imagePagerObject = imagePagerObjects.get(i).get();
                if (imagePagerObject == null || !imageInfos.contains(imagePagerObject.imageInfo)) {
                    imagePagerObjects.remove(i);
                    i--;
                }
            }
        }
    }

    private class ImagePagerObject {
        ImageInfo imageInfo;
        ImageView imageView;
    }

    @Override
    public AutoremovableObserver.AutoremoveManager getAutoRemoveManager() {
        return autoremoveManager;
    }

    public interface Observer {
        void imagePageViewFragmentWasPressed(ImagePageViewFragment imagePageViewFragment);

        void imagePageViewFragmentDidShowImageWithInfo(ImagePageViewFragment imagePageViewFragment, ImageInfo imageInfo, int index);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Ensure all non-retaining observing objects are removed.
        getAutoRemoveManager().notifyListeners();
    }
}
