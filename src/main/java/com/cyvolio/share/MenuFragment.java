/*
 * Base fragment that adds four options-menu entries with ids 0 to 3 and routes their selection:
 * ids 0 and 2 open the settings and suggestion screens from the host activity, id 1 calls the
 * refresh hook, and id 3 asks the host to show its dialog. onAttach stores the host activity,
 * which the menu actions and getContainerView read, so those calls need the fragment attached
 * first. The empty hooks do nothing unless a subclass overrides them.
 */
package com.cyvolio.share;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import android.support.v4.app.Fragment;
import com.cyvolio.share.moreactivity.SettingActivity;
import com.cyvolio.share.moreactivity.SuggestActivity;
import com.cyvolio.share.util.Logger;

public abstract class MenuFragment extends Fragment{
	
    private Logger log = new Logger(MenuFragment.class);
    protected Activity hostActivity;
    
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		log.debug("onCreateOptionsMenu menu = " + menu);

        // Items 0 and 1 go in group Menu.FIRST and items 2 and 3 in Menu.NONE; these ids must
        // match the cases in onOptionsItemSelected.
        menu.add(Menu.FIRST, 0, 0,R.string.menu_item_set);
        menu.add(Menu.FIRST, 1, 0,R.string.menu_item_refresh);
        menu.add(Menu.NONE, 2, 0,R.string.menu_item_suggest);
        menu.add(Menu.NONE, 3, 0,R.string.menu_item_exit);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
        case 0: {
            startActivity(new Intent(hostActivity, SettingActivity.class));
            break;
        }
        case 1: {
        	onRefreshMenuItem();
            break;
        }
        case 2: {
        	startActivity(new Intent(hostActivity, SuggestActivity.class));
            break;
        }
        case 3: {

        	((XlShareActivity)hostActivity).showDialog(true);
            break;
        }
        }
		// Returns true for every item, including ids outside 0 to 3, so the selection is always
		// reported as handled.
		return true;
	}

	public void onRefreshMenuItem() {
		return;
	}
	
	public void onWindowAttached() {
		log.debug("onAttachedToWindow");
	}
	
	public void onHidden(){
		;
	}
	
	@Override
	public void onAttach(Activity activity){
		super.onAttach(activity);
		hostActivity = activity;
	}
	
	public View getContainerView() {
		// Returns null when the host is not an XlShareActivity or the fragment has not been
		// attached yet.
		if (hostActivity instanceof XlShareActivity) {
			return ((XlShareActivity)hostActivity).getFatherContainer();
		} else {
			return null;
		}
	}
	
	public void onVisibleChanged(boolean visible){
		;
	}
}
