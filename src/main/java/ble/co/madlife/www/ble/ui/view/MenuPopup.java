/*
 * Shows a three-entry navigation menu that opens the new-message, saved-messages or help screen.
 * init inflates the layout, wires every entry to one shared listener and sizes the window from the
 * screen width. A click builds an Intent for the chosen activity, starts it and closes the menu.
 * showPopupWindow opens the menu below an anchor view, or closes it if it is already showing.
 */
package ble.co.madlife.www.ble.ui.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import ble.co.madlife.www.ble.R;
import ble.co.madlife.www.ble.ui.activity.HelpActivity;
import ble.co.madlife.www.ble.ui.activity.MsgListActivity;
import ble.co.madlife.www.ble.ui.activity.NewMsgActivity;

import iknow.android.utils.DeviceUtil;

public class MenuPopup extends PopupWindow {

    Context mContext;

    public MenuPopup(Context context) {
        super(context);
        init(context);
    }

    View contentView;
    LinearLayout llNewMsg;
    LinearLayout llSavedMsg;
    LinearLayout llHelp;

    void init(Context context) {
        mContext = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        contentView = inflater.inflate(R.layout.view_menu, null);
        llNewMsg = contentView.findViewById(R.id.llNewMsg);
        llSavedMsg = contentView.findViewById(R.id.llSavedMsg);
        llHelp = contentView.findViewById(R.id.llHelp);
        llNewMsg.setOnClickListener(onClickListener);
        llSavedMsg.setOnClickListener(onClickListener);
        llHelp.setOnClickListener(onClickListener);

        // The width is 60% of the screen and the height a third of that: a 1080 px screen gives
        // 648 × 216.
        int w = DeviceUtil.getDeviceWidth() / 10 * 6;
        int h = w / 3;

        this.setWidth(w);
        // 设置弹出窗体的高
        this.setHeight(h);

        // 设置弹出窗体可点击
        this.setFocusable(true);
        this.setOutsideTouchable(true);
        this.setContentView(contentView);
        this.update();

        // 设置弹出窗体的背景
        Drawable drawable = mContext.getResources().getDrawable(R.drawable.popup_window_bg);
        this.setBackgroundDrawable(drawable);

    }

    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            switch (v.getId()) {
                case R.id.llNewMsg:
                    intent.setClass(mContext, NewMsgActivity.class);
                    break;
                case R.id.llSavedMsg:
                    intent.setClass(mContext, MsgListActivity.class);
                    break;
                case R.id.llHelp:
                    intent.setClass(mContext, HelpActivity.class);
                    break;
            }
            mContext.startActivity(intent);
            dismiss();
        }
    };


    public void showPopupWindow(View parent) {

        if (!this.isShowing()) {
            int[] location = new int[2];
            parent.getLocationOnScreen(location);
            // Puts the menu's right edge at the anchor's horizontal centre, so it extends to the
            // left. Anchor left 900, anchor width 120 and menu width 648 give x = 312 and a right
            // edge of 960.
            int x = location[0]-getWidth()+ parent.getWidth()/2;
            // The menu's top sits on the anchor's bottom edge.
            int y = location[1] + parent.getHeight();
            Log.d("showPopupWindow", "x = " + x + " y = " + y);
            this.showAtLocation(parent, Gravity.NO_GRAVITY, x, y);
        } else {
            this.dismiss();
        }
    }
}
