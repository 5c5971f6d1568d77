/*
 * Holds one row of recharge history as raw strings, parses the server's history reply into such
 * rows, and orders them newest first. storeRecords splits the reply on "<br>", requires the value
 * in its first line to be 122, and filters rows by listType before appending them to the caller's
 * list. The comparator parses "dd-MM-yyyy HH:mm:ss" timestamps and treats any pair it cannot parse
 * as equal.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;

public class RechargeRecord implements Comparator<RechargeRecord>{

	String dateTime;	String type;
	String amount;
	String status;
	String rechargeBy;
	@Override
	public int compare(RechargeRecord lhs, RechargeRecord rhs) {
		return compareByDateDesc(lhs, rhs);
	}

	public String getDateTime() {
		return dateTime;
	}



	public void setDateTime(String dateTime) {
		this.dateTime = dateTime;
	}



	public String getType() {
		return type;
	}



	public void setType(String type) {
		this.type = type;
	}



	public String getAmount() {
		return amount;
	}



	public void setAmount(String amount) {
		this.amount = amount;
	}



	public void setStatus(String status) {
		this.status = status;
	}


	public String getRechargeBy() {
		return rechargeBy;
	}


	public void setRechargeBy(String rechargeBy) {
		this.rechargeBy = rechargeBy;
	}

	public static boolean storeRecords(int listType, String response, ArrayList<RechargeRecord> records){

		String[] recordLists = response.split("<br>");
		String firstLine = recordLists[0];
		String[] parts = firstLine.split("=");
		String resultCode= parts[1];

		Log.i("RechargeDebug", "--------> storing values for listType = "+listType);
		if(resultCode.equals("122")) {
			for (int i = 2; i < recordLists.length; i++) {

				RechargeRecord record = new RechargeRecord();
				String[] split = recordLists[i].split(",", -1);
				record.setDateTime(split[0]);
				record.setType(split[1]);
				record.setAmount(split[2]);
				record.setStatus(split[3]);
				record.setRechargeBy(split[4]);

				if(listType==0){
					records.add(record);
				}
				else if(split[1].toLowerCase().contains("Account Recharge".toLowerCase()) && listType==2){
					records.add(record);
				}
				else if((   split[1].toLowerCase().contains("Balance Transferred".toLowerCase()) || split[1].toLowerCase().contains("Balance Received".toLowerCase())   ) && listType==1){
					records.add(record);
				}
				else if(split[1].toLowerCase().contains("PAY".toLowerCase()) && listType==3){
					records.add(record);
				}

			}

			Log.e("list size", ""+records.size());
			return true;
		}
		else
			return false;
	}

	public int compareByDateDesc(RechargeRecord a, RechargeRecord b)
	{
		Date d1, d2;
		d1=parseDate(a.getDateTime());
		d2=parseDate(b.getDateTime());
		// The operands are reversed (d2 against d1), so later dates sort first. If either date
		// fails to parse, the pair compares as equal.
		if(d1!=null && d2!=null)
			return d2.compareTo(d1);
		else
			return 0;
	}
	/**
	 * Parse supplied date string
	 * @param dateToParse date to parse
	 * @return date object, or null if the string cannot be parsed
	 */
	public Date parseDate(String dateToParse) {
		// Builds a new day-first formatter on each call; a parse failure is printed and the method
		// returns null.
		SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
		Date date=null;
		try {
			date = formatter.parse(dateToParse);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return date;
	}

}
