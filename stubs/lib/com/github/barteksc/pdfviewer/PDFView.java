// Stand-in for the PDF viewer library's PDFView (not served by any registry), written from the app's calls:
// a plain vertical list of page images drawn with android.graphics.pdf.PdfRenderer.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.github.barteksc.pdfviewer.listener.OnErrorListener;
import com.github.barteksc.pdfviewer.listener.OnRenderListener;

public class PDFView extends LinearLayout {

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public Configurator fromUri(Uri uri) {
        return new Configurator(uri);
    }

    /** Scales the pages to the view's width; page is the one to keep in view (the list starts at the top). */
    public void fitToWidth(int page) {
        for (int i = 0; i < getChildCount(); i++) {
            ImageView pageView = (ImageView) getChildAt(i);
            pageView.setAdjustViewBounds(true);
            pageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            pageView.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    public class Configurator {
        private final Uri uri;
        private OnRenderListener onRenderListener;
        private OnErrorListener onErrorListener;

        Configurator(Uri uri) {
            this.uri = uri;
        }

        public Configurator onRender(OnRenderListener listener) {
            onRenderListener = listener;
            return this;
        }

        public Configurator onError(OnErrorListener listener) {
            onErrorListener = listener;
            return this;
        }

        public void load() {
            removeAllViews();
            int pageCount;
            float width = 0, height = 0;
            try {
                ParcelFileDescriptor fd = getContext().getContentResolver().openFileDescriptor(uri, "r");
                PdfRenderer renderer = new PdfRenderer(fd);
                pageCount = renderer.getPageCount();
                for (int i = 0; i < pageCount; i++) {
                    PdfRenderer.Page page = renderer.openPage(i);
                    if (i == 0) {
                        width = page.getWidth();
                        height = page.getHeight();
                    }
                    Bitmap bitmap = Bitmap.createBitmap(Math.max(1, page.getWidth()), Math.max(1, page.getHeight()), Bitmap.Config.ARGB_8888);
                    bitmap.eraseColor(Color.WHITE);
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    page.close();
                    ImageView pageView = new ImageView(getContext());
                    pageView.setImageBitmap(bitmap);
                    addView(pageView);
                }
                renderer.close();
            } catch (Throwable e) {
                if (onErrorListener != null) onErrorListener.onError(e);
                return;
            }
            if (onRenderListener != null) onRenderListener.onInitiallyRendered(pageCount, width, height);
        }
    }
}
