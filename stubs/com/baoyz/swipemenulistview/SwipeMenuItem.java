package com.baoyz.swipemenulistview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

/**
 * Stand-in for the swipe-menu list library's SwipeMenuItem: one button of a row's menu, with its
 * background, width in pixels, title, title size (sp), title colour and top padding (pixels).
 */
public class SwipeMenuItem {

    private Drawable background;
    private int width;
    private String title;
    private int titleSize = 14;
    private int titleColor = Color.WHITE;
    private int paddingTop;

    public SwipeMenuItem(Context context) {
    }

    public void setBackground(Drawable background) {
        this.background = background;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTitleSize(int titleSize) {
        this.titleSize = titleSize;
    }

    public void setTitleColor(int titleColor) {
        this.titleColor = titleColor;
    }

    public void setPaddingTop(int paddingTop) {
        this.paddingTop = paddingTop;
    }

    Drawable getBackground() {
        return background;
    }

    int getWidth() {
        return width;
    }

    String getTitle() {
        return title;
    }

    int getTitleSize() {
        return titleSize;
    }

    int getTitleColor() {
        return titleColor;
    }

    int getPaddingTop() {
        return paddingTop;
    }
}
