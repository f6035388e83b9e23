package com.ralnolin.bean;

import java.io.Serializable;

/**
 * 商品分类。Price keeps the sub-category it belongs to; no screen reads one yet.
 */
public class GoodsCategory implements Serializable {

    private static final long serialVersionUID = 1L;

    public static class SubCategory implements Serializable {

        private static final long serialVersionUID = 1L;
    }
}
