// Stand-in for the PDF viewer library's PDFView (not served by any registry), written from the app's calls. It draws
// no page: it reads the document through the ContentResolver, counts its page objects, takes the page size from the
// first MediaBox, and shows a vertical list of white placeholders of that page's proportions, each with its number.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.barteksc.pdfviewer.listener.OnErrorListener;
import com.github.barteksc.pdfviewer.listener.OnRenderListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PDFView extends LinearLayout {
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");
    private static final String NUMBER = "\\s*(-?[\\d.]+)";
    private static final Pattern MEDIA_BOX = Pattern.compile("/MediaBox\\s*\\[" + NUMBER + NUMBER + NUMBER + NUMBER + "\\s*\\]");

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setBackgroundColor(Color.LTGRAY);
    }

    public Configurator fromUri(Uri uri) {
        return new Configurator(uri);
    }

    /** The placeholder pages always fill the view's width; page is the one to keep in view (the list starts at the top). */
    public void fitToWidth(int page) {
    }

    /** A white page of the document's proportions (height over width), showing its number. */
    private static class PageView extends TextView {
        private final float proportion;

        PageView(Context context, int number, float proportion) {
            super(context);
            this.proportion = proportion;
            setText(String.valueOf(number));
            setGravity(Gravity.CENTER);
            setTextColor(Color.DKGRAY);
            setBackgroundColor(Color.WHITE);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            setMeasuredDimension(width, Math.round(width * proportion));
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
            int pageCount = 0;
            float width, height;
            try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
                String document = new String(bytes.toByteArray(), StandardCharsets.ISO_8859_1);
                if (!document.startsWith("%PDF")) throw new IOException("Not a PDF document");
                for (Matcher page = PAGE.matcher(document); page.find(); ) pageCount++;
                Matcher box = MEDIA_BOX.matcher(document);
                if (pageCount == 0 || !box.find()) throw new IOException("No pages in the document");
                width = Float.parseFloat(box.group(3)) - Float.parseFloat(box.group(1));
                height = Float.parseFloat(box.group(4)) - Float.parseFloat(box.group(2));
            } catch (Exception e) {
                if (onErrorListener != null) onErrorListener.onError(e);
                return;
            }
            for (int i = 0; i < pageCount; i++) {
                LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.setMargins(0, 0, 0, 8);
                addView(new PageView(getContext(), i + 1, height / width), params);
            }
            if (onRenderListener != null) onRenderListener.onInitiallyRendered(pageCount, width, height);
        }
    }
}
