/*
 * Binds the search_result_grid_expanded layout to the same set of typed fields that
 * SearchResultGridBinding declares. These are a LinearLayout root that is also exposed as
 * searchResultRoot, a card, two image views, eight text views and a ContentLoadingProgressBar.
 * Either inflate overload creates the tree without attaching it, adds it to parent on request, and
 * defers to bind. bind checks the twelve child ids in one fixed order and throws on the first one
 * absent, so a caller gets a binding with every field set or none at all.
 */
package com.jalroza.stream.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jalroza.stream.R;

/**
 * Instances can only come from bind, since the constructor is private, and bind calls it only
 * after every lookup succeeded; that keeps each public field non-null as annotated.
 */
public final class SearchResultGridExpandedBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CardView backgroundCard;

  @NonNull
  public final TextView episodeText;

  @NonNull
  public final TextView imageText;

  @NonNull
  public final ImageView imageView;

  /**
   * This refers to the root view, not a child; bind assigns it by casting rootView.
   */
  @NonNull
  public final LinearLayout searchResultRoot;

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
  public final ContentLoadingProgressBar watchProgress;

  private SearchResultGridExpandedBinding(@NonNull LinearLayout rootView,
      @NonNull CardView backgroundCard, @NonNull TextView episodeText,
      @NonNull TextView imageText, @NonNull ImageView imageView,
      @NonNull LinearLayout searchResultRoot, @NonNull TextView textAudio,
      @NonNull TextView textFlag, @NonNull TextView textIsDub, @NonNull TextView textIsSub,
      @NonNull TextView textQuality, @NonNull TextView textRating, @NonNull ImageView titleShadow,
      @NonNull ContentLoadingProgressBar watchProgress) {
    this.rootView = rootView;
    this.backgroundCard = backgroundCard;
    this.episodeText = episodeText;
    this.imageText = imageText;
    this.imageView = imageView;
    this.searchResultRoot = searchResultRoot;
    this.textAudio = textAudio;
    this.textFlag = textFlag;
    this.textIsDub = textIsDub;
    this.textIsSub = textIsSub;
    this.textQuality = textQuality;
    this.textRating = textRating;
    this.titleShadow = titleShadow;
    this.watchProgress = watchProgress;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SearchResultGridExpandedBinding inflate(@NonNull LayoutInflater inflater) {
    // This overload delegates with no parent and attachToParent false, so the caller is
    // responsible for adding the returned root to a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SearchResultGridExpandedBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is always inflated unattached so that inflate returns this layout's root, which
    // bind needs; with attachToRoot true the inflater would return parent instead.
    View root = inflater.inflate(R.layout.search_result_grid_expanded, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SearchResultGridExpandedBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Each step sets id before its lookup. If imageView is missing, for instance, the break leaves
    // id at R.id.imageView and the lookups after it are never tried.
    missingId: {
      id = R.id.background_card;
      CardView backgroundCard = ViewBindings.findChildViewById(rootView, id);
      if (backgroundCard == null) {
        break missingId;
      }

      id = R.id.episode_text;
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

      // The root itself fills searchResultRoot, so no id is set and no break can come from here.
      LinearLayout searchResultRoot = (LinearLayout) rootView;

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
      // findChildViewById returns whatever view carries the id, cast to the declared type at
      // assignment, so that view must be a ContentLoadingProgressBar or a subclass.
      ContentLoadingProgressBar watchProgress = ViewBindings.findChildViewById(rootView, id);
      if (watchProgress == null) {
        break missingId;
      }

      return new SearchResultGridExpandedBinding((LinearLayout) rootView, backgroundCard,
          episodeText, imageText, imageView, searchResultRoot, textAudio, textFlag, textIsDub,
          textIsSub, textQuality, textRating, titleShadow, watchProgress);
    }
    // This is reached only through a break, and the message carries the resource name of the id
    // that was looked up last.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
