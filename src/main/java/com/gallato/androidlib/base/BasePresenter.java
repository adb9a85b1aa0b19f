package com.gallato.androidlib.base;

/**
 * A screen's presenter: it loads the data and reports it to its view.
 */
public abstract class BasePresenter {

    /**
     * Binds the presenter to the view it reports to; runs before any other call.
     */
    public abstract <A extends BaseInterface> void initialize(A view);

    public abstract void pause();

    public abstract void resume();
}
