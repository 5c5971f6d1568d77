/*
 * Builds the "More" grid menu. buildMenuItems lists entries with a title, an icon selector and a
 * numeric action id, setupGrid sizes the columns from the screen and the item count, and
 * MenuAdapter renders square cells. Clicking a cell's icon calls handleMenuAction with that cell's
 * id, which routes to an activity, a local broadcast to the dialer GUI, or a Toast. Most routes
 * require SIPProvider.registered. The activity runs inside a RootActivity parent, and both the
 * back key and the top-up route cast getParent() to it.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunInfo;
import com.elvalio.itelmobiledialer.sms.SMSHistoryFragmentActivity;
import com.elvalio.itelmobiledialer.topup.TopUpClient;
import com.elvalio.itelmobiledialer.topup.TopUpLogReportActivity;
import com.elvalio.mobiledialer.oneworldvoip.oneworldvoip.R;

import java.util.ArrayList;

public class MorePageActivity extends Activity {

	/**
	 * Fetched in buildMenuItems during onCreate, so it is set before any click. The SMS and top-up
	 * routes read its flags.
	 */
	private StunInfo stunInfo;

	/**
	 * List order is the grid cell order. There are nine entries, so setupGrid takes its
	 * seven-to-nine branch.
	 */
	private ArrayList<MenuEntry> buildMenuItems() {
        stunInfo = SIPProvider.getStunInfo();
        ArrayList<MenuEntry> items = new ArrayList<MenuEntry>();

        // The last argument is the action id handled in handleMenuAction()
        items.add(new MenuEntry(R.string.menu_settings, R.drawable.more_page_settings_selector, 900));
        items.add(new MenuEntry(R.string.menu_rates, R.drawable.more_page_rates_selector, 7));
        items.add(new MenuEntry(R.string.recharge, R.drawable.more_page_recharge_selector, 5));
        items.add(new MenuEntry(R.string.menu_support, R.drawable.more_page_support_selector, 8));
        items.add(new MenuEntry(R.string.menu_invite, R.drawable.more_page_invite_selector, 2));
        items.add(new MenuEntry(R.string.menu_topup, R.drawable.more_page_topup_selector, 3));
        items.add(new MenuEntry(R.string.menu_packages, R.drawable.more_page_package_selector, 13));
        items.add(new MenuEntry(R.string.menu_about, R.drawable.more_page_about_selector, 10));
        items.add(new MenuEntry(R.string.menu_sms, R.drawable.more_page_sms_selector, 1));
        return items;
    }

    /**
     * Written by setupGrid and read by getView for the cell size and icon size. setAdapter is
     * called last in setupGrid, so the value is set before any cell is built.
     */
    private int columnWidth;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.morepage_layout);
        setupGrid(buildMenuItems());
    }

    /**
     * Picks the column count from the item count and orientation. For example, with 8 items on a
     * 1080x1920 screen at density 3: height becomes 1920-165=1755, minSide=1080, padding=60,
     * giving 3 columns of 1080/3-60=300 px.
     */
    @SuppressLint("NewApi")
	private void setupGrid(ArrayList<MenuEntry> menuItems) {
        WindowManager w = getWindowManager();
        Display d = w.getDefaultDisplay();
        int width = 0;
        int height = 0;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point size = new Point();
            d.getSize(size);
            width = size.x;
            height = size.y;
        }
        else {
            width = d.getWidth();
            height = d.getHeight();
        }

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // A 55 dp allowance is removed from the height before the shorter and longer sides are
        // chosen.
        int mh = (int) (55 * metrics.density);
        height = height - mh;
        int minSide = width > height ? height : width;
        int maxSide = width < height ? height : width;
        int padding = (int) (20 * metrics.density);

        GridView menuGrid = (GridView) findViewById(R.id.more_menu_list);
        // With more than twelve items no branch runs, so the column count and width from the
        // layout stay in effect and columnWidth keeps its initial 0.
        if (menuItems.size() <= 4) {
            columnWidth = (int) (minSide / 2f - padding);
            menuGrid.setNumColumns(2);
            menuGrid.setColumnWidth(columnWidth);
        } else if (menuItems.size() > 4 && menuItems.size() <= 6) {
            // minSide equals width when the screen is not wider than the reduced height, which
            // gives two columns. Otherwise three columns share the longer side. For example, with
            // six items at 1920x1080 and density 3, height is 1080-165=915, so there are 3 columns
            // of 1920/3-60=580 px.
            if (minSide == width) {
                columnWidth = (int) (minSide / 2f - padding);
                menuGrid.setNumColumns(2);
                menuGrid.setColumnWidth(columnWidth);
            } else {
                columnWidth = (int) (maxSide / 3f - padding);
                menuGrid.setNumColumns(3);
                menuGrid.setColumnWidth(columnWidth);
            }
        } else if (menuItems.size() > 6 && menuItems.size() <= 9) {
            columnWidth = (int) (minSide / 3f - padding);
            menuGrid.setNumColumns(3);
            menuGrid.setColumnWidth(columnWidth);
        } else if (menuItems.size() > 9 && menuItems.size() <= 12) {
            // Same rule one step up: three columns on the shorter side when it is the width,
            // otherwise four columns over the longer side.
            if (minSide == width) {
                columnWidth = (int) (minSide / 3f - padding);
                menuGrid.setNumColumns(3);
                menuGrid.setColumnWidth(columnWidth);
            } else {
                columnWidth = (int) (maxSide / 4f - padding);
                menuGrid.setNumColumns(4);
                menuGrid.setColumnWidth(columnWidth);
            }
        }
        menuGrid.setVerticalSpacing(0);
        menuGrid.setHorizontalSpacing(0);
        MenuAdapter adapter = new MenuAdapter(menuItems);
        menuGrid.setAdapter(adapter);
    }

    /**
     * When SIPProvider.registered is false, routes that need registration show
     * dialer_not_registered instead of acting. Settings, about, packages and invite open without
     * that check.
     */
    private void handleMenuAction(int actionToPerform) {
        switch (actionToPerform) {
            case 12:
                noop();
                break;

            case 6: // IVR
                if (SIPProvider.registered)
                {
                    // Call requests go to the dialer GUI as a local broadcast; only the extra's
                    // key ("callivr", "callsupport", "callvoicemail") selects the action.
                    Intent intentIVR = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
                    intentIVR.putExtra("callivr", "");
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intentIVR);
                } else {
                    Toast.makeText(MorePageActivity.this, R.string.dialer_not_registered, Toast.LENGTH_SHORT).show();
                }
                break;
            case 8: // support
                if (SIPProvider.registered)
                {

                    Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
                    intent.putExtra("callsupport","");
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                } else {
                    Toast.makeText(MorePageActivity.this, R.string.dialer_not_registered, Toast.LENGTH_SHORT).show();
                }
                break;

            case 900: // settings
            	
                startActivity(new Intent(this, Options.class));
                break;
            case 7: // rates
                if(SIPProvider.registered)
                    startActivity(new Intent(this, RateActivity.class));
                else
                    Toast.makeText(MorePageActivity.this, R.string.dialer_not_registered, Toast.LENGTH_LONG).show();
                break;
            case 10: // about
                startActivity(new Intent(this, AboutActivity.class));
                break;
            case 4:
                Toast.makeText(this, "VAS_ACTION", Toast.LENGTH_LONG).show();
                break;
            case 1: // SMS
                // SMS availability is checked before registration, so a user without SMS sees
                // sms_not_available even when not registered.
                if(!stunInfo.SMS)
                    Toast.makeText(this, R.string.sms_not_available, Toast.LENGTH_SHORT).show();
                else if(!SIPProvider.registered)
                    Toast.makeText(this, R.string.dialer_not_registered, Toast.LENGTH_SHORT).show();
                else
                {
                    startActivity(new Intent(this, SMSHistoryFragmentActivity.class));
                }
                break;
            case 3: // top-up
                if(SIPProvider.registered)
                {
                    // Both the client-wide switch and the server-side TOPUP flag must be true.
                    if (TopUpClient.topUpEnabled && stunInfo.TOPUP) {
                        openTopUp();
                    }
                    else
                        Toast.makeText(this, R.string.topup_not_available, Toast.LENGTH_LONG).show();
                }
                else
                {
                    Toast.makeText(this, R.string.dialer_not_registered, Toast.LENGTH_LONG).show();
                }
                break;
            case 13: // packages

                startActivity(new Intent(this, FragPack.class));
                break;
            case 11: // voice mail
                if (SIPProvider.registered)
                {
                    Intent intentVoiceMail = new Intent(
                            "com.elvalio.itelmobiledialer.dialerguiintent");
                    intentVoiceMail.putExtra("callvoicemail", "");
                    LocalBroadcastManager.getInstance(MorePageActivity.this).sendBroadcast(intentVoiceMail);
                }
                else
                {
                    Toast.makeText(MorePageActivity.this, R.string.dialer_not_registered, Toast.LENGTH_SHORT).show();
                }
                break;
            case 2: // invite
            	Intent ii = new Intent(MorePageActivity.this,InviteOptionsActivity.class);
            	startActivity(ii);
            	break;
            case 5: // recharge
                if (SIPProvider.registered)
                    startActivity(new Intent(this, RechargeOptionsActivity.class));
                else
                    Toast.makeText(MorePageActivity.this, R.string.dialer_not_registered, Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
        }

    }

    /**
     * Back switches the parent to the keypad tab and consumes the event. Other keys return false.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            navigateBack();
            return true;
        }
        return false;
    }

    private void navigateBack() {
        ((RootActivity)this.getParent()).showKeypadTab();
    }

    /**
     * Asks the parent RootActivity to run shutdownAndShowMore first, then starts the top-up log
     * report screen.
     */
    private void openTopUp() {
        RootActivity rootActivity = ((RootActivity)this.getParent());
        rootActivity.shutdownAndShowMore();
        Intent topupLogIntent = new Intent(this, TopUpLogReportActivity.class);
        startActivity(topupLogIntent);
    }

    private void noop() {}

    /**
     * The title is resolved with getString when the entry is built, so strings are read once per
     * menu build.
     */
    private class MenuEntry {
        private int iconResId;
        private String title;
        private int actionId;

        public MenuEntry(int titleId, int iconResId, int actionId) {
            this.title = getString(titleId);
            this.iconResId = iconResId;
            this.actionId = actionId;
        }
    }

    private class MenuAdapter extends BaseAdapter {
        private ArrayList<MenuEntry> items;

        public MenuAdapter(ArrayList<MenuEntry> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return getItemAt(position);
        }

        public MenuEntry getItemAt(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses convertView when given. Only new views are sized and get a holder stored as
            // their tag.
            View v = convertView;
            MenuViewHolder holder;
            if(v == null) {
                v = getLayoutInflater().inflate(R.layout.morepage_item_layout, null);
                // Cells are square at columnWidth.
                v.setLayoutParams(new AbsListView.LayoutParams(columnWidth, columnWidth));
                holder = new MenuViewHolder();
                holder.labelView = (TextView) v.findViewById(R.id.menu_icon_text);
                holder.iconView = (ImageView)v.findViewById(R.id.menu_icon);
                int divisor = 2;
                // The icon gets the width minus half of it, so 300 gives 150 and an odd 301 gives
                // 301-150=151.
                int minSide = columnWidth - columnWidth / divisor;
                holder.iconView.setLayoutParams(new LinearLayout.LayoutParams(minSide, minSide));
                v.setTag(holder);
            } else {
                holder = (MenuViewHolder)v.getTag();
            }
            holder.iconView.setImageResource(getItemAt(position).iconResId);
            holder.labelView.setText(getItemAt(position).title);
            // The id is rewritten on every bind, so a recycled view carries the id of its new
            // position.
            holder.actionId = getItemAt(position).actionId;
            // The listener finds the holder through the icon's parent tag instead of capturing
            // position. This works only while the icon's direct parent is the inflated root, which
            // is the view that holds the tag.
            holder.iconView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LinearLayout layout = (LinearLayout)v.getParent();
                    MenuViewHolder viewHolder  = (MenuViewHolder)layout.getTag();
                    handleMenuAction(viewHolder.actionId);
                }
            });
            return v;
        }
    }

    /**
     * Caches a cell's views and its current action id; the cell's root view stores it as its tag.
     */
    private static class MenuViewHolder {
        TextView labelView;
        ImageView iconView;
        int actionId;
    }
}
