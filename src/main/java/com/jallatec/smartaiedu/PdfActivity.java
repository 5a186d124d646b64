/*
 * Opens a downloaded note as a scrolling list of page images. onCreate reads the content id and
 * title from the intent and shows the spinner while the file downloads into the cache directory.
 * On success, show() opens a PdfRenderer over the file and hands it to PageAdapter, which opens,
 * renders and closes one page per bind into a fresh bitmap as wide as the list. The activity and
 * the adapter share the renderer, and onDestroy detaches the adapter before closing it.
 */
package com.jallatec.smartaiedu;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.File;
import java.io.IOException;

/** Downloads a note PDF and renders every page inside the app.
 *  PdfRenderer needs a real file, so the PDF is cached first; pages are drawn
 *  as bitmaps in a plain RecyclerView. */
public class PdfActivity extends AppCompatActivity {

    /**
     * Used only as a loading spinner; pull-to-refresh is switched off in onCreate.
     */
    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView recycler;
    /**
     * Stays null until show() succeeds; onDestroy closes it.
     */
    private PdfRenderer renderer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_list);
        setTitle(getIntent().getStringExtra("title"));

        swipeRefresh = findViewById(R.id.swipeRefresh);
        recycler = findViewById(R.id.recycler);
        recycler.setLayoutManager(new LinearLayoutManager(this));
        // With no padding, the list width passed to PageAdapter is the width each page bitmap
        // fills.
        recycler.setPadding(0, 0, 0, 0);

        swipeRefresh.setEnabled(false);
        swipeRefresh.setRefreshing(true);

        long contentId = getIntent().getLongExtra("content_id", 0);
        // The file name is keyed by content id, so each note gets its own cache file; an id of 0
        // (the default when the extra is missing) still yields a valid name.
        File target = new File(getCacheDir(), "note_" + contentId + ".pdf");
        Api.download(this, contentId, target, new Api.DownloadCallback() {
            @Override public void onDone(File file) {
                swipeRefresh.setRefreshing(false);
                // The download can finish after the activity is gone, and onDestroy would then
                // have already run, so a renderer opened here would never be closed.
                if (!isDestroyed()) show(file);
            }
            @Override public void onError(String message) {
                swipeRefresh.setRefreshing(false);
                Toast.makeText(PdfActivity.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void show(File file) {
        ParcelFileDescriptor descriptor = null;
        try {
            descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            // PdfRenderer takes ownership of the descriptor and closes it when the renderer
            // closes, so only the failure path closes it by hand.
            renderer = new PdfRenderer(descriptor);
        } catch (IOException | SecurityException e) {
            // A file the renderer cannot read leaves the descriptor to be closed here.
            if (descriptor != null) try { descriptor.close(); } catch (IOException ignored) { }
            Toast.makeText(this, "PDF ফাইলটি খোলা যায়নি", Toast.LENGTH_LONG).show();
            return;
        }
        // The list width is read once here, so every page bitmap uses that width.
        recycler.setAdapter(new PageAdapter(renderer, recycler.getWidth()));
    }

    @Override
    protected void onDestroy() {
        // Detaching first stops any further bind from calling openPage on a renderer that is about
        // to close.
        recycler.setAdapter(null);
        if (renderer != null) renderer.close();
        super.onDestroy();
    }

    private static class PageAdapter extends RecyclerView.Adapter<PageAdapter.Holder> {
        static class Holder extends RecyclerView.ViewHolder {
            Holder(ImageView view) { super(view); }
        }

        private final PdfRenderer renderer;
        private final int width;

        PageAdapter(PdfRenderer renderer, int width) {
            this.renderer = renderer;
            this.width = width;
        }

        @Override public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            ImageView view = new ImageView(parent.getContext());
            RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // A 6dp gap between pages, converted to pixels; at density 3 that is 18px.
            params.bottomMargin = (int) (6 * parent.getResources().getDisplayMetrics().density);
            view.setLayoutParams(params);
            // Lets the WRAP_CONTENT height follow the bitmap's aspect ratio instead of a square
            // bound.
            view.setAdjustViewBounds(true);
            return new Holder(view);
        }

        @Override public void onBindViewHolder(Holder holder, int pos) {
            // PdfRenderer allows only one open page at a time, so the page is closed at the end of
            // this bind before the next one opens.
            PdfRenderer.Page page = renderer.openPage(pos);
            // Scales the page height to the bitmap width, e.g. a 612x792 page at width 1080 gives
            // 1080*792/612 = 1397 by integer division; the floor of 1 keeps createBitmap from
            // getting a zero height for very wide pages.
            int height = Math.max(1, width * page.getHeight() / page.getWidth());
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.WHITE); // PDF pages render on transparent bg
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            page.close();
            ((ImageView) holder.itemView).setImageBitmap(bitmap);
        }

        /**
         * One list row per PDF page.
         */
        @Override public int getItemCount() { return renderer.getPageCount(); }
    }
}
