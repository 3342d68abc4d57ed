/*
 * Builds shared image-loader display settings once, in a static initializer, for use across the
 * app. Each set caches in memory and on disk, decodes to RGB_565 and follows EXIF orientation, and
 * the sets differ in their placeholders. item_plain fades images in over 200 ms and has no
 * placeholder. default_image shows a generic picture while loading and on failure. The three
 * institute sets also show their own picture when the URI is empty.
 */
package lk.dialog.ewallet.util;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import lk.dialog.ewallet.R;

public class DisplayOptions {
  public static final DisplayImageOptions item_plain;
  public static final DisplayImageOptions default_image;
  public static final DisplayImageOptions default_institute_1;
  public static final DisplayImageOptions default_institute_2;
  public static final DisplayImageOptions default_institute_3;

  static {
    DisplayImageOptions.Builder bItem = new DisplayImageOptions.Builder();
    bItem.cacheInMemory(true);
    bItem.cacheOnDisk(true);
    // RGB_565 uses 2 bytes per pixel instead of 4, which halves bitmap memory but gives up alpha
    // and some colour depth.
    bItem.bitmapConfig(Bitmap.Config.RGB_565);
    bItem.displayer(new FadeInBitmapDisplayer(200));
    // Reads the EXIF orientation so that camera photos display upright.
    bItem.considerExifParams(true);
    item_plain = bItem.build();

    // A fresh builder is used for each set, so settings such as the fade displayer don't carry
    // over from the previous set.
    bItem = new DisplayImageOptions.Builder();
    bItem.cacheInMemory(true);
    bItem.cacheOnDisk(true);
    bItem.bitmapConfig(Bitmap.Config.RGB_565);
    bItem.showImageOnLoading(R.drawable.default_image);
    bItem.showImageOnFail(R.drawable.default_image);
    bItem.considerExifParams(true);
    default_image = bItem.build();

    bItem = new DisplayImageOptions.Builder();
    bItem.cacheInMemory(true);
    bItem.cacheOnDisk(true);
    bItem.bitmapConfig(Bitmap.Config.RGB_565);
    bItem.showImageOnLoading(R.drawable.default_institute_1);
    // Unlike default_image, an empty or null URI also shows the placeholder here.
    bItem.showImageForEmptyUri(R.drawable.default_institute_1);
    bItem.showImageOnFail(R.drawable.default_institute_1);
    bItem.considerExifParams(true);
    default_institute_1 = bItem.build();

    bItem = new DisplayImageOptions.Builder();
    bItem.cacheInMemory(true);
    bItem.cacheOnDisk(true);
    bItem.bitmapConfig(Bitmap.Config.RGB_565);
    bItem.showImageOnLoading(R.drawable.default_institute_2);
    bItem.showImageForEmptyUri(R.drawable.default_institute_2);
    bItem.showImageOnFail(R.drawable.default_institute_2);
    bItem.considerExifParams(true);
    default_institute_2 = bItem.build();

    bItem = new DisplayImageOptions.Builder();
    bItem.cacheInMemory(true);
    bItem.cacheOnDisk(true);
    bItem.bitmapConfig(Bitmap.Config.RGB_565);
    bItem.showImageOnLoading(R.drawable.default_institute_3);
    bItem.showImageForEmptyUri(R.drawable.default_institute_3);
    bItem.showImageOnFail(R.drawable.default_institute_3);
    bItem.considerExifParams(true);
    default_institute_3 = bItem.build();

    bItem = new DisplayImageOptions.Builder();
    bItem.cacheInMemory(true);
    bItem.cacheOnDisk(true);
    bItem.bitmapConfig(Bitmap.Config.RGB_565);
    bItem.showImageOnLoading(R.drawable.ic_donation_logo);
    bItem.showImageOnFail(R.drawable.ic_donation_logo);
    bItem.considerExifParams(true);
    bItem.build();
  }
}
