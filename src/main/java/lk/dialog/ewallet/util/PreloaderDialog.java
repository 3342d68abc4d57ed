/*
 * A progress dialog that can't be cancelled and shows the layout_preloader layout, with its GIF
 * view made visible, over a transparent window. The constructor sets the window properties before
 * the dialog is shown, and onCreate inflates the layout. onStart and onStop only call through to
 * the superclass.
 */
package lk.dialog.ewallet.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;

import lk.dialog.ewallet.R;

import pl.droidsonroids.gif.GifImageView;

public class PreloaderDialog
    extends ProgressDialog
{
    public PreloaderDialog(Context context)
    {
        super(context);
        setIndeterminate(true);
        // Back and outside taps don't dismiss it, so whoever shows it must also dismiss it.
        setCancelable(false);
        // A transparent window background, so only the layout content is visible.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_preloader);
        GifImageView preloaderView = findViewById(R.id.imageViewPreloader);
        preloaderView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }
}
