/*
 * Hosts the messaging screen, a three-page ViewPager holding the IM history, SMS history and
 * status fragments, with matching tab labels and action buttons. Tab taps and page swipes both
 * restyle the tabs: the selected tab gets its selected background and white text. Page changes
 * also show or hide the create, delete and group buttons. Create and delete act on the current
 * page, and choosing people on the first page comes back through onActivityResult to open
 * SendMessageActivity. Back and the badge refresh both call into the parent, so this activity must
 * be hosted by RootActivity.
 */
package com.elvalio.itelmobiledialer.ims;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.elvalio.itelmobiledialer.calllog.CallLogPagerAdapter;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.sms.NewSMSActivity;
import com.elvalio.itelmobiledialer.sms.SmsHistoryFragment;
import com.elvalio.itelmobiledialer.util.CallNotification;
import com.elvalio.mobiledialer.oneworldvoip.oneworldvoip.R;

import java.util.ArrayList;

public class IMSFragmentActivity extends FragmentActivity {

    private ViewPager viewPager;
    private TextView messagesTab;
    private TextView smsTab;
    private TextView statusTab;
    private Button createNewButton, deleteLogButton, createGroupButton;
    private FragmentPagerAdapter pagerAdapter;
    /**
     * The order of this list fixes page indices 0, 1 and 2, which onPageSelected,
     * onPageScrollStateChanged and onClick all rely on.
     */
    ArrayList<Fragment> fragments = new ArrayList<Fragment>();

