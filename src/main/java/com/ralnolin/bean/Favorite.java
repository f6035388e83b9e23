package com.ralnolin.bean;

/**
 * A saved favourite (收藏). ServiceManager keeps a list of them (getFavorites()), but no code reads
 * or sets a member of one, so it carries no fields.
 */
public class Favorite {
}
