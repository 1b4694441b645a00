/*
 * Wraps a layout whose root is a FastScroller from the eu.davidea.fastscroller library and exposes
 * it through both getRoot and the fastScroller field. There are no child views to look up, so bind
 * only rejects a null root and casts it. The only failures are a null root, a root of another
 * type, or attaching with a null parent.
 */
package com.lannonia.lightdj.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.lannonia.lightdj.R;

import eu.davidea.fastscroller.FastScroller;

public final class FastScrollerBinding implements ViewBinding {
  @NonNull
  private final FastScroller rootView;

  @NonNull
  public final FastScroller fastScroller;

  private FastScrollerBinding(@NonNull FastScroller rootView, @NonNull FastScroller fastScroller) {
    this.rootView = rootView;
    this.fastScroller = fastScroller;
  }

  @Override
  @NonNull
  public FastScroller getRoot() {
    return rootView;
  }

  @NonNull
  public static FastScrollerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FastScrollerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fast_scroller, parent, false);
    // A true attachToParent needs a non-null parent, or addView throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FastScrollerBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root of any other type throws ClassCastException here.
    FastScroller fastScroller = (FastScroller) rootView;

    return new FastScrollerBinding((FastScroller) rootView, fastScroller);
  }
}
