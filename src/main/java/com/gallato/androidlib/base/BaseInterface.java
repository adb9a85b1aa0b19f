package com.gallato.androidlib.base;

/**
 * A view that a {@link BasePresenter} reports to.
 */
public interface BaseInterface {
}
