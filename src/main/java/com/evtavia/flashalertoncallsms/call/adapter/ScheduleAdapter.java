/*
 * Shows alert schedules as cards in a RecyclerView, each card holding a start and end time and a
 * start and end date taken from the list passed in. Card clicks go through a static listener
 * field. The listener set by setOnItemClickListener therefore serves every CardViewHolder of every
 * ScheduleAdapter instance, and the last call wins.
 */
package com.evtavia.flashalertoncallsms.call.adapter;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evtavia.flashalertoncallsms.R;
import com.evtavia.flashalertoncallsms.call.database.DatabaseHelper;
import com.evtavia.flashalertoncallsms.call.model.AlertSchedule;

import java.util.ArrayList;
import java.util.List;

public class ScheduleAdapter  extends RecyclerView.Adapter {
    private Context context;
    private ArrayList<AlertSchedule> items;
    /**
     * Static so that the static CardViewHolder can reach it. While it is null, card clicks do
     * nothing.
     */
    static OnItemClickListener itemClickListener;
    public static int counter = 0;
    DatabaseHelper database;
    private List<AlertSchedule> schedules;

    public ScheduleAdapter(Context mContext, ArrayList<AlertSchedule> items) {
        database = new DatabaseHelper(mContext);
        this.schedules = database.getTimeDates();
        this.context = mContext;
        this.items = items;
    }


    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createCardViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Every holder comes from createCardViewHolder, so this cast always holds.
        bindCard((CardViewHolder)holder, position);

    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }

    /**
     * Start values get a label prefix and end values are shown bare. For example, a start time of
     * 10:00 PM shows as "Time: 10:00 PM" beside the plain end time.
     */
    public void bindCard(CardViewHolder mTarget, int position) {
        AlertSchedule item = items.get(position);
        mTarget.timeFromView.setText("Time: "+item.getTimeFrom());
        mTarget.timeToView.setText(item.getTimeTo());
        mTarget.dateFromView.setText("Date: "+item.getDateFrom());
        mTarget.dateToView.setText(item.getDateTo());
    }

    public CardViewHolder createCardViewHolder(ViewGroup parent, int viewType) {
        // Inflated with attachToRoot set to false, because RecyclerView attaches the card itself.
        View cardView = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_layout, parent, false);
        return new CardViewHolder(cardView);
    }

    public static class CardViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener   {

        protected TextView timeFromView;
        protected TextView timeToView;
        protected TextView dateFromView;
        protected TextView dateToView;
        protected CardView cardView;

        public CardViewHolder(View itemView) {
            super(itemView);
            timeFromView = itemView.findViewById(R.id.time_from);
            timeToView = itemView.findViewById(R.id.time_to);
            dateFromView = itemView.findViewById(R.id.date_from);
            dateToView = itemView.findViewById(R.id.date_to);
            cardView = itemView.findViewById(R.id.card_view);
            cardView.setOnClickListener(this);
        }
        @Override
        public void onClick(View v)
        {
            if(itemClickListener != null) {
                // getAdapterPosition returns NO_POSITION (-1) while the item's removal is waiting
                // for layout, and that value is passed to the listener unchanged.
                itemClickListener.onItemClick(itemView, getAdapterPosition());

            }
        }
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }
}