    /**
     * These are kept as fields so the page listener and click handler can call the fragments
     * directly instead of looking them up through the adapter.
     */
    private IMSHistoryFragment messagesFragment = null;
    private SmsHistoryFragment smsFragment = null;
    private StatusFragment statusFragment = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ims_main_layout);

        messagesTab = (TextView) findViewById(R.id.messages);
        smsTab = (TextView) findViewById(R.id.group_messages);
        statusTab = (TextView) findViewById(R.id.status);
        deleteLogButton = (Button) findViewById(R.id.delete_ims_log);
        createNewButton = (Button) findViewById(R.id.create_new_button);
        createGroupButton = (Button) findViewById(R.id.create_group_button);

        // setupViewPager must run first, because it assigns the viewPager that the listener is
        // attached to.
        setupViewPager();
        setupPageListener();
    }

    private void initFragments() {
        messagesFragment = new IMSHistoryFragment();
        fragments.add(messagesFragment);

        smsFragment = new SmsHistoryFragment();
        fragments.add(smsFragment);

        statusFragment = new StatusFragment();
        fragments.add(statusFragment);

        pagerAdapter = new CallLogPagerAdapter(getSupportFragmentManager(), fragments);
    }

    @Override
    protected void onResume() {
        // Any incoming-call notification is removed each time this screen comes to the front,
        // before the superclass resume runs.
        CallNotification.getInstance(this).cancelIncomingCall();
        super.onResume();
    }

    private void setupViewPager() {
        this.viewPager = (ViewPager) this.findViewById(R.id.viewPager);

        this.initFragments();
        // The pager adapter receives the same list, so page positions follow the order built in
        // initFragments.
        this.pagerAdapter = new IMSPagerAdapter(getSupportFragmentManager(), fragments);
        this.viewPager.setAdapter(pagerAdapter);
        this.viewPager.setCurrentItem(0);

        // The page listener is attached only after this method returns, so the first page's tab is
        // styled here by hand rather than by onPageSelected.
        messagesTab.setBackgroundResource(R.drawable.viewpager_tab_background_left_selected);
        messagesTab.setTextColor(getResources().getColor(android.R.color.white));
    }

    private void setupPageListener() {
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int page, float offset, int offsetPixels) {
            }

            // Highlights the tab of the given page and updates the action buttons
            @Override
            public void onPageSelected(int page) {
                // Each case styles the tabs and sets the buttons for the page it lands on. For
                // example, swiping from page 1 to 2 takes case 2: the status tab gets the
                // right-selected background and white text, the other two revert to text_color,
                // and delete, create and group are all hidden.
                switch (page) {
                    case 0:
                        messagesTab.setBackgroundResource(R.drawable.viewpager_tab_background_left_selected);
                        smsTab.setBackgroundResource(R.drawable.viewpager_tab_background_middle);
                        statusTab.setBackgroundResource(R.drawable.viewpager_tab_background_right);
                        messagesTab.setTextColor(getResources().getColor(android.R.color.white));
                        smsTab.setTextColor(getResources().getColor(R.color.text_color));
                        statusTab.setTextColor(getResources().getColor(R.color.text_color));
                        showActionButtons();
                        // Group creation is offered only on the messages page, and both other
                        // cases hide this button.
                        createGroupButton.setVisibility(View.VISIBLE);
                        break;
                    case 1:
                        messagesTab.setBackgroundResource(R.drawable.viewpager_tab_background_left);
                        smsTab.setBackgroundResource(R.drawable.viewpager_tab_background_middle_selected);
                        statusTab.setBackgroundResource(R.drawable.viewpager_tab_background_right);
                        messagesTab.setTextColor(getResources().getColor(R.color.text_color));
                        smsTab.setTextColor(getResources().getColor(android.R.color.white));
                        statusTab.setTextColor(getResources().getColor(R.color.text_color));
                        showActionButtons();
                        createGroupButton.setVisibility(View.INVISIBLE);
                        break;
                    case 2:
                        messagesTab.setBackgroundResource(R.drawable.viewpager_tab_background_left);
                        smsTab.setBackgroundResource(R.drawable.viewpager_tab_background_middle);
                        statusTab.setBackgroundResource(R.drawable.viewpager_tab_background_right_selected);
                        messagesTab.setTextColor(getResources().getColor(R.color.text_color));
                        smsTab.setTextColor(getResources().getColor(R.color.text_color));
                        statusTab.setTextColor(getResources().getColor(android.R.color.white));
                        hideActionButtons();
                        createGroupButton.setVisibility(View.INVISIBLE);
                        break;
                }
            }

            // Leaves the selection/edit mode of a fragment by scroll state: idle (0) leaves the
            // messages page's selection mode, dragging (1) the SMS page's edit mode; settling (2)
            // changes nothing.
            @Override
            public void onPageScrollStateChanged(int state) {
                switch (state) {
                    case 0:
                        // This runs on every idle state, so a selection on the messages page ends
                        // whenever a swipe comes to rest, even one that returns to the same page.
                        messagesFragment.exitSelectionMode();
                        break;
                    case 1:
                        smsFragment.exitEditMode();
                }
            }
        });
    }

    /**
     * Dispatches taps by view id, and ids not listed fall through without effect. Tab taps restyle
     * the tabs directly and then move the pager. Create and delete taps act on whatever page is
     * current when they arrive.
     */
    public void onClick(View v) {
        Log.v("Tab id", "" + v.getId());
        int currentPagerPosition;

        switch (v.getId()) {
            case R.id.messages:
                messagesTab.setBackgroundResource(R.drawable.viewpager_tab_background_left_selected);
                smsTab.setBackgroundResource(R.drawable.viewpager_tab_background_middle);
                statusTab.setBackgroundResource(R.drawable.viewpager_tab_background_right);
                messagesTab.setTextColor(getResources().getColor(android.R.color.white));
                smsTab.setTextColor(getResources().getColor(R.color.text_color));
                statusTab.setTextColor(getResources().getColor(R.color.text_color));
                viewPager.setCurrentItem(0);
                break;

            case R.id.group_messages:
                messagesTab.setBackgroundResource(R.drawable.viewpager_tab_background_left);
                smsTab.setBackgroundResource(R.drawable.viewpager_tab_background_middle_selected);
                statusTab.setBackgroundResource(R.drawable.viewpager_tab_background_right);
                messagesTab.setTextColor(getResources().getColor(R.color.text_color));
                smsTab.setTextColor(getResources().getColor(android.R.color.white));
                statusTab.setTextColor(getResources().getColor(R.color.text_color));
                viewPager.setCurrentItem(1);
                break;

            case R.id.status:
                messagesTab.setBackgroundResource(R.drawable.viewpager_tab_background_left);
                smsTab.setBackgroundResource(R.drawable.viewpager_tab_background_middle);
                statusTab.setBackgroundResource(R.drawable.viewpager_tab_background_right_selected);
                messagesTab.setTextColor(getResources().getColor(R.color.text_color));
                smsTab.setTextColor(getResources().getColor(R.color.text_color));
                statusTab.setTextColor(getResources().getColor(android.R.color.white));
                viewPager.setCurrentItem(2);
                break;

            case R.id.create_new_button:
            case R.id.create_group_button:
                // Both create buttons share this branch. Page 0 opens people selection with
                // request code 1001 and group-name entry enabled, page 1 opens a new SMS screen,
                // and page 2 does nothing.
                currentPagerPosition = viewPager.getCurrentItem();
                if (currentPagerPosition == 0) {
                    Intent intent = new Intent(this, IMSPeopleSelectionActivity.class);
                    intent.putExtra("showgroupname", true);
                    // This request code must match the one checked in onActivityResult, or the
                    // chosen people are never turned into a conversation.
                    startActivityForResult(intent, 1001);
                } else if (currentPagerPosition == 1){
                    Intent intent = new Intent(this, NewSMSActivity.class);
                    startActivity(intent);
                }
                break;

            case R.id.delete_ims_log:
                currentPagerPosition = viewPager.getCurrentItem();
                // Page 0 toggles selection mode on the IM history, page 1 enters SMS edit mode,
                // and the status page is left alone.
                if (currentPagerPosition == 0)
                    messagesFragment.toggleSelectionMode();
                else if (currentPagerPosition == 1)
                    smsFragment.enterEditMode();
                break;

        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed so this embedded activity does not finish. The parent switches to its
        // keypad tab instead.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handleBack();
            return true;
        }
        return false;
    }

    /**
     * getParent is cast to RootActivity, so this works only while this activity is hosted as that
     * activity's child.
     */
    public void handleBack() {
        ((RootActivity) getParent()).showKeypadTab();
    }

    /**
     * Refreshes the message badge on the parent.
     */
    public void updateParentMessageBadge() {
        ((RootActivity) getParent()).updateMessageBadge();
    }

    /**
     * Used for the status page, where neither delete nor create applies. The group button is
     * handled separately by the caller.
     */
    private void hideActionButtons(){
        deleteLogButton.setVisibility(View.INVISIBLE);
        createNewButton.setVisibility(View.INVISIBLE);
    }

    private void showActionButtons() {
        deleteLogButton.setVisibility(View.VISIBLE);
        createNewButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Other request codes go to the superclass, which passes results on to fragments that
        // started their own requests.
        if (requestCode == 1001) {
            if (resultCode == Activity.RESULT_OK) {
                ArrayList<String> selectedNumbers = intent.getStringArrayListExtra("selectednumbers");
                String groupname = intent.getStringExtra("groupname");
                Log.d("MobileDialer", "Selected numbers " + selectedNumbers);

                Intent i = new Intent(this, SendMessageActivity.class);
                // REORDER_TO_FRONT brings an existing SendMessageActivity forward instead of
                // stacking a second instance.
                i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

                // One number opens a direct conversation through "number". Any other count, zero
                // included, sends the list as an array together with the group name and
                // create_group. For example, ["5551"] gives a single chat, while ["5551", "5552"]
                // asks for a new group.
                if (selectedNumbers.size() == 1) {
                    i.putExtra("number", selectedNumbers.get(0));
                } else {
                    i.putExtra("selectednumbers", selectedNumbers.toArray(new String[selectedNumbers.size()]));
                    i.putExtra("groupname", groupname);
                    i.putExtra("create_group", true);
                }

                startActivity(i);
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // Only a cancelled selection shows feedback, and any other result code is ignored.
                Toast.makeText(this, R.string.selection_cancelled, Toast.LENGTH_SHORT).show();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }
}
