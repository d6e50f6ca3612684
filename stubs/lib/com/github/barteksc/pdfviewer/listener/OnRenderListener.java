// Stand-in for the PDF viewer library's render listener (not served by any registry), written from the app's calls.
package com.github.barteksc.pdfviewer.listener;

public interface OnRenderListener {
    void onInitiallyRendered(int nbPages, float pageWidth, float pageHeight);
}
