/*
 * Binds the home_select_mainpage layout to final fields: two MaterialButtons, a LinearLayout, a
 * ListView and an embedded chips section, all under a FrameLayout root. inflate passes the
 * inflated root to bind, which checks the five IDs in order and stops at the first one that is
 * absent. The chips section is wrapped in a TvtypesChipsScrollBinding, so its own children are
 * reached through the tvtypesChipsScroll field rather than directly.
 */
package com.jalroza.stream.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.jalroza.stream.R;

public final class HomeSelectMainpageBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final MaterialButton applyBtt;

  @NonNull
  public final LinearLayout applyBttHolder;

  @NonNull
  public final MaterialButton cancelBtt;

  @NonNull
  public final ListView listview1;

  /**
   * Binding of the nested chips view, not a view itself. bind builds it from the view found under
   * R.id.tvtypes_chips_scroll.
   */
  @NonNull
  public final TvtypesChipsScrollBinding tvtypesChipsScroll;

  private HomeSelectMainpageBinding(@NonNull FrameLayout rootView,
      @NonNull MaterialButton applyBtt, @NonNull LinearLayout applyBttHolder,
      @NonNull MaterialButton cancelBtt, @NonNull ListView listview1,
      @NonNull TvtypesChipsScrollBinding tvtypesChipsScroll) {
    this.rootView = rootView;
    this.applyBtt = applyBtt;
    this.applyBttHolder = applyBttHolder;
    this.cancelBtt = cancelBtt;
    this.listview1 = listview1;
    this.tvtypesChipsScroll = tvtypesChipsScroll;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static HomeSelectMainpageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HomeSelectMainpageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.home_select_mainpage, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HomeSelectMainpageBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.apply_btt;
      MaterialButton applyBtt = ViewBindings.findChildViewById(rootView, id);
      if (applyBtt == null) {
        break missingId;
      }

      id = R.id.apply_btt_holder;
      LinearLayout applyBttHolder = ViewBindings.findChildViewById(rootView, id);
      if (applyBttHolder == null) {
        break missingId;
      }

      id = R.id.cancel_btt;
      MaterialButton cancelBtt = ViewBindings.findChildViewById(rootView, id);
      if (cancelBtt == null) {
        break missingId;
      }

      id = R.id.listview1;
      ListView listview1 = ViewBindings.findChildViewById(rootView, id);
      if (listview1 == null) {
        break missingId;
      }

      id = R.id.tvtypes_chips_scroll;
      // Found as a plain View because only its binding is kept. The field stores what
      // TvtypesChipsScrollBinding.bind returns.
      View tvtypesChipsScroll = ViewBindings.findChildViewById(rootView, id);
      if (tvtypesChipsScroll == null) {
        break missingId;
      }
      // Runs only after the ID check above has passed. Anything this call throws is not caught
      // here, so bind ends without reaching the constructor.
      TvtypesChipsScrollBinding binding_tvtypesChipsScroll = TvtypesChipsScrollBinding.bind(tvtypesChipsScroll);

      return new HomeSelectMainpageBinding((FrameLayout) rootView, applyBtt, applyBttHolder,
          cancelBtt, listview1, binding_tvtypesChipsScroll);
    }
    // id is the first of the five IDs whose lookup returned null. For a layout missing both
    // cancel_btt and listview1, the message names cancel_btt.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
