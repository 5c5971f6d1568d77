/*
 * Hosts the call-log pages in a ViewPager, with tab labels and a single delete button that act on
 * whichever page is showing. createFragments always adds the all-calls page. It adds the VoIP and
 * access-number pages only when SIPProvider's STUN info has both VOIP and CALLTHROUGH set, and
 * only then do page indexes 0, 1 and 2 match the tab switches. The delete button toggles the
 * current fragment's edit or selection mode, and the back key sends the parent RootActivity to its
 * keypad tab.
 */
package com.elvalio.itelmobiledialer.calllog;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.CallNotification;
import com.elvalio.mobiledialer.oneworldvoip.oneworldvoip.R;

import java.util.ArrayList;

public class CallLogActivity extends FragmentActivity implements View.OnClickListener {
	
	private ViewPager viewPager;
	private FragmentPagerAdapter pagerAdapter;
	private TextView allTab;
	private TextView voipCallTab;
	private TextView accessNumberTab;
	private Button deleteButton;
	private VoipCallLogFragment voipFragment = null;
	private CallHistoryFragment accessNumberFragment = null;
	private CallLogFragment allCallsFragment = null;
	/**
	 * Pages in adapter order: all calls at index 0, then VoIP and access number when they are
	 * present.
	 */
	ArrayList<Fragment> fragments = new ArrayList<Fragment>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calllog_activity_layout);
		
		allTab=(TextView)findViewById(R.id.all_tab);
		voipCallTab=(TextView)findViewById(R.id.voip_call_tab);
		accessNumberTab=(TextView)findViewById(R.id.access_number_tab);
		deleteButton=(Button)findViewById(R.id.delete_call_log);
		deleteButton.setOnClickListener(this);
		
		
		// Must run before the tab check, because it creates the fragments that the listeners refer
		// to.
		setupViewPager();
		
		// Without both flags only one page exists, so the tab strip is hidden and no page listener
		// is attached.
		if(SIPProvider.getStunInfo().VOIP && SIPProvider.getStunInfo().CALLTHROUGH){
			setupTabListeners();
		}else{
			findViewById(R.id.calllog_tabs).setVisibility(View.GONE);
		}
	}

	
	@Override
	protected void onResume() {
		// Clears any missed-call notification on every resume, not only the first.
		CallNotification.getInstance(this).cancelMissedCall();
		super.onResume();
	}

	private void createFragments(){
		// The all-calls page is always created, so allCallsFragment is non-null once
		// setupViewPager has run.
		allCallsFragment=new CallLogFragment();
        fragments.add(allCallsFragment);
        
        if(SIPProvider.getStunInfo().VOIP && SIPProvider.getStunInfo().CALLTHROUGH) {
			voipFragment=new VoipCallLogFragment();
		    fragments.add(voipFragment);
        }
        
		if(SIPProvider.getStunInfo().VOIP && SIPProvider.getStunInfo().CALLTHROUGH) {
			accessNumberFragment = new CallHistoryFragment();
		    fragments.add(accessNumberFragment);
		}
			
		
		pagerAdapter = new CallLogPagerAdapter(getSupportFragmentManager(), fragments);
	}
	
	
	private void setupViewPager(){
        viewPager = (ViewPager) this.findViewById(R.id.viewPager);
        
        createFragments();
                
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(0);
        // With a single page the call_history view is shown instead of tabs; otherwise the tab
        // strip is shown, with the all tab styled as selected to match page 0.
        if(fragments.size()==1){
        	findViewById(R.id.call_history).setVisibility(View.VISIBLE);
        }else{
            findViewById(R.id.calllog_tabs).setVisibility(View.VISIBLE);
            allTab.setBackgroundResource(R.drawable.viewpager_tab_background_left_selected);
    		allTab.setTextColor(getResources().getColor(R.color.white));
        }
	}
	
	private void setupTabListeners(){
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){          
               @Override
               public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels){}
             
               @Override
               public void onPageScrollStateChanged(int position){
            	   switch (position) {
						case 0:
							if(allCallsFragment!=null){
								allCallsFragment.exitEditMode();
							}else{
								voipFragment.exitEditMode();
							}
							break;
						case 1:
							voipFragment.exitEditMode();
							break;
						case 2:
							accessNumberFragment.exitSelectionMode();
							break;
	
						default:
							break;
					}
               }
               
               @Override
               public void onPageSelected(int position){
            	   // The selected tab gets its selected background and white text, and the other
            	   // two get plain backgrounds and black text; position numbers follow the
            	   // fragment order from createFragments.
            	   switch (position) {
						case 0:
							allTab.setBackgroundResource(R.drawable.viewpager_tab_background_left_selected);
							voipCallTab.setBackgroundResource(R.drawable.viewpager_tab_background_middle);
							accessNumberTab.setBackgroundResource(R.drawable.viewpager_tab_background_right);

							allTab.setTextColor(getResources().getColor(R.color.white));
							voipCallTab.setTextColor(getResources().getColor(R.color.black));
							accessNumberTab.setTextColor(getResources().getColor(R.color.black));

							
							break;
						case 1:
							allTab.setBackgroundResource(R.drawable.viewpager_tab_background_left);
							voipCallTab.setBackgroundResource(R.drawable.viewpager_tab_background_middle_selected);
							accessNumberTab.setBackgroundResource(R.drawable.viewpager_tab_background_right);
							
							allTab.setTextColor(getResources().getColor(R.color.black));
							voipCallTab.setTextColor(getResources().getColor(R.color.white));
							accessNumberTab.setTextColor(getResources().getColor(R.color.black));
							break;
						case 2:
							allTab.setBackgroundResource(R.drawable.viewpager_tab_background_left);
							voipCallTab.setBackgroundResource(R.drawable.viewpager_tab_background_middle);
							accessNumberTab.setBackgroundResource(R.drawable.viewpager_tab_background_right_selected);
							allTab.setTextColor(getResources().getColor(R.color.black));
							voipCallTab.setTextColor(getResources().getColor(R.color.black));
							accessNumberTab.setTextColor(getResources().getColor(R.color.white));
							break;
	
						default:
							break;
					}
               }
          });
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.all_tab:
			viewPager.setCurrentItem(0);
			break;
		case R.id.voip_call_tab:
			viewPager.setCurrentItem(1);
			break;
		case R.id.access_number_tab:
			viewPager.setCurrentItem(2);
			break;
		case R.id.delete_call_log:
			// Acts on the page on screen: pages 0 and 1 toggle edit mode, and any higher index
			// toggles the access-number fragment's selection mode, which also swaps this button's
			// icon.
			int currentPage=viewPager.getCurrentItem();
			if(currentPage==0){
				if(allCallsFragment!=null){
					allCallsFragment.toggleEditMode();
				}else{
					voipFragment.toggleEditMode();
				}
			}else if(currentPage==1){
				voipFragment.toggleEditMode();
			}else{
				accessNumberFragment.toggleSelectionMode();
			}
			break;
		default:
			break;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed by returning true, so this activity is not finished; other keys return
		// false without reaching the default handling.
		if(keyCode==KeyEvent.KEYCODE_BACK){
			goBackToRoot();
			return true;
		}
		return false;
	}

	private void goBackToRoot() {
		// The activity must be embedded in a RootActivity, which switches to its keypad tab.
		RootActivity rootActivity=(RootActivity) this.getParent();
		rootActivity.showKeypadTab();
	}
}
