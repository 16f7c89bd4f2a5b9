/*
 * Binds the homepage_parent_emulator layout, a LinearLayout root with a text view and a
 * RecyclerView, to final fields. It looks up the same two IDs as HomepageParentBinding,
 * home_child_more_info and home_child_recyclerview, but inflates its own layout resource. Callers
 * therefore choose this class by which layout they need. bind returns only when both children are
 * found.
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

public final class HomepageParentEmulatorBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView homeChildMoreInfo;

  @NonNull
  public final RecyclerView homeChildRecyclerview;

  private HomepageParentEmulatorBinding(@NonNull LinearLayout rootView,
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
  public static HomepageParentEmulatorBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent means the view is not attached and the root's layout attributes are not turned
    // into layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HomepageParentEmulatorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.homepage_parent_emulator, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HomepageParentEmulatorBinding bind(@NonNull View rootView) {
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

      // The cast throws ClassCastException if the root is not a LinearLayout.
      return new HomepageParentEmulatorBinding((LinearLayout) rootView, homeChildMoreInfo,
          homeChildRecyclerview);
    }
    // id is the ID whose lookup returned null; getResourceName gives its full resource name for
    // the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
