/*
 * Binds the logcat layout: a LinearLayout root holding a horizontal scroll holder, four
 * MaterialButtons (clear, close, copy, save) and a RecyclerView. Callers get it through one of the
 * inflate overloads or through bind on an existing tree; either way bind performs six lookups in a
 * fixed order and builds the binding only when all succeed. The fields are public and final, so
 * callers read the views directly and cannot swap them.
 */
package com.jalroza.stream.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.jalroza.stream.R;

public final class LogcatBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Bound as a HorizontalScrollView, so the element with ID apply_btt_holder must have that type
   * or bind throws ClassCastException.
   */
  @NonNull
  public final HorizontalScrollView applyBttHolder;

  @NonNull
  public final MaterialButton clearBtt;

  @NonNull
  public final MaterialButton closeBtt;

  @NonNull
  public final MaterialButton copyBtt;

  /**
   * The binding sets no adapter or layout manager on this RecyclerView, so the caller must supply
   * both before it shows any rows.
   */
  @NonNull
  public final RecyclerView logcatRecyclerView;

  @NonNull
  public final MaterialButton saveBtt;

  private LogcatBinding(@NonNull LinearLayout rootView,
      @NonNull HorizontalScrollView applyBttHolder, @NonNull MaterialButton clearBtt,
      @NonNull MaterialButton closeBtt, @NonNull MaterialButton copyBtt,
      @NonNull RecyclerView logcatRecyclerView, @NonNull MaterialButton saveBtt) {
    this.rootView = rootView;
    this.applyBttHolder = applyBttHolder;
    this.clearBtt = clearBtt;
    this.closeBtt = closeBtt;
    this.copyBtt = copyBtt;
    this.logcatRecyclerView = logcatRecyclerView;
    this.saveBtt = saveBtt;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LogcatBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LogcatBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // false is passed to the inflater even when attaching, so addView below does the attaching and
    // the parent is used only for layout params.
    View root = inflater.inflate(R.layout.logcat, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LogcatBinding bind(@NonNull View rootView) {
    // id keeps the last looked-up ID so a missing view can be named in the error.
    int id;
    missingId: {
      id = R.id.apply_btt_holder;
      HorizontalScrollView applyBttHolder = ViewBindings.findChildViewById(rootView, id);
      if (applyBttHolder == null) {
        break missingId;
      }

      id = R.id.clear_btt;
      MaterialButton clearBtt = ViewBindings.findChildViewById(rootView, id);
      if (clearBtt == null) {
        break missingId;
      }

      id = R.id.close_btt;
      MaterialButton closeBtt = ViewBindings.findChildViewById(rootView, id);
      if (closeBtt == null) {
        break missingId;
      }

      id = R.id.copy_btt;
      MaterialButton copyBtt = ViewBindings.findChildViewById(rootView, id);
      if (copyBtt == null) {
        break missingId;
      }

      id = R.id.logcat_recycler_view;
      RecyclerView logcatRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (logcatRecyclerView == null) {
        break missingId;
      }

      id = R.id.save_btt;
      MaterialButton saveBtt = ViewBindings.findChildViewById(rootView, id);
      if (saveBtt == null) {
        break missingId;
      }

      return new LogcatBinding((LinearLayout) rootView, applyBttHolder, clearBtt, closeBtt, copyBtt,
          logcatRecyclerView, saveBtt);
    }
    // Only the first missing view is reported: with clear_btt and save_btt both absent, id stops
    // at R.id.clear_btt and the message names clear_btt.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
