/*
 * Inflates the story layout and wraps it in a binding that exposes fourteen typed child views.
 * Among them are a Lottie animation, the project's SegmentedProgressBar and a Media3 PlayerView.
 * Fifteen child ids are checked in a fixed order before the binding is built; cv_thumnail is the
 * one checked but not kept. The LinearLayout root is exposed through both getRoot and
 * getRootLayout. A missing child raises a NullPointerException naming its id, so every field of a
 * returned binding is non-null.
 */
package com.zenmevan.nudgecorev2.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.media3.ui.PlayerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.airbnb.lottie.LottieAnimationView;
import com.zenmevan.nudgecorev2.R;
import com.zenmevan.nudgecorev2.experiences.kinesysui.components.SegmentedProgressBar;

public final class StoryBinding implements ViewBinding {
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final ImageView btnClose;

  @NonNull
  public final ImageView btnNext;

  @NonNull
  public final ImageView btnPrevious;

  @NonNull
  public final ImageView btnSwipeUp;

  @NonNull
  public final FrameLayout flPageBuilder;

  @NonNull
  public final FrameLayout flStory;

  @NonNull
  public final ImageView ivStoryPreview;

  @NonNull
  public final LottieAnimationView lottieAnimation;

  @NonNull
  public final SegmentedProgressBar segmentProgressBar;

  @NonNull
  public final ImageView storyImagview;

  @NonNull
  public final PlayerView storyMediaPlayer;

  @NonNull
  public final TextView storySubTitle;

  @NonNull
  public final TextView storyTitle;

  @NonNull
  public final TextView tvCtatext;

  /**
   * Parameter order is fixed, and the call in inflate must match it. Many neighbouring parameters
   * share the ImageView, FrameLayout or TextView type, so a swapped pair such as flPageBuilder and
   * flStory compiles but binds the wrong views.
   */
  public StoryBinding(@NonNull LinearLayout rootView, @NonNull ImageView btnClose,
      @NonNull ImageView btnNext, @NonNull ImageView btnPrevious, @NonNull ImageView btnSwipeUp,
      @NonNull FrameLayout flPageBuilder, @NonNull FrameLayout flStory,
      @NonNull ImageView ivStoryPreview, @NonNull LottieAnimationView lottieAnimation,
      @NonNull SegmentedProgressBar segmentProgressBar, @NonNull ImageView storyImagview,
      @NonNull PlayerView storyMediaPlayer, @NonNull TextView storySubTitle,
      @NonNull TextView storyTitle, @NonNull TextView tvCtatext) {
    this.rootView = rootView;
    this.btnClose = btnClose;
    this.btnNext = btnNext;
    this.btnPrevious = btnPrevious;
    this.btnSwipeUp = btnSwipeUp;
    this.flPageBuilder = flPageBuilder;
    this.flStory = flStory;
    this.ivStoryPreview = ivStoryPreview;
    this.lottieAnimation = lottieAnimation;
    this.segmentProgressBar = segmentProgressBar;
    this.storyImagview = storyImagview;
    this.storyMediaPlayer = storyMediaPlayer;
    this.storySubTitle = storySubTitle;
    this.storyTitle = storyTitle;
    this.tvCtatext = tvCtatext;
  }

  @Override
  @NonNull
  public final View getRoot() {
    return rootView;
  }

  /**
   * Returns the same view as getRoot, typed as LinearLayout.
   */
  @NonNull
  public final LinearLayout getRootLayout() {
    return rootView;
  }

  @NonNull
  public static StoryBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflated with no parent, so the XML root's layout parameters are not applied until the
    // caller attaches getRoot() to a parent.
    View rootView = inflater.inflate(R.layout.activity_story, null, false);
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      // Check order decides the reported id: with btn_next and tv_ctatext both missing, btn_next
      // is named because it is tried first.
      id = R.id.btn_close;
      ImageView btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.btn_next;
      ImageView btnNext = ViewBindings.findChildViewById(rootView, id);
      if (btnNext == null) {
        break missingId;
      }

      id = R.id.btn_previous;
      ImageView btnPrevious = ViewBindings.findChildViewById(rootView, id);
      if (btnPrevious == null) {
        break missingId;
      }

      // Ids and field names differ in spelling here and at story_imageview, so search by id when
      // tracing a view back to the layout.
      id = R.id.btn_swipeup;
      ImageView btnSwipeup = ViewBindings.findChildViewById(rootView, id);
      if (btnSwipeup == null) {
        break missingId;
      }

      // cv_thumnail must exist for inflate to succeed, yet it is not handed to the constructor.
      id = R.id.cv_thumnail;
      CardView cvThumnail = ViewBindings.findChildViewById(rootView, id);
      if (cvThumnail == null) {
        break missingId;
      }

      id = R.id.flPageBuilder;
      FrameLayout flPageBuilder = ViewBindings.findChildViewById(rootView, id);
      if (flPageBuilder == null) {
        break missingId;
      }

      id = R.id.fl_story;
      FrameLayout flStory = ViewBindings.findChildViewById(rootView, id);
      if (flStory == null) {
        break missingId;
      }

      id = R.id.iv_Story_Preview;
      ImageView ivStoryPreview = ViewBindings.findChildViewById(rootView, id);
      if (ivStoryPreview == null) {
        break missingId;
      }

      // The root cast comes after eight lookups. A root that is not a LinearLayout throws
      // ClassCastException here instead of the missing-view error.
      LinearLayout rootLayout = (LinearLayout) rootView;

      id = R.id.lottieAnimation;
      LottieAnimationView lottieAnimation = ViewBindings.findChildViewById(rootView, id);
      if (lottieAnimation == null) {
        break missingId;
      }

      id = R.id.segmentProgressBar;
      // The generic lookup casts to this project widget at the assignment, so another view class
      // under this id fails with ClassCastException.
      SegmentedProgressBar segmentProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (segmentProgressBar == null) {
        break missingId;
      }

      id = R.id.story_imageview;
      ImageView storyImagview = ViewBindings.findChildViewById(rootView, id);
      if (storyImagview == null) {
        break missingId;
      }

      id = R.id.story_media_player;
      // The player view comes from the Media3 UI library and is only located here; nothing in this
      // binding attaches a player to it.
      PlayerView storyMediaPlayer = ViewBindings.findChildViewById(rootView, id);
      if (storyMediaPlayer == null) {
        break missingId;
      }

      id = R.id.storySubTitle;
      TextView storySubTitle = ViewBindings.findChildViewById(rootView, id);
      if (storySubTitle == null) {
        break missingId;
      }

      id = R.id.storyTitle;
      TextView storyTitle = ViewBindings.findChildViewById(rootView, id);
      if (storyTitle == null) {
        break missingId;
      }

      id = R.id.tv_ctatext;
      TextView tvCtatext = ViewBindings.findChildViewById(rootView, id);
      if (tvCtatext == null) {
        break missingId;
      }

      return new StoryBinding(rootLayout, btnClose, btnNext, btnPrevious, btnSwipeup,
          flPageBuilder, flStory, ivStoryPreview, lottieAnimation, segmentProgressBar, storyImagview,
          storyMediaPlayer, storySubTitle, storyTitle, tvCtatext);
    }
    // Reached only by break. id still holds the failing lookup's id, which getResourceName expands
    // to its full name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
