/*
 * Shows an image as a grid of bitmap tiles inside the view's padded area, centring it when it is
 * smaller than that area and letting the user drag it when it is larger. A BitmapMatrix splits a
 * target size into tiles of at most a given width and height and fills them by region decoding
 * from a file, by cropping and scaling one bitmap, or by setting one bitmap as the first tile.
 * onSizeChanged must run before a matrix is drawn or scrolled, because it creates the content
 * rectangle that drawing, scrolling and scroll-range code read. A scroll gesture moves a clamped
 * scroll offset in target pixels, and onDraw turns that offset into tile indexes and draws at most
 * four tile pieces.
 */
package de.alnofen.documenthub.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.view.GestureDetectorCompat;

import de.alnofen.documenthub.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Observer;

/**
 * Registered as its own touch listener, so touches reach the gesture detector only while the
 * content exceeds the padded area.
 */
public class Preview extends View implements View.OnTouchListener {

    public final static String TAG = "Preview";

    /**
     * Fills the whole view, padding included, before any tiles are drawn.
     */
    private Paint mPaintBackground;
    /**
     * Bounds of the whole view, set in onSizeChanged and used only for the background.
     */
    private int mPrevRight, mPrevLeft, mPrevBottom, mPrevTop;
    /**
     * Scroll position in target pixels of the full matrix, kept within 0 and target size minus the
     * visible size.
     */
    private int mPrevScrollX, mPrevScrollY;
    /**
     * Padded content area, null until the first onSizeChanged.
     */
    private Rect mRect;
    private GestureDetectorCompat mDetector;
    private boolean mIsScrollable;

    /**
     * Told the new content area each time the view gets a non-zero size.
     */
    private Observer mObserver = null;
    private BitmapMatrix bmMatrix;

    /**
     * Scratch values and rectangles reused on every draw, so onDraw allocates no Rect objects.
     */
    int row, col, offsetX, offsetY, rowBottom, colRight, scrollX, scrollY;
    private Rect srcLT = new Rect();
    private Rect srcRT = new Rect();
    private Rect srcLB = new Rect();
    private Rect srcRB = new Rect();
    private Rect dstLT = new Rect();
    private Rect dstRT = new Rect();
    private Rect dstLB = new Rect();
    private Rect dstRB = new Rect();
    private Bitmap bmToDraw;


    public Preview(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public void setObserver(final Observer observer) {
        mObserver = observer;
    }

    public void removeObserver() {
        if (mObserver != null) mObserver = null;
    }

    /**
     * Sets up the background paint and gesture handling; scroll starts at the origin and scrolling
     * stays off until a larger matrix arrives.
     */
    private void init() {
        mPaintBackground = new Paint();
        mPaintBackground.setAntiAlias(true);
        mPaintBackground.setStyle(Paint.Style.FILL);

        int color;

        // The Theme-taking getColor overload exists only from API 23; older devices use the
        // single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            color = this.getResources().getColor(R.color.preview_background, null);
        } else {
            color = this.getResources().getColor(R.color.preview_background);
        }
        mPaintBackground.setColor(color);
        mPrevScrollY = 0;
        mPrevScrollX = 0;
        mIsScrollable = false;

        mDetector = new GestureDetectorCompat(getContext(), new GestureListener());
        setOnTouchListener(this);
    }

    /**
     * Turns drag gestures into clamped scroll-offset changes; flings are consumed without moving
     * anything.
     */
    class GestureListener extends GestureDetector.SimpleOnGestureListener {

