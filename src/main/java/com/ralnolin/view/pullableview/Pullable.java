/*
 * Two checks a scrollable view answers: whether it may be pulled down or up.
 */
package com.ralnolin.view.pullableview;

/**
 * 会产生滑动的类需要继承该类
 */
public interface Pullable {

	boolean canPullDown();

	boolean canPullUp();

}
