/*
 * Wraps the sort_bottom_footer_add_choice layout, whose root is a lone TextView, in a typed
 * holder. Both inflate overloads build the view and pass it to bind, which casts the root and
 * exposes that one object as both getRoot() and text1.
 */
package com.jalroza.stream.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.jalroza.stream.R;

@SuppressWarnings("all")
public final class SortBottomFooterAddChoiceBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  @NonNull
  public final TextView text1;

  private SortBottomFooterAddChoiceBinding(@NonNull TextView rootView, @NonNull TextView text1) {
    this.rootView = rootView;
    this.text1 = text1;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static SortBottomFooterAddChoiceBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SortBottomFooterAddChoiceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so inflate returns the layout's own root rather than parent, which
    // bind needs; parent only supplies layout params, and attachToParent true requires a non-null
    // parent.
    View root = inflater.inflate(R.layout.sort_bottom_footer_add_choice, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SortBottomFooterAddChoiceBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // text1 and the root are the same object; a root that is not a TextView throws
    // ClassCastException here.
    TextView text1 = (TextView) rootView;

    return new SortBottomFooterAddChoiceBinding((TextView) rootView, text1);
  }
}
