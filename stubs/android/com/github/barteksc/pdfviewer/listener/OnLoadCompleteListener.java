// Stand-in for com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener of the PDF viewer
// library (a PDF renderer that is not served here): told the page count once a document is loaded.
package com.github.barteksc.pdfviewer.listener;

public interface OnLoadCompleteListener {

    void loadComplete(int nbPages);
}
