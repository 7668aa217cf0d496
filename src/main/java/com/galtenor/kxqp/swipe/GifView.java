/*
 * Timing uses the uptime clock: movieStart marks when playback began, and pausedTime holds the
 * frame time last drawn, which setPaused uses to resume at the same frame. Each onDraw works out
 * the frame, draws it scaled, and posts another frame while playing, so the animation only
 * advances through redraws.
 */
package com.galtenor.kxqp.swipe;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.io.InputStream;

/**
 * Plays a gif with android.graphics.Movie, scaled to fit the view. With looping off, the listener
 * hears onEnd once a pass has been shown, and the view stops on the last frame.
 */
public class GifView extends View {

    public interface OnEndListener {
        void onEnd();
    }

    /**
     * Read at draw time, so a change during a pass takes effect on the next frame.
     */
    public boolean looping = true;
    private Movie movie;
    private long movieStart;
    private int pausedTime;
    private boolean paused;
    private OnEndListener onEndListener;

    public GifView(Context context) {
        super(context);
    }

    public GifView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GifView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnEndListener(OnEndListener listener) {
        onEndListener = listener;
    }

    /** Shows a raw resource; an id of 0 leaves the view empty. */
    public void setMovieResource(int rawId) {
        setMovie(rawId == 0 ? null : Movie.decodeStream(getResources().openRawResource(rawId)));
    }

    public void setMovieResource(InputStream stream) {
        setMovie(Movie.decodeStream(stream));
    }

    public void setMovieResource(String path) {
        setMovie(Movie.decodeFile(path));
    }

    /** Starts MOVIE from its first frame. */
    public void setMovie(Movie movie) {
        this.movie = movie;
        // 0 means not started; the next onDraw sets the start to the current time.
        movieStart = 0;
        pausedTime = 0;
        requestLayout();
        invalidate();
    }

    public Movie getMovie() {
        return movie;
    }

    public boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean paused) {
        if (this.paused && !paused) {
            // Moves the start back by the time already played so playback resumes at the same
            // frame: paused at 700 ms and resumed at uptime 10000 gives a start of 9300.
            movieStart = SystemClock.uptimeMillis() - pausedTime;
        }
        this.paused = paused;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With no movie or a zero size, the standard View measurement applies.
        if (movie == null || movie.width() <= 0 || movie.height() <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        setMeasuredDimension(resolveSize(movie.width(), widthMeasureSpec), resolveSize(movie.height(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (movie == null) return;
        // A movie that reports no duration is timed as 1000 ms, which also keeps the modulo below
        // from dividing by zero.
        int duration = movie.duration() > 0 ? movie.duration() : 1000;
        boolean ended = false;
        if (!paused) {
            long now = SystemClock.uptimeMillis();
            if (movieStart == 0) movieStart = now;
            pausedTime = (int) (now - movieStart);
            if (pausedTime >= duration) {
                if (looping) {
                    // Wraps within the pass: 2500 ms into a 1000 ms movie draws frame 500.
                    pausedTime %= duration;
                } else {
                    // Holds the last millisecond so the final frame stays shown. paused is set
                    // directly here, so a later setPaused(false) on its own resumes from this last
                    // frame.
                    pausedTime = duration - 1;
                    paused = true;
                    ended = true;
                }
            }
        }
        movie.setTime(pausedTime);
        if (movie.width() > 0 && movie.height() > 0) {
            // Uniform scale that fits both axes: a 100x50 gif in a 300x300 view gets min(3, 6) =
            // 3.
            float scale = Math.min(getWidth() / (float) movie.width(), getHeight() / (float) movie.height());
            canvas.save();
            canvas.scale(scale, scale);
            movie.draw(canvas, 0, 0);
            canvas.restore();
        }
        // onEnd runs after the last frame is drawn, and no further frame is posted.
        if (ended) {
            if (onEndListener != null) onEndListener.onEnd();
        } else if (!paused) {
            // Each drawn frame schedules the next; a paused view stops here until something
            // invalidates it.
            postInvalidateOnAnimation();
        }
    }
}
