/*
 * Shows one month as a grid of day buttons, with previous and next buttons to move between months.
 * The outer view holds the shown month and year; each step wraps across year ends and builds a
 * fresh GridCellAdapter for the new month. The adapter lays out a list of Day cells, padding with
 * days from the neighbouring months, and renders each cell as a button tagged with its Day, so a
 * tap hands that Day to the callback. Event counts come from the callback once, at construction,
 * as a map keyed by Day. getView looks them up when it draws each cell.
 */
package com.talsarex.android.majorforms.util;

import android.content.Context;
import android.graphics.Color;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talsarex.android.majorforms_1014.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class SimpleCalendarView extends LinearLayout implements View.OnClickListener
{
   /**
    * DateFormat pattern for the header: the full month name followed by a four-digit year.
    */
   private static final String dateTemplate = "MMMM yyyy";

   /**
    * One grid cell. color is the text color that getView applies, and it plays no part in
    * equality.
    */
   public static class Day implements Serializable
   {
	   public int day;
	   public int month; // 0-11
	   public int year;
	   public int color;
	   public Day(int day, int month, int year, int color) {
		   this.day = day;
		   this.month = month;
		   this.year = year;
		   this.color = color;
	   }
	   public Day(Calendar calendar) {
		   this(
			calendar.get(Calendar.DAY_OF_MONTH),
			calendar.get(Calendar.MONTH),
			calendar.get(Calendar.YEAR), 
			0);
	   }
	   /**
	    * Color is ignored, so a Day built from a Calendar (color 0) matches a grid cell of any
	    * color when used as a map key.
	    */
	   @Override public boolean equals(Object o) {
		   Day ot = (Day)o;
		   return ot.year == year && ot.month == month && ot.day == day; 
	   }
	   @Override public int hashCode() {
		   // The sum lets different days share a hash: Y-0-5 and Y-1-4 both give Y+5. equals still
		   // tells them apart.
		   return new Integer(year + month + day).hashCode();
	   }
	   public String toString() {
		   // The month is printed 0-based, so the fifth of March shows as Y-2-5.
		   return year+"-"+month+"-"+day;
	   }
   }
   /**
    * onClick receives the tapped cell's Day. findNumberOfEventsPerMonth supplies a count per Day,
    * which is shown under matching cells.
    */
   public interface CalendarCallback {
	   void onClick(Day day);
	   HashMap<Day,Integer> findNumberOfEventsPerMonth();
   }
	
   private final CalendarCallback calendarCallback;
   
   /**
    * _calendar only feeds the header text. month (0-11) and year are the navigation state that
    * onClick changes.
    */
   private Calendar _calendar;
   private int month, year;
   private GridCellAdapter adapter;

   private Button prevMonth;
   private Button currentMonth;
   private Button nextMonth;
   private GridView calendarView;
   /**
    * Set only in the constructor, so every month the user moves to reads the same map.
    */
   private HashMap<Day, Integer> eventsPerMonthMap;
   
   /**
    * An inner class, so it reads eventsPerMonthMap and calendarCallback from the enclosing view at
    * draw and click time.
    */
   public class GridCellAdapter extends BaseAdapter implements View.OnClickListener
   {
      /**
       * Turns a 0-based loop index into the 1-based day numbers of the previous month's tail.
       */
      private static final int DAY_OFFSET = 1;
     private final List<Day> list;
      /**
       * February is fixed at 28 here; init adds the leap day when needed.
       */
      private final int[] daysOfMonth = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
      private final Context _context;

      private int daysInMonth;

      /**
       * Today's date, captured once per adapter, decides which cell is highlighted.
       */
      private int currentYear;
      private int currentMonth;
      private int currentDayOfMonth;
      
      /**
       * Scratch references, overwritten on each getView call.
       */
      private Button gridcell;
      private TextView num_events_per_day;


      // Days in the given month
      public GridCellAdapter(Context context, int textViewResourceId, int month, int year) {
     	 _context = context;
     	 list = new ArrayList<Day>();

     	 Calendar today = Calendar.getInstance();
     	 currentYear = today.get(Calendar.YEAR);
     	 currentMonth = today.get(Calendar.MONTH);
     	 currentDayOfMonth = today.get(Calendar.DAY_OF_MONTH);

    	 // Build the month
    	 init(month, year);    	 
      }

      /**
       * i is a 0-based month index into daysOfMonth.
       */
      private int getNumberOfDaysOfMonth(int i) {
    	  return daysOfMonth[i];
      }

      @Override
      public Day getItem(int position) {
        return list.get(position);
      }

      @Override
      public int getCount() {
        return list.size();
      }

     /**
     * Builds the list of days shown for the given month, padded with
     * days of the neighbouring months to whole weeks.
     *
     * @param mm month, 0-11
     * @param year year
     */
       private void init(int mm, int year) {
    	 int month = mm;
    	 int prevMonth, prevYear, nextYear, nextMonth;
    	 int daysInPrevMonth;
         daysInMonth = getNumberOfDaysOfMonth(month);
         GregorianCalendar cal = new GregorianCalendar(year, month, 1);
         // Only December and January cross a year: December's next month is January of year+1, and
         // January's previous month is December of year-1.
         if (month == 11) {
            prevMonth = month - 1;
            daysInPrevMonth = getNumberOfDaysOfMonth(prevMonth);
            nextMonth = 0;
            prevYear = year;
            nextYear = year + 1;
         }
         else if (month == 0) {
            prevMonth = 11;
            prevYear = year - 1;
            nextYear = year;
            daysInPrevMonth = getNumberOfDaysOfMonth(prevMonth);
            nextMonth = 1;
         }
         else {
            prevMonth = month - 1;
            nextMonth = month + 1;
            nextYear = year;
            prevYear = year;
            daysInPrevMonth = getNumberOfDaysOfMonth(prevMonth);
         }

         // DAY_OF_WEEK is 1 for Sunday, so this counts the cells before the 1st in a Sunday-first
         // week. A month starting on a Wednesday (4) gets 3 cells from the previous month.
         int currentWeekDay = cal.get(Calendar.DAY_OF_WEEK) - 1;
         int trailingSpaces = currentWeekDay;

         // A leap February gets its 29th day, whether it is shown or is the previous month.
         if (cal.isLeapYear(cal.get(Calendar.YEAR)) && mm == 1) {
            ++daysInMonth;
         }
         // Covers March, whose previous month is February of the same year.
         if (cal.isLeapYear(prevYear) && prevMonth == 1) {
            ++daysInPrevMonth;
         }
         
         // Trailing Month days
         for (int i = 0; i < trailingSpaces; i++) {
        	 // Fills the last trailingSpaces days of the previous month. With 30 days and 3
        	 // spaces, 30-3+1+i gives 28, 29 and 30.
        	 Day day = new Day(
        		(daysInPrevMonth - trailingSpaces + DAY_OFFSET) + i, 
        		prevMonth, 
        		prevYear,
        		Color.DKGRAY);
            list.add(day);
         }

        // Current Month Days
    	 for (int i = 1; i <= daysInMonth; i++) {
        	 // Only today's cell is blue. The other days of the shown month are white, and the
        	 // neighbouring days are dark gray.
        	 int color = (month == currentMonth && year == currentYear && i == currentDayOfMonth) ?
        		Color.BLUE : 
        		Color.WHITE;
        	 Day day = new Day(i, month, year, color);
            list.add(day);
         }
        
        // Leading Month days
        for (int i = 0; i < list.size() % 7; i++) {
        	Day day = new Day(i + 1, nextMonth, nextYear, Color.DKGRAY);
           list.add(day);
        }
      }

      @Override
      public long getItemId(int position) {
        return position;
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView; 
    	  	if(row == null) {
    	  		LayoutInflater inflater = 
    	  				(LayoutInflater)_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	  		row = inflater.inflate(R.layout.calendar_day_gridcell, parent, false);
    	  	}
    	  	
        // Get a reference to the Day gridcell
        gridcell = (Button) row.findViewById(R.id.calendar_day_gridcell);
        // The Day goes into the tag, so a recycled button still reports the Day it now shows.
        gridcell.setOnClickListener(this);
        Day day = list.get(position);
        // Set the number of events on this day
        if ((eventsPerMonthMap!=null) && (!eventsPerMonthMap.isEmpty())) {
            num_events_per_day = (TextView) row.findViewById(R.id.num_events_per_day);
            Integer numEvents = eventsPerMonthMap.get(day);
			if(null != numEvents) {
				num_events_per_day.setText(numEvents.toString());
			}
			else {
				num_events_per_day.setText(null);
			}
        }
        gridcell.setText(""+day.day);
        gridcell.setTag(day);
	    gridcell.setTextColor(day.color);
	    return row;
     }

      @Override
      public void onClick(View view) {
          // Without a callback, taps do nothing.
          if (calendarCallback!=null) {
         	 Day day = (Day)view.getTag();
     		 calendarCallback.onClick(day);
          }
      }
   }

   /**
    * Builds a new adapter instead of changing the existing one, so the padding and highlight are
    * worked out again for the new month.
    */
   private void setGridCellAdapterToDate(int month, int year) {
      adapter = new GridCellAdapter(getContext(), R.id.calendar_day_gridcell, month, year);
      // The first of the month, so that a day such as the 31st cannot roll over into the next
      // month.
      _calendar.set(year, month, 1);
      currentMonth.setText(android.text.format.DateFormat.format(dateTemplate, _calendar.getTime()));
      adapter.notifyDataSetChanged();
      calendarView.setAdapter(adapter);
   }

   public SimpleCalendarView(Context context, CalendarCallback calendarCallback)
   {
	  super(context);
	  this.calendarCallback = calendarCallback;
      View view = LayoutInflater.from(context).inflate(R.layout.calendar_view, null);
      // The inflated layout fills this view in both directions.
      LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
      addView(view, lp);

      // Initialize calendar
       _calendar = Calendar.getInstance(Locale.getDefault());
       month = _calendar.get(Calendar.MONTH);
       year = _calendar.get(Calendar.YEAR);


        // Initialize the Button for the previous month
        prevMonth = (Button)findViewById(R.id.prevMonth);
        prevMonth.setOnClickListener(this);

        // Initialize the Button for the current month
        currentMonth = (Button)findViewById(R.id.currentMonth);
        currentMonth.setText(android.text.format.DateFormat.format(dateTemplate, _calendar.getTime()));

        // Initialize the Button for the next month
        nextMonth = (Button)findViewById(R.id.nextMonth);
        nextMonth.setOnClickListener(this);

		// Get a reference to the Calendar GridView
        calendarView = (GridView)findViewById(R.id.calendar);

		// Set the Adapter to GridView
        adapter = new GridCellAdapter(context, R.id.calendar_day_gridcell, month, year);

  	  	// Display month
  	  	adapter.notifyDataSetChanged();
  	  	calendarView.setAdapter(adapter);

  	  	// Find number of Events
  	  	if (calendarCallback!=null)
  	  		eventsPerMonthMap = calendarCallback.findNumberOfEventsPerMonth();
   }
   
   /**
    * Previous wraps 0 to 11 and decrements the year; next wraps 11 to 0 and increments it. From
    * month 0 of Y, previous gives month 11 of Y-1.
    */
   public void onClick(View view) {
	   if (view == prevMonth) {
         if (month <= 0) {
            month = 11;
            year--;
         }
         else {
            month--;
         }
         setGridCellAdapterToDate(month, year);
     }
     if (view == nextMonth) {
         if (month > 10) {
            month = 0;
            year++;
         }
         else {
            month++;
         }
         setGridCellAdapterToDate(month, year);
     }
   }


}
