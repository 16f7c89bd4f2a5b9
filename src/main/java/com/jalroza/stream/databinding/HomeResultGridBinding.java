/*
 * Binds the home_result_grid layout, a CardView item carrying a poster image, several text labels,
 * a title shadow, a download/play image and a circular watch-progress indicator in its own frame.
 * The root itself is used as backgroundCard, and each of the other thirteen views is looked up by
 * ID in bind, in field order. inflate only creates the tree, so bind is the one place that
 * validates the layout. It returns a binding whose every field is non-null, or throws on the first
 * missing ID.
 */
package com.jalroza.stream.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.jalroza.stream.R;

/**
 * A view binding for [HomeResultGridBinding]
 */
public final class HomeResultGridBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final CardView backgroundCard;

  @NonNull
  public final TextView episodeText;

  @NonNull
  public final TextView imageText;

  @NonNull
  public final ImageView imageView;

  @NonNull
  public final ShapeableImageView searchItemDownloadPlay;

  @NonNull
  public final TextView textAudio;

  @NonNull
  public final TextView textFlag;

  @NonNull
  public final TextView textIsDub;

  @NonNull
  public final TextView textIsSub;

  @NonNull
  public final TextView textQuality;

  @NonNull
  public final TextView textRating;

  @NonNull
  public final ImageView titleShadow;

  @NonNull
  public final CircularProgressIndicator watchProgress;

  @NonNull
  public final FrameLayout watchProgressContainer;

  /**
   * Private, so instances come only from bind, which has already found each argument. The argument
   * order must match the call in bind: eight parameters share the TextView type, so a swap would
   * still compile.
   */
  private HomeResultGridBinding(@NonNull CardView rootView, @NonNull CardView backgroundCard,
      @NonNull TextView episodeText, @NonNull TextView imageText, @NonNull ImageView imageView,
      @NonNull ShapeableImageView searchItemDownloadPlay, @NonNull TextView textAudio,
      @NonNull TextView textFlag, @NonNull TextView textIsDub, @NonNull TextView textIsSub,
      @NonNull TextView textQuality, @NonNull TextView textRating, @NonNull ImageView titleShadow,
      @NonNull CircularProgressIndicator watchProgress,
      @NonNull FrameLayout watchProgressContainer) {
    this.rootView = rootView;
    this.backgroundCard = backgroundCard;
    this.episodeText = episodeText;
    this.imageText = imageText;
    this.imageView = imageView;
    this.searchItemDownloadPlay = searchItemDownloadPlay;
    this.textAudio = textAudio;
    this.textFlag = textFlag;
    this.textIsDub = textIsDub;
    this.textIsSub = textIsSub;
    this.textQuality = textQuality;
    this.textRating = textRating;
    this.titleShadow = titleShadow;
    this.watchProgress = watchProgress;
    this.watchProgressContainer = watchProgressContainer;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static HomeResultGridBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HomeResultGridBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent lets the inflater derive layout params while leaving the view unattached,
    // so bind receives the CardView root rather than the parent. A true attachToParent requires a
    // non-null parent for addView.
    View root = inflater.inflate(R.layout.home_result_grid, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HomeResultGridBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup stores its ID in id before searching, and a null result breaks out of this block
    // to the error path below. The return at the end runs only after all thirteen lookups succeed.
    // For example, if text_flag is absent, episode_text through text_audio are found, id holds
    // R.id.text_flag, and the remaining lookups never run.
    missingId: {
      CardView backgroundCard = (CardView) rootView;

      id = R.id.episode_text;
      // findChildViewById searches only below the root, and its generic result is cast to the
      // declared type. A view with a matching ID but a different class raises ClassCastException
      // rather than the missing-ID message.
      TextView episodeText = ViewBindings.findChildViewById(rootView, id);
      if (episodeText == null) {
        break missingId;
      }

      id = R.id.imageText;
      TextView imageText = ViewBindings.findChildViewById(rootView, id);
      if (imageText == null) {
        break missingId;
      }

      id = R.id.imageView;
      ImageView imageView = ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      id = R.id.search_item_download_play;
      // ShapeableImageView and, below, CircularProgressIndicator are Material Components classes,
      // so the layout must declare those classes or subclasses at these IDs.
      ShapeableImageView searchItemDownloadPlay = ViewBindings.findChildViewById(rootView, id);
      if (searchItemDownloadPlay == null) {
        break missingId;
      }

      id = R.id.text_audio;
      TextView textAudio = ViewBindings.findChildViewById(rootView, id);
      if (textAudio == null) {
        break missingId;
      }

      id = R.id.text_flag;
      TextView textFlag = ViewBindings.findChildViewById(rootView, id);
      if (textFlag == null) {
        break missingId;
      }

      id = R.id.text_is_dub;
      TextView textIsDub = ViewBindings.findChildViewById(rootView, id);
      if (textIsDub == null) {
        break missingId;
      }

      id = R.id.text_is_sub;
      TextView textIsSub = ViewBindings.findChildViewById(rootView, id);
      if (textIsSub == null) {
        break missingId;
      }

      id = R.id.text_quality;
      TextView textQuality = ViewBindings.findChildViewById(rootView, id);
      if (textQuality == null) {
        break missingId;
      }

      id = R.id.text_rating;
      TextView textRating = ViewBindings.findChildViewById(rootView, id);
      if (textRating == null) {
        break missingId;
      }

      id = R.id.title_shadow;
      ImageView titleShadow = ViewBindings.findChildViewById(rootView, id);
      if (titleShadow == null) {
        break missingId;
      }

      id = R.id.watchProgress;
      CircularProgressIndicator watchProgress = ViewBindings.findChildViewById(rootView, id);
      if (watchProgress == null) {
        break missingId;
      }

      id = R.id.watch_progress_container;
      FrameLayout watchProgressContainer = ViewBindings.findChildViewById(rootView, id);
      if (watchProgressContainer == null) {
        break missingId;
      }

      // The root is cast to CardView a second time for the private rootView field, so
      // backgroundCard and getRoot() return the same object.
      return new HomeResultGridBinding((CardView) rootView, backgroundCard, episodeText, imageText,
          imageView, searchItemDownloadPlay, textAudio, textFlag, textIsDub, textIsSub, textQuality,
          textRating, titleShadow, watchProgress, watchProgressContainer);
    }
    // The resolved resource name includes the package and type as well as the entry name, which
    // makes the failing layout ID readable in the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
