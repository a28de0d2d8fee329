/*
 * Wraps the inflated full-screen nudge layout in typed view fields. inflate checks that the
 * shimmer child exists. The root FrameLayout doubles as the container, so rootView,
 * containerLayout, getRoot and getRootLayout all refer to one view.
 */
package com.zenmevan.nudgecorev2.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.zenmevan.nudgecorev2.R;

public final class NudgeFullScreenBinding implements ViewBinding {
  @NonNull
  public final FrameLayout rootView;

  @NonNull
  public final FrameLayout containerLayout;

  @NonNull
  public final ShimmerFrameLayout shimmerLayout;

  public NudgeFullScreenBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout containerLayout,
      @NonNull ShimmerFrameLayout shimmerLayout) {
    this.rootView = rootView;
    this.containerLayout = containerLayout;
    this.shimmerLayout = shimmerLayout;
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
  public static NudgeFullScreenBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflating with no parent and attachToRoot false leaves the tree detached, so the caller must
    // attach getRoot() itself.
    View rootView = inflater.inflate(R.layout.fragment_nudge_full_screen, null, false);

    FrameLayout containerLayout = (FrameLayout) rootView;

    int id = R.id.shimmerView;
    ShimmerFrameLayout shimmerLayout = ViewBindings.findChildViewById(rootView, id);
    // Fails fast and names the missing id instead of leaving a null field.
    if (shimmerLayout == null) {
      throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }

    return new NudgeFullScreenBinding((FrameLayout) rootView, containerLayout, shimmerLayout);
  }
}
