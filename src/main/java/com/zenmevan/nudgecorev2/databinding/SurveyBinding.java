/*
 * Inflates the survey layout and requires three children: Survey_Conatiner, close and surveyRoot.
 * It wraps them together with the root FrameLayout. A missing child ends in a NullPointerException
 * naming its id; getRoot and getRootLayout both return the root.
 */
package com.zenmevan.nudgecorev2.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zenmevan.nudgecorev2.R;

public final class SurveyBinding implements ViewBinding {
  @NonNull
  public final FrameLayout rootView;

  @NonNull
  public final LinearLayout Survey_Conatiner;

  @NonNull
  public final ImageView close;

  @NonNull
  public final FrameLayout surveyRoot;

  /**
   * surveyRoot is a separate field from rootView; both are FrameLayouts, so a swapped argument
   * would still compile.
   */
  public SurveyBinding(@NonNull FrameLayout rootView, @NonNull LinearLayout Survey_Conatiner,
      @NonNull ImageView close, @NonNull FrameLayout surveyRoot) {
    this.rootView = rootView;
    this.Survey_Conatiner = Survey_Conatiner;
    this.close = close;
    this.surveyRoot = surveyRoot;
  }

  @Override
  @NonNull
  public final View getRoot() {
    return rootView;
  }

  @NonNull
  public final FrameLayout getRootLayout() {
    return rootView;
  }

  @NonNull
  public static SurveyBinding inflate(@NonNull LayoutInflater inflater) {
    View rootView = inflater.inflate(R.layout.fragment_survey, null, false);
    // Leaves the block with the id of the first required view that is missing.
    int id;
    // Checks run in this order, so when close and surveyRoot are both missing, the message names
    // close.
    missingId: {
      id = R.id.Survey_Conatiner;
      LinearLayout Survey_Conatiner = ViewBindings.findChildViewById(rootView, id);
      if (Survey_Conatiner == null) {
        break missingId;
      }

      id = R.id.close;
      ImageView close = ViewBindings.findChildViewById(rootView, id);
      if (close == null) {
        break missingId;
      }

      id = R.id.surveyRoot;
      FrameLayout surveyRoot = ViewBindings.findChildViewById(rootView, id);
      if (surveyRoot == null) {
        break missingId;
      }

      // The root is cast only here, after all three lookups pass, so a root that is not a
      // FrameLayout throws ClassCastException rather than the missing-view error.
      return new SurveyBinding((FrameLayout) rootView, Survey_Conatiner, close, surveyRoot);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
