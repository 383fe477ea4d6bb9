package com.payu.ui.viewmodel;

/**
 * A LiveData value meant to be acted on once (a message, a navigation, a sheet to show):
 * getContentIfNotHandled gives the content the first time and null on every later call, so an
 * observer that is attached again does not repeat it.
 */
public class Event<T> {
    private final T content;
    private boolean handled = false;

    public Event(T content) {
        this.content = content;
    }

    public T getContentIfNotHandled() {
        if (handled) {
            return null;
        }
        handled = true;
        return content;
    }
}
