package net.calsazo.MuhammadJibrelMp3;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A subclass of {@link GridLayoutManager} that picks the span count so that
 * columns stay close to a target width.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * A weak reference keeps a detached RecyclerView from being held alive. It starts empty, so
     * computeSpanCount returns the default before attach.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    protected int spanCount;
    // the count given to the constructor, which the adapted counts start from
    private final int defaultSpanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        this.defaultSpanCount = spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<>(view);
        // This passes the default count, so a count chosen earlier is worked out again from the
        // same target column width.
        setSpanCount(computeSpanCount(defaultSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    protected final int computeSpanCount(int defaultSpanCount) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return defaultSpanCount;
        }

        // With zero width this only registers a listener and falls through to return the default.
        // The listener computes the real count after layout.
        if (recyclerView.getWidth() == 0) {
            // We can't determine column width yet, because view hasn't been laid out yet.
            // Wait until global layout happens before adjusting span count.
            recyclerView.getViewTreeObserver()
                    .addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
        }
        else {
            Context context = recyclerView.getContext();
            if (ThemeAttrs.isAdaptiveColumns(context)) {
                int totalWidth = recyclerView.getWidth();
                // Guesses only go up from the default, so the result never has fewer columns than
                // the default. Example: grid width 600 with default 2 gives a target of 300. A
                // 1080-wide view then gives differences of 240, 60 and 30 for 2, 3 and 4 columns,
                // then 84 for 5, which stops the loop at 4.
                int columnWidth = ThemeAttrs.getGridWidth(context) / defaultSpanCount;
                int newSpanCount = defaultSpanCount;
                int minDifference = Integer.MAX_VALUE;
                int prevDifference = minDifference;
                int step = 0;
                // try up to 9 span counts starting at the default; stop once the difference grows
                while (step < 9) {
                    int columnCountGuess = defaultSpanCount + step;
                    int guessedColumnWidth = totalWidth / columnCountGuess;
                    int difference =
                            Math.abs(guessedColumnWidth - columnWidth);
                    if (difference < minDifference) {
                        newSpanCount = columnCountGuess;
                        minDifference = difference;
                    }
                    else if (difference > prevDifference) {
                        break;
                    }
                    prevDifference = difference;
                    step++;
                }
                return newSpanCount;
            }
        }
        return defaultSpanCount;
    }

    /**
     * Uses {@link ViewTreeObserver.OnGlobalLayoutListener} to update span count after the initial
     * global layout is complete.
     */
    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // removeOnGlobalLayoutListener exists from API 16. Older versions only have the
            // deprecated removeGlobalOnLayoutListener. Removing the listener first makes it run
            // once.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            GridLayoutManager gridLayoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            // If the view was detached in the meantime, the weak reference is empty and
            // computeSpanCount returns the default count.
            gridLayoutManager.setSpanCount(computeSpanCount(defaultSpanCount));
        }

    }

}