        public GestureListener() {
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // Reporting the down event as handled makes onTouch consume it, so the later move
            // events of the gesture reach onScroll.
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            boolean scroll = false;

            if (bmMatrix != null) {
                // Each axis moves only if the target is larger than the area on that axis.
                if (mRect.width() < bmMatrix.getTargetWidth()) {
                    // distanceX is positive when the finger moves left, which raises the offset;
                    // with a target of 1500 and a width of 1080 the offset is clamped to 0..420.
                    mPrevScrollX += (int) distanceX;
                    if (mPrevScrollX < 0) {
                        mPrevScrollX = 0;
                    } else if (mPrevScrollX > (bmMatrix.getTargetWidth() - mRect.width())) {
                        mPrevScrollX = (bmMatrix.getTargetWidth() - mRect.width());
                    }
                    scroll = true;
                }
                if (mRect.height() < bmMatrix.getTargetHeight()) {
                    mPrevScrollY += (int) distanceY;
                    if (mPrevScrollY < 0) {
                        mPrevScrollY = 0;
                    } else if (mPrevScrollY > (bmMatrix.getTargetHeight() - mRect.height())) {
                        mPrevScrollY = (bmMatrix.getTargetHeight() - mRect.height());
                    }
                    scroll = true;
                }
                if (scroll) {
                    // invalidate the view to get onDraw(...) called.
                    if (!awakenScrollBars()) {
                        invalidate();
                    }
                }
            }
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Flings are consumed but start no animation.
            return true;
        }
    }

