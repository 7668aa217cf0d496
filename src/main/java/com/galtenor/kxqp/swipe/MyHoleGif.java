package com.galtenor.kxqp.swipe;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The "hole" an added app's icon drops into: a GifView that plays the raw gif "hole" once from
 * its start each time play() is called.
 */
public class MyHoleGif extends GifView {

    public MyHoleGif(Context context) {
        super(context);
        looping = false;
    }

    public MyHoleGif(Context context, AttributeSet attrs) {
        super(context, attrs);
        looping = false;
    }

    public void play() {
        if (getMovie() == null) {
            Context context = getContext();
            setMovieResource(context.getResources().getIdentifier("hole", "raw", context.getPackageName()));
        } else {
            setMovie(getMovie());
        }
        setPaused(false);
    }
}
