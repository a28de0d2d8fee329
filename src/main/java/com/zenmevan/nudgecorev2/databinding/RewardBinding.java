/*
 * Inflates the rewards screen and checks its required children in order. It returns a binding
 * holding the FrameLayout root and the back-to-home text and icon. The first null lookup breaks
 * out of the labeled block, leaving its id for the single NullPointerException at the end. getRoot
 * and getRootLayout return the same root, the latter typed as FrameLayout.
 */
package com.zenmevan.nudgecorev2.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zenmevan.nudgecorev2.R;

/**
 * Binding for activity_reward. Five child views are required; the root and the back controls are stored.
 */
public final class RewardBinding implements ViewBinding {
  @NonNull
  public final FrameLayout rootView;

  @NonNull
  public final TextView backtoHome;

  @NonNull
  public final ImageView backtoHomeIcon;

  public RewardBinding(@NonNull FrameLayout rootView, @NonNull TextView backtoHome,
      @NonNull ImageView backtoHomeIcon) {
    this.rootView = rootView;
    this.backtoHome = backtoHome;
    this.backtoHomeIcon = backtoHomeIcon;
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
  public static RewardBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflated without a parent, so the caller must attach getRoot() before it is shown.
    View rootView = inflater.inflate(R.layout.activity_reward, null, false);
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.backtoHome;
      TextView backtoHome = ViewBindings.findChildViewById(rootView, id);
      if (backtoHome == null) {
        break missingId;
      }

      id = R.id.backtoHomeIcon;
      ImageView backtoHomeIcon = ViewBindings.findChildViewById(rootView, id);
      if (backtoHomeIcon == null) {
        break missingId;
      }

      // The root cast runs after the two back controls are found; a root that is not a FrameLayout
      // throws ClassCastException here.
      FrameLayout rootLayout = (FrameLayout) rootView;

      // The list and both no-data texts only have to exist; none of them is kept in the binding.
      id = R.id.rvRewards;
      RecyclerView rvRewards = ViewBindings.findChildViewById(rootView, id);
      if (rvRewards == null) {
        break missingId;
      }

      id = R.id.tvNoData1;
      TextView tvNoData1 = ViewBindings.findChildViewById(rootView, id);
      if (tvNoData1 == null) {
        break missingId;
      }

      id = R.id.tvNoData2;
      TextView tvNoData2 = ViewBindings.findChildViewById(rootView, id);
      if (tvNoData2 == null) {
        break missingId;
      }

      return new RewardBinding(rootLayout, backtoHome, backtoHomeIcon);
    }
    // Turns the failing id into its full resource name; for example, a missing tvNoData2 yields a
    // message naming that id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
