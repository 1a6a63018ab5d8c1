/*
 * Shows a list of CustomListItem rows in a RecyclerView, either as a title-only row or as a row
 * with a title, a summary and a switch, chosen by each item's type. The constructor makes one
 * SwitchTouchListener per switch item, keyed by item id. onBindViewHolder hands that listener the
 * holder's Switch and a callback that passes the item id to the CustomListViewAdapterListener. A
 * touch flag in SwitchTouchListener lets only user taps reach that callback, while
 * setSwitchState(id) changes the model and the bound Switch without reporting. Row backgrounds
 * depend on position, and destroy drops the listeners.
 */
package com.sec.android.usb.audio.ui.component.listview;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.sec.android.usb.audio.R;
import com.sec.android.usb.audio.util.SLog;

import java.util.HashMap;
import java.util.List;

public class CustomListViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = "CustomListViewAdapter";
    private Context mContext = null;
    private List<CustomListItem> mList = null;
    private LayoutInflater mInflater = null;
    private CustomListViewAdapterListener mListener = null;
    /**
     * One listener per switch item rather than per holder, so a listener can follow its item as
     * holders are recycled; stays null when the list has no switch items.
     */
    private HashMap<Integer, SwitchTouchListener> mSwitchTouchListenerMap = null;

    public static final int ITEM_TYPE_TEXT = 0;
    public static final int ITEM_TYPE_TEXT_WITH_SUMMARY_SWITCH = 1;
    public static final int ITEM_TYPE_MAX = 2;

    @Override
    public int getItemCount() {
        // A null list shows as an empty RecyclerView.
        return mList != null ? mList.size() : 0;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Item types double as view types, so the holder class created in onCreateViewHolder
        // matches the cast below.
        final int viewType = getItemViewType(position);

        SLog.d(TAG, "onBindViewHolder, position : " + position + ", item type : " + viewType);

        String title = mList.get(position).getTitle();
        boolean enabled = mList.get(position).getEnabled();

        SLog.d(TAG, "onBindViewHolder, position : " + position + ", title : " + title);

        switch (viewType) {
            case ITEM_TYPE_TEXT: {
                TextViewHolder textViewHolder = (TextViewHolder) holder;
                textViewHolder.mainText.setText(title);
                if (!enabled) {
                    // Only title-only rows recolour their text here; switch rows rely on
                    // itemView.setEnabled below.
                    textViewHolder.mainText.setTextColor(mContext.getColor(R.color.listview_title_disabled_text_color));
                } else {
                    textViewHolder.mainText.setTextColor(mContext.getColor(R.color.listview_title_text_color));
                }
                break;
            }

            case ITEM_TYPE_TEXT_WITH_SUMMARY_SWITCH: {
                String summary = mList.get(position).getSummary();
                boolean isCheckedSwitch = mList.get(position).isSwitchOn();

                TextWithSummarySwitchViewHolder textWithSummarySwitchViewHolder =
                        (TextWithSummarySwitchViewHolder) holder;
                textWithSummarySwitchViewHolder.mainText.setText(title);
                textWithSummarySwitchViewHolder.summaryText.setText(summary);
                // Set before the listener is rebound, while the switch's old checked-change
                // listener is still attached.
                textWithSummarySwitchViewHolder.itemSwitch.setChecked(isCheckedSwitch);

                // Looked up by item id, so the same listener serves the item wherever it lands in
                // the list.
                SwitchTouchListener switchTouchListener =
                        mSwitchTouchListenerMap.get(mList.get(position).getId());
                // A recycled holder's switch leaves the listener of the row it showed before.
                for (SwitchTouchListener other : mSwitchTouchListenerMap.values()) {
                    // Clearing the old link keeps a later setSwitchState for the previous item
                    // from flipping this Switch, which now shows another row, and makes
                    // getSwitchState for that item fall back to the model.
                    if (other.mSwitch == textWithSummarySwitchViewHolder.itemSwitch) other.mSwitch = null;
                }
                switchTouchListener.setSwitch(textWithSummarySwitchViewHolder.itemSwitch);
                // The callback captures this bind's position and reads the item id at the moment
                // the switch changes.
                switchTouchListener.setCallback(new SwitchTouchListener.SwitchTouchListenerCallback() {
                    @Override
                    public void onSwitchChanged(boolean isChecked) {
                        if (mListener != null) {
                            mListener.onChangedSwitch(mList.get(position).getId(), isChecked);
                        }
                    }
                });
                // The touch listener only records ACTION_DOWN, so a following checked change
                // counts as the user's.
                textWithSummarySwitchViewHolder.itemSwitch.setOnTouchListener(switchTouchListener);
                break;
            }
        }

        View itemView = holder.itemView;
        if (itemView != null) {
            itemView.setEnabled(enabled);
            // Reapplied on every bind because a recycled holder may have held a different
            // position.
            itemView.setBackgroundResource(getBackground(position));
        }
    }

    /**
     * The list must be non-null, since its size is read here; the adapter keeps the same list
     * object rather than copying it. For items with ids 3 (text) and 5 (switch), the map becomes
     * {5 → listener}. Items that share an id end up sharing the later listener, because put
     * replaces the earlier entry.
     */
    public CustomListViewAdapter(Context context, List<CustomListItem> list) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        mList = list;

        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getItemType() == ITEM_TYPE_TEXT_WITH_SUMMARY_SWITCH) {
                if (mSwitchTouchListenerMap == null) {
                    mSwitchTouchListenerMap = new HashMap<>();
                }
                mSwitchTouchListenerMap.put(mList.get(i).getId(), new SwitchTouchListener());
            }
        }
    }

    /**
     * Listener callbacks check mListener at call time, so after this no onChangedSwitch reaches
     * the old listener.
     */
    public void destroy() {
        if (mSwitchTouchListenerMap != null) {
            mSwitchTouchListenerMap.clear();
        }

        mListener = null;
    }

    @Override
    public long getItemId(int position) {
        // Returns the model id, or 0 for a position past the end.
        if (mList != null && position < mList.size())
            return mList.get(position).getId();
        return 0;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        SLog.d(TAG, "onCreateViewHolder, item type : " + viewType);

        // Inflates against the parent for layout params without attaching, since RecyclerView adds
        // the view itself; an unknown type falls through to null.
        switch (viewType) {
            case ITEM_TYPE_TEXT: {
                View textView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_item_text, parent, false);

                return new TextViewHolder(textView);
            }
            case ITEM_TYPE_TEXT_WITH_SUMMARY_SWITCH: {
                View textWithSummarySwitchView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_item_text_summary_switch, parent, false);

                return new TextWithSummarySwitchViewHolder(textWithSummarySwitchView);
            }
            default:
                break;
        }

        return null;
    }

    @Override
    public int getItemViewType(int position) {
        if (mList != null && position < mList.size()) {
            return mList.get(position).getItemType();
        }
        // RecyclerView's default type is 0, the same as ITEM_TYPE_TEXT.
        return super.getItemViewType(position);
    }

    public List<CustomListItem> getList() {
        return mList;
    }

    public class TextViewHolder extends RecyclerView.ViewHolder {
        TextView mainText;

        TextViewHolder(View view) {
            super(view);
            mainText = view.findViewById(R.id.main_text);
        }
    }

    public class TextWithSummarySwitchViewHolder extends RecyclerView.ViewHolder {
        TextView mainText;
        TextView summaryText;
        Switch itemSwitch;

        TextWithSummarySwitchViewHolder(View view) {
            super(view);
            mainText = view.findViewById(R.id.main_text);
            summaryText = view.findViewById(R.id.secondary_text);
            itemSwitch = view.findViewById(R.id.list_item_switch);
        }
    }

    /**
     * Tells user toggles from programmatic ones. ACTION_DOWN sets mIsUserTouched; the next checked
     * change reports only if it is set, then clears it.
     */
    static class SwitchTouchListener implements View.OnTouchListener {
        private Switch mSwitch = null;
        private boolean mIsUserTouched = false;
        private SwitchTouchListenerCallback mSwitchTouchListenerCallback = null;

        public interface SwitchTouchListenerCallback {
            void onSwitchChanged(boolean isChecked);
        }

        public void setSwitch(Switch s) {
            mSwitch = s;

            // Only changes that follow a touch on the switch are reported to the callback
            mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (mIsUserTouched) {
                        if (mSwitchTouchListenerCallback != null) {
                            mSwitchTouchListenerCallback.onSwitchChanged(isChecked);
                        }
                    }
                    // Cleared after every change so that a later programmatic change is not taken
                    // for a tap.
                    mIsUserTouched = false;
                }
            });
        }

        public void setCallback(SwitchTouchListenerCallback callback) {
            mSwitchTouchListenerCallback = callback;
        }

        public void setSwitchState(boolean isChecked) {
            // Skips setChecked when the state is unchanged, so no checked-change event fires, and
            // when no switch is bound; a change made here is never the user's.
            if (mSwitch != null && mSwitch.isChecked() != isChecked) {
                mIsUserTouched = false;
                mSwitch.setChecked(isChecked);
            }
        }

        public boolean getSwitchState() {
            // Needs a bound Switch; the adapter's getSwitchState checks mSwitch before calling
            // this.
            return mSwitch.isChecked();
        }

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            int action = motionEvent.getAction();

            if (action == MotionEvent.ACTION_DOWN) {
                mIsUserTouched = true;
            }

            // Returning false leaves the touch unconsumed, so the Switch still toggles itself.
            return false;
        }
    }

    public interface CustomListViewAdapterListener {
        /**
         * id is the CustomListItem id, not the position; newValue is the switch's new checked
         * state.
         */
        void onChangedSwitch(int id, boolean newValue);
    }

    public void setListener(CustomListViewAdapterListener listener) {
        mListener = listener;
    }

    /**
     * Changes only the first item with this id and does nothing when the state already matches or
     * no item has the id. The model is updated first, so a later bind shows the new state. The
     * listener then clears its touch flag, so onChangedSwitch is not called.
     */
    public void setSwitchState(int id, boolean checked) {
        for (int i = 0; i < mList.size(); i++) {
            if (mList.get(i).getId() != id) {
                continue;
            }

            if (mList.get(i).getSwitchState() != checked) {
                mList.get(i).setSwitchState(checked);
                mSwitchTouchListenerMap.get(mList.get(i).getId()).setSwitchState(checked);
            }

            break;
        }
    }

    /**
     * Reads the bound Switch, or the model item while none is bound. Returns false when no item
     * has this id.
     */
    public boolean getSwitchState(int id) {
        for (int i = 0; i < mList.size(); i++) {
            if (mList.get(i).getId() == id) {
                SwitchTouchListener listener = mSwitchTouchListenerMap.get(mList.get(i).getId());
                // User taps change only the Switch, not the model item, so a bound Switch holds
                // the fresher value.
                return listener.mSwitch != null ? listener.getSwitchState() : mList.get(i).getSwitchState();
            }
        }

        return false;
    }

    /**
     * Inflates a new detached title row on each call instead of reusing a holder, and marks the
     * text selected.
     */
    private View getItemTypeText(View view, int position) {
        String title = mList.get(position).getTitle();

        View itemView = mInflater.inflate(R.layout.list_item_text, null);
        if (itemView != null) {
            TextView text = itemView.findViewById(R.id.main_text);
            text.setSelected(true);
            text.setText(title);
        }

        return itemView;
    }

    /**
     * Builds a new detached switch row and binds the item's listener to its Switch, as
     * onBindViewHolder does, but without unlinking other listeners from that Switch.
     */
    private View getItemTypeTextWithSummarySwitch(View view, int position) {
        View itemView = mInflater.inflate(R.layout.list_item_text_summary_switch, null);
        if (itemView != null) {
            TextView mainText = itemView.findViewById(R.id.main_text);
            TextView summaryText = itemView.findViewById(R.id.secondary_text);
            Switch itemSwitch = itemView.findViewById(R.id.list_item_switch);

            String title = mList.get(position).getTitle();
            String summary = mList.get(position).getSummary();
            boolean isCheckedSwitch = mList.get(position).isSwitchOn();

            mainText.setText(title);
            summaryText.setText(summary);
            itemSwitch.setChecked(isCheckedSwitch);

            SwitchTouchListener switchTouchListener =
                    mSwitchTouchListenerMap.get(mList.get(position).getId());
            switchTouchListener.setSwitch(itemSwitch);
            switchTouchListener.setCallback(new SwitchTouchListener.SwitchTouchListenerCallback() {
                @Override
                public void onSwitchChanged(boolean isChecked) {
                    if (mListener != null) {
                        mListener.onChangedSwitch(mList.get(position).getId(), isChecked);
                    }
                }
            });
            itemSwitch.setOnTouchListener(switchTouchListener);
        }

        // Enabled regardless of the item's own enabled flag.
        itemView.setEnabled(true);

        return itemView;
    }

    /**
     * The single-item case is checked first because position 0 would otherwise count as both top
     * and bottom. With three items, positions 0, 1 and 2 get top, middle and bottom; with two
     * items, they get top and bottom.
     */
    private int getBackground(int position) {
        if (mList.size() == 1) {
            return R.drawable.ripple_list_bg_single;
        }

        if (position == (mList.size() - 1)) {
            return R.drawable.ripple_list_bg_bottom;
        } else if (position == 0) {
            return R.drawable.ripple_list_bg_top;
        } else {
            return R.drawable.ripple_list_bg_middle;
        }
    }
}