    /**
     * Draws the background, then the tile at the scroll origin and, when the visible area crosses
     * a tile edge, its right, lower and lower-right neighbours.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRect(mPrevLeft, mPrevTop, mPrevRight, mPrevBottom, mPaintBackground);
        if (bmMatrix != null) {
            offsetX = 0;
            offsetY = 0;
            // Content narrower or shorter than the area is centred. For example, a width of 1080
            // and a target of 800 give offsetX = 140.
            if (mRect.width() > bmMatrix.getTargetWidth()) {
                offsetX = (mRect.width() - bmMatrix.getTargetWidth())/2;
            }
            if (mRect.height() > bmMatrix.getTargetHeight()) {
                offsetY = (mRect.height() - bmMatrix.getTargetHeight())/2;
            }
            // get auxiliary indexes into matrix
            col = mPrevScrollX / bmMatrix.getMaxBitmapWidth();
            row = mPrevScrollY / bmMatrix.getMaxBitmapHeight();
            // With 1024-pixel tiles, scroll 800 and width 1080: col 0, colRight 1880/1024 = 1, and
            // scrollX stays 800.
            colRight = (mPrevScrollX + mRect.width()) / bmMatrix.getMaxBitmapWidth();
            rowBottom = (mPrevScrollY + mRect.height()) / bmMatrix.getMaxBitmapHeight();
            scrollX = mPrevScrollX  -  col * bmMatrix.getMaxBitmapWidth();
            scrollY = mPrevScrollY  -  row * bmMatrix.getMaxBitmapHeight();
            // The first piece runs from the scroll position to the tile edge or the target edge;
            // in the example above it is 800..1024, 224 pixels wide.
            srcLT.set(scrollX,
                    scrollY,
                    Math.min(scrollX + mRect.width(), Math.min(bmMatrix.getMaxBitmapWidth(), bmMatrix.getTargetWidth())),
                    Math.min(scrollY + mRect.height(), Math.min(bmMatrix.getMaxBitmapHeight(), bmMatrix.getTargetHeight())));
            dstLT.set(mRect.left + offsetX, mRect.top + offsetY,
                    mRect.left + offsetX + srcLT.width(), mRect.top + offsetY + srcLT.height());
            bmToDraw = bmMatrix.getBitmapAt(row, col);
            // getBitmapAt returns null outside the grid or for tiles never filled, so those pieces
            // are skipped.
            if (bmToDraw != null) canvas.drawBitmap(bmToDraw, srcLT, dstLT, null);
            // get right top rect
            if (col < colRight) {
                // The right piece supplies what the first one lacks: min(800 + 1080 - 1024, 1024)
                // = 856 pixels, so 224 + 856 fill the width of 1080.
                srcRT.set(0,
                        scrollY,
                        Math.min(scrollX + mRect.width() - bmMatrix.getMaxBitmapWidth() , bmMatrix.getMaxBitmapWidth()),
                        scrollY + srcLT.height());
                dstRT.set(dstLT.right, dstLT.top, dstLT.right + srcRT.width(), dstLT.bottom);
                bmToDraw = bmMatrix.getBitmapAt(row, col + 1);
                if (bmToDraw != null) canvas.drawBitmap(bmToDraw, srcRT, dstRT, null);
            }
            if (row < rowBottom) {
                // The lower piece keeps the first piece's columns and takes the remaining height
                // from the top of the tile below.
                srcLB.set(scrollX,
                        0,
                        scrollX + srcLT.width(),
                        Math.min(scrollY + mRect.height() - bmMatrix.getMaxBitmapHeight(), bmMatrix.getMaxBitmapHeight()));
                dstLB.set(dstLT.left, dstLT.bottom, dstLT.right, dstLT.bottom + srcLB.height());
                bmToDraw = bmMatrix.getBitmapAt(row + 1, col);
                if (bmToDraw != null) canvas.drawBitmap(bmToDraw, srcLB, dstLB, null);
            }
            if (row < rowBottom && col < colRight) {
                // The corner piece reuses the right piece's width and the lower piece's height, so
                // all four pieces meet at one point.
                srcRB.set(0, 0, srcRT.width(), srcLB.height());
                dstRB.set(dstLT.right, dstLT.bottom, dstLT.right + srcRB.width(), dstLT.bottom + srcRB.height());
                bmToDraw = bmMatrix.getBitmapAt(row + 1, col + 1);
                if (bmToDraw != null) canvas.drawBitmap(bmToDraw, srcRB, dstRB, null);
            }
            // Drops the reference so the view holds no tile after drawing.
            bmToDraw = null;
        }
    }

    /**
     * Background covers the full size; the content area is the size minus padding.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        mPrevLeft = 0;
        mPrevRight = w;
        mPrevTop = 0;
        mPrevBottom = h;
        mRect = new Rect();
        mRect.set(getPaddingLeft(),
                getPaddingTop(),
                (w - getPaddingRight()),
                (h - getPaddingBottom()));
        // Observers are not told about zero-sized layouts.
        if ((w > 0)
                && (h > 0)) {
            if (mObserver != null) {
                mObserver.update(null, mRect);
            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (mIsScrollable) {
            if (mDetector.onTouchEvent(event)) {
                return true;
            }
        }
        // Reached when scrolling is off or the detector did not handle the event.
        return super.onTouchEvent(event);
    }

    /**
     * Replaces the shown matrix and moves the scroll offsets to match it; both offsets reset to 0
     * when either matrix is null.
     */
    public void setPreviewBitmapMatrix(BitmapMatrix bitmapMatrix) {
        // Keep the centre of the visible area at the same relative position in the new matrix.
        if (this.bmMatrix != null && bitmapMatrix != null) {
            if (mPrevScrollY > 0
                    && (bitmapMatrix.getTargetHeight()) > mRect.height()) {
                // The old centre is scaled by the ratio of target heights; with height 1000,
                // scroll 500 and targets 2000 then 4000, the centre 1000 maps to 2000.
                mPrevScrollY = (int)((mPrevScrollY + (mRect.height() / 2f)) / this.bmMatrix.getTargetHeight() * bitmapMatrix.getTargetHeight());
                // Back from centre to top edge and clamped to the new range: min(2000 - 500, 4000
                // - 1000) = 1500.
                mPrevScrollY = Math.min(mPrevScrollY - mRect.height() / 2, bitmapMatrix.getTargetHeight() - mRect.height());
                if (mPrevScrollY < 0) mPrevScrollY = 0;
            } else {
                // Without an earlier scroll, or with a new target that fits, the view returns to
                // the top.
                mPrevScrollY = 0;
            }
            if (mPrevScrollX > 0
                    && (bitmapMatrix.getTargetWidth()) > mRect.width()) {
                mPrevScrollX = (int)((mPrevScrollX + (mRect.width() / 2f)) / this.bmMatrix.getTargetWidth() * bitmapMatrix.getTargetWidth());
                mPrevScrollX = Math.min(mPrevScrollX - mRect.width() / 2, bitmapMatrix.getTargetWidth() - mRect.width());
                if (mPrevScrollX < 0) mPrevScrollX = 0;
            } else {
                mPrevScrollX = 0;
            }
        } else {
            mPrevScrollY = 0;
            mPrevScrollX = 0;
        }
        this.bmMatrix = bitmapMatrix;
        setIsScrollable();
        // A successful awakenScrollBars already redraws the view, so invalidate runs only when it
        // does not.
        if (!(mIsScrollable && awakenScrollBars(3000))) invalidate();
    }

