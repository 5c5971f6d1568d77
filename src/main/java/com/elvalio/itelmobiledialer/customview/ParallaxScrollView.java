/*
 * Stretches a chosen header image when the user pulls the scroll view past its top, and springs
 * the image back on release. setImageViewToParallax picks the image and registers an over-scroll
 * and a touch listener. A runnable posted at construction then records the image's laid-out height
 * as its base and computes a maximum height, so the image must be set before that runnable runs.
 * Scrolls go through overScrollBy to the listeners, which resize the image between base and
 * maximum. Touches go through onTouchEvent, and on release the image is animated back to base.
 */
package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.elvalio.itelmobiledialer.dialer.AppResources;
import com.elvalio.itelmobiledialer.phonebook.ShowDetailsFragment;

import java.util.ArrayList;

public class ParallaxScrollView extends ScrollView{

    private ArrayList<OverScrollListener> scrollListeners;
    private ArrayList<TouchListener> touchListeners;
    private ImageView parallaxImage;
    /**
     * -1 marks bounds not yet measured; setViewsBounds fills both on its first call only.
     */
    private int maxImageHeight = -1, baseHeight = -1;
    //Change this to set the parallax ratio
    private double scaleFactor = 1.0;

    public ParallaxScrollView(Context context)
    {
        super(context);
        scrollListeners = new ArrayList<OverScrollListener>();
        touchListeners = new ArrayList<TouchListener>();

        init(context, null);
    }

    public ParallaxScrollView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        scrollListeners = new ArrayList<OverScrollListener>();
        touchListeners = new ArrayList<TouchListener>();

        init(context, attrs);
    }

    public ParallaxScrollView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        scrollListeners = new ArrayList<OverScrollListener>();
        touchListeners = new ArrayList<TouchListener>();

        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs)
    {
        if (attrs != null)
        {
            TypedArray a=context.getTheme().obtainStyledAttributes(
                    attrs,
                    AppResources.Styleables.ParallaxScrollView,
                    0, 0
            );

            // Index 0 of the styleable is the parallax scale; if the attribute is absent, 1.0 is
            // kept.
            scaleFactor = a.getFloat(0, 1.0f);
            a.recycle();
        }

        // Posted so it runs after the first layout, when the image has a real width and height; if
        // ShowDetailsFragment.noArguments is set, the bounds stay at -1.
        post(new Runnable()
        {
            @Override
            public void run()
            {
                if(!ShowDetailsFragment.noArguments) {
                    setViewsBounds(scaleFactor);
                }
            }
        });
    }

    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent)
    {
        boolean result = false;

        //loop through all listeners
        for (int i = 0; i < scrollListeners.size(); i++)
        {
            // Each listener is called even after one returns true, because the call comes before
            // the OR; the result is true if any listener returned true, and then the default
            // over-scroll is skipped.
            if (scrollListeners.get(i).onOverScroll(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent)
                    || result)
            {
                result = true;
            }
            else
            {
                result = false;
            }
        }


        return (result) ? true : super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
    }

    @Override
    public boolean onTouchEvent (MotionEvent ev)
    {
        // Listeners only observe the event; it still reaches ScrollView's own handling.
        for (int i = 0; i < touchListeners.size(); i++)
        {
            touchListeners.get(i).onTouch(ev);
        }

        return super.onTouchEvent(ev);
    }

    //view to scale
    public void setImageViewToParallax(ImageView imageView)
    {
        // CENTER_CROP scales the picture evenly to cover the view, so a taller view zooms the
        // image rather than distorting it.
        ImageView.ScaleType scaleType = ImageView.ScaleType.CENTER_CROP;
        imageView.setScaleType(scaleType);

        this.parallaxImage = imageView;
        // In this branch no listeners are added, so the image is fixed at maxImageHeight and never
        // stretches. Until setViewsBounds has run, maxImageHeight is the -1 sentinel (which would
        // mean match parent), so the laid-out height stays.
        if(ShowDetailsFragment.bundleUpdated) {
            if(maxImageHeight != -1) {
                this.parallaxImage.getLayoutParams().height = maxImageHeight;
                this.parallaxImage.requestLayout();
            }
        }
        else {
            addOverScrollListener(overScrollListener);
            addTouchListener(touchReleaseListener);
        }
    }

    private void addOverScrollListener(OverScrollListener listener)
    {
        scrollListeners.add(listener);
    }

    private void addTouchListener(TouchListener listener)
    {
        touchListeners.add(listener);
    }

/**
 * OverScrollListener provides functionality which responds to overScroll events
 */

    private OverScrollListener overScrollListener = new OverScrollListener()
    {
        @Override
        public boolean onOverScroll(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent)
        {
            // Acts only on touch-driven scrolls while the image is no taller than its maximum, so
            // it does nothing while the maximum is still -1. A pull past the top (negative deltaY)
            // grows the image by half the pull, capped at the maximum; height 400 and deltaY -60
            // give 430. A scroll back shrinks the image by the full delta, down to base, and
            // returns true so the content does not scroll meanwhile.
            if(parallaxImage.getHeight() <= maxImageHeight && isTouchEvent) {
                if (deltaY < 0) {
                    if (parallaxImage.getHeight() - (deltaY / 2) >= baseHeight) {
                        parallaxImage.getLayoutParams().height = (parallaxImage.getHeight() - (deltaY / 2) < maxImageHeight) ? parallaxImage.getHeight() - (deltaY / 2) : maxImageHeight;
                        parallaxImage.requestLayout();
                    }
                } else if (parallaxImage.getHeight() > baseHeight) {
                    parallaxImage.getLayoutParams().height = (parallaxImage.getHeight() - deltaY > baseHeight) ? parallaxImage.getHeight() - deltaY : baseHeight;
                    parallaxImage.requestLayout();
                    return true;
                }
            }
            return false;
        }
    };

    /**
     * TouchListener provides functionality which responds to touch events
     */

    private TouchListener touchReleaseListener = new TouchListener()
    {
        @Override
        public void onTouch(MotionEvent ev)
        {
            if(ev.getAction() == MotionEvent.ACTION_UP)
            {
                // True whenever the height is at least base, so at exactly base an animation still
                // runs but changes nothing.
                if(baseHeight-1 < parallaxImage.getHeight())
                {
                    HeightAnimation heightAnimation = new HeightAnimation(parallaxImage, baseHeight, false);
                    heightAnimation.setDuration(200);
                    parallaxImage.startAnimation(heightAnimation);
                }
            }
        }
    };

    /**
     * On the first call, base is the current height, and the maximum is the drawable's height when
     * scaled to the view's width, times the scale, which is raised to at least 1. A drawable 800
     * by 600 in a view 400 wide gives a ratio of 2 and a height of 300, and a scale of 1.5 makes
     * the maximum 450.
     */
    public void setViewsBounds(double scale) {
        if(baseHeight == -1) {
            baseHeight = parallaxImage.getHeight();
            double imageWidth = parallaxImage.getDrawable().getIntrinsicWidth();
            double widthRatio = imageWidth / parallaxImage.getWidth();
            scale = (scale > 1.0) ? scale : 1.0;
            double heightOfImage = (parallaxImage.getDrawable().getIntrinsicHeight() / widthRatio) * scale;
            maxImageHeight = (int)(heightOfImage);
        }
    }
}
