package pl.droidsonroids.gif;

public final class i {

	public static final int[] GifTextureView = {
		R.attr.gifSource,
		R.attr.isOpaque
	};

	public static final int GifTextureView_gifSource = 0;

	public static final int GifTextureView_isOpaque = 1;

	public static final int[] GifView = {
		R.attr.freezesAnimation
	};

	public static final int GifView_freezesAnimation = 0;

}
