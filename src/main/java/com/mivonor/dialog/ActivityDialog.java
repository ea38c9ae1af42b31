/*
 * Shows a bottom-anchored promotion dialog built from a JSON object: a one-row grid of goods
 * images with their numbers, a banner image, the activity date range and a live countdown.
 * onCreate parses the JSON, fills the views and starts a one-second Timer. Each Timer task posts
 * to a Handler, which decrements remainingSeconds and redraws the countdown text. Reaching zero
 * dismisses the dialog, and dismiss cancels the Timer. The pay button opens the payment UI for the
 * CZInfo passed in, and the remind icon toggles a stored activity state.
 */
package com.mivonor.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivonor.CZInfo;
import com.mivonor.CZManager;
import com.mivonor.common.DateFormatUtil;
import com.mivonor.utils.AppPreferences;
import com.mivonor.utils.CZImageView;
import com.mivonor.utils.ResourceHelper;
import com.mivonor.utils.RoundImageView;
import com.mivonor.utils.StrokeTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ActivityDialog extends BaseDialog implements View.OnClickListener {
    private CZInfo info;
    private JSONObject data;
    private ImageView remindImage;
    /**
     * Seconds left until the activity ends. It is set once from the JSON, then changed only by the
     * Handler, one step per timer tick, and read by formatRemainingTime.
     */
    long remainingSeconds;
    /**
     * Tracks which remind drawable is showing and starts false for every new dialog.
     */
    private boolean remindSelected = false;
    StrokeTextView remainTimeText;
    private StrokeTextView startTimeText;
    /**
     * Created together with the dialog and cancelled in dismiss; a cancelled Timer cannot schedule
     * tasks again.
     */
    private Timer timer=new Timer();
    /**
     * Server clock value from the JSON "time" key, used as the countdown start and saved along
     * with the remind state.
     */
    private String serverTime;
    private ResourceHelper resHelper;

    /**
     * Stores the info and JSON for onCreate, which does all the parsing; setCancelable(true) lets
     * the back key close the dialog.
     */
    public ActivityDialog(Context context, CZInfo info, JSONObject data) {
        super(context, new ResourceHelper(context).getStyleId("cz_style_dialog"));
        setCancelable(true);
        resHelper = new ResourceHelper(context);
        this.info = info;
        this.data = data;
    }



    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(resHelper.getLayoutId("cz_dialog_activity"));
        try {
            // From here on, any missing key or wrong JSON type throws JSONException, and the catch
            // turns that into an immediate dismiss.
            JSONArray array = data.getJSONArray("goods");
            List<String> picUrls = new ArrayList<String>();
            List<String> numbers = new ArrayList<String>();
            // Both lists are filled in one loop, so index i in each refers to the same goods entry
            // and the adapter can read both by the same position.
            for (int i = 0; i < array.length(); i++) {
                picUrls.add(array.getJSONObject(i).getString("pic_url"));
                numbers.add(array.getJSONObject(i).getString("number"));
            }
            adjustLayout();
            GridView goodsGrid = findViewById(resHelper.getViewId("goods_gv"));
            goodsGrid.setAdapter(new GoodsAdapter(context, picUrls, numbers));
            // One column per goods entry puts every item in a single row; disabling the grid stops
            // item taps and selection.
            goodsGrid.setNumColumns(picUrls.size());
            goodsGrid.setEnabled(false);
            remindImage = findViewById(resHelper.getViewId("iv_activity_remind"));
            remindImage.setOnClickListener(this);
            startTimeText = findViewById(resHelper.getViewId("tv_activity_act_time"));
            remainTimeText = findViewById(resHelper.getViewId("tv_activity_rem_time"));
            findViewById(resHelper.getViewId("btn_activity_close")).setOnClickListener(this);
            findViewById(resHelper.getViewId("btn_activity_pay")).setOnClickListener(this);
            String activePicUrl = data.getString("activity_pic_url");
            RoundImageView banner = findViewById(resHelper.getViewId("iv_activity_notice"));
            banner.setImageURL(activePicUrl);
            String startTime = data.getString("activity_time");
            String endTime = data.getString("remaining_time");
            serverTime = data.getString("time");
            // Only characters 5 to 10 of the formatted timestamp are kept. The checks below drop a
            // zero at index 3 and then at index 0, e.g. "03-07 " becomes "03-7 " and then "3-7 ".
            String start = DateFormatUtil.formatTimestamp(startTime).substring(5, 11);
            String end = DateFormatUtil.formatTimestamp(endTime).substring(5, 11);
            //去掉日期的前导0
            if (start.substring(3, 4).equals("0")){
                start = start.substring(0, 3) + start.substring(4);
            }
            if (start.substring(0, 1).equals("0")){
                start = start.substring(1);
            }
            // The end text gets the same index-3 trim here; its index-0 zero is dropped inline
            // when the label is built.
            if (end.substring(3, 4).equals("0")){
                end = end.substring(0, 3) + end.substring(4);
            }
            startTimeText.setText("活動時間："+start+"~"+(end.substring(0, 1).equals("0") ? end.substring(1) : end));
            // Both values are parsed as longs in the same unit, and the countdown treats their
            // difference as seconds.
            remainingSeconds = Long.parseLong(endTime)-Long.parseLong(serverTime);
            remainTimeText.setText(formatRemainingTime());
            // Bound to the looper of the thread running onCreate, so messages from the Timer
            // thread are handled there and the views are updated on that thread.
            Handler handler=new Handler(){
                @Override
                public void handleMessage(Message msg) {
                    // Each tick subtracts one second before the check, so the dialog closes on the
                    // tick that would reach zero instead of showing 00:00:00.
                    remainingSeconds--;
                    if (remainingSeconds <= 0){
                        dismiss();
                        return;
                    }
                    remainTimeText.setText(formatRemainingTime());
                    remainTimeText.configureStroke();
                }
            };
            TimerTask task =new TimerTask() {
                @Override
                public void run() {
                    // Runs on the Timer's background thread and only posts a message, so all view
                    // work happens in handleMessage.
                    handler.sendMessage(new Message());
                }
            };
            // A zero delay fires the first tick at once, so the shown value drops by one right
            // after creation; later ticks follow every 1000 ms.
            timer.schedule(task, 0,1000);
        } catch (JSONException e) {
            e.printStackTrace();
            dismiss();
        }
       
    }

    @Override
    public final void onClick(View view) {
        int id = view.getId();
        // View ids are looked up by name through ResourceHelper on each click, and each branch
        // compares against the looked-up id.
        if(id == resHelper.getViewId("btn_activity_close")) {
            dismiss();
        } else if(id == resHelper.getViewId("btn_activity_pay")) {
            // The payment UI opens with the CZInfo given to the constructor before this dialog
            // closes.
            CZManager.showPayUI(context, info);
            dismiss();
        } else if(id == resHelper.getViewId("iv_activity_remind")) {
            // When not yet selected, this shows the selected drawable and saves false with the
            // server time; otherwise it shows the unselected drawable and saves true. The flag
            // flips after either branch.
            if(!remindSelected) {
                remindImage.setImageDrawable(context.getResources().getDrawable(resHelper.getDrawableId("cz_activity_select")));
                AppPreferences.saveActivityState(context, false, serverTime);
            } else {
                remindImage.setImageDrawable(context.getResources().getDrawable(resHelper.getDrawableId("cz_activity_noselect")));
                AppPreferences.saveActivityState(context, true, serverTime);
            }
            remindSelected =!remindSelected;
        }

    }

     /**
      * Splits remainingSeconds into hours, minutes and seconds, padding each to two digits when
      * below 10; hours are not wrapped at 24. Example: 3725 gives hour 1, minute 62 - 60 = 2 and
      * second 3725 - 3600 - 120 = 5, so "01:02:05".
      */
     final String formatRemainingTime() {
        StringBuilder sb = new StringBuilder("剩餘時間：");
        long hour = remainingSeconds / 3600;
        long minute = remainingSeconds / 60 - hour * 60;
        long second = remainingSeconds - hour * 60 * 60 - minute * 60;
        String h = String.valueOf(hour);
        String m = String.valueOf(minute);
        String s = String.valueOf(second);
        h = hour < 10 ? "0" + h : h;
        m = minute < 10 ? "0" + m : m;
        s = second < 10 ? "0" + s : s;
        sb.append(h + ":" + m + ":" + s);
        return sb.toString();
    }

    @Override
    public final void dismiss() {
        super.dismiss();
        // The timer is cancelled even when BaseDialog skips closing the window for a finishing
        // activity, so ticks stop in both cases.
        timer.cancel();
    }

    /**
     * Feeds the goods grid from the two parallel lists. The count follows numbers, getView reads
     * both lists by position, and getItem and getItemId return fixed values.
     */
    public final class GoodsAdapter extends BaseAdapter {
        private Context context;
        private List<String> pictureUrls;
        private List<String> numbers;

        public GoodsAdapter(Context context, List<String> pictureUrls, List<String> numbers) {
            this.context = context;
            this.pictureUrls = pictureUrls;
            this.numbers = numbers;
        }

        @Override
        public final int getCount() {
            return numbers.size();
        }

        @Override
        public final Object getItem(int position) {
            return null;
        }

        @Override
        public final long getItemId(int position) {
            return 0L;
        }

        @SuppressLint("ViewHolder")
		@Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            // A new item view is inflated on every call and convertView is ignored, which is why
            // the ViewHolder lint is suppressed.
            View contentView = LayoutInflater.from(context).inflate(resHelper.getLayoutId("cz_dialog_activity_item"), null);
            CZImageView imageView = contentView.findViewById(resHelper.getViewId("item_iv"));
            TextView textView = contentView.findViewById(resHelper.getViewId("item_tv"));
            textView.setText(numbers.get(position));
            imageView.setImageURL(pictureUrls.get(position));
            return contentView;
        }
    }

}
