/*
 * Lets the user write or edit a text message and pick a font style, scroll animation, speed and
 * brightness, then stores it as a DataBean and hands it to BluetoothActivity. initWidget loads
 * every saved DataBean, newest first, and sets up the two selector grids, the text watcher and the
 * sliders. When a record id arrives in the intent, it fills those controls from that record. Each
 * grid adapter keeps its choice in its own index, which onClick maps to DataBean constants. The
 * static flags isOutOfMax, isfirst and first_count are written by the text watcher and read by
 * AnimAdapter while binding rows, to limit the animation choices for over-long text.
 */
package ble.co.madlife.www.ble.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import ble.co.madlife.www.ble.R;
import ble.co.madlife.www.ble.bluetooth.CommandHelper;
import ble.co.madlife.www.ble.bluetooth.Helpful;
import ble.co.madlife.www.ble.model.DataBean;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.orm.query.Select;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class NewMsgActivity extends BaseActivity {
    /**
     * defaultSpeed and defaultBrightness are slider positions, not stored values: onClick saves
     * progress + 1, so the default 4 becomes a stored 5 in a new message.
     */
    public static int defaultSpeed = 4;
    public static int defaultBrightness = 4;
    @BindView(R.id.bLeft)
    ImageButton bLeft;
    @BindView(R.id.bRight)
    ImageButton bRight;
    @BindView(R.id.etMsg)
    EditText etMsg;
    @BindView(R.id.rvStyle)
    RecyclerView rvStyle;
    @BindView(R.id.rvAnimation)
    RecyclerView rvAnimation;
    @BindView(R.id.sbSpeed)
    SeekBar sbSpeed;
    @BindView(R.id.sbLight)
    SeekBar sbLight;
    @BindView(R.id.tvEtCount)
    TextView tvEtCount;
    @BindView(R.id.bSave)
    Button bSave;
    @BindView(R.id.activity_new_msg)
    RelativeLayout activityNewMsg;
    @BindView(R.id.tvNewMessageTitle)
    TextView newMessageTitle;
    /**
     * Array order fixes the indices used throughout: style 0 Standard, 1 Bold, 2 Italics;
     * animation 0 Left Scrolling, 1 Right Scrolling.
     */
    String[] styleArr = new String[]{"Standard", "Bold", "Italics"};
    String[] animArr = new String[]{"Left Scrolling", "Right Scrolling"};
    DataBean dataBean;
    /**
     * Filled once in initWidget; its size is the message count checked against the cap of 100 when
     * saving.
     */
    List<DataBean> list;
    StyleAdapter styleAdapter;
    AnimAdapter animAdapter;
    /**
     * Static, so these flags keep their values between launches of this activity within the same
     * process.
     */
    public static boolean isfirst = true;
    public static int first_count = 0;
    public static boolean isOutOfMax = false;

    /**
     * Opens the editor for an existing record. A plain launch without these extras keeps the
     * layout's own title and starts the sliders at their defaults.
     */
    public static void startActivity(Activity activity, long dataBeanId) {
        Intent intent = new Intent(activity, NewMsgActivity.class);
        intent.putExtra("Title", "EDIT MESSAGE");
        intent.putExtra("DataBean", dataBeanId);
        activity.startActivity(intent);
    }

    /**
     * StyleAdapter reaches the message field through this getter to change its typeface.
     */
    public EditText getEt() {
        return etMsg;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_msg);
        // Binding must come before initWidget, which uses every bound view.
        ButterKnife.bind(this);
        initWidget();
    }

    private void initWidget() {
        list = Select.from(DataBean.class).orderBy("timestamp DESC").list();
        // The switch in onClick has no bRight case, so this button would do nothing even if shown.
        bRight.setVisibility(View.GONE);

        styleAdapter = new StyleAdapter(this, Arrays.asList(styleArr));
        // Standard (0) and Left Scrolling (0) are preselected; a loaded record may override both
        // further down.
        styleAdapter.setIndex(0);
        // Each column count equals its item count, so each grid fills a single row.
        rvStyle.setLayoutManager(new GridLayoutManager(this, 3));
        rvStyle.setAdapter(styleAdapter);

        animAdapter = new AnimAdapter(this, Arrays.asList(animArr));
        animAdapter.setIndex(0);
        rvAnimation.setLayoutManager(new GridLayoutManager(this, 2));
        rvAnimation.setAdapter(animAdapter);

        // Caps input at 250 characters, the same maximum the counter shows.
        etMsg.setFilters(new InputFilter[]{new InputFilter.LengthFilter(250)});
        etMsg.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Example: after typing "Hi", the counter reads TEXT(2 OF 250 CHARACTERS MAX).
                tvEtCount.setText("TEXT(" + etMsg.getText().length() + " OF 250 CHARACTERS MAX)");

                // This runs on every change, so each keystroke made while a rejected character is
                // present shows the toast again, and the screen-size check is skipped.
                if (!judgeText(etMsg.getText().toString())) {
                    Toast.makeText(NewMsgActivity.this.getApplication(), "Contains non-standard characters", Toast.LENGTH_SHORT).show();
                } else {
                    // The check takes the current style index, so choosing a style, which resets
                    // the text, runs it again with the new index.
                    if (Helpful.isOutOfScreeMaxSize(NewMsgActivity.this.getApplication(),
                            etMsg.getText().toString(), styleAdapter.getIndex())) {
                        // first_count counts the changes made while over the limit since the text
                        // last came back within it. isfirst is true only for the first of those
                        // changes.
                        first_count++;
                        if (first_count == 1) {
                            isfirst = true;
                        } else {
                            isfirst = false;
                        }
                        isOutOfMax = true;
                        Log.e("Position>>>", animAdapter.getIndex() + "");
                        // While over the limit only positions 0 and 1 stay enabled. Any choice
                        // other than Right Scrolling (1) is therefore set to Left Scrolling (0).
                        if (animAdapter.getIndex() != 1) {
                            animAdapter.setIndex(0);
                        }
                        Log.e("Position>>>", animAdapter.getIndex() + "");
                        animAdapter.notifyDataSetChanged();
                    } else {
                        // This branch acts only on the change that brings the text back within the
                        // limit: it resets the flags and rebinds the rows so every animation
                        // button is enabled again.
                        if (isOutOfMax) {
                            isfirst = false;
                            first_count = 0;
                            isOutOfMax = false;
                            animAdapter.notifyDataSetChanged();
                        }
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        etMsg.setImeOptions(EditorInfo.IME_ACTION_DONE);
        etMsg.setRawInputType(InputType.TYPE_CLASS_TEXT);

        // Progress 0 to 7 maps to stored values 1 to 8, through the +1 in onClick and the -1 when
        // a record is loaded.
        sbSpeed.setMax(7);
        sbSpeed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Log.e("seekBar_speed", "seekBar " + String.valueOf(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        sbLight.setMax(7);
        sbLight.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Log.e("seekBar_light", "seekBar " + String.valueOf(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // A new message has no Title extra, so the layout's title is kept.
        try {
            String title = getIntent().getStringExtra("Title");
            if (title != null) {
                newMessageTitle.setText(title);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Without the extra the id is -1. When no record comes back, the else branch puts the
        // sliders at their defaults.
        dataBean = DataBean.findById(DataBean.class, getIntent().getLongExtra("DataBean", -1));
        if (dataBean != null) {
            etMsg.setText(dataBean.getMsg());
            // Reverses the +1 applied on save: a stored speed of 5 returns the slider to position
            // 4.
            sbSpeed.setProgress(dataBean.getSpeed() - 1);
            sbLight.setProgress(dataBean.getLight() - 1);
            // For a value of -1, or for a value that matches no case, the animation keeps index 0.
            if (dataBean.getAnimation() != -1) {
                switch (dataBean.getAnimation()) {
                    case DataBean.animation_none:
                        animAdapter.setIndex(7);
                        break;
                    case DataBean.animation_left:
                        animAdapter.setIndex(0);
                        break;
                    case DataBean.animation_right:
                        animAdapter.setIndex(1);
                        break;
                    case DataBean.animation_up:
                        animAdapter.setIndex(2);
                        break;
                    case DataBean.animation_down:
                        animAdapter.setIndex(3);
                        break;
                    case DataBean.animation_snow:
                        animAdapter.setIndex(4);
                        break;
                    case DataBean.animation_open:
                        animAdapter.setIndex(5);
                        break;
                    case DataBean.animation_close:
                        animAdapter.setIndex(6);
                        break;
                }
            }
            // Besides selecting the style, this sets the message field's typeface, so the restored
            // text appears in the saved style.
            if (dataBean.getStyle() != -1) {
                switch (dataBean.getStyle()) {
                    case DataBean.style_standard:
                        styleAdapter.setIndex(0);
                        etMsg.setTypeface(null, Typeface.NORMAL);
                        break;
                    case DataBean.style_bold:
                        styleAdapter.setIndex(1);
                        etMsg.setTypeface(null, Typeface.BOLD);
                        break;
                    case DataBean.style_italics:
                        styleAdapter.setIndex(2);
                        etMsg.setTypeface(null, Typeface.ITALIC);
                        break;
                }
            }
            // Rebinds both grids so the restored indices are drawn as selected.
            animAdapter.notifyDataSetChanged();
            styleAdapter.notifyDataSetChanged();
        } else {
            sbSpeed.setProgress(defaultSpeed);
            sbLight.setProgress(defaultBrightness);
        }
    }

    @OnClick({R.id.bLeft, R.id.bRight, R.id.bSave})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bLeft:
                finish();
                break;
            case R.id.bSave:
                // Empty text is rejected before the character check runs.
                if (etMsg.getText().length() < 1) {
                    Toast.makeText(this, "Please input message", Toast.LENGTH_SHORT).show();
                    return;
                }

                if (!judgeText(etMsg.getText().toString())) {
                    Toast.makeText(NewMsgActivity.this.getApplication(), "Contains non-standard characters, please confirm and send again", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The filtered text is written back to the field, so the value stored next matches
                // what is shown. This setText also runs the text watcher again.
                etMsg.setText(CommandHelper.filterTrash(etMsg.getText().toString()));

                // A new record is created only when not editing, so an edit updates the row that
                // was loaded.
                if (dataBean == null) {
                    dataBean = new DataBean();
                }
                dataBean.setMsg(etMsg.getText().toString());
                // Example: slider position 4 stores 5, and position 0 stores 1.
                dataBean.setSpeed(sbSpeed.getProgress() + 1);
                dataBean.setLight(sbLight.getProgress() + 1);
                //1、Standard：0  2、Bold：1  3、Italic：2

                if (styleAdapter.getIndex() == 1) {
                    dataBean.setStyle(DataBean.style_bold);
                } else if (styleAdapter.getIndex() == 2) {
                    dataBean.setStyle(DataBean.style_italics);
                } else {
                    // Any index other than 1 or 2, including -1, is saved as standard.
                    dataBean.setStyle(DataBean.style_standard);
                }

                // An index outside 0 to 7 matches no branch and leaves the animation field as it
                // was; for a new message, that is DataBean's own initial value.
                if (animAdapter.getIndex() == 0) {   //Left Scrolling
                     dataBean.setAnimation(DataBean.animation_left);
                } else if (animAdapter.getIndex() == 1) {
                    dataBean.setAnimation(DataBean.animation_right);

                } else if (animAdapter.getIndex() == 2) {
                    dataBean.setAnimation(DataBean.animation_up);
                } else if (animAdapter.getIndex() == 3) {
                    dataBean.setAnimation(DataBean.animation_down);
                } else if (animAdapter.getIndex() == 4) {
                    dataBean.setAnimation(DataBean.animation_snow);
                } else if (animAdapter.getIndex() == 5) {
                    dataBean.setAnimation(DataBean.animation_open);
                } else if (animAdapter.getIndex() == 6) {
                    dataBean.setAnimation(DataBean.animation_close);
                } else if (animAdapter.getIndex() == 7) {
                    dataBean.setAnimation(DataBean.animation_none);
                }

                // The newest timestamp puts this message first the next time the list is loaded in
                // timestamp DESC order.
                dataBean.setTimestamp(new Date().getTime());

                /**
                 * 控制保存短信的条数
                 */
                if (list.size() < 100 || dataBean.getId() != null) {
                    // The cap uses the count loaded at start. Once 100 rows exist, only an edit of
                    // an existing message, which adds no row, is saved.
                    dataBean.save();
                } else {
                    Toast.makeText(NewMsgActivity.this.getApplication(), "You have exceeded the maximum number of messages you can save. You can still send this message, but it will not be saved. You can always edit or remove messages by going to Saved messages in the app.", Toast.LENGTH_LONG).show();
                }

                // The message is passed on even when the cap prevented it from being saved.
                BluetoothActivity.startActivity(this, dataBean);
                break;
        }
    }

    /**
     * Shows the style choices as buttons and keeps the chosen position in index, where -1 means
     * nothing is chosen. Its context must be a NewMsgActivity, because a click casts the context
     * to reach the message field.
     */
    public static class StyleAdapter extends RecyclerView.Adapter {
        Context mContext;
        private List<String> mList;
        private int index = -1;

        public StyleAdapter(Context context, List<String> list) {
            mContext = context;
            this.mList = list;
        }

        public int getIndex() {
            return index;
        }

        public void setIndex(int index) {
            this.index = index;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.item_style, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            final ViewHolder viewHolder = (ViewHolder) holder;
            // Each button previews its own style by position, so the list must stay in Standard,
            // Bold, Italics order.
            viewHolder.b.setText(mList.get(position));
            switch (position) {
                case 0:
                    viewHolder.b.setTypeface(null, Typeface.NORMAL);
                    break;
                case 1:
                    viewHolder.b.setTypeface(null, Typeface.BOLD);
                    break;
                case 2:
                    viewHolder.b.setTypeface(null, Typeface.ITALIC);
                    break;
            }
            viewHolder.b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // index is updated before the text is reset, because setText runs the
                    // activity's text watcher, which reads this index for the screen-size check.
                    index = position;
                    EditText et = ((NewMsgActivity) mContext).getEt();
                    if (index == 1) {
                        et.setTypeface(null, Typeface.BOLD);
                    } else if (index == 2) {
                        et.setTypeface(null, Typeface.ITALIC);
                    } else {
                        et.setTypeface(null, Typeface.NORMAL);
                    }
                    // Setting the same text again redraws it in the new typeface and runs the
                    // length and character checks again.
                    et.setText(et.getText().toString());
                    // Puts the cursor after the last character, so typing continues at the end.
                    et.setSelection(et.getText().toString().length());
                    // Rebinds every row, so only the clicked button shows as selected.
                    notifyDataSetChanged();
                }
            });
            if (position == index) {
                viewHolder.b.setSelected(true);
            } else {
                viewHolder.b.setSelected(false);
            }
        }

        @Override
        public int getItemCount() {
            return mList.size();
        }

        static class ViewHolder extends RecyclerView.ViewHolder {
            @BindView(R.id.b)
            Button b;

            ViewHolder(View view) {
                super(view);
                ButterKnife.bind(this, view);
            }
        }
    }

    /**
     * Shows the animation choices and keeps the chosen position in index. While the static
     * isOutOfMax is set, only positions 0 and 1 can be clicked; the other rows are disabled and
     * unselected.
     */
    public static class AnimAdapter extends RecyclerView.Adapter {
        Context mContext;
        private List<String> mList;
        private int index = -1;

        public AnimAdapter(Context context, List<String> list) {
            mContext = context;
            this.mList = list;
        }

        public int getIndex() {
            return index;
        }

        public void setIndex(int index) {
            this.index = index;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.item_anim, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            final ViewHolder viewHolder = (ViewHolder) holder;
            viewHolder.b.setText(mList.get(position));

            // isOutOfMax is read at bind time, so a change to it shows only after the activity
            // calls notifyDataSetChanged.
            if (isOutOfMax) {
                if (position == 0 || position == 1) {
                    viewHolder.b.setEnabled(true);
                    // The listener captures this bind's position. The list never changes, so the
                    // captured position keeps pointing at the same item.
                    viewHolder.b.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            index = position;
                            Log.e("Position>>>", position + "");
                            notifyDataSetChanged();
                        }
                    });


                    if (isfirst & position == 0) {
                        viewHolder.b.setSelected(true);
                    } else {
                        viewHolder.b.setSelected(false);
                    }

                    if (position == index) {
                        viewHolder.b.setSelected(true);
                    } else {
                        viewHolder.b.setSelected(false);
                    }

                } else {
                    // A disabled button delivers no clicks, even if it keeps a listener from an
                    // earlier bind.
                    viewHolder.b.setEnabled(false);
                    viewHolder.b.setSelected(false);
                }
            } else {
                // Within the limit, every row is enabled and can be chosen.
                viewHolder.b.setEnabled(true);
                viewHolder.b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        index = position;
                        Log.e("Position>>>", position + "");
                        notifyDataSetChanged();
                    }
                });

                if (position == index) {
                    viewHolder.b.setSelected(true);
                } else {
                    viewHolder.b.setSelected(false);
                }
            }
        }

        @Override
        public int getItemCount() {
            return mList.size();
        }

        public void check(int index) {
        }

        static class ViewHolder extends RecyclerView.ViewHolder {
            @BindView(R.id.b)
            Button b;

            ViewHolder(View view) {
                super(view);
                ButterKnife.bind(this, view);
            }
        }
    }

    /**
     * Accepts text only when every character code lies from 20 to 128 inclusive; empty text
     * passes. Example: "Hi!" passes, while a tab (9) or 'é' (233) fails.
     */
    private boolean judgeText(String text) {
        char c[] = text.toCharArray(); //定义一个字符数组的引用

        //遍历每一个字符
        for (int i = 0; i < c.length; i++) {
            if (c[i] > 128 || c[i] < 20) {
                return false;
            }
        }
        return true;
    }
}
