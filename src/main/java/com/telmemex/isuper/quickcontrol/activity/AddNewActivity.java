/*
 * Implements the screen that registers a plug over TCP and hands it Wi-Fi credentials. A
 * background thread opens a socket to the plug address stored in preferences, or the default in
 * Constants. On the first connect it asks for a serial number, by dialog or by broadcast, and
 * sends "registersn". On success it sends "getssid" and fills a list with the returned network
 * names. Tapping a name sends "settopic" and "password", joins the phone to the same network, and
 * saves the credentials. The socket and streams are static fields that every method here reads,
 * and UI work is posted through mHandler.
 */
package com.telmemex.isuper.quickcontrol.activity;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.telmemex.isuper.quickcontrol.ControllApp;
import com.telmemex.isuper.quickcontrol.R;
import com.telmemex.isuper.quickcontrol.adapter.WifiAdapter;
import com.telmemex.isuper.quickcontrol.adapter.WifiListAdapter;
import com.telmemex.isuper.quickcontrol.bean.PlugBean;
import com.telmemex.isuper.quickcontrol.util.CommonUtil;
import com.telmemex.isuper.quickcontrol.util.Constants;
import com.telmemex.isuper.quickcontrol.util.WifiAdmin;
import com.telmemex.isuper.quickcontrol.util.WifiAdmin.WifiCipherType;
import com.telmemex.isuper.quickcontrol.util.iLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class AddNewActivity extends BaseActivity {
	private static final String TAG = "AddNewActivity";
	/**
	 * Shared by all instances; connectToServer sets these three and closeStreamSocket closes and
	 * nulls them, and every command method checks out before writing.
	 */
	public static Socket sock = null;
	public static OutputStream out = null;
	public static InputStream input = null;
	private ListView paired_devices, paired_wifis;
	/**
	 * Only replaced with a new empty buffer in getAllNetWorkList; nothing in this class appends to
	 * it.
	 */
	private StringBuffer sb = new StringBuffer();
	/**
	 * Backs ssidAdapter; it is only mutated on the main thread, inside the Runnable that getSSID
	 * posts, so the adapter never sees a half-filled list.
	 */
	private List<String> ssidList;
	WifiListAdapter ssidAdapter;
	/**
	 * Backs wifiAdapter with the phone's saved network configurations, as filled by
	 * getAllNetWorkList.
	 */
	private List<WifiConfiguration> list;
	private static final String TAG_SWITCH = "TAG_SWITCH";
	private static final String TAG_BACK = "TAG_BACK";
	private WifiAdmin mWifiAdmin;
    private ImageView leftIcon;
    private ImageView rightIcon;
    private TextView titleView;
	WifiAdapter wifiAdapter;
	private ScanResult mScanResult;
	/**
	 * Set by getSSID when at least one non-empty name arrived, so the adapter is notified only
	 * when the reply held data.
	 */
	boolean dataChangeFlag = false;
	/**
	 * Guards initConnect so a second tap on refresh does not start a parallel connect thread;
	 * connectToServer clears it in its finally block.
	 */
	private boolean isConnecting = false;
	
	/**
	 * Starts one background connect at a time, because socket connect blocks and must stay off the
	 * main thread; further calls are ignored until the running attempt ends.
	 */
	public void initConnect() {
		if (!isConnecting) {
			isConnecting = true;
			new Thread() {
				@Override
				public void run() {
					// Uses the saved server IP if present, otherwise the default from Constants.
					connectToServer(CommonUtil.getSharedPreferences(context).getString(
							Constants.PREFS_KEY_TCP_SERVER_IP, Constants.TCP_SERVER_IP));
				}
			}.start();
		}
	}

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be set before WifiAdmin, initView and the connect thread, which all read context.
		context = this;
		setContentView(R.layout.add_new_activity);
		mWifiAdmin = new WifiAdmin(context);
        setActionBarLayout(R.layout.actionbar);

		// Logs the phone's own address from WifiAdmin before any connection is tried.
		iLog.d(TAG, "getLocalIpAddress: " + mWifiAdmin.getLocalIpAddress());
		initView();
		// Order matters: initView creates the lists and adapters that getSSID fills once the
		// connect thread gets a reply.
		initConnect();
		// The serial-number broadcast can only arrive once this receiver is registered; onDestroy
		// unregisters it.
		registerBroadCastReceiver();
	}
    
    @Override
    public void processServerMsg(String jobId, String data, String cmdType) {
        // NOTHING TO DO
    }

	/**
	 * Listens only for the action that carries a scanned or supplied serial number.
	 */
	private void registerBroadCastReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("BROADCAST_KEY_SERIAL_NUMBER");
		// From API 33 the flag form is used; RECEIVER_NOT_EXPORTED keeps broadcasts from other
		// apps from reaching serverReceiverSerial.
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(serverReceiverSerial, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(serverReceiverSerial, filter);
		}
	}

	/**
	 * Must pair with registerBroadCastReceiver; unregistering a receiver that was never registered
	 * throws IllegalArgumentException.
	 */
	private void unRegisterNetworkReceiver() {
		unregisterReceiver(serverReceiverSerial);
	}

    /**
     * change action bar layout to select topic layout;
     *
     * @param layoutId : target layout Id for actionbar;
     */
    public void setActionBarLayout(int layoutId) {
        // getActionBar can return null when the theme has no action bar; in that case none of the
        // title, back or refresh controls are created.
        ActionBar actionBar = getActionBar();

        if (null != actionBar) {

            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);

            LayoutInflater inflator = (LayoutInflater) this
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = inflator.inflate(layoutId, null);

            ActionBar.LayoutParams layout = new ActionBar.LayoutParams(
                    ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
            actionBar.setCustomView(v, layout);

            titleView = (TextView) v.findViewById(R.id.title);
            titleView.setText(getString(R.string.wifi_high_seting));


            leftIcon = (ImageView) v.findViewById(R.id.leftIcon);
            // Fixes the left icon to the back arrow; the tag set here is what the click handler
            // below reads.
            setLeftIconType(TAG_BACK);

            // Either tag finishes the screen, and the handler also clears the app-wide flag that
            // marks this screen as opened.
            leftIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (TAG_SWITCH.equals(leftIcon.getTag())) {
                        finish();
                    } else {
                        finish();
                    }
                    ControllApp.isAddNewDeviceClicked = false;
                }
            });

            rightIcon = (ImageView) v.findViewById(R.id.rightIcon);
            rightIcon.setImageResource(R.drawable.refresh);
            rightIcon.setVisibility(View.VISIBLE);
            // Refresh reuses initConnect; if a connect is already running, the toast still shows
            // but no new attempt starts.
            rightIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Toast.makeText(context, "Refreshing",
                            Toast.LENGTH_LONG).show();
                    initConnect();
                }
            });
        }

    }

    /**
     * set the type of left icon;
     *
     * @param iconType : TAG_SWITCH or TAG_BACK
     */
    private void setLeftIconType(String iconType) {
        // Any value other than the two tags leaves the icon and its tag unchanged.
        if (TAG_SWITCH.equals(iconType)) {
            leftIcon.setTag(TAG_SWITCH);
            leftIcon.setImageResource(R.drawable.device);
        } else if (TAG_BACK.equals(iconType)) {
            leftIcon.setTag(TAG_BACK);
            leftIcon.setImageResource(R.drawable.back);
        }
    }
    
  //connect to First plug
    public void connectToServer(final String host) {
        // Runs on the initConnect thread and blocks on connect and on the reads done by getSSID.
        try { 						
            // Drops any earlier socket first so the static streams never point at a stale
            // connection.
            closeStreamSocket();
            iLog.d(TAG, "begin to Connect");
            // The port is fixed by Constants; only the host varies.
            SocketAddress remoteAddr = new InetSocketAddress(host, Constants.TCP_CLIENT_PORT);
            sock = new Socket();	
            // The timeout bounds each later read on input, so a silent plug makes read throw
            // SocketTimeoutException, an IOException, instead of hanging. It does not bound
            // connect, which is called without a timeout.
            sock.setSoTimeout(Constants.TIME_OUT);
            sock.setReuseAddress(true); 
            sock.connect(remoteAddr);

            iLog.d(TAG, "Connecting...");
            input = sock.getInputStream();
            out = sock.getOutputStream();
            // Before a serial number is accepted, the SN dialog is shown on the main thread. After
            // acceptance, as on refresh, the names are fetched again on this thread.
            if (!isGetSSID) {
                mHandler.post(new Runnable() {
                    public void run() {
                        inputSN();
                    }
                });
            } else {
                isSetup = true;
                getSSID();
            }
        } catch (UnknownHostException e) {  
            closeStreamSocket();	
            e.printStackTrace();
            iLog.e(TAG, "UnknownHostException:");
        } catch (IOException e) {    		
            e.printStackTrace();
            closeStreamSocket();
            iLog.e(TAG, "IOException:");
        } catch (Exception e) {      		
            e.printStackTrace();
            closeStreamSocket();
            iLog.e(TAG, "Exception:");
        } finally {
            // Runs on success and on every failure, so later refreshes can try again.
            isConnecting = false;
        }
    }

    /**
     * Closes output, then input, then socket, nulling each only after its close succeeds; if a
     * close throws, that field keeps its old reference.
     */
    public void closeStreamSocket() {		
        if (out != null) {
            try {
                out.close();
                out = null;
            } catch (IOException e) {			
                e.printStackTrace();
            }
        }
        if (input != null) {
            try {
                input.close();
                input = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (sock != null) {
            try {
                sock.close();
                sock = null;
            } catch (IOException e1) {				
                e1.printStackTrace();
            }
        }
    }

	/**
	 * Inflates a fresh, unattached copy of this activity's layout each time it is called.
	 */
	public View getView() {
		return getLayoutInflater().inflate(
				R.layout.add_new_activity, null);
	}

	/**
	 * true shows the network-name list and hides the saved-network list. false hides the name list
	 * and leaves the saved-network list as it was. The flag is stored first because getSSID and
	 * getAllNetWorkList read it to decide whether to notify their adapters.
	 */
	public void firstInit(final boolean isfirst) {
        this.isfirst = isfirst;
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				if (isfirst) {
					paired_devices.setVisibility(View.VISIBLE);
					paired_wifis.setVisibility(View.GONE);
				} else {					
					paired_devices.setVisibility(View.GONE);
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Clears the app-wide flag and the receiver when the screen goes away, mirroring the back
		// button.
		super.onDestroy();
		ControllApp.isAddNewDeviceClicked = false;
		unRegisterNetworkReceiver();
	};

	@Override
	protected void onPause() {
		super.onPause();
	};

	/**
	 * Must run on the main thread, since it builds views and shows a dialog; connectToServer posts
	 * it through mHandler.
	 */
	public void inputSN() {
	    final EditText serialInput = new EditText(this.context);
        // Visible-password input shows the typed text without word suggestions.
        serialInput.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        serialInput.setHint("Input SN for this plug");
        AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
        builder.setTitle("SN").setIcon(android.R.drawable.ic_dialog_info)
                .setView(serialInput).setNegativeButton("Cancel", null);
        // The text is read and sent off the main thread, because inputSerialNumber does socket
        // I/O; Cancel sends nothing.
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                new Thread() {
                    public void run() {
                        String sInput = serialInput.getText().toString();
                        inputSerialNumber(sInput);
                    }
                }.start();

            }
        }).setNeutralButton(R.string.wifi_high_sn,
                new DialogInterface.OnClickListener() {
                    // Opens the scanner screen with CAPTURE_TYPE 2 instead of typing the number.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(AddNewActivity.this.context, CaptureActivity.class);
                        intent.putExtra("CAPTURE_TYPE", 2);
                        context.startActivity(intent);
                    }
                });
        builder.show();
	}

	/**
	 * Called both from the dialog and from serverReceiverSerial, so it always starts its own
	 * thread rather than trusting the caller's thread.
	 */
	private void inputSerialNumber(final String serialNumber) {
		new Thread() {
			public void run() {
				try {
					// Does nothing when no socket is open or the number is null or empty.
					if (out != null && !TextUtils.isEmpty(serialNumber)) {
						// Example: number ABC123 gives the command "registersn,ABC123".
						String sn =
								"registersn," + serialNumber;
						byte[] buffer = new byte[512 * 1024];
						out.write(sn.getBytes());
						out.flush();
						// One read is taken as the whole reply; with the socket timeout, no answer
						// ends in an IOException and the connect-fail toast.
						int bytesRead = input.read(buffer);
						if (bytesRead > -1) {
							String s = new String(buffer, 0, bytesRead);
							iLog.d("registersn end:" + s);
							// Both reply forms count as acceptance; any other reply leaves
							// isGetSSID false and shows nothing.
							if ("lamp,registersn##OK%%".equals(s)
									|| "registersn,OK".equals(s)) {

								// Set before getSSID, whose body only runs when this flag is true;
								// it also makes later connects skip the SN dialog.
								isGetSSID = true;
								getSSID();
							}
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
					mHandler.post(new Runnable() {
						public void run() {
							Toast.makeText(context, "connect fail", Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}.start();
	}

	private boolean isfirst = false;

	private boolean isSetup = false;

	private boolean isGetSSID = false;

	private boolean isWifiAlreadySetup = false;

	// get list from devices of SSID;
	public void getSSID() {
		// Does nothing until a serial number has been accepted. It runs on whichever background
		// thread called it, and only the list update is posted to the main thread.
		if (isGetSSID) {
			try {
				String s = "";
				// Needs out and input to be open; with null streams the call throws
				// NullPointerException, which this catch does not handle.
				out.write("getssid".getBytes());
				out.flush();

				byte[] buffer = new byte[512 * 1024];
				int bytesRead = input.read(buffer);
				if (bytesRead > -1) {
					s = new String(buffer, 0, bytesRead);
				}
				iLog.d(TAG, "getssid end:" + s);
				// The class matches each '}' character, so "a}b}}c" splits into "a", "b", "", "c".
				// The empty piece is skipped below, leaving three names.
				String[] ssid = s.split("[}}]");
				final List<String> names = new ArrayList<String>();
				// Reset per reply so an empty answer cannot leave a true value from an earlier
				// one.
				dataChangeFlag = false;
				for (int i = 0; i < ssid.length; i++) {
					if (!TextUtils.isEmpty(ssid[i])) {
						dataChangeFlag = true;
						names.add(ssid[i]);
						iLog.d(TAG, "receive tcp data:" + i + " " + ssid[i]);
					}
				}

				// The list is replaced even when empty, but the adapter is only told about it when
				// data arrived and the name list is the one showing.
				mHandler.post(new Runnable() {

					public void run() {
						ssidList.clear();
						ssidList.addAll(names);
						// isfirst false means the name list is hidden, so no refresh is requested.
						if (dataChangeFlag && isfirst) {
							ssidAdapter.notifyDataSetChanged();
						}
					}
				});
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Reads the saved Wi-Fi settings once, builds both lists with their adapters and click
	 * handlers, then shows the name list.
	 */
	public void initView() {
		// settings stays set for the rest of the activity; setTopicAndSetwifi reads and writes it.
		settings = CommonUtil.getSharedPreferences(context);
		String name = settings.getString("wifiname", "");
		String password = settings.getString("wifipassword", "");
		int security = settings.getInt("wifisecruity", -1);
		// A saved network counts only when name and password are non-empty and the cipher index is
		// not -1. That guarantees a valid ordinal later in WifiCipherType.values()[security].
		if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(password)
				&& security != -1) {
			isWifiAlreadySetup = true;
		} else {
			isWifiAlreadySetup = false;
		}
		paired_devices = (ListView) findViewById(R.id.paired_devices);
		// The list and adapter are created here, so getSSID must not run before initView.
		ssidList = new ArrayList<String>();
		ssidAdapter = new WifiListAdapter(ssidList, this);
		paired_devices.setAdapter(ssidAdapter);
		// Tapping a name opens a password dialog; position is final so the Ok handler can pass it
		// on.
		paired_devices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id) {
				LinearLayout LinearLayout1 = new LinearLayout(AddNewActivity.this.context);
				LinearLayout1.setBackgroundColor(0xFF000000);
				LinearLayout1.setGravity(Gravity.CENTER_HORIZONTAL);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.MATCH_PARENT);
				LinearLayout1.addView(getView(), params);
				View convertView = ((Activity) AddNewActivity.this.context).getLayoutInflater()
						.inflate(R.layout.password, null);
				final EditText passwordInput = (EditText) convertView
						.findViewById(R.id.inputText);
				final CheckBox wifiCheck = (CheckBox) convertView
						.findViewById(R.id.wifiCheck);
				// The box starts checked exactly when a saved network exists, and the password
				// field is hidden while it is checked.
				if (isWifiAlreadySetup) {
					wifiCheck.setChecked(true);
				} else {
					wifiCheck.setChecked(false);
				}
				boolean isUseDefault = wifiCheck.isChecked();
				
				if (isUseDefault) {
					passwordInput.setVisibility(View.GONE);
				} else {
					passwordInput.setVisibility(View.VISIBLE);
				}
				// Checking without saved settings is refused by unchecking again, which re-enters
				// this listener with isChecked false and shows the password field.
				wifiCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if(isChecked){
							if (isWifiAlreadySetup) {
								passwordInput.setVisibility(View.GONE);
								wifiCheck.setText(R.string.wifi_checked_true);
							} else {
								Toast.makeText(context, "No default wifi setting!", 
										Toast.LENGTH_LONG).show();
								wifiCheck.setChecked(false);
							}
						}else{
							passwordInput.setVisibility(View.VISIBLE);
							wifiCheck.setText(R.string.wifi_checked_false);
						}
						
					}
				});
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle("Password").setIcon(android.R.drawable.ic_dialog_info)
						.setView(convertView).setNegativeButton("Cancel", null);
				// Ok hands the row, field and box to setTopicAndSetwifi; Cancel just closes the
				// dialog.
				builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						setTopicAndSetwifi(position, passwordInput,wifiCheck);
					}
				});
				builder.show();

			}
		});
		// The second list shows the phone's saved networks, as filled by getAllNetWorkList.
		paired_wifis = (ListView) findViewById(R.id.paired_wifis);
		list = new ArrayList<WifiConfiguration>();
		wifiAdapter = new WifiAdapter(list, this);
		paired_wifis.setAdapter(wifiAdapter);
		paired_wifis.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The row index is passed straight to WifiAdmin, which decides which network it
				// means.
				boolean connected = mWifiAdmin.connectToDevice(position);
				if (connected) {
                    Toast.makeText(context, "connect success", Toast.LENGTH_LONG).show();
				} else {
                    Toast.makeText(context, "connect fail", Toast.LENGTH_LONG).show();
				}
			}
		});
		// The screen starts on the network-name list.
		firstInit(true);
		WindowManager manager = getWindow().getWindowManager();
		int height = manager.getDefaultDisplay().getHeight();
		int width = manager.getDefaultDisplay().getWidth();
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, height / 2);
		LinearLayout layout = (LinearLayout) findViewById(R.id.linear1);
	}

    /**
     * Runs the whole setup on a new thread. It sends settopic and waits for "settopic,OK", then
     * sends the password command. It then joins the phone to the same network and saves or clears
     * the stored credentials. Any exception, including a bad row index, ends in the connect-fail
     * toast.
     */
    public void setTopicAndSetwifi(final int position,final EditText passwordInput,final CheckBox wifiCheck) {
        new Thread() {
            public void run() {
            	try {
                        // Without a socket, the only effect is the toast asking to connect first.
                        if (out != null) {
                            // Each row is comma-separated and its first field is taken as the
                            // SSID; a row with no comma yields just the whole text.
                            String[] s = ssidList.get(position).split("[,]");

                            if (s != null && s.length > 0) {
                            	// Builds a numeric id from the current milliseconds and a random
                            	// value from 1000000 to 1999999.
                            	String sendCMD =
                                        String.valueOf(System
                                                .currentTimeMillis())
                                                + String.valueOf((int) (1000000 + Math
                                                        .random() * 1000000));
                                // Shorter ids are right-padded with zeros to 17 characters. Longer
                                // ones are cut to their first 18: a 13-digit time plus 7 random
                                // digits is 20 characters, trimmed to 18.
                                if (sendCMD.length() <= 17) {
                                    String zeros = "";
                                    for (int i = 0; i < 17 - sendCMD.length(); i++) {
                                        zeros += "0";
                                    }
                                    sendCMD += zeros;
                                } else {
                                    sendCMD = sendCMD.substring(0, 18);
                                } 
								String topicCommand = "settopic,"
		                                + sendCMD;
                                iLog.d("settopic:" + topicCommand + " "+System.currentTimeMillis());
                                out.write(topicCommand.getBytes());
								out.flush();

                                byte[] buffer = new byte[512 * 1024];
								int bytesRead = input.read(buffer);
								if (bytesRead > -1) {
									String sTopic = new String(buffer, 0, bytesRead);
									// Any reply other than exactly "settopic,OK" stops here
									// without sending the password, logs it and waits 30 ms.
									if ("settopic,OK".equals(sTopic)) {
										iLog.d("topicCommand equals" + topicCommand + " " + sTopic);
								String newPassWord;
								// With the box checked and a saved network present, the saved name
								// replaces the tapped one and the saved password is sent.
								if(wifiCheck.isChecked()&&isWifiAlreadySetup){
									s[0] = settings.getString("wifiname", "");
									newPassWord = settings.getString("wifipassword", "");
                                        } else {
                                            newPassWord = passwordInput.getText().toString();
                                        }
                                        // Example: network Home with password pw123 gives
                                        // "password,Home,pw123"; no reply is read for this
                                        // command.
                                        String passwordCommand =
                                                "password,"
                                                        + s[0] + ","
                                                        + newPassWord;
								out.write(passwordCommand.getBytes());
								out.flush();
                                        // The cipher type is guessed from the latest scan and
                                        // stays NOPASS when the network is not found.
                                        mWifiAdmin.startScan();
                                        List<ScanResult> scanResults = mWifiAdmin.getWifiList();
                                        WifiCipherType type = WifiCipherType.WIFICIPHER_NOPASS;
                                        if (scanResults != null && scanResults.size() > 0) {
                                            String tempSSID = s[0];
                                            for (int i = 0; i < scanResults.size(); i++) {
                                                iLog.d(
                                                        TAG,
                                                        "capabilities: " + tempSSID + " "
                                                                + scanResults.get(i).capabilities + " "
                                                                + scanResults.get(i).SSID);
                                                if (tempSSID.equals(scanResults.get(i).SSID)) {
                                                    iLog.d(TAG,
                                                            "capabilities: "
                                                                    + scanResults.get(i).capabilities);
                                                    String tempCap = scanResults.get(i).capabilities
                                                            .toLowerCase();
                                                    // Example: capabilities "[WPA2-PSK-CCMP][ESS]"
                                                    // lowercased contain both wpa and psk, so WPA_PSK is
                                                    // chosen; the first SSID match ends the loop.
                                                    if (tempCap.indexOf("wpa") > -1
                                                            && tempCap.indexOf("psk") > -1) {
                                                        type = WifiCipherType.WIFICIPHER_WPA_PSK;
                                                    } else if (tempCap.indexOf("wpa") > -1
                                                            && tempCap.indexOf("eap") > -1) {
                                                        type = WifiCipherType.WIFICIPHER_WPA_EAP;
                                                    } else if (tempCap.indexOf("wep") > -1) {
                                                        type = WifiCipherType.WIFICIPHER_WEP;
                                                    }
                                                    break;
                                                }
                                            }

                                        }

                                        boolean connected;
                                        // The default path reuses the saved cipher ordinal, which
                                        // the check in initView keeps at 0 or above. Otherwise the
                                        // scanned type and the typed password are used.
                                        if (wifiCheck.isChecked() && isWifiAlreadySetup) {
                                            String name = settings.getString("wifiname", "");
                                            String password = settings.getString("wifipassword", "");
                                            int security = settings.getInt("wifisecruity", -1);
                                            iLog.d("security:" + name + " "
                                                            + security + " "
                                                            + WifiCipherType.values()[security]);
                                            connected = mWifiAdmin.Connect(name,
                                                    password,
                                                    WifiCipherType.values()[security]);
                                        } else {
                                            iLog.d("security:" + s[0] + " "
                                                            + type);
                                            connected = mWifiAdmin.Connect(s[0],
                                                    passwordInput.getText().toString(),
                                                    type);
                                        }
									// Switches off the name list before the result is reported,
									// whichever way the connect went.
									firstInit(false);
										if (connected) {
											mHandler.post(new Runnable() {
												public void run() {
													Toast.makeText(context, "connect success",
															Toast.LENGTH_LONG).show();
                                            }
											});
                                        // Saves the SSID, password and scanned cipher ordinal,
                                        // making this network the default for the next tap.
                                        Editor editor = settings.edit();
                                        editor.putString("wifiname", s[0]);
                                        editor.putString("wifipassword", newPassWord);
                                        editor.putInt("wifisecruity",type.ordinal());
                                        editor.commit();
                                        isWifiAlreadySetup = true;
                                        // The progress dialog must be created on the main thread.
                                        // A separate thread waits 90 seconds, dismisses it, asks
                                        // WifiAdmin to send a package, and empties plugList.
                                        mHandler.post(new Runnable() {
                                        	public void run() {
                                            progressDialog = ProgressDialog
                                                            .show(context, "",
                                                                    "Waiting for plug connect to wifi",
                                                                    true);
                                                    progressDialog
                                                            .setCanceledOnTouchOutside(false);
                                                    new Thread() {
                                                        public void run() {
                                                            try {
                                                                Thread.sleep(90000);
                                                                progressDialog
                                                                        .dismiss();
                                                            } catch (InterruptedException e) {
                                                                e.printStackTrace();
                                                            }
                                                            mWifiAdmin.sendPackage();
                                                            plugList.clear();
                                                            mHandler.post(new Runnable() {

                                                                public void run() {
                                                                }
                                                            });
                                                        }
                                                    }.start();
									}
								});
										} else {
											// A failed join clears all three saved values and sets
											// the cipher back to -1, so initView will not offer a
											// default next time.
											isWifiAlreadySetup = false;
								Editor editor = settings.edit();
								editor.putString("wifiname", "");
								editor.putString("wifipassword", "");
								editor.putInt("wifisecruity", -1);
								editor.commit();
											mHandler.post(new Runnable() {
												public void run() {
													Toast.makeText(context, "connect fail",
													Toast.LENGTH_LONG).show();

												}
											});
								}
									} else {
										// The topic reply did not match, so nothing further is
										// sent for this tap.
										iLog.e("topicCommand not equals" + topicCommand + " " + sTopic);
										Thread.sleep(30);
							}
                                } else {
									iLog.e("topicCommand not equals" + topicCommand);
									Thread.sleep(30);
						}
                            }
                        } else {
							// Posted because this code runs on the worker thread.
							mHandler.post(new Runnable() {
								public void run() {
									Toast.makeText(context, "Please connect to the plug first.", Toast.LENGTH_LONG).show();
							}
							});
                	}
            } catch (Exception e) {
                            // The toast is posted to the main thread since this catch runs on the
                            // worker thread.
                            e.printStackTrace();
                            mHandler.post(new Runnable() {
                                public void run() {
                                    Toast.makeText(context, "connect fail", Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
        }.start();

    }

	/**
	 * Rebuilds list from the phone's saved Wi-Fi configurations after turning Wi-Fi on and
	 * starting a scan. Because it touches views directly, it must run on the main thread.
	 */
	public void getAllNetWorkList() {
		// Cleared first so a null configuration result leaves the list empty.
		list.clear();
		if (sb != null) {
			sb = new StringBuffer();
		}
		paired_wifis.setVisibility(View.VISIBLE);
		mWifiAdmin.openWifi();
		mWifiAdmin.startScan();
		List<WifiConfiguration> configurations = mWifiAdmin.getConfiguration();
		if (configurations != null) {
			for (int i = 0; i < configurations.size(); i++) {
				list.add(configurations.get(i));
			}
			// The adapter is only notified once the name list has been switched off.
			if (!isfirst) {
				iLog.d(TAG , "wifi data changed " + list.size());
                mHandler.post(new Runnable() {
                    public void run() {
                        wifiAdapter.notifyDataSetChanged();
                    }
                });
			}

		}
	}

	/**
	 * Loaded in initView; setTopicAndSetwifi reads it and rewrites the saved Wi-Fi values.
	 */
	SharedPreferences settings = null;
    /**
     * Created with the activity on the main thread, so every Runnable posted through it updates
     * views on that thread.
     */
    private Handler mHandler = new android.os.Handler();
    /**
     * Only ever cleared, at the end of the 90-second wait after a successful setup.
     */
    private List<PlugBean> plugList = new ArrayList<PlugBean>();
    Context context = null;
    ProgressDialog progressDialog;
	// register of broadcast receiver
	private BroadcastReceiver serverReceiverSerial = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A serial number received by broadcast follows the same registration path as the
			// dialog's Ok button, so an empty or missing extra sends nothing.
			if ("BROADCAST_KEY_SERIAL_NUMBER".equals(intent.getAction())) {
				String serialNumber = intent
						.getStringExtra("SOURCE_SERIAL_NO");
				inputSerialNumber(serialNumber);
			}
		}
	};


}