    /**
     * Scrolling is on if either axis overflows the content area; scrollbars are only enabled here,
     * never disabled.
     */
    protected void setIsScrollable() {
        mIsScrollable = false;
        if (mRect != null
                && bmMatrix != null) {
            if (mRect.width() < bmMatrix.getTargetWidth()) {
                setHorizontalScrollBarEnabled(true);
                mIsScrollable = true;
            }
            if (mRect.height() < bmMatrix.getTargetHeight()) {
                setVerticalScrollBarEnabled(true);
                mIsScrollable = true;
            }
        }
    }

    @Override
    protected int computeHorizontalScrollRange() {
        // Range, extent and offset below feed the built-in scrollbars in target pixels: range is
        // the full target, extent the visible area, offset the scroll position.
        if (bmMatrix != null) return bmMatrix.getTargetWidth();
        else return 0;
    }

    @Override
    protected int computeHorizontalScrollExtent() {
        if (mRect != null) return mRect.width();
        else return 0;
    }

    @Override
    protected int computeHorizontalScrollOffset() {
        return Math.max(0, mPrevScrollX);
    }

    @Override
    protected int computeVerticalScrollRange() {
        if (bmMatrix != null) return bmMatrix.getTargetHeight();
        else return 0;
    }

    @Override
    protected int computeVerticalScrollExtent() {
        if (mRect != null) return mRect.height();
        else return 0;
    }

    @Override
    protected int computeVerticalScrollOffset() {
        return Math.max(0, mPrevScrollY);
    }

    /**
     * Holds a row-major grid of tiles covering a target size; all tiles are maxBitmapWidth by
     * maxBitmapHeight except the last column and row, which hold the remainder.
     */
    static public class BitmapMatrix {

        private int maxBitmapWidth, maxBitmapHeight;
        /**
         * Tile counts across and down, each the target size divided by the tile size, rounded up.
         */
        private int noHoriz, noVert;
        private Bitmap[][] bitmap;
        private int targetWidth, targetHeight;
        private BitmapRegionDecoder dec;


        public BitmapMatrix(int targetWidth,
                            int targetHeight,
                            int inSampleSize,
                            int targetSampleSize,
                            int maxBitmapWidth,
                            int maxBitmapHeight) {
            this.maxBitmapWidth = maxBitmapWidth;
            this.maxBitmapHeight = maxBitmapHeight;
            // Target size is the source size divided by inSampleSize and multiplied by
            // targetSampleSize: 3000 / 4 * 2 gives 1500.
            this.targetWidth = (int) Math.ceil((float) targetWidth / (float) inSampleSize * (float) targetSampleSize);
            this.targetHeight = (int) Math.ceil((float) targetHeight / (float) inSampleSize * (float) targetSampleSize);
            // Rounds up so a partial last tile is counted: 1500 with 1024-pixel tiles gives 1 + 1
            // = 2 columns.
            this.noHoriz = this.targetWidth / this.maxBitmapWidth + (((this.targetWidth % this.maxBitmapWidth) > 0) ? 1 : 0);
            this.noVert = this.targetHeight / this.maxBitmapHeight + (((this.targetHeight % this.maxBitmapHeight) > 0) ? 1 : 0);
            this.bitmap = new Bitmap[this.noVert][this.noHoriz];
        }

        /**
         * Clears every tile reference; the grid and counts stay, so tiles can be filled again.
         */
        public void releaseResources() {
            if (bitmap != null) {
                for (int v = 0; v < noVert; v++) {
                    for (int h = 0; h < noHoriz; h++) {
                        bitmap[v][h] = null;
                    }
                }
            }
        }

