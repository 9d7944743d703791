/*
 * Shows one half of a drawable holding a two-page spread as a page of its own. It reports half the
 * wrapped width and clips the canvas to that half on screen. It shifts the wrapped drawing through
 * pageWidth so the chosen half lands inside the clip. Availability, purging and loading state are
 * forwarded to the wrapped item, which is purged once this wrapper is neither cached nor
 * displayed.
 */
package org.telderia.geek.bdviewer.gui.drawable;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import org.telderia.geek.bdviewer.gui.option.Border;
import org.telderia.geek.bdviewer.gui.option.ScrollingOrientation;

public final class SplitPagePreLoadedBitmap implements DrawableItem
{
    /**
     * The wrapped spread; when it is null, this item reports itself unavailable and never purges.
     */
    private final DrawableItem doublePage;
    private final boolean leftPage;
    private boolean cached;
    private boolean displayed;


    public SplitPagePreLoadedBitmap(DrawableItem doublePage, boolean leftPage)
    {
        super();
        this.doublePage = doublePage;
        this.leftPage = leftPage;
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    public boolean isThumbNail()
    {
        return 
            ((isAvailable())?
                doublePage.isThumbNail():
                false);
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    public int getHeight(int refWidth, int refHeight, ScrollingOrientation orientation)
    {
        // While unavailable, both sizes are reported as -1.
        return 
            ((isAvailable())?
                doublePage.getHeight(refWidth, refHeight, orientation):
                -1);
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    public int getWidth(int refWidth, int refHeight, ScrollingOrientation orientation)
    {
        // Integer halving: a 2001-pixel spread reports 1000.
        return 
            ((isAvailable())?
                (doublePage.getWidth(refWidth, refHeight, orientation)/2):
                -1);
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    public boolean isAvailable()
    {
        return 
            ((this.doublePage!=null)?
                doublePage.isAvailable():
                false);
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    public void purge()
    {
        if(isAvailable())
        {
            doublePage.purge();
        }
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    public void draw(Canvas canvas,
                     Matrix matrix,
                     int refWidth,
                     int refHeight,
                     int scrollPosition,
                     float pageAreaSize,
                     int pageWidth,
                     float widthScale,
                     ScrollingOrientation orientation,
                     Border border,
                     Paint paint)
    {
        // save and restore bracket the clip so it does not affect later drawing on the canvas.
        canvas.save();

        int height = canvas.getHeight();
        float[] matrixArray = new float[9];
        // getValues puts the X scale at index 0 and the X translation at index 2, so the clip runs
        // from the page's left edge across the half page's on-screen width; this expects no
        // rotation or skew.
        matrix.getValues(matrixArray);
        float x1 = matrixArray[2];
        int width = getWidth(refWidth, refHeight, orientation);
        canvas.clipRect(x1, 0, x1+(width*matrixArray[0]), height);

        // The right half passes pageWidth minus the half width. Example: a 2000-wide spread with
        // pageWidth 0 gives -1000; SmartBitmap pre-translates its matrix by that, so image column
        // 1000 lands on the clip's left edge.
        pageWidth = (leftPage?pageWidth:(pageWidth-width));

        this.doublePage.draw(canvas, 
                             matrix, 
                             refWidth, 
                             refHeight, 
                             scrollPosition, 
                             pageAreaSize, 
                             pageWidth, 
                             widthScale, 
                             orientation, 
                             border, 
                             paint);

        canvas.restore();
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    public boolean isVirtual()
    {
        return ((isAvailable())?doublePage.isVirtual():false);
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    public void setCached(boolean value)
    {
        this.cached = value;

        // Purges only when both flags are false: a cached wrapper keeps its spread loaded even
        // while it is not displayed.
        if(!cached && !displayed)
        {
            purge();
        }
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    public void setDisplayed(boolean value)
    {
        this.displayed = value;

        if(!cached && !displayed)
        {
            purge();
        }
    }

    /** 
    * {@inheritDoc}
    */
    @Override
    public boolean inLoading()
    {
        return ((doublePage != null)?
        		doublePage.inLoading():
        		false);
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    public Bitmap getBitmapToCache()
    {
        // Never offers a bitmap to the cache; isCacheable is false as well.
        return null;
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    public boolean isCacheable()
    {
        return false;
    }
}
