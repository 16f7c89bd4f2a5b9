/*
 * View binding for the player's control overlay: it maps the progress bar, play/pause icon, title
 * and info texts and the sources, tracks and subtitle offset buttons of player_custom_layout to
 * typed fields. inflate inflates the layout and passes the root to bind; bind finds each view
 * below the root in a fixed order and throws with the resource name of the first one absent, so no
 * field is null once an instance exists.
 */
package com.jalroza.stream.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.jalroza.stream.R;
import com.jalroza.stream.ui.player.live.LivePreviewTimeBar;

/**
 * Binding for R.layout.player_custom_layout, the player's controls. playerHolder is the FrameLayout
 * root itself; the three action buttons start in the controls row.
 */
public final class PlayerCustomLayoutBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout bottomPlayerBar;

  @NonNull
  public final LivePreviewTimeBar exoProgress;

  @NonNull
  public final HorizontalScrollView playerControlsScroll;

  @NonNull
  public final FrameLayout playerHolder;

  @NonNull
  public final ImageView playerPausePlay;

  @NonNull
  public final MaterialButton playerSourcesBtt;

  @NonNull
  public final MaterialButton playerSubtitleOffsetBtt;

  @NonNull
  public final MaterialButton playerTracksBtt;

  @NonNull
  public final TextView playerVideoInfo;

  @NonNull
  public final TextView playerVideoTitle;

  @NonNull
  public final LinearLayout playerVideoTitleHolder;

  @NonNull
  public final TextView playerVideoTitleRez;

  /**
   * Private: instances come only from bind, which has already found every view.
   */
  private PlayerCustomLayoutBinding(@NonNull FrameLayout rootView,
      @NonNull LinearLayout bottomPlayerBar, @NonNull LivePreviewTimeBar exoProgress,
      @NonNull HorizontalScrollView playerControlsScroll, @NonNull FrameLayout playerHolder,
      @NonNull ImageView playerPausePlay, @NonNull MaterialButton playerSourcesBtt,
      @NonNull MaterialButton playerSubtitleOffsetBtt, @NonNull MaterialButton playerTracksBtt,
      @NonNull TextView playerVideoInfo, @NonNull TextView playerVideoTitle,
      @NonNull LinearLayout playerVideoTitleHolder, @NonNull TextView playerVideoTitleRez) {
    this.rootView = rootView;
    this.bottomPlayerBar = bottomPlayerBar;
    this.exoProgress = exoProgress;
    this.playerControlsScroll = playerControlsScroll;
    this.playerHolder = playerHolder;
    this.playerPausePlay = playerPausePlay;
    this.playerSourcesBtt = playerSourcesBtt;
    this.playerSubtitleOffsetBtt = playerSubtitleOffsetBtt;
    this.playerTracksBtt = playerTracksBtt;
    this.playerVideoInfo = playerVideoInfo;
    this.playerVideoTitle = playerVideoTitle;
    this.playerVideoTitleHolder = playerVideoTitleHolder;
    this.playerVideoTitleRez = playerVideoTitleRez;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    // The same FrameLayout as playerHolder.
    return rootView;
  }

  @NonNull
  public static PlayerCustomLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // Parentless form; the root gets no layout params from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PlayerCustomLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false even when attaching, so inflate returns the layout root rather than
    // parent, while parent still supplies layout params.
    View root = inflater.inflate(R.layout.player_custom_layout, parent, false);
    if (attachToParent) {
      // attachToParent true requires a non-null parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PlayerCustomLayoutBinding bind(@NonNull View rootView) {
    int id;
    // The labeled block lets every failed lookup jump to one throw; id holds the id being looked
    // up, so the message names the first missing view.
    missingId: {
      id = R.id.bottom_player_bar;
      LinearLayout bottomPlayerBar = ViewBindings.findChildViewById(rootView, id);
      if (bottomPlayerBar == null) {
        break missingId;
      }

      // The result is cast to the field's type, so a view of another class under this id fails
      // with ClassCastException rather than reaching the missing-id path.
      id = R.id.exo_progress;
      LivePreviewTimeBar exoProgress = ViewBindings.findChildViewById(rootView, id);
      if (exoProgress == null) {
        break missingId;
      }

      id = R.id.player_controls_scroll;
      HorizontalScrollView playerControlsScroll = ViewBindings.findChildViewById(rootView, id);
      if (playerControlsScroll == null) {
        break missingId;
      }

      // findChildViewById searches only below the root, so the root cannot be found by its id;
      // playerHolder is taken directly and has no missing case.
      FrameLayout playerHolder = (FrameLayout) rootView;

      id = R.id.player_pause_play;
      ImageView playerPausePlay = ViewBindings.findChildViewById(rootView, id);
      if (playerPausePlay == null) {
        break missingId;
      }

      id = R.id.player_sources_btt;
      MaterialButton playerSourcesBtt = ViewBindings.findChildViewById(rootView, id);
      if (playerSourcesBtt == null) {
        break missingId;
      }

      id = R.id.player_subtitle_offset_btt;
      MaterialButton playerSubtitleOffsetBtt = ViewBindings.findChildViewById(rootView, id);
      if (playerSubtitleOffsetBtt == null) {
        break missingId;
      }

      id = R.id.player_tracks_btt;
      MaterialButton playerTracksBtt = ViewBindings.findChildViewById(rootView, id);
      if (playerTracksBtt == null) {
        break missingId;
      }

      id = R.id.player_video_info;
      TextView playerVideoInfo = ViewBindings.findChildViewById(rootView, id);
      if (playerVideoInfo == null) {
        break missingId;
      }

      id = R.id.player_video_title;
      TextView playerVideoTitle = ViewBindings.findChildViewById(rootView, id);
      if (playerVideoTitle == null) {
        break missingId;
      }

      id = R.id.player_video_title_holder;
      LinearLayout playerVideoTitleHolder = ViewBindings.findChildViewById(rootView, id);
      if (playerVideoTitleHolder == null) {
        break missingId;
      }

      id = R.id.player_video_title_rez;
      TextView playerVideoTitleRez = ViewBindings.findChildViewById(rootView, id);
      if (playerVideoTitleRez == null) {
        break missingId;
      }

      // The root goes in twice: as rootView for getRoot and as playerHolder.
      return new PlayerCustomLayoutBinding((FrameLayout) rootView, bottomPlayerBar, exoProgress,
          playerControlsScroll, playerHolder, playerPausePlay, playerSourcesBtt,
          playerSubtitleOffsetBtt, playerTracksBtt, playerVideoInfo, playerVideoTitle,
          playerVideoTitleHolder, playerVideoTitleRez);
    }
    // getResourceName gives package:type/entry, so the message names the view as the layout
    // declares it.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
