/*
 * Connects NewMsgActivity's view fields to views found by id under a root view, and routes clicks
 * on bLeft, bRight and bSave to its onClick. The one-argument constructor uses the activity
 * window's decor view as that root. unbind detaches the activity, nulls every field and removes
 * the three click listeners, using view references kept for that purpose.
 */
package ble.co.madlife.www.ble.ui.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import ble.co.madlife.www.ble.R;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class NewMsgActivity_ViewBinding implements Unbinder {
  private NewMsgActivity target;

  private View bLeftView;

  private View bRightView;

  private View bSaveView;

  @UiThread
  public NewMsgActivity_ViewBinding(NewMsgActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public NewMsgActivity_ViewBinding(final NewMsgActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws when the id is absent, and castView throws when the view has another
    // type, so a layout missing any of these ids cannot be bound.
    view = Utils.findRequiredView(source, R.id.bLeft, "field 'bLeft' and method 'onClick'");
    target.bLeft = Utils.castView(view, R.id.bLeft, "field 'bLeft'", ImageButton.class);
    // The view is kept so unbind can remove its listener after the activity field has been nulled.
    bLeftView = view;
    // Clicks pass through DebouncingOnClickListener, which ignores a click that follows a handled
    // one too closely, and then reach the activity's onClick.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.bRight, "field 'bRight' and method 'onClick'");
    target.bRight = Utils.castView(view, R.id.bRight, "field 'bRight'", ImageButton.class);
    bRightView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    target.etMsg = Utils.findRequiredViewAsType(source, R.id.etMsg, "field 'etMsg'", EditText.class);
    target.rvStyle = Utils.findRequiredViewAsType(source, R.id.rvStyle, "field 'rvStyle'", RecyclerView.class);
    target.rvAnimation = Utils.findRequiredViewAsType(source, R.id.rvAnimation, "field 'rvAnimation'", RecyclerView.class);
    target.sbSpeed = Utils.findRequiredViewAsType(source, R.id.sbSpeed, "field 'sbSpeed'", SeekBar.class);
    target.sbLight = Utils.findRequiredViewAsType(source, R.id.sbLight, "field 'sbLight'", SeekBar.class);
    target.tvEtCount = Utils.findRequiredViewAsType(source, R.id.tvEtCount, "field 'tvEtCount'", TextView.class);
    view = Utils.findRequiredView(source, R.id.bSave, "field 'bSave' and method 'onClick'");
    target.bSave = Utils.castView(view, R.id.bSave, "field 'bSave'", Button.class);
    bSaveView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    target.activityNewMsg = Utils.findRequiredViewAsType(source, R.id.activity_new_msg, "field 'activityNewMsg'", RelativeLayout.class);
    target.newMessageTitle = Utils.findRequiredViewAsType(source, R.id.tvNewMessageTitle, "field 'newMessageTitle'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    NewMsgActivity target = this.target;
    // A second call throws, since the first call has already cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.bLeft = null;
    target.bRight = null;
    target.etMsg = null;
    target.rvStyle = null;
    target.rvAnimation = null;
    target.sbSpeed = null;
    target.sbLight = null;
    target.tvEtCount = null;
    target.bSave = null;
    target.activityNewMsg = null;
    target.newMessageTitle = null;

    // Removing the listeners drops the reference to the activity that each listener captured
    // through target.
    bLeftView.setOnClickListener(null);
    bLeftView = null;
    bRightView.setOnClickListener(null);
    bRightView = null;
    bSaveView.setOnClickListener(null);
    bSaveView = null;
  }
}
