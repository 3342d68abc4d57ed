/*
 * Displays one image, loaded from imageUrl through the shared Universal Image Loader instance with
 * memory and disk caching and RGB_565 bitmaps. The URL comes from the one-argument constructor. It
 * is saved in onSaveInstanceState and restored in onCreate, because a recreated fragment is built
 * through the no-argument constructor and would otherwise lose it.
 */
package lk.dialog.ewallet.fragments;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import lk.dialog.ewallet.R;

/**
 * Lint flags the non-default constructor. The URL survives recreation only through the saved state
 * bundle.
 */
@SuppressLint("ValidFragment")
public class TutorialFragment extends Fragment {

    private String imageUrl;
    private ImageView imageView;
    private DisplayImageOptions imageOptions;

    public TutorialFragment() {
    }

    public TutorialFragment(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            imageUrl = savedInstanceState.getString("imageUrl");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("imageUrl", imageUrl);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DisplayImageOptions.Builder imageBuilder = new DisplayImageOptions.Builder();
        imageBuilder.cacheInMemory(true);
        imageBuilder.cacheOnDisk(true);
        // RGB_565 stores 2 bytes per pixel instead of the 4 of ARGB_8888, and drops the alpha
        // channel.
        imageBuilder.bitmapConfig(Bitmap.Config.RGB_565);
        imageOptions = imageBuilder.build();

        View v = inflater.inflate(R.layout.fragment_tutorial, container,false);
        imageView = (ImageView)v.findViewById(R.id.imageView);
        // Anything displayImage throws is printed, and the view is returned without an image.
        try {
            ImageLoader.getInstance().displayImage(imageUrl, imageView, imageOptions);
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return v;
    }
}
