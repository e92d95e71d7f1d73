/*
 * Links BluetoothActivity's bound fields to views in its window and routes clicks on both image
 * buttons to the activity's onClick. The one-argument constructor uses the window's decor view as
 * the search root and hands off to the two-argument one, which does the lookups and sets the
 * listeners. unbind clears the fields and listeners together and can run only once.
 */
package ble.co.madlife.www.ble.ui.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import ble.co.madlife.www.ble.R;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.jcodecraeer.xrecyclerview.XRecyclerView;

public class BluetoothActivity_ViewBinding implements Unbinder {
  private BluetoothActivity target;

  private View viewBLeft;

  private View viewBRight;

  @UiThread
  public BluetoothActivity_ViewBinding(BluetoothActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public BluetoothActivity_ViewBinding(final BluetoothActivity target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.bLeft, "field 'bLeft' and method 'onClick'");
    target.bLeft = Utils.castView(view, R.id.bLeft, "field 'bLeft'", ImageButton.class);
    viewBLeft = view;
    // ButterKnife's debouncing listener ignores rapid repeat clicks, so a double tap reaches
    // onClick once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClick(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.bRight, "field 'bRight' and method 'onClick'");
    target.bRight = Utils.castView(view, R.id.bRight, "field 'bRight'", ImageButton.class);
    viewBRight = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClick(clicked);
      }
    });
    target.rv = Utils.findRequiredViewAsType(source, R.id.rv, "field 'rv'", XRecyclerView.class);
    target.activityBluetooth = Utils.findRequiredViewAsType(source, R.id.activity_bluetooth, "field 'activityBluetooth'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    BluetoothActivity target = this.target;
    // A second unbind throws, because target is set to null on the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.bLeft = null;
    target.bRight = null;
    target.rv = null;
    target.activityBluetooth = null;

    // The button views are kept in their own fields so their listeners can still be removed here
    // after the activity fields are cleared.
    viewBLeft.setOnClickListener(null);
    viewBLeft = null;
    viewBRight.setOnClickListener(null);
    viewBRight = null;
  }
}
