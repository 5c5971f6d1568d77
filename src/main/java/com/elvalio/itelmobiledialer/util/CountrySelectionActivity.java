/*
 * Full-screen country picker. It lists names with flags, offers a search box that filters by name
 * prefix, and has a side index strip for jumping to a section. The rows come from the intent's
 * "country_names" and "country_codes" arrays, or from the CountryCodes tables when no names are
 * passed. Touches on the side index drive both the touch listener and the GestureListener, which
 * share the static touchX and touchY and call updateScrollIndex. That method maps the touch height
 * to an entry of sectionIndex and scrolls the list there. Tapping a row ends the activity with
 * RESULT_OK and the chosen name and position.
 */
package com.elvalio.itelmobiledialer.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.customview.CustomLinearLayout;
import com.elvalio.mobiledialer.oneworldvoip.oneworldvoip.R;

import java.util.ArrayList;
import java.util.Arrays;

public class CountrySelectionActivity extends Activity {
    private CustomLinearLayout sideIndex=null;
    /**
     * Static, so it outlives a single instance. onCreate resets it to true so each new screen
     * fills the side index once on its first draw.
     */
    public static boolean needsIndexSetup=true;
    private ViewTreeObserver treeObserver=null;
    private RelativeLayout mainWindow=null;
    private ArrayList<Object[]> sectionIndex=null;
    private TextView scrollText=null;
    /**
     * Static and shared by the touch listener and GestureListener. Both set them to the latest
     * touch point.
     */
    private static float touchX=0;
    private static float touchY=0;
    private GestureDetector gestureDetector;
    private ListView countryList;
    private EditText searchField;
    private CountryAdapter adapter;
    private int[] flagIds;
    private String[] countryNames;
    private String[] countryCodes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        needsIndexSetup=true;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_country_selection);
        mainWindow=(RelativeLayout)findViewById(R.id.main_window);
        sideIndex=(CustomLinearLayout)findViewById(R.id.side_index);
        scrollText=(TextView)findViewById(R.id.scroll_text);
        searchField = (EditText)findViewById(R.id.country_search_edittext);
        countryList = (ListView)findViewById(R.id.country_list);
        // Either extra may be missing. setupAdapter treats null or empty names as a request for
        // the full built-in table.
        countryNames = getIntent().getStringArrayExtra("country_names");
        countryCodes = getIntent().getStringArrayExtra("country_codes");
        setupAdapter();
        countryList.setAdapter(adapter);
        // Built from the unfiltered names. updateScrollIndex relies on these section positions,
        // which match the list shown only while no search text is entered; the index strip is
        // hidden while a search is active.
        sectionIndex = sideIndex.buildIndexFromList(new ArrayList<String>(Arrays.asList(adapter.names)));
        treeObserver = mainWindow.getViewTreeObserver();
        // Filling the side index waits until the pre-draw pass, when the layout has been measured.
        // The flag makes this run once. Returning true lets every draw go ahead.
        treeObserver.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                if(needsIndexSetup) {
                    needsIndexSetup=false;
                    sideIndex.populateSideIndex(sideIndex.buildIndexFromList(new ArrayList<String>(Arrays.asList(adapter.names))));
                    scrollText.setVisibility(View.INVISIBLE);
                }
                return true;
            }
        });

        gestureDetector = new GestureDetector(this,new GestureListener());
        sideIndex.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                touchX=event.getX();
                touchY=event.getY();
                if(event.getAction()==MotionEvent.ACTION_DOWN) {
                } else if (event.getAction()==MotionEvent.ACTION_DOWN) {
                }
                // Every touch event, including the first down, moves the list to the section under
                // the finger.
                updateScrollIndex();
                // Lifting the finger hides the floating section letter.
                if(event.getAction()==MotionEvent.ACTION_UP) {
                    scrollText.setVisibility(View.INVISIBLE);
                }

                // Passing the event on to the detector lets drags arrive as onScroll calls, which
                // keep updating the index.
                return gestureDetector.onTouchEvent(event);
            }
        });

        countryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?>parent, final View view, int position, long id) {
                Intent data=new Intent();
                // The name comes from the adapter in use now, so after a search the position is an
                // index into the filtered list, not the full one.
                data.putExtra("CountryName",(String)countryList.getAdapter().getItem(position));
                data.putExtra("position",position);
                setResult(RESULT_OK,data);
                finish();
            }
        });

        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The length drives both the side index visibility and how many leading characters
                // of each name are compared.
                int length = searchField.getText().length();
                if (length > 0){
                    sideIndex.setVisibility(View.GONE);
                }
                else if(length == 0){
                    sideIndex.setVisibility(View.VISIBLE);
                }
                ArrayList<String> otherCountryNames = new ArrayList<String>();
                ArrayList<Integer> otherFlagIds = new ArrayList<Integer>();
                ArrayList<String> otherCountryCodes = new ArrayList<String>();
                otherCountryNames.clear();
                otherFlagIds.clear();
                otherCountryCodes.clear();

                for(int i=0; i<adapter.names.length; i++) {
                    // Names shorter than the query cannot match. Skipping them keeps subSequence
                    // inside the name.
                    if(length <= adapter.names[i].length()) {
                        String prefix  =(String)adapter.names[i].subSequence(0, length);
                        // The match is case-insensitive. For example, typing "ge" keeps "Germany"
                        // and "Georgia" but drops "Nigeria". An empty query keeps every row in its
                        // original order.
                        if (searchField.getText().toString().equalsIgnoreCase(prefix)) {
                            otherCountryNames.add(adapter.names[i]);
                            otherFlagIds.add(adapter.flagResIds[i]);
                            otherCountryCodes.add(adapter.codes[i]);
                        }
                    }
                }

                // A new adapter is built on every keystroke. Filtering always starts from the rows the
                // screen was opened with: the intent arrays, or else the full CountryCodes tables.
                countryList.setAdapter(new CountryAdapter(otherCountryNames, otherFlagIds, otherCountryCodes));
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    private void setupAdapter(){
        // With no names passed in, the adapter uses the static CountryCodes arrays directly.
        if (countryNames == null || countryNames.length == 0){
            adapter = new CountryAdapter(CountryCodes.countryNames, CountryCodes.flagIds, CountryCodes.countryCodes);
        }else {
            // Flag ids are looked up by code, one per name, so countryCodes must hold at least as
            // many entries as countryNames.
            flagIds = new int[countryNames.length];
            for (int i = 0; i < countryNames.length; i++) {
                flagIds[i] = CountryCodes.getFlagId(countryCodes[i]);
            }
            adapter = new CountryAdapter(countryNames, flagIds, countryCodes);
        }
    }

    /**
     * Splits the side index height evenly among the sections and picks the one under touchY. For
     * example, with a height of 520 and 26 sections each cell is 20 tall, so touchY 130 selects
     * section 6. Does nothing when there are no sections.
     */
    public void updateScrollIndex() {
        if(sectionIndex.size()>0) {
            // calculates item position based on touch event height
            double sideIndexCellsHeight=sideIndex.getHeight();
            double sideIndexCellHeight=sideIndexCellsHeight/sectionIndex.size();
            int itemPosition=(int)(touchY/sideIndexCellHeight);

            Object[] fullSection=null;

            // need validation, otherwise may grab an error when outside the touch range of the side index
            if(itemPosition>=sectionIndex.size()) {
                itemPosition=sectionIndex.size()-1;
                Log.d("itemPosition converted",itemPosition+"");
            }
            if(itemPosition<0) {
                Log.d("itemPosition converted",0   +"");
                itemPosition=0;
            }

            Log.d("Index Item Position",itemPosition+"");
            fullSection = sectionIndex.get(itemPosition);

            // Each section entry holds the section label at index 0 and the list position of its
            // first row at index 1.
            String sectionName=(String)fullSection[0];

            scrollText.setVisibility(View.VISIBLE);
            scrollText.setText(sectionName);
            // display current Section Letter in scrollText;
            int position=Integer.parseInt(fullSection[1].toString());
            // A negative start position is raised to 0 before it is passed to setSelection.
            if(position<0)
                position=0;
            countryList.setSelection(position);
        }
    }

    /**
     * Lets drags along the side index keep selecting sections.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true on down is what makes the detector go on to report scroll events for
            // the same gesture.
            return true;
        }
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            touchX=e2.getX();
            touchY=e2.getY();
            // Points with a negative coordinate, outside the strip's top or left edge, do not
            // update the index.
            if(touchX>=0 && touchY>=0) {
                updateScrollIndex();
            }
            if(e1.getAction()==MotionEvent.ACTION_UP || e2.getAction()==MotionEvent.ACTION_UP) {
                scrollText.setVisibility(View.INVISIBLE);
            }
            return super.onScroll(e1, e2, distanceX, distanceY);
        }
    }

    /**
     * Backs the list with three parallel arrays in which index i of names, flagResIds and codes
     * all describe the same country.
     */
    private class CountryAdapter extends BaseAdapter {
        private String[] names;
        private int[] flagResIds;
        private String[] codes;

        public CountryAdapter(String[] names, int[] flagResIds, String[] codes) {
            this.names=names;
            this.flagResIds=flagResIds;
            this.codes=codes;
        }

        /**
         * Copies the filtered lists into arrays. All three lists must have the same size, because
         * a single loop over names.size() indexes all of them.
         */
        public CountryAdapter(ArrayList<String> names, ArrayList<Integer> flags, ArrayList<String> codes) {
            this.names = new String[names.size()];
            this.flagResIds = new int[flags.size()];
            this.codes = new String[codes.size()];
            for (int i = 0; i < names.size(); i++){
                this.names[i] = names.get(i);
                this.flagResIds[i] = flags.get(i);
                this.codes[i] = codes.get(i);
            }
        }

        @Override
        public int getCount() {
            return this.names.length;
        }

        @Override
        public Object getItem(int pos) {
            return getName(pos);
        }

        @Override
        public long getItemId(int pos) {
            // The row id is just the position, so ids are not stable across different filtered
            // adapters.
            return pos;
        }

        public String getName(int pos){
            return names[pos];
        }

        @Override
        public View getView(int pos, View recycleView, ViewGroup parent) {
            View view;
            // New rows are inflated once and tagged with a ViewHolder. Recycled rows reuse the
            // stored views, so only the text and flag are set again.
            if (recycleView == null) {
                view = getLayoutInflater().inflate(R.layout.country_list_row_layout, null);
                ViewHolder holder = new ViewHolder();
                holder.nameView = (TextView)view.findViewById(R.id.country_name_textview);
                holder.flagView = (ImageView)view.findViewById(R.id.country_flag_imageview);
                view.setTag(holder);
            }else {
                view = recycleView;
            }
            ViewHolder holder = (ViewHolder)view.getTag();
            String countryName = names[pos];
            holder.nameView.setText(countryName);
            int flag = flagResIds[pos];
            holder.flagView.setImageResource(flag);

            return view;
        }
    }

    private static class ViewHolder{
        public TextView nameView;
        public ImageView flagView;
    }

}
