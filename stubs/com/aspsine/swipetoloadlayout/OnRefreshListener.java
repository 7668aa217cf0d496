// Stand-in for the SwipeToLoadLayout library (com.aspsine.swipetoloadlayout), which no registry here
// serves: the listener that SwipeToLoadLayout calls when the user pulls its content down to refresh.
package com.aspsine.swipetoloadlayout;

public interface OnRefreshListener {
    void onRefresh();
}
