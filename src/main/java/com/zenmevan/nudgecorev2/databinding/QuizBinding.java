/*
 * Inflates the quiz layout and checks, in a fixed order, that each of seven named child views
 * exists. It then keeps the root and three of those views as typed fields. A lookup that returns
 * null ends the labeled block early, and the shared id variable carries that view's id to the
 * single exception at the end. The root must be a FrameLayout or the cast fails.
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

/**
 * Binding for activity_quiz. It exposes the root, the close button and the two links.
 */
public final class QuizBinding implements ViewBinding {
  @NonNull
  public final FrameLayout rootView;

  @NonNull
  public final ImageView btnClose;

  @NonNull
  public final TextView tvGotoQuizPage;

  @NonNull
  public final TextView tvMyRewards;

  public QuizBinding(@NonNull FrameLayout rootView, @NonNull TextView RuleTitle,
      @NonNull ImageView btnClose, @NonNull ImageView ivRulesBg, @NonNull TextView tvGotoQuizPage,
      @NonNull TextView tvMyRewards, @NonNull TextView tvRules) {
    this.rootView = rootView;
    this.btnClose = btnClose;
    this.tvGotoQuizPage = tvGotoQuizPage;
    this.tvMyRewards = tvMyRewards;
  }

  @Override
  @NonNull
  public final View getRoot() {
    return rootView;
  }

  @NonNull
  public static QuizBinding inflate(@NonNull LayoutInflater inflater) {
    View rootView = inflater.inflate(R.layout.activity_quiz, null, false);
    // Leaves the block with the id of the first required view that is missing.
    int id;
    // Check order decides which view is reported: if btnClose and tvRules are both absent,
    // btnClose is checked first, so the message names it.
    missingId: {
      id = R.id.RuleTitle;
      TextView RuleTitle = ViewBindings.findChildViewById(rootView, id);
      if (RuleTitle == null) {
        break missingId;
      }

      id = R.id.btnClose;
      ImageView btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.ivRulesBg;
      ImageView ivRulesBg = ViewBindings.findChildViewById(rootView, id);
      if (ivRulesBg == null) {
        break missingId;
      }

      // llRulesContainer must exist for inflate to succeed, though the binding never holds it.
      id = R.id.llRulesContainer;
      LinearLayout llRulesContainer = ViewBindings.findChildViewById(rootView, id);
      if (llRulesContainer == null) {
        break missingId;
      }

      // The cast sits between lookups, so a root that is not a FrameLayout throws
      // ClassCastException here, after the first four checks pass, rather than the missing-view
      // error.
      FrameLayout rootLayout = (FrameLayout) rootView;

      id = R.id.tvGotoQuizPage;
      TextView tvGotoQuizPage = ViewBindings.findChildViewById(rootView, id);
      if (tvGotoQuizPage == null) {
        break missingId;
      }

      id = R.id.tvMyRewards;
      TextView tvMyRewards = ViewBindings.findChildViewById(rootView, id);
      if (tvMyRewards == null) {
        break missingId;
      }

      id = R.id.tvRules;
      TextView tvRules = ViewBindings.findChildViewById(rootView, id);
      if (tvRules == null) {
        break missingId;
      }

      return new QuizBinding(rootLayout, RuleTitle, btnClose, ivRulesBg, tvGotoQuizPage,
          tvMyRewards, tvRules);
    }
    // Reached only through a break, so id is the lookup that came back null; getResourceName turns
    // that numeric id into its full resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
