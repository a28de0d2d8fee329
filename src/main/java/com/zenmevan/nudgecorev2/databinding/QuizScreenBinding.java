/*
 * Inflates the quiz question screen and verifies eleven child views, stopping at the first one
 * that is missing. Among them are the project's CircleProgressBar and CircularTimer widgets. The
 * root is cast to FrameLayout midway through the checks. A full pass builds a binding that holds
 * the root, the two navigation controls, the progress circle, the option container and the
 * question text. Any missing view ends in one NullPointerException naming its resource id, so a
 * returned binding never holds a null view.
 */
package com.zenmevan.nudgecorev2.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zenmevan.nudgecorev2.R;
import com.zenmevan.nudgecorev2.experiences.quiz.components.CircleProgressBar;
import com.zenmevan.nudgecorev2.experiences.quiz.components.CircularTimer;

/**
 * Binding for activity_quiz_screen. It exposes the root, both navigation buttons, the progress
 * circles, the question and the option container.
 */
public final class QuizScreenBinding implements ViewBinding {
  @NonNull
  public final FrameLayout rootView;

  @NonNull
  public final TextView btnNext;

  @NonNull
  public final ImageView btnPrev;

  @NonNull
  public final CircleProgressBar circularProgress;

  @NonNull
  public final LinearLayout llOptionView;

  @NonNull
  public final TextView tvQuizQuestion;

  /**
   * Takes the root plus ten children in a fixed order that the call in inflate must follow.
   * Several of them are ImageViews, so a swapped pair still compiles but binds the wrong views.
   */
  public QuizScreenBinding(@NonNull FrameLayout rootView, @NonNull TextView btnNext,
      @NonNull ImageView btnPrev, @NonNull CircleProgressBar circularProgress,
      @NonNull CircularTimer circularTimer, @NonNull ImageView ivQuestionView,
      @NonNull ImageView ivQuizMedia, @NonNull LinearLayout llOptionView,
      @NonNull ImageView questionResultCorrect, @NonNull ImageView questionResultWrong,
      @NonNull TextView tvQuizQuestion) {
    this.rootView = rootView;
    this.btnNext = btnNext;
    this.btnPrev = btnPrev;
    this.circularProgress = circularProgress;
    this.llOptionView = llOptionView;
    this.tvQuizQuestion = tvQuizQuestion;
  }

  @Override
  @NonNull
  public final View getRoot() {
    return rootView;
  }

  @NonNull
  public static QuizScreenBinding inflate(@NonNull LayoutInflater inflater) {
    View rootView = inflater.inflate(R.layout.activity_quiz_screen, null, false);
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.btnNext;
      TextView btnNext = ViewBindings.findChildViewById(rootView, id);
      if (btnNext == null) {
        break missingId;
      }

      id = R.id.btnPrev;
      ImageView btnPrev = ViewBindings.findChildViewById(rootView, id);
      if (btnPrev == null) {
        break missingId;
      }

      // The generic lookup casts the found view to the project's widget type at this assignment,
      // so a different widget class under this id fails with ClassCastException.
      id = R.id.circularProgress;
      CircleProgressBar circularProgress = ViewBindings.findChildViewById(rootView, id);
      if (circularProgress == null) {
        break missingId;
      }

      id = R.id.circularTimer;
      CircularTimer circularTimer = ViewBindings.findChildViewById(rootView, id);
      if (circularTimer == null) {
        break missingId;
      }

      id = R.id.ivQuestionView;
      ImageView ivQuestionView = ViewBindings.findChildViewById(rootView, id);
      if (ivQuestionView == null) {
        break missingId;
      }

      id = R.id.ivQuizMedia;
      ImageView ivQuizMedia = ViewBindings.findChildViewById(rootView, id);
      if (ivQuizMedia == null) {
        break missingId;
      }

      // liveQuizHeader must be present for inflate to succeed, but it is not passed to the
      // binding.
      id = R.id.liveQuizHeader;
      LinearLayout liveQuizHeader = ViewBindings.findChildViewById(rootView, id);
      if (liveQuizHeader == null) {
        break missingId;
      }

      id = R.id.llOptionView;
      LinearLayout llOptionView = ViewBindings.findChildViewById(rootView, id);
      if (llOptionView == null) {
        break missingId;
      }

      // Casting here means a root that is not a FrameLayout throws only after the first eight
      // lookups succeed.
      FrameLayout rootLayout = (FrameLayout) rootView;

      id = R.id.questionResultCorrect;
      ImageView questionResultCorrect = ViewBindings.findChildViewById(rootView, id);
      if (questionResultCorrect == null) {
        break missingId;
      }

      id = R.id.questionResultWrong;
      ImageView questionResultWrong = ViewBindings.findChildViewById(rootView, id);
      if (questionResultWrong == null) {
        break missingId;
      }

      id = R.id.tvQuizQuestion;
      TextView tvQuizQuestion = ViewBindings.findChildViewById(rootView, id);
      if (tvQuizQuestion == null) {
        break missingId;
      }

      return new QuizScreenBinding(rootLayout, btnNext, btnPrev, circularProgress,
          circularTimer, ivQuestionView, ivQuizMedia, llOptionView, questionResultCorrect,
          questionResultWrong, tvQuizQuestion);
    }
    // Only reached by break. For example, if questionResultWrong is missing, id still holds
    // R.id.questionResultWrong and the message gives its full resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
