// Stand-in for com.github.barteksc.pdfviewer.PDFView of the PDF viewer library (a PDF renderer
// that is not served here). It opens the asset it is given, counts the document's pages from its
// page objects (/Type /Page) and reports the count to the load listener. It draws no pages.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PDFView extends View {

    private static final Pattern PAGE_OBJECT = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");

    private int pageCount;
    private boolean swipeEnabled = true;
    private boolean fitToWidth;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Configurator fromAsset(String assetName) {
        return new Configurator(assetName);
    }

    public void fitToWidth() {
        fitToWidth = true;
        invalidate();
    }

    public class Configurator {

        private final String assetName;
        private OnLoadCompleteListener onLoadCompleteListener;

        private Configurator(String assetName) {
            this.assetName = assetName;
        }

        public Configurator enableSwipe(boolean enableSwipe) {
            swipeEnabled = enableSwipe;
            return this;
        }

        public Configurator onLoad(OnLoadCompleteListener onLoadCompleteListener) {
            this.onLoadCompleteListener = onLoadCompleteListener;
            return this;
        }

        public void load() {
            try {
                pageCount = countPages(readAsset(assetName));
            } catch (IOException e) {
                // the library reports a load error to its error listener; none is set by the app
                e.printStackTrace();
                return;
            }
            if (onLoadCompleteListener != null) {
                onLoadCompleteListener.loadComplete(pageCount);
            }
        }
    }

    private byte[] readAsset(String assetName) throws IOException {
        InputStream in = getContext().getAssets().open(assetName);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    private static int countPages(byte[] pdf) {
        Matcher matcher = PAGE_OBJECT.matcher(new String(pdf, java.nio.charset.StandardCharsets.ISO_8859_1));
        int count = 0;
        while (matcher.find()) {
            count++;
        }
        return count;
    }
}
