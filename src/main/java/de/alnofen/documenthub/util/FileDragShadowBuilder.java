/*
 * Builds a drag shadow that shows either a diagonal stack of up to three copies of a generic file
 * icon, when several items are dragged, or the dragged view itself. Either image is scaled down to
 * at most 48 dp on its longer side. onProvideShadowMetrics stores the image size in iWidth and
 * iHeight and sets the total shadow size, and onDrawShadow, called by the framework afterwards,
 * draws using those values.
 */
package de.alnofen.documenthub.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import de.alnofen.documenthub.R;

/**
 * DragShadowBuilder for multiple icons<br>
 *<br>
 * constructor requires a valid View, the DragShadowBuilder may display a bitmap of the file type symbol
 * if selected is not exactly one element
 */
public class FileDragShadowBuilder extends View.DragShadowBuilder {
    private static int MAX_SIZE_DP = 48;
    private static int MAX_COUNT = 3;
    private Bitmap docBitmap;
    /**
     * Stays -1 until the constructor computes a pixel offset, and the stack offset is applied only
     * while it is positive.
     */
    private int shift = -1;
    private int count = 0;
    private int iWidth, iHeight;

    public FileDragShadowBuilder(View v, int count) {
        super(v);
        // The icon is loaded only for multi-item drags, the only case that draws it.
        if (count > 1) {
            docBitmap = BitmapFactory.decodeResource(
                    getView().getContext().getResources(),
                    R.drawable.ext80x80_default);
        }
        if( v != null ) {
            final float density = getView().getContext().getResources().getDisplayMetrics().density; // scale factor
            // This is 10 dp in pixels, for example 20 px at density 2.0.
            shift = (int) ( 10 * density);
            // Five items still draw only three copies.
            this.count = Math.min( count, MAX_COUNT );
        }
    }

    @Override
    public void onProvideShadowMetrics(Point shadowSize, Point touchPosition) {
        int width = getView().getWidth();
        int height = getView().getHeight();

        final float density = getView().getContext().getResources().getDisplayMetrics().density; // scale factor
        View view = getView();
        if( count > 1) {
            width = docBitmap.getWidth();
            height = docBitmap.getHeight();
        } else if(view instanceof ImageView) {
            Drawable drawable = ((ImageView) view).getDrawable();
            if (drawable instanceof BitmapDrawable) {
                Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                width = bitmap.getWidth();
                height = bitmap.getHeight();
            }
        }

        int widthDp = (int)(width/density);
        int heightDp = (int)(height/density);

        // Example at density 2.0: a 160 x 160 px image is 80 dp, which is above 48. The else
        // branch then gives factor 0.6, height 96 px and width 96 px.
        if( widthDp > MAX_SIZE_DP || heightDp > MAX_SIZE_DP ){
            final float factor;
            if( widthDp > heightDp ) {
                factor = 1.0F / widthDp * MAX_SIZE_DP; // max Width
                width = (int)(MAX_SIZE_DP*density);
                height = (int)(height * factor);
            } else {
                factor = 1.0F / heightDp * MAX_SIZE_DP; // max Height
                height = (int)(MAX_SIZE_DP*density);
                width = (int)(width * factor);
            }
        }

        iWidth = width;
        iHeight = height;

        // Each extra copy grows the shadow by one shift, so three copies with a shift of 20 turn
        // 96 into 136 px.
        if( shift > 0 && count > 1 ){
            width += (count-1)*shift;
            height += (count-1)*shift;
        }

        shadowSize.set( width, height );
        // The touch point is the bottom-right corner, so the shadow hangs above and to the left of
        // the finger.
        touchPosition.set( width, height );
    }

    @Override
    public void onDrawShadow( Canvas canvas ){
        if( count > 1 ){
            for( int i=0; i < count; i++ ){
                // Copy i is drawn i shifts right and down, so the last copy lies on top at the
                // lower right.
                final Bitmap scaledBitmap = Bitmap.createScaledBitmap( docBitmap, iWidth, iHeight, false );
                canvas.drawBitmap( scaledBitmap, (float)i*shift, (float)i*shift, null );
            }
        } else {
            if( getView() == null )
                return;

            if( (getView() instanceof ImageView) && (((ImageView)getView()).getDrawable() instanceof BitmapDrawable) ) {
                final BitmapDrawable bmpDrawable = (BitmapDrawable) ((ImageView) getView()).getDrawable();
                // An ImageView holding a bitmap is redrawn from that bitmap at the computed size
                // rather than drawn as a view.
                final Bitmap scaledBitmap = Bitmap.createScaledBitmap(bmpDrawable.getBitmap(), iWidth, iHeight, false);
                canvas.drawBitmap( scaledBitmap, 0, 0, null );
            } else {
                // The view is drawn scaled to the shadow size from onProvideShadowMetrics.
                if( getView().getWidth() > 0 && getView().getHeight() > 0 )
                    canvas.scale( (float)iWidth / getView().getWidth(), (float)iHeight / getView().getHeight() );
                super.onDrawShadow(canvas);
            }
        }
    }
}
