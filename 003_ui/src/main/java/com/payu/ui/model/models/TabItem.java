/*
 * Describes one tab: a nullable fragment and a nullable title, plus a visibility flag that starts
 * true; only the title has a setter.
 */
package com.payu.ui.model.models;

import androidx.fragment.app.Fragment;

import org.jetbrains.annotations.Nullable;

public final class TabItem {
    @Nullable
    public Fragment fragment;
    public boolean isVisible = true;
    @Nullable
    public String title;

    @Nullable
    public final Fragment getFragment() {
        return this.fragment;
    }

    @Nullable
    public final String getTitle() {
        return this.title;
    }

    public final void setTitle(@Nullable String title) {
        this.title = title;
    }
}
