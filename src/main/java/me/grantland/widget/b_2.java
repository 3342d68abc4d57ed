package me.grantland.widget;

public final class b_2 {

	public static final int[] AutofitTextView = {
		R.attr.minTextSize,
		R.attr.precision,
		R.attr.sizeToFit
	};

	public static final int AutofitTextView_minTextSize = 0;

	public static final int AutofitTextView_precision = 1;

	public static final int AutofitTextView_sizeToFit = 2;

}
