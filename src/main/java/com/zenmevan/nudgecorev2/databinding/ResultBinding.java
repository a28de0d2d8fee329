/*
 * Inflates the result screen and confirms fourteen child views in order, breaking out at the first
 * absent one. The root is cast to ConstraintLayout partway through. A full pass keeps the root
 * plus four TextViews; the other ten views are checked for presence only. The failure path turns
 * the last tried id into its resource name and throws NullPointerException, so a returned binding
 * has no null fields.
 */
package com.zenmevan.nudgecorev2.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.airbnb.lottie.LottieAnimationView;
import com.zenmevan.nudgecorev2.R;

/**
 * Binding for activity_result. Every listed view must be present; the root, the two links, the reward
 * and its coupon code are kept.
 */
public final class ResultBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final TextView tvBackToHome;

  @NonNull
  public final TextView tvMyRewards;

  @NonNull
  public final TextView tvRewards;

  @NonNull
  public final TextView tvCouponCode;

  /**
   * All four children are TextViews, so swapping two arguments compiles silently. The call in
   * inflate must keep this parameter order, which differs from the lookup order.
   */
  public ResultBinding(@NonNull ConstraintLayout rootView, @NonNull TextView tvBackToHome,
      @NonNull TextView tvMyRewards, @NonNull TextView tvRewards, @NonNull TextView tvCouponCode) {
    this.rootView = rootView;
    this.tvBackToHome = tvBackToHome;
    this.tvMyRewards = tvMyRewards;
    this.tvRewards = tvRewards;
    this.tvCouponCode = tvCouponCode;
  }

  @Override
  @NonNull
  public final View getRoot() {
    return rootView;
  }

  /**
   * Returns the same object as getRoot, typed as ConstraintLayout so callers can skip a cast.
   */
  @NonNull
  public final ConstraintLayout getRootLayout() {
    return rootView;
  }

  @NonNull
  public static ResultBinding inflate(@NonNull LayoutInflater inflater) {
    // The inflated tree has no parent; the caller is responsible for attaching it.
    View rootView = inflater.inflate(R.layout.activity_result, null, false);
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      // Lookup order sets which id is reported: with both tvScore and detailsCoupon missing,
      // detailsCoupon is tried first and named in the message.
      id = R.id.btn_copy_couponcode;
      ImageView btnCopyCouponcode = ViewBindings.findChildViewById(rootView, id);
      if (btnCopyCouponcode == null) {
        break missingId;
      }

      id = R.id.detailsCoupon;
      CardView detailsCoupon = ViewBindings.findChildViewById(rootView, id);
      if (detailsCoupon == null) {
        break missingId;
      }

      id = R.id.ivResultBg;
      ImageView ivResultBg = ViewBindings.findChildViewById(rootView, id);
      if (ivResultBg == null) {
        break missingId;
      }

      id = R.id.linearLayout2;
      LinearLayout linearLayout2 = ViewBindings.findChildViewById(rootView, id);
      if (linearLayout2 == null) {
        break missingId;
      }

      id = R.id.lottieAnimation;
      LottieAnimationView lottieAnimation = ViewBindings.findChildViewById(rootView, id);
      if (lottieAnimation == null) {
        break missingId;
      }

      // A root that is not a ConstraintLayout throws ClassCastException here, after the first five
      // lookups pass.
      ConstraintLayout rootLayout = (ConstraintLayout) rootView;

      id = R.id.rewardBanner;
      ImageView rewardBanner = ViewBindings.findChildViewById(rootView, id);
      if (rewardBanner == null) {
        break missingId;
      }

      id = R.id.tvBackToHome;
      TextView tvBackToHome = ViewBindings.findChildViewById(rootView, id);
      if (tvBackToHome == null) {
        break missingId;
      }

      id = R.id.tvCouponCode;
      TextView tvCouponCode = ViewBindings.findChildViewById(rootView, id);
      if (tvCouponCode == null) {
        break missingId;
      }

      id = R.id.tvExpNote;
      TextView tvExpNote = ViewBindings.findChildViewById(rootView, id);
      if (tvExpNote == null) {
        break missingId;
      }

      id = R.id.tvMyRewards;
      TextView tvMyRewards = ViewBindings.findChildViewById(rootView, id);
      if (tvMyRewards == null) {
        break missingId;
      }

      id = R.id.tvResultHeader;
      TextView tvResultHeader = ViewBindings.findChildViewById(rootView, id);
      if (tvResultHeader == null) {
        break missingId;
      }

      id = R.id.tvRewards;
      TextView tvRewards = ViewBindings.findChildViewById(rootView, id);
      if (tvRewards == null) {
        break missingId;
      }

      id = R.id.tvScore;
      TextView tvScore = ViewBindings.findChildViewById(rootView, id);
      if (tvScore == null) {
        break missingId;
      }

      id = R.id.tvScoreTitle;
      TextView tvScoreTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvScoreTitle == null) {
        break missingId;
      }

      // Only four of the fourteen verified views reach the binding. They are passed as
      // tvBackToHome, tvMyRewards, tvRewards and tvCouponCode to match the constructor.
      return new ResultBinding(rootLayout, tvBackToHome, tvMyRewards, tvRewards, tvCouponCode);
    }
    // Reached only by break, so id is the lookup that returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
