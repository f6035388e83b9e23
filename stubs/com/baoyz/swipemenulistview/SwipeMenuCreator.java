package com.baoyz.swipemenulistview;

/**
 * Stand-in for the swipe-menu list library's SwipeMenuCreator: the app's callback that fills the
 * menu of each row (called once for every row view the list builds).
 */
public interface SwipeMenuCreator {

    void create(SwipeMenu menu);
}
