/*
 * Adds change reporting to LinearSnapHelper. After a scroll comes to rest, it finds the view the
 * helper snapped to and tells the listener that view's adapter position, but only when it differs
 * from the last one reported. Position 0 is taken as the start, so the first item is reported only
 * after the list has moved away and come back.
 */
package ru.pelraro.mrgservice.advertising;

import android.support.annotation.Nullable;
import android.support.v7.widget.LinearSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Snaps the slider to one item and tells the listener the position the list settles on.
 */
public class MRGSAdvertisingSnapHelper extends LinearSnapHelper {

    public interface OnSnapListener {
        void onSnapToPosition(int position);
    }

    private final OnSnapListener _listener;
    // The list starts on its first item.
    private int _position = 0;

    public MRGSAdvertisingSnapHelper(OnSnapListener listener) {
        _listener = listener;
    }

    @Override
    public void attachToRecyclerView(@Nullable RecyclerView recyclerView) throws IllegalStateException {
        // Super must run first to install the snapping. A null list only detaches, with no scroll
        // listener added.
        super.attachToRecyclerView(recyclerView);
        if (recyclerView != null) {
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView rv, int newState) {
                    // Reports only at rest, so a fling across several items gives one report for
                    // the final item.
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        View snapView = findSnapView(rv.getLayoutManager());
                        if (snapView != null) {
                            int position = rv.getLayoutManager().getPosition(snapView);
                            // A scroll that settles back on the same item reports nothing.
                            if (position != _position) {
                                _position = position;
                                _listener.onSnapToPosition(position);
                            }
                        }
                    }
                }
            });
        }
    }
}
