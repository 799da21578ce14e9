/*
 * Switches a nursing mode for one plug with a single button. newInstance reuses one static
 * instance and stores the plug in a static field, so commands go to the plug passed in last. Each
 * tap flips nursingOn, swaps the button text and calls sendNursingCmd. That method picks a send
 * path from the plug id's prefix and sends command "0406" with the payload through TcpManager,
 * along with the plug's ControllBean looked up in ControllApp.controllBeanMap.
 */
package com.telmemex.isuper.quickcontrol.activity.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.telmemex.isuper.quickcontrol.ControllApp;
import com.telmemex.isuper.quickcontrol.R;
import com.telmemex.isuper.quickcontrol.bean.ControllBean;
import com.telmemex.isuper.quickcontrol.bean.PlugBean;
import com.telmemex.isuper.quickcontrol.util.TcpManager;
import com.telmemex.isuper.quickcontrol.util.iLog;

public class TakeAfterOldPeopleFragment extends BaseFragment {
       
       private static final String ARG_SECTION_NUMBER = "section_number";
       /**
        * Single shared instance handed out by newInstance.
        */
       public static TakeAfterOldPeopleFragment fragment = null;
       private static final String TAG = "TakeAfterOldPeopleFragment";
       /**
        * Taken from the hosting activity in onCreate; used for strings and for TcpManager.
        */
       private Context mContext;
       private Button nurse;
       /**
        * Held by the instance, so it survives view recreation and onCreateView sets the button
        * text from it.
        */
       private boolean nursingOn = false;
       /**
        * Static, so it is shared by all instances and must be set through newInstance before a tap
        * sends anything.
        */
       private static PlugBean mPlugBean;
       
       public TakeAfterOldPeopleFragment() {
       }

       /**
        * Returns the shared instance of this fragment, bound to the given plug.
        */
       public static TakeAfterOldPeopleFragment newInstance(int sectionNumber, PlugBean bean) {
    	   if (fragment == null) {
			  fragment = new TakeAfterOldPeopleFragment();
		   }
    	   // Replaced on every call, also when the instance already existed; sectionNumber is not
    	   // stored.
    	   mPlugBean = bean;
		   return fragment;
       }

       
       @Override
       public void onCreate(Bundle savedInstanceState) {
             super.onCreate(savedInstanceState);
             mContext = getActivity();
       }

       @Override
       public View onCreateView(LayoutInflater inflater, ViewGroup container,
              Bundle savedInstanceState) {
    	   View v = inflater.inflate(R.layout.take_after_the_old, container, false);
    	   nurse = (Button)v.findViewById(R.id.open_close_old_take_after);
    	   // The text names the action of the next tap: the close text while nursing is on, the
    	   // open text while it is off.
    	   nurse.setText(nursingOn ? R.string.theold_button_close_text : R.string.theold_button_open_text);
    	   nurse.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(nursingOn == false) {
					nurse.setText(mContext.getResources().getString(R.string.theold_button_close_text));
					nursingOn = true;
					sendNursingCmd(true);
				} else {
					nurse.setText(mContext.getResources().getString(R.string.theold_button_open_text));
					nursingOn = false;
					sendNursingCmd(false);
				}
			}
		});
    	   return v;
       }
       
       private void sendNursingCmd(boolean open) {
    	   String payload;
			
		// The payload is "04" when turning nursing on and "05" when turning it off.
		if(open == true) {
			payload = "04";
		} else {
			payload = "05";
		}
       	// Ids starting with "ff" send with first argument "02" and ids starting with "fe" send
       	// with "03"; the other cases are checked below.
       	if(mPlugBean.getId().startsWith("ff")) {

			iLog.d(TAG, "send nurse cmd");
			ControllBean bean = ControllApp.controllBeanMap.get(mPlugBean.getId());	
			TcpManager.getInstance(mContext).sendToServer("02", "0406", mPlugBean.getDeviceTypeName(), mPlugBean.getAddress(), payload, bean);
			
		} else if(mPlugBean.getId().startsWith("fe")) {
			iLog.d(TAG, "send nurse cmd");
			ControllBean bean = ControllApp.controllBeanMap.get(mPlugBean.getId());	
			TcpManager.getInstance(mContext).sendToServer("03", "0406", mPlugBean.getDeviceTypeName(), mPlugBean.getAddress(), payload, bean);
			
		} else if((mPlugBean.getId().startsWith("C")) || (mPlugBean.getId().startsWith("U")) ) {	    			
   			iLog.d(TAG, "send nurse cmd,device:"+mPlugBean.getId()+"2");
			ControllBean bean = ControllApp.controllBeanMap.get(mPlugBean.getId());					
			if(  mPlugBean.getId().toCharArray()[4] == 'W' ) {
				iLog.d(TAG, "4004 send nurse");								
				TcpManager.getInstance(mContext).sendToServer("02", "0406", mPlugBean.getDeviceTypeName(), mPlugBean.getAddress(), payload, bean);
			} else if( mPlugBean.getId().toCharArray()[4] == 'G' ) {
				iLog.d(TAG, "5350 send nurse");				
				TcpManager.getInstance(mContext).sendToServer("02", "0406", mPlugBean.getDeviceTypeName(), mPlugBean.getAddress(), payload, bean);
			}
		}
       	}

}
