/*
 * Binds the homepage_parent layout, a LinearLayout root with a text view and a RecyclerView, to
 * final fields. inflate hands the inflated root to bind, which finds both children by ID. It
 * returns a binding only when both exist; otherwise it throws NullPointerException naming the
 * first missing ID.
 */
package com.jalroza.stream.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jalroza.stream.R;

public final class HomepageParentBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView homeChildMoreInfo;

  @NonNull
  public final RecyclerView homeChildRecyclerview;

  private HomepageParentBinding(@NonNull LinearLayout rootView,
      @NonNull TextView homeChildMoreInfo, @NonNull RecyclerView homeChildRecyclerview) {
    this.rootView = rootView;
    this.homeChildMoreInfo = homeChildMoreInfo;
    this.homeChildRecyclerview = homeChildRecyclerview;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static HomepageParentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HomepageParentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false, so the parent is used only for layout params. Attaching happens
    // below through addView, which needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.homepage_parent, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HomepageParentBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.home_child_more_info;
      TextView homeChildMoreInfo = ViewBindings.findChildViewById(rootView, id);
      if (homeChildMoreInfo == null) {
        break missingId;
      }

      id = R.id.home_child_recyclerview;
      RecyclerView homeChildRecyclerview = ViewBindings.findChildViewById(rootView, id);
      if (homeChildRecyclerview == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the bound root is not a LinearLayout.
      return new HomepageParentBinding((LinearLayout) rootView, homeChildMoreInfo,
          homeChildRecyclerview);
    }
    // If both children were missing, id here is home_child_more_info, since that lookup runs
    // first.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
