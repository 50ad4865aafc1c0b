/*
 * Gives typed, non-null access to the six child views of the fragment_dns layout plus its root.
 * inflate produces the tree and passes it to bind, which looks up each id in order and throws
 * naming the first one absent. The root FrameLayout is cast and kept both as the private root and
 * as dnsRoot.
 */
package com.zenvifen.vpn.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zenvifen.vpn.R;

public final class FragmentDnsBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout backButton;

  @NonNull
  public final FrameLayout customBlock;

  @NonNull
  public final EditText customDnsInput;

  @NonNull
  public final LinearLayout dnsCard;

  @NonNull
  public final FrameLayout dnsRoot;

  @NonNull
  public final LinearLayout dnsRows;

  @NonNull
  public final ImageView helpButton;

  /**
   * Arguments arrive in the order bind passes them; four of them are FrameLayout, so a swapped
   * pair would still compile.
   */
  private FragmentDnsBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout backButton,
      @NonNull FrameLayout customBlock, @NonNull EditText customDnsInput,
      @NonNull LinearLayout dnsCard, @NonNull FrameLayout dnsRoot, @NonNull LinearLayout dnsRows,
      @NonNull ImageView helpButton) {
    this.rootView = rootView;
    this.backButton = backButton;
    this.customBlock = customBlock;
    this.customDnsInput = customDnsInput;
    this.dnsCard = dnsCard;
    this.dnsRoot = dnsRoot;
    this.dnsRows = dnsRows;
    this.helpButton = helpButton;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentDnsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentDnsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates unattached and adds the root itself when asked, so bind always gets the layout
    // root. A true attachToParent with a null parent fails at addView.
    View root = inflater.inflate(R.layout.fragment_dns, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentDnsBinding bind(@NonNull View rootView) {
    int id;
    // The labelled block turns each missing lookup into a jump to the error code after it, and id
    // keeps the last value assigned, which is the failing one.
    missingId: {
      id = R.id.backButton;
      FrameLayout backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.customBlock;
      FrameLayout customBlock = ViewBindings.findChildViewById(rootView, id);
      if (customBlock == null) {
        break missingId;
      }

      id = R.id.customDnsInput;
      EditText customDnsInput = ViewBindings.findChildViewById(rootView, id);
      if (customDnsInput == null) {
        break missingId;
      }

      id = R.id.dnsCard;
      LinearLayout dnsCard = ViewBindings.findChildViewById(rootView, id);
      if (dnsCard == null) {
        break missingId;
      }

      // Taken by cast because findChildViewById does not match the root's own id; a root that is
      // not a FrameLayout throws ClassCastException here.
      FrameLayout dnsRoot = (FrameLayout) rootView;

      id = R.id.dnsRows;
      LinearLayout dnsRows = ViewBindings.findChildViewById(rootView, id);
      if (dnsRows == null) {
        break missingId;
      }

      id = R.id.helpButton;
      ImageView helpButton = ViewBindings.findChildViewById(rootView, id);
      if (helpButton == null) {
        break missingId;
      }

      return new FragmentDnsBinding((FrameLayout) rootView, backButton, customBlock, customDnsInput,
          dnsCard, dnsRoot, dnsRows, helpButton);
    }
    // If both customDnsInput and dnsRows were absent, id would hold R.id.customDnsInput, the
    // earlier check, and only that name would appear in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
