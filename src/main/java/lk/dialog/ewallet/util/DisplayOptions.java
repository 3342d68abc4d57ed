package lk.dialog.ewallet.util;

import android.graphics.Bitmap;

import b.c.a.b.c_2;
import b.c.a.b.l.b_2;

import lk.dialog.ewallet.R;

/**
 * Shared image display options, each built once in the static initializer.
 */
public class DisplayOptions {
  public static final c_2 item_plain;
  public static final c_2 default_image;
  public static final c_2 default_institute_1;
  public static final c_2 default_institute_2;
  public static final c_2 default_institute_3;

  static {
    c_2.b_2 bItem = new c_2.b_2();
    bItem.b(true);
    bItem.a(true);
    // RGB_565 uses 2 bytes per pixel instead of 4 and has no alpha channel.
    bItem.a(Bitmap.Config.RGB_565);
    bItem.a(new b_2(200));
    bItem.c(true);
    item_plain = bItem.a();

    bItem = new c_2.b_2();
    bItem.b(true);
    bItem.a(true);
    bItem.a(Bitmap.Config.RGB_565);
    // Unlike the institute variants, this one sets the drawable on two setters only.
    bItem.b(R.drawable.default_image);
    bItem.a(R.drawable.default_image);
    bItem.c(true);
    default_image = bItem.a();

    bItem = new c_2.b_2();
    bItem.b(true);
    bItem.a(true);
    bItem.a(Bitmap.Config.RGB_565);
    // The institute variants differ only in their drawable, which is passed to all three drawable
    // setters.
    bItem.b(R.drawable.default_institute_1);
    bItem.c(R.drawable.default_institute_1);
    bItem.a(R.drawable.default_institute_1);
    bItem.c(true);
    default_institute_1 = bItem.a();

    bItem = new c_2.b_2();
    bItem.b(true);
    bItem.a(true);
    bItem.a(Bitmap.Config.RGB_565);
    bItem.b(R.drawable.default_institute_2);
    bItem.c(R.drawable.default_institute_2);
    bItem.a(R.drawable.default_institute_2);
    bItem.c(true);
    default_institute_2 = bItem.a();

    bItem = new c_2.b_2();
    bItem.b(true);
    bItem.a(true);
    bItem.a(Bitmap.Config.RGB_565);
    bItem.b(R.drawable.default_institute_3);
    bItem.c(R.drawable.default_institute_3);
    bItem.a(R.drawable.default_institute_3);
    bItem.c(true);
    default_institute_3 = bItem.a();

    bItem = new c_2.b_2();
    bItem.b(true);
    bItem.a(true);
    bItem.a(Bitmap.Config.RGB_565);
    bItem.b(R.drawable.ic_donation_logo);
    bItem.a(R.drawable.ic_donation_logo);
    bItem.c(true);
    bItem.a();
  }
}
