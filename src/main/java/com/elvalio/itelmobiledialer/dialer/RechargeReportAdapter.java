/*
 * Binds recharge records to list rows showing type, amount, payer, date and time. A date header
 * appears above the first row and wherever a row's date differs from the row above. Rows are
 * recycled through a ViewHolder kept in the view tag.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvalio.mobiledialer.oneworldvoip.oneworldvoip.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class RechargeReportAdapter extends ArrayAdapter<RechargeRecord>{
	Context context;
	List<RechargeRecord> records;
	LayoutInflater inflater;
	public RechargeReportAdapter(Context context,LayoutInflater inflater,List<RechargeRecord> records)
	{
		super(context,
				R.layout.recharge_share_report_item,
				records);
		this.context=context;
		this.inflater=inflater;
		this.records=records;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		View rowView=null;

		// Child views are looked up only when a row is first inflated; recycled rows reuse the
		// holder from their tag.
		if (convertView == null){
			holder = new ViewHolder();

			rowView= inflater.inflate(R.layout.recharge_share_report_item,null);
			holder.content=(LinearLayout) rowView.findViewById(R.id.content);
			holder.headerLayout = (LinearLayout) rowView.findViewById(R.id.header_layout);

			holder.header=(TextView) rowView.findViewById(R.id.header);
			holder.description=(TextView) rowView.findViewById(R.id.description);
			holder.rechargeBy=(TextView) rowView.findViewById(R.id.rechargeBy);
			holder.time=(TextView) rowView.findViewById(R.id.time);
			holder.date=(TextView) rowView.findViewById(R.id.date);
			rowView.setTag(holder);
		}
		else {
			holder = (ViewHolder) convertView.getTag();
			rowView = convertView;
		}

		RechargeRecord item = records.get(position);

		holder.description.setText(item.getType()+":   "+item.getAmount());
		holder.rechargeBy.setText("Recharge By: "+item.getRechargeBy());
		// Requires a space between date and time in dateTime; without one, dateTime[1] throws.
		String[] dateTime=item.getDateTime().split(" ");
		String date=dateTime[0];
		String time=dateTime[1];
		holder.date.setText(date);
		holder.time.setText(time);

		// The first row's header becomes "Today" or "Yesterday" only when its date text equals
		// that day's date in yyyy-MM-dd form; yesterday is the current time minus 24 hours.
		// Otherwise the raw date text is shown.
		if(position==0){
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			String today = sdf.format(new Date());
			String yesterday = sdf.format(new Date(System.currentTimeMillis() - (1000 * 60 * 60 * 24)));
			if (date.equals(today)) {
				date="Today";
			}
			else if (date.equals(yesterday))
			{
				date="Yesterday";
			}
			holder.header.setText(date);
			holder.headerLayout.setVisibility(View.VISIBLE);

		}
		// Visibility is set in both branches because a recycled row keeps the previous row's
		// header state. Headers on later rows always show the raw date.
		if(position!=0)
		{
			String prevDate=records.get(position-1).getDateTime().split(" ")[0];
			String currentItemDate=records.get(position).getDateTime().split(" ")[0];

			if(currentItemDate.equals(prevDate)) {
				holder.headerLayout.setVisibility(View.GONE);
			}
			else{
				holder.header.setText(date);
				holder.headerLayout.setVisibility(View.VISIBLE);
			}

		}

		return rowView;
	}

	/**
	 * Caches a row's child views so that rebinding a recycled row skips the lookups.
	 */
	private class ViewHolder{
		TextView header;
		TextView description;
		TextView rechargeBy;
		TextView time;
		TextView date;
		LinearLayout content;
		LinearLayout headerLayout;
	}

}