        /**
         * Decodes each tile from the file, taking tile rectangles in the same pixel coordinates as
         * the image file and cutting the last ones at the target edge.
         */
        public void setImage(File file) throws IOException {
            BufferedInputStream biS = new BufferedInputStream(new FileInputStream(file));
            BitmapRegionDecoder dec = null;
            try {
                dec = BitmapRegionDecoder.newInstance(biS, false);
                Rect r;
                for (int h = 0; h < getNoHoriz(); h++) {
                    for (int v = 0; v < getNoVert(); v++) {
                        r = new Rect(h * getMaxBitmapWidth(),
                                v * getMaxBitmapHeight(),
                                Math.min((h + 1) * getMaxBitmapWidth(), targetWidth),
                                Math.min((v + 1) * getMaxBitmapHeight(), targetHeight));
                        bitmap[v][h] = dec.decodeRegion(r, null);
                    }
                }
            } finally {
                // Runs after success or failure, so the decoder is recycled and the stream closed
                // even when decoding throws.
                if (dec != null) {
                    dec.recycle();
                }
                biS.close();
            }
        }

        /**
         * Fills every tile by cropping the matching part of one bitmap and scaling it to the
         * tile's exact size.
         */
        public void setAndScaleImage(Bitmap bitmapOriginal) {
            Rect r;
            int width, height;
            Bitmap bitmapCropped;
            for (int h = 0; h < getNoHoriz(); h++) {
                for (int v = 0; v < getNoVert(); v++) {
                    // The last column takes the remainder, or a full tile if the target divides
                    // evenly: a target of 1500 with 1024-pixel tiles gives 476.
                    width = ((h + 1) < getNoHoriz())?maxBitmapWidth: (((getTargetWidth()) % maxBitmapWidth) == 0 ? maxBitmapWidth : ((getTargetWidth()) % maxBitmapWidth));
                    height = ((v + 1) < getNoVert())?maxBitmapHeight: (((getTargetHeight()) % maxBitmapHeight) == 0 ? maxBitmapHeight : ((getTargetHeight()) % maxBitmapHeight));
                    r = new Rect();
                    // Tile origins are mapped into source pixels by the source-to-target ratio;
                    // for a 3000-pixel source and a 1500 target, column 1 starts at 2 * 1024 =
                    // 2048.
                    r.left =  (int) ((float) bitmapOriginal.getWidth() / (float) getTargetWidth() * ((h < 1)?0:h * maxBitmapWidth));
                    r.top = (int) ((float) bitmapOriginal.getHeight() / (float) getTargetHeight() * ((v < 1)?0:v * maxBitmapHeight));
                    // The source width is rounded up so the crop covers the whole tile: 2048 +
                    // ceil(2 * 476) reaches 3000.
                    r.right = r.left + (int) Math.ceil((float) bitmapOriginal.getWidth() / (float) getTargetWidth() * width);
                    r.bottom = r.top + (int) Math.ceil((float) bitmapOriginal.getHeight() / (float) getTargetHeight() * height);
                    bitmapCropped = Bitmap.createBitmap(bitmapOriginal,
                            r.left,
                            r.top,
                            r.width(),
                            r.height());
                    // Scaling each crop to the exact tile size keeps tile edges aligned in onDraw.
                    bitmap[v][h] = Bitmap.createScaledBitmap(bitmapCropped,
                            width,
                            height, true);
                }
            }
        }

        /**
         * Stores the bitmap as the top-left tile only and leaves the other tiles untouched.
         */
        public void setImage(Bitmap bm) {
            if ((bitmap != null)
                    && (noVert > 0)
                    && (noHoriz > 0)) {
                bitmap[0][0] = bm;
            }
        }

        /**
         * Returns null for any index outside the grid, which onDraw relies on when it asks for
         * neighbouring tiles.
         */
        public Bitmap getBitmapAt(int row, int col) {
            if (((row >= 0) && (row < noVert))
                && ((col >= 0) && (col < noHoriz))) {
                return bitmap[row][col];
            }
            return null;
        }

        public int getMaxBitmapWidth() {
            return maxBitmapWidth;
        }

        public int getMaxBitmapHeight() {
            return maxBitmapHeight;
        }

        public int getNoHoriz() {
            return noHoriz;
        }

        public int getNoVert() {
            return noVert;
        }

        public int getTargetWidth() {
            return targetWidth;
        }

        public int getTargetHeight() {
            return targetHeight;
        }

    }
}
