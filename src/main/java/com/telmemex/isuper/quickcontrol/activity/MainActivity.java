/*
 * Runs the app's main screen: a navigation drawer swaps fragments into one container, and a custom
 * action bar gives a left icon that opens the drawer or goes back and a right icon that toggles
 * scene-list editing. On creation it starts one background thread that listens for UDP replies and
 * another that broadcasts an AES-encrypted discovery frame; each decoded reply records a gateway's
 * LAN IP in the shared ControllApp.controllBeanMap and stops the broadcast. After broadcasting
 * ends, the sender thread may push the AES key to gateways seen on the LAN, then sends a TCP
 * register or refresh to each gateway. Server replies come back through processServerMsg, which
 * routes them by command type and job id to the fragment it finds by tag. The flags destroyed and
 * isSending, plus udpCount, are shared between the UI thread and these threads.
 */
package com.telmemex.isuper.quickcontrol.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.telmemex.isuper.quickcontrol.ControllApp;
import com.telmemex.isuper.quickcontrol.R;
import com.telmemex.isuper.quickcontrol.activity.fragment.AboutFragment;
import com.telmemex.isuper.quickcontrol.activity.fragment.AppFunctionInductionFragment;
import com.telmemex.isuper.quickcontrol.activity.fragment.DeviceListFragment;
import com.telmemex.isuper.quickcontrol.activity.fragment.FirewareUpgradeFragment;
import com.telmemex.isuper.quickcontrol.activity.fragment.NavigationDrawerFragment;
import com.telmemex.isuper.quickcontrol.activity.fragment.OneKeySettingFragment;
import com.telmemex.isuper.quickcontrol.activity.fragment.ProblemsFeedbackFragment;
import com.telmemex.isuper.quickcontrol.activity.fragment.SceneListFragment;
import com.telmemex.isuper.quickcontrol.activity.fragment.SettingFragment;
import com.telmemex.isuper.quickcontrol.activity.fragment.TimeFragment;
import com.telmemex.isuper.quickcontrol.bean.ControllBean;
import com.telmemex.isuper.quickcontrol.util.CommonUtil;
import com.telmemex.isuper.quickcontrol.util.Constants;
import com.telmemex.isuper.quickcontrol.util.TcpManager;
import com.telmemex.isuper.quickcontrol.util.iLog;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity implements
		NavigationDrawerFragment.NavigationDrawerCallbacks {

	/**
	 * Fragment managing the behaviors, interactions and presentation of the
	 * navigation drawer.
	 */
	private NavigationDrawerFragment mNavigationDrawerFragment;

	/**
	 * Used to store the last screen title.
	 */
	private CharSequence mTitle;

	/**
	 * Drawer positions 0 to 7 select a case in onNavigationDrawerItemSelected, and
	 * onSectionAttached uses the same number as an index into the menuids string array to pick the
	 * title.
	 */
	public static final int FRAGMENT_INDEX_ONEKEY = 4;
	public static final int FRAGMENT_INDEX_INTRODUCTION = 5;
	public static final int FRAGMENT_INDEX_ABOUT = 6;
	public static final int FRAGMENT_INDEX_FAQ = 7;

	public static final int FRAGMENT_INDEX_DEVICELIST = 0; // 设备列表
	public static final int FRAGMENT_INDEX_SETTING = 1;// 设置
	public static final int FRAGMENT_INDEX_SCENELIST = 2; // 场景列表
	public static final int FRAGMENT_INDEX_DEVICEREGISTER = 3; // 设备注册

	/**
	 * Fragments are added under these tags so findFragmentByTag can find the live instance again,
	 * for example when processServerMsg routes a server reply.
	 */
	private static final String FRAGMENT_TAG_REMOTE_CONTROL = "FRAGMENT_TAG_REMOTE_CONTROL"; // 遥控
	private static final String FRAGMENT_TAG_DEVICELIST = "FRAGMENT_TAG_DEVICELIST";// 设备列表
	private static final String FRAGMENT_TAG_SETTING = "FRAGMENT_TAG_SETTING"; // 设置
	private static final String FRAGMENT_TAG_SCENELIST = "FRAGMENT_TAG_SCENELIST";// 场景列表

	/**
	 * These values are stored as the left icon's view tag; its click handler reads the tag to
	 * decide between toggling the drawer and going back.
	 */
	private static final String TAG_BACK = "TAG_BACK"; // 返回
	private static final String TAG_SWITCH = "TAG_SWITCH"; // switch
	private String TAG = "MainActivity";

	private Context mContext; // context

	/**
	 * Holds the running instance from onCreate until onDestroy, which resets it to null.
	 */
	public static MainActivity mainActivity = null;
	/**
	 * Time of the last Back press handled by exit(); a second press within 2000 ms quits the app.
	 */
	private long exitTime = 0; // exit out time
	/**
	 * The single registered listener; registerMyTouchListener replaces any earlier one.
	 */
	MyTouchListener listener = null;
	private TextView titleView; // title
	private ImageView leftIcon;
	private ImageView rightIcon;

	/**
	 * True until the right icon is first tapped, so that first tap always turns edit mode on,
	 * whatever menuEditFlag holds.
	 */
	private boolean isFirstIn = true;

	/**
	 * Titles from R.array.menuids; entry 2 is the scene list title that restorePreview compares
	 * against.
	 */
	String[] menuIds = null;
	private int currentPosition = 0;
	private boolean menuEditFlag = false;

	/**
	 * Volatile because the UI thread and the two UDP threads write and read these flags across
	 * threads.
	 */
	private volatile boolean destroyed = false;
	private volatile boolean isSending = false;
	/**
	 * The receive thread's socket, kept so onDestroy can close it and unblock a pending receive.
	 */
	private DatagramSocket udpSocket = null;
	private int udpCount = 0;

	private DrawerLayout drawerLayout = null;
	private View drawerView = null;
	/**
	 * Title saved by replaceCurrentFrament before it pushes a page; isStored is true while such a
	 * page is showing, so Back pops it instead of exiting.
	 */
	private String storedTitle = "";
	private boolean isStored = false;

	// fragments when active
	DeviceListFragment deviceListFragment; // 设备列表
	SettingFragment settingFragment; // 设置
	/**
	 * Cached fragment instances reused across drawer selections.
	 */
	SceneListFragment sceneListFragment; // 场景列表

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// mContext is the activity itself; the background threads use it for system services and
		// TcpManager.
		mContext = this;
		mainActivity = this;

		// The drawer fragment is declared in the layout, so it exists once setContentView has run.
		mNavigationDrawerFragment = (NavigationDrawerFragment) getFragmentManager()
				.findFragmentById(R.id.navigation_drawer);
		menuIds = mContext.getResources().getStringArray(R.array.menuids);

		mTitle = getTitle();
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawerView = findViewById(R.id.navigation_drawer);

		// Set up the drawer.
		setActionBarLayout(R.layout.actionbar);
		mNavigationDrawerFragment.setUp(drawerView, drawerLayout);
		// The listener is started before the broadcast so replies to the first discovery packets
		// can be received.
		startUDPReceive();
		// 发送UDP包
		sendBroadCastToGetIp();
		// Because this instance is non-null from here on, the scene-list case in
		// onNavigationDrawerItemSelected reuses it and never creates one with
		// FRAGMENT_INDEX_SCENELIST.
		sceneListFragment = SceneListFragment
				.newInstance(1);

		isStored = false;
	}

	/**
	 * Set up the custom actionBar
	 * 
	 * @param layoutId
	 */
	public void setActionBarLayout(int layoutId) {
		// If the theme gives no action bar, titleView, leftIcon and rightIcon stay null, which is
		// why several methods check titleView and rightIcon before using them.
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			// 不显示程序的图标
			actionBar.setDisplayShowHomeEnabled(false);
			// 把自定义视图是否显示.
			actionBar.setDisplayShowCustomEnabled(true);
			LayoutInflater inflator = (LayoutInflater) this
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View v = inflator.inflate(layoutId, null);
			ActionBar.LayoutParams layout = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
					ActionBar.LayoutParams.MATCH_PARENT);
			actionBar.setCustomView(v, layout);
			titleView = (TextView) v.findViewById(R.id.title);
			rightIcon = (ImageView) v.findViewById(R.id.rightIcon);
			rightIcon.setVisibility(View.VISIBLE);
			leftIcon = (ImageView) v.findViewById(R.id.leftIcon);
			setLeftIconType(TAG_SWITCH);
			// With tag TAG_SWITCH the icon opens or closes the drawer; any other tag means a
			// pushed page is showing, so it is popped through restorePreview.
			leftIcon.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					if (TAG_SWITCH.equals(leftIcon.getTag())) {
						if (mNavigationDrawerFragment.isDrawerOpen()) {
							drawerLayout.closeDrawer(drawerView);
						} else {
							drawerLayout.openDrawer(drawerView);
						}
					} else {
						restorePreview();
					}

				}
			});

			// Taps alternate, starting with edit on: tap 1 has isFirstIn set, so it shows the edit
			// icon, calls setListEdit(true) and leaves menuEditFlag false; tap 2 shows edit2,
			// calls setListEdit(false) and sets the flag true; tap 3 turns edit on again.
			rightIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (isFirstIn) {
						menuEditFlag = true;
					}
					if (menuEditFlag) {
						rightIcon.setImageResource(R.drawable.edit);
						if (sceneListFragment != null) {
							sceneListFragment.setListEdit(true);
						}
					} else {
						rightIcon.setImageResource(R.drawable.edit2);
						if (sceneListFragment != null) {
							sceneListFragment.setListEdit(false);
						}
					}
					menuEditFlag = !menuEditFlag;
					isFirstIn = false;
				}
			});

		}
	}

	/**
	 * Undoes replaceCurrentFrament: it pops the top back-stack entry, restores the saved title,
	 * shows the right icon again only when that title is the scene list's, and makes the left icon
	 * toggle the drawer again.
	 */
	private void restorePreview() {
		FragmentManager fragmentManager = getFragmentManager();
		fragmentManager.popBackStack();
		titleView.setText(storedTitle);
		if (storedTitle != null && storedTitle.equals(menuIds[2])) {
			rightIcon.setVisibility(View.VISIBLE);
		}
		setLeftIconType(TAG_SWITCH);
		isStored = false;
	}

	/**
	 * Any type other than the two tags leaves the icon unchanged.
	 */
	private void setLeftIconType(String type) {
		if (TAG_SWITCH.equals(type)) {
			leftIcon.setTag(TAG_SWITCH);
			leftIcon.setImageResource(R.drawable.device);
		} else if (TAG_BACK.equals(type)) {
			leftIcon.setTag(TAG_BACK);
			leftIcon.setImageResource(R.drawable.back);
		}

	}

	/**
	 * Runs on the broadcast thread after discovery. Gateways whose trans id is already set get a
	 * refresh; all others get a 1000 register that carries the formatted uuidTopic. Keys with
	 * other prefixes, and C or U keys whose fifth character is neither W nor G, get nothing.
	 */
	private void startTCPRegister() {

		iLog.d(TAG, "after udp broadcast ,to start tcp register");

		Iterator<Map.Entry<String, ControllBean>> iter = ControllApp.controllBeanMap
				.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, ControllBean> entry = iter.next();
			String key = entry.getKey();
			ControllBean val = entry.getValue();

			if (val.isTransIdSet()) {
				iLog.d(TAG, " TO REFRESH DEVICE");
				// The refresh job and command type follow the key: "ff" or a G in fifth place uses
				// 01/0002, while "fe" or a W uses 03/1007.
				if (key.startsWith("ff")) {
					TcpManager.getInstance(mContext).sendToServer("01", "0002",
							"00", "0000000000000000", null, val);
				} else if (key.startsWith("fe")) {
					TcpManager.getInstance(mContext).sendToServer("03", "1007",
							"00", "0000000000000000", null, val);
				} else if (key.startsWith("C") || key.startsWith("U")) {
					if (key.toCharArray()[4] == 'W') {
						iLog.d(TAG, "tcp refresh:4004");
						TcpManager.getInstance(mContext).sendToServer("03",
								"1007", "00", "0000000000000000", null, val);
					} else if (key.toCharArray()[4] == 'G') {
						iLog.d(TAG, "tcp refresh:5350");
						TcpManager.getInstance(mContext).sendToServer("01",
								"0002", "00", "0000000000000000", null, val);
					}

				}

				// Skips the register step below for gateways that were only refreshed.
				continue;
			}
			iLog.d(TAG, " TO REGISTER TCP");
			// Every recognised key gets the same 03/1000 register; the branches differ only in
			// their log text.
			if (key.startsWith("ff")) {
				TcpManager.getInstance(mContext).sendToServer("03", "1000",
						"00", "0000000000000000",
						CommonUtil.formatUUIDAddress(ControllApp.uuidTopic), val);
			} else if (key.startsWith("fe")) {
				TcpManager.getInstance(mContext).sendToServer("03", "1000",
						"00", "0000000000000000",
						CommonUtil.formatUUIDAddress(ControllApp.uuidTopic), val);
			} else if (key.startsWith("C") || key.startsWith("U")) {
				if (key.toCharArray()[4] == 'W') {
					iLog.d(TAG, "tcp rgister:4004");
					TcpManager.getInstance(mContext).sendToServer("03", "1000",
							"00", "0000000000000000",
							CommonUtil.formatUUIDAddress(ControllApp.uuidTopic), val);
				} else if (key.toCharArray()[4] == 'G') {
					iLog.d(TAG, "tcp rgister:5350");
					TcpManager.getInstance(mContext).sendToServer("03", "1000",
							"00", "0000000000000000",
							CommonUtil.formatUUIDAddress(ControllApp.uuidTopic), val);
				}

			}
		}

	}

	/**
	 * The socket is created unbound so setReuseAddress can be set before bind, which Java only
	 * honours when it is set before binding. setBroadcast lets it take broadcast traffic.
	 */
	private void startUDPReceive() {
		// 建立UDP receive数据包
		new Thread() {
			@Override
			public void run() {
				DatagramSocket socket = null;
				if (socket == null) {
					try {
						socket = new DatagramSocket(null);
						socket.setReuseAddress(true);
						socket.setBroadcast(true);
						InetSocketAddress socketAddr = new InetSocketAddress(
								Constants.UDP_RECV_PORT);
						socket.bind(socketAddr);
						udpSocket = socket;
					} catch (SocketException e) {
						e.printStackTrace();
						// If binding fails the thread ends, and no discovery replies are processed
						// for this activity.
						return;
					}
				}

				// When onDestroy sets destroyed and closes the socket, receive throws, the catch
				// logs it, and this check then ends the loop.
				while (!destroyed) {
					try {
						// 建立一个byte数组用以接收UDP包
						byte[] data = new byte[4096];
						// 建立一个空的DatagramPacket对象
						DatagramPacket packet = new DatagramPacket(data,
								data.length);
						iLog.d(TAG, "WAITTING  UDP RETURN");
						// 通过socket，将服务端的返回信息存储到DatagramPacket中
						socket.receive(packet);
						iLog.d(TAG, "HAVE RECEIVED UDP RETURN");
						String result = new String(packet.getData(),
								packet.getOffset(), packet.getLength());
						iLog.d(TAG, "udp result:" + result);

						if (!TextUtils.isEmpty(result)) {
							// Copies exactly the received length out of the 4096-byte buffer,
							// because the decoder is given results.length as the input size.
							byte[] results = new byte[packet.getLength()];
							byte[] temp = packet.getData();
							for (int i = 0; i < packet.getLength(); i++) {
								results[i] = temp[i];
							}

							// TcpManager's key is used by default. When key synchronisation is
							// enabled, a fixed key is built instead from a hex constant, each byte
							// taken modulo 32, in a zero-filled 32-byte array; the sender thread
							// builds the same key, so both ends match.
							byte[] realkey = TcpManager.getAesKey();
							if (ControllApp.isEnableSynchronizeKey) {
								byte[] keys = CommonUtil.hexStringToByte("3031323334353637383930313233343536373839303132333435363738393132");
								realkey = new byte[32];
								for (int i = 0; i < realkey.length; i++) {
									realkey[i] = 0;
								}
								for (int i = 0; i < keys.length; i++) {
									realkey[i] = (byte) (keys[i] % 32);
								}
							}

							// Decryption is tried only with a 32-byte key; any other packet is
							// dropped without notice.
							if (realkey != null && realkey.length == 32) {
								byte[] realMsg = ControllApp.helloJNI
										.aesDecodeByte(results, realkey,
												results.length, realkey.length);
								if (realMsg != null) {

									String hexString = CommonUtil.bytesToHexString(
											realMsg, realMsg.length);
									// Each byte becomes two hex characters, so the first 24 bytes
									// and the last byte are cut off before the rest is decoded to
									// text. For example, a 30-byte message gives 60 hex
									// characters, and substring(48, 58) keeps the 5 payload bytes.
									String resultStr = CommonUtil.decodeHexToString(hexString
											.substring(48,
													hexString.length() - 2));
									String gatewayIp = "";
									String gatewayID = "";
									// The payload is read as "ip,id"; with no comma, or a comma at
									// position 0, both stay empty and the gateway map is left
									// alone.
									if (resultStr.indexOf(",") > 0) {
										gatewayIp = resultStr.split(",")[0];
										gatewayID = resultStr.split(",")[1];
									}

									iLog.d(TAG,
											"loop:receive data 3:" + hexString
													+ " json:" + resultStr
													+ " gatewayID:" + gatewayID
													+ "gatewayIp:" + gatewayIp);

									boolean isExists = false;
									if (!TextUtils.isEmpty(gatewayIp)) {

										// Every entry whose id matches is updated, with no early
										// break; if none matches, a new entry keyed by the gateway
										// id is added.
										Iterator<Map.Entry<String, ControllBean>> iter = ControllApp.controllBeanMap
												.entrySet().iterator();
										while (iter.hasNext()) {
											Map.Entry<String, ControllBean> entry = iter
													.next();
											String key = entry.getKey();
											ControllBean val = entry
													.getValue();
											if (val.getId().equals(gatewayID)) {
												val.setIp(gatewayIp);
												val.setWifiDirect(true);// 是否在同一个局域网
												val.setSsid(ControllApp.wifiAdmin
														.getSSID());
												isExists = true;
											}
										}
										if (!isExists) {
											ControllBean val = new ControllBean();
											val.setId(gatewayID);
											val.setIp(gatewayIp);
											val.setWifiDirect(true);// 是否在同一个局域网
											val.setSsid(ControllApp.wifiAdmin
													.getSSID());
											ControllApp.controllBeanMap.put(
													gatewayID, val);
										}

										// After a valid reply, receivers of BROADCAST_KEY_DEVICE
										// are told, and clearing isSending makes the sender loop
										// stop on its next check.
										Intent intent = new Intent(
												"BROADCAST_KEY_DEVICE");
										sendBroadcast(intent);
										udpCount = 0;
										isSending = false;
									}
								}

							}
						}

					} catch (Exception e) {
						// Errors are only logged so one bad packet does not end the listener.
						iLog.e("loop:receive data error");
						e.printStackTrace();
					}
				}
				socket.close();

			}
		}.start();

	}

	/**
	 * 左侧导航切换：设备列表、设置、场景列表、设备注册、一键配置、应用功能、关于、问题与反馈
	 */
	@Override
	public void onNavigationDrawerItemSelected(int position) {
		// The position is kept for onSaveInstanceState; the right icon is hidden here and
		// onSectionAttached shows it again only for the scene list.
		currentPosition = position;
		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();

		transaction.setCustomAnimations(R.anim.fragment_slide_right_enter,
				R.anim.fragment_slide_left_exit);

		iLog.d(TAG, "position:" + position);
		if (rightIcon != null) {
			rightIcon.setVisibility(View.GONE);
		}
		switch (position) {
		case FRAGMENT_INDEX_DEVICELIST: // 设备列表
			Fragment deviceFragment = null;
			if (deviceListFragment == null) {
				deviceListFragment = DeviceListFragment
						.newInstance(FRAGMENT_INDEX_DEVICELIST);
			}

			// A device list already registered under its tag takes precedence over the cached
			// field.
			deviceFragment = fragmentManager
					.findFragmentByTag(FRAGMENT_TAG_DEVICELIST);
			if (deviceFragment == null) {
				transaction.replace(R.id.container, deviceListFragment,
						FRAGMENT_TAG_DEVICELIST);

			} else {
				transaction.replace(R.id.container, deviceFragment,
						FRAGMENT_TAG_DEVICELIST);
			}

			break;

		case FRAGMENT_INDEX_SETTING: // 设置列表
			// A new settings fragment is built on each selection, so it holds no state from an
			// earlier visit.
			transaction.replace(R.id.container, SettingFragment
					.newInstance(FRAGMENT_INDEX_SETTING), FRAGMENT_TAG_SETTING);
			break;

		case FRAGMENT_INDEX_SCENELIST: // 场景列表
			if (sceneListFragment == null) {
				sceneListFragment = SceneListFragment
						.newInstance(FRAGMENT_INDEX_SCENELIST);
			}
			transaction.replace(R.id.container, sceneListFragment);

			break;

		case FRAGMENT_INDEX_DEVICEREGISTER: // 设备注册
			// An empty transaction is committed, and the method returns before onSectionAttached,
			// so the container and title stay as they were while the scan screen opens.
			transaction.commit();
			Intent intent = new Intent(ControllApp.context, CaptureActivity.class);
			intent.putExtra("CAPTURE_TYPE", 1);
			// The activity is started from the application context, which needs
			// FLAG_ACTIVITY_NEW_TASK.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ControllApp.context.startActivity(intent);
			return;
		case FRAGMENT_INDEX_ONEKEY:// 一键配置
			transaction.replace(R.id.container,
					OneKeySettingFragment.newInstance(FRAGMENT_INDEX_ONEKEY));
			break;
		case FRAGMENT_INDEX_INTRODUCTION:// 应用功能
			transaction
					.replace(R.id.container, AppFunctionInductionFragment
							.newInstance(FRAGMENT_INDEX_INTRODUCTION));
			break;

		case FRAGMENT_INDEX_ABOUT:// 关于
			transaction.replace(R.id.container,
					AboutFragment.newInstance(FRAGMENT_INDEX_ABOUT));
			break;

		case FRAGMENT_INDEX_FAQ:// 问题与反馈
			transaction.replace(R.id.container, ProblemsFeedbackFragment
					.newInstance(FRAGMENT_INDEX_FAQ));
			break;

		default:
			// Positions outside 0 to 7 show a placeholder, whose onAttach also reports the number
			// to onSectionAttached.
			Fragment fragment = PlaceholderFragment.newInstance(position);
			transaction.replace(R.id.container, fragment);
			break;
		}
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		transaction.commit();

		// Sets the title and right-icon visibility for the chosen position.
		onSectionAttached(position);
	}

	public String getCurrentTitle() {
		return titleView != null ? titleView.getText().toString() : "";
	}

	public void setCurrentTitle(String title) {
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * The title is also used as the fragment tag and back-stack name; processServerMsg finds the
	 * timer and firmware pages by their title strings, so those pages must be pushed with exactly
	 * those titles. An existing fragment with that tag is reused in place of the one passed in.
	 * With a null fragment, only the title changes, but the old title is still saved and isStored
	 * set.
	 */
	public void replaceCurrentFrament(Fragment fragment, String title) {
		storedTitle = getCurrentTitle();
		isStored = true;

		if (fragment != null) {
			FragmentManager fragmentManager = getFragmentManager();

			Fragment findFragment = fragmentManager.findFragmentByTag(title);

			FragmentTransaction transaction = fragmentManager
					.beginTransaction();
			transaction.setCustomAnimations(R.anim.fragment_slide_right_enter,
					R.anim.fragment_slide_left_exit);
			if (findFragment != null) {
				transaction.replace(R.id.container, findFragment, title);
			} else {
				transaction.replace(R.id.container, fragment, title);
			}
			transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			transaction.addToBackStack(title);
			transaction.commit();
			setLeftIconType(TAG_BACK);
			rightIcon.setVisibility(View.GONE);
		}

		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * 保存当前选中的导航位置，在重建Activity时由onRestoreInstanceState恢复。
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// A failing super call is only logged so the position below is still saved.
		try {
			super.onSaveInstanceState(outState);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (outState != null) {
			outState.putInt("currentPosition", currentPosition);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		if (savedInstanceState != null) {
			// The default of -1 means no position was saved.
			int position = savedInstanceState.getInt("currentPosition", -1);
			if (position != -1) {
				iLog.d(TAG, "onRestoreInstanceState:" + position);
				// Rebuilds the page that was showing before the activity was recreated.
				onNavigationDrawerItemSelected(position);

				// When the gateway map is empty and the stored login flag is true, the login is
				// run again to refill it.
				if (ControllApp.controllBeanMap.isEmpty()) {
					SharedPreferences sp = CommonUtil
							.getSharedPreferences(mContext);
					boolean isLogin = sp.getBoolean(
							"PREFS_KEY_ISLOGIN", false);
					if (isLogin) {
						StartupActivity.login(mContext);
					}
				}

			}
		}
	}

	/**
	 * Numbers below menuIds.length index the menu titles; larger ones are checked against the
	 * scene edit, scene add and timer ids, and any other leaves mTitle unchanged. Negative numbers
	 * only log.
	 */
	public void onSectionAttached(int number) {
		// menuIds is loaded again from the application context if it is still null here.
		if (null == menuIds && ControllApp.context != null) {
			menuIds = ControllApp.context.getResources().getStringArray(
					R.array.menuids);
		}
		if (menuIds != null && number >= 0) {
			if (number >= menuIds.length)// 标题不在menuIds里面 场景编辑，添加，时序的title
											// 导航栏的方法无效要特殊处理
			{
				switch (number) {
				case Constants.MENU_ID_SCENEEDIT:
					mTitle = ControllApp.context
							.getString(R.string.sceneedittitle);
					break;
				case Constants.MENU_ID_SCENEADD:
					mTitle = ControllApp.context
							.getString(R.string.sceneaddtitle);
					break;
				case Constants.MENU_ID_TIME:
					mTitle = ControllApp.context.getString(R.string.timetitle);
					break;
				default:
					break;
				}

			} else {
				mTitle = menuIds[number];
			}

			iLog.d(TAG, "onSectionAttached:" + number + " " + mTitle);
			if (titleView != null) {
				titleView.setText(mTitle);
			}

			if (FRAGMENT_INDEX_SCENELIST == number) {
				if (rightIcon != null) {
					rightIcon.setVisibility(View.VISIBLE);
				}

			} else {
				if (rightIcon != null) {
					// INVISIBLE keeps the icon's space in the bar, unlike the GONE set in
					// onNavigationDrawerItemSelected.
					rightIcon.setVisibility(View.INVISIBLE);
				}
			}
		} else {
			iLog.d(TAG, "menuIds:" + menuIds + " number:" + number);
		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The listener sees every touch before normal dispatch; its result is ignored, so it can
		// watch but not consume events.
		if (listener != null) {
			listener.onTouchEvent(ev);
		}
		return super.dispatchTouchEvent(ev);
	}

	public void registerMyTouchListener(MyTouchListener listener) {
		this.listener = listener;
	}

	public interface MyTouchListener {
		public void onTouchEvent(MotionEvent event);
	}

	/**
	 * A placeholder fragment containing a simple view.
	 */
	public static class PlaceholderFragment extends Fragment {
		/**
		 * The fragment argument representing the section number for a fragment.
		 */
		private static final String ARG_SECTION_NUMBER = "section_number";

		/**
		 * Returns a new instance of this fragment for the given section number.
		 */
		public static PlaceholderFragment newInstance(int sectionNumber) {
			// The section number is kept in the fragment arguments, which the framework keeps when
			// it recreates the fragment.
			PlaceholderFragment fragment = new PlaceholderFragment();
			Bundle args = new Bundle();
			args.putInt(ARG_SECTION_NUMBER, sectionNumber);
			fragment.setArguments(args);
			return fragment;
		}

		public PlaceholderFragment() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_main, container,
					false);
			TextView textView = (TextView) rootView
					.findViewById(R.id.section_label);
			// Shows the section number as the page text.
			textView.setText(Integer.toString(getArguments().getInt(
					ARG_SECTION_NUMBER)));
			return rootView;
		}

		@Override
		public void onAttach(Activity activity) {
			// Reports the number to the host for the title; this cast assumes the host is a
			// MainActivity.
			super.onAttach(activity);
			((MainActivity) activity).onSectionAttached(getArguments().getInt(
					ARG_SECTION_NUMBER));
		}
	}

	/**
	 * Routes by cmdType first, then by jobId; each target fragment is found by tag and cast to its
	 * class, so a reply is dropped when that page is not showing. The "0000" login reply at the
	 * end is handled whatever the cmdType.
	 */
	@Override
	public void processServerMsg(String jobId, String data, String cmdType) {
		iLog.d(TAG, "MainActivity data:" + data);
		if (cmdType.equals("03")) {

			// Any 03 job id starting with 0004 to 0007 refreshes the timer page.
			if (jobId.startsWith("0005") || jobId.startsWith("0006")
					|| jobId.startsWith("0004")||jobId.startsWith("0007")) {
				FragmentManager fragmentManager = getFragmentManager();
				Fragment fragment = fragmentManager.findFragmentByTag(mContext
						.getString(R.string.timetitle));
				if (fragment != null) {
					((TimeFragment) fragment).refreshData(data);
				}

			} else if ("3004".equals(jobId)) {
				FragmentManager fragmentManager = getFragmentManager();
				Fragment fragment = fragmentManager.findFragmentByTag(mContext
						.getString(R.string.timetitle));
				if (fragment != null) {
					iLog.d(TAG, "CALL TimeFragemnt.refreshTimer");
					((TimeFragment) fragment).refreshTimerList(data);
				}

			} else if ("1005".equals(jobId)) { // 版本信息
				// 获取版本信息
				FragmentManager fragmentManager = getFragmentManager();
				Fragment fragment = fragmentManager.findFragmentByTag(mContext
						.getString(R.string.firewaretitle));
				if (fragment != null) {
					iLog.d(TAG, "CALL FirewareUpgradeFragment.refreshVersion");
					((FirewareUpgradeFragment) fragment).refreshVersion(jobId,
							data);
				}
			} else if ("1004".equals(jobId)) {
				// 升级的返回
				FragmentManager fragmentManager = getFragmentManager();
				Fragment fragment = fragmentManager.findFragmentByTag(mContext
						.getString(R.string.firewaretitle));
				if (fragment != null) {
					iLog.d(TAG, "CALL FirewareUpgradeFragment.updateVersion");
					((FirewareUpgradeFragment) fragment).updateVersion(data);
				}
			}
		} else if (cmdType.equals("01")) {

			if ("0002".equals(jobId)) {
				iLog.d(TAG, "jobId:" + jobId + " " + data + " "
						+ deviceListFragment);
				Fragment fragment = getFragmentManager().findFragmentByTag(
						FRAGMENT_TAG_DEVICELIST);
				if (fragment != null) {
					((DeviceListFragment) fragment).refreshDone();
				}

			}
			// A separate if rather than else-if, so each 01 job id is checked against every group.
			if ("0005".equals(jobId) || "0006".equals(jobId)
					|| "0001".equals(jobId)) {
				Fragment fragment = getFragmentManager().findFragmentByTag(
						FRAGMENT_TAG_SETTING);
				if (fragment != null) {
					((SettingFragment) fragment).refreshSettingReturnInfo(
							jobId, data);
				}
			}
			if ("0100".equals(jobId)) {
				// The remote control result is shown as success only when data is exactly "01".
				if (data.equals("01")) {
					Toast.makeText(mContext, mContext.getResources().getString(R.string.remote_control_return_success),Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(mContext, mContext.getResources().getString(R.string.remote_control_return_fail),Toast.LENGTH_SHORT).show();
				}
			}

		} else if ("02".equals(cmdType)) { // 获取设备状态
			if ("0006".equals(jobId)) {
				iLog.d(TAG, "device return status:" + data);
				Fragment fragment = getFragmentManager().findFragmentByTag(
						FRAGMENT_TAG_DEVICELIST);
				if (fragment != null) {
					((DeviceListFragment) fragment).refreshDeviceStatus(data);
				}
			}
		} else if ("0009".equals(jobId) || "0008".equals(jobId)
				|| "0016".equals(jobId) || "0015".equals(jobId)) {
			Fragment fragment = getFragmentManager().findFragmentByTag(
					FRAGMENT_TAG_SETTING);
			if (fragment != null) {
				((SettingFragment) fragment).refreshSettingReturnInfo(jobId,
						data);
			}
		}

		if ("0000".equals(jobId)) {
			try {
				JSONObject jsonObject = new JSONObject(data);
				iLog.d(TAG, "CONTROLBEAN received");
				String aeskey = jsonObject.optString("aeskey");
				// An empty aeskey means the login failed, and nothing is stored.
				if (TextUtils.isEmpty(aeskey)) {
					// 登录失败
					iLog.d("login failed");
				} else {

					// On success the gateways are rebuilt from the reply, discovery runs again to
					// find their LAN IPs, and the login flag is saved for onRestoreInstanceState.
					StartupActivity.processControlBean(aeskey, jsonObject);
					sendBroadCastToGetIp();
					SharedPreferences sp = CommonUtil
							.getSharedPreferences(mContext);
					sp.edit()
							.putBoolean("PREFS_KEY_ISLOGIN", true).commit();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Setting destroyed before closing the socket makes the receive loop end instead of
		// waiting again.
		this.destroyed = true;
		if (udpSocket != null) {
			udpSocket.close();
		}
		mainActivity = null;
	}

	/**
	 * 监听back事件和search事件
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Back and Search are consumed here by returning true; other keys go to the default
		// handling.
		boolean result = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_SEARCH:

			break;
		case KeyEvent.KEYCODE_BACK:
			iLog.d(TAG, "exitTime:" + exitTime + " isStored:" + isStored);
			// While a pushed page is showing, Back pops it rather than counting toward the
			// double-press exit.
			if (isStored) {
				restorePreview();
			} else {
				exit();
			}

			break;
		default:
			result = super.onKeyUp(keyCode, event);
			break;
		}
		return result;
	}

	/**
	 * app 退出
	 */
	public void exit() {
		// For example, with exitTime 0, a press at 10000 ms shows the toast and sets exitTime to
		// 10000; a press at 11500 ms is 1500 ms later, within 2000, so the app exits.
		if ((System.currentTimeMillis() - exitTime) > 2000) {
			Toast.makeText(getApplicationContext(),
					getString(R.string.exit_after_two_click),
					Toast.LENGTH_SHORT).show();

			iLog.d(TAG, "exitTime exit toast");

		} else {
			ControllApp.getInstance().exit();

			System.exit(0);

			iLog.d(TAG, "exitTime exit");
		}
		exitTime = System.currentTimeMillis();
	}


	/**
	 * 发送UDP包去获取网关ip地址
	 */
	public synchronized void sendBroadCastToGetIp() {

		if (!isSending) {
			isSending = true;
			udpCount = 0;
			new Thread() {
				@Override
				public void run() {

					WifiManager manager = (WifiManager) mContext
							.getSystemService(Context.WIFI_SERVICE);
					// The Wi-Fi multicast lock is held while sending so broadcast replies can get
					// through; it is released once sending stops.
					WifiManager.MulticastLock ml = manager
							.createMulticastLock("multicastLock test");
					ml.setReferenceCounted(true);
					ml.acquire();
					iLog.d(TAG, "send package");

					String discoveryHex = "DEADBEEF00150100000100000310030100000000000000009A";
					byte[] discoveryFrame = CommonUtil.hexStringToByte(discoveryHex);
					byte[] realkey = TcpManager.getAesKey();

					if (ControllApp.isEnableSynchronizeKey) {
						byte[] keys = CommonUtil
								.hexStringToByte("3031323334353637383930313233343536373839303132333435363738393132");
						realkey = new byte[32];
						for (int i = 0; i < realkey.length; i++) {
							realkey[i] = 0;
						}
						for (int i = 0; i < keys.length; i++) {
							realkey[i] = (byte) (keys[i] % 32);
						}
					}

					if (realkey != null) {
						// The frame is encrypted once and the same bytes are resent. If no key is
						// available, nothing is sent, but key sync and the TCP step below still
						// run.
						byte[] realByte = ControllApp.helloJNI.aesEncodeByte(
								discoveryFrame, realkey, discoveryFrame.length,
								realkey.length);
						while (isSending) {

							// A packet goes out every 200 ms while udpCount is 0 to 10, so at most
							// 11 packets over about 2.2 s unless a reply clears isSending first.
							if (!isSending || udpCount > 10) {
								iLog.d(TAG, "wait 1s ,not to send package");
								udpCount = 0;
								break;
							}
							ControllApp.wifiAdmin.sendUDPMessage(realByte);
							udpCount++;
							try {
								Thread.sleep(200);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}

					isSending = false;
					ml.release();

					// synchronizeSecretKey is called up to 6 times (synCount 0 to 5), 10 ms apart,
					// until ControllApp.isSynchronizeKey turns true. The first call clears
					// wifiDirect on every entry, so later calls send nothing unless it is set
					// again.
					if (ControllApp.isEnableSynchronizeKey) {
						int synCount = 0;
						while (!ControllApp.isSynchronizeKey
								&& synCount <= 5) {
							iLog.d(TAG, "isSynchronizeKey:"
									+ ControllApp.isSynchronizeKey);
							synchronizeSecretKey();
							try {
								Thread.sleep(10);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							synCount++;
							iLog.d(TAG, "synCount:" + synCount);
						}
					}

					// Registration runs after discovery, and after key sync when that is enabled,
					// so gateways found on the LAN have their IP set first.
					startTCPRegister();

				}
			}.start();
		}
	}

	/**
	 * 停止发送udp包
	 */
	public void stopToSendUDP() {
		// The sender loop sees the cleared flag on its next pass and stops.
		isSending = false;
		udpCount = 0;
	}

	/**
	 * to synchronize the secret key when need
	 */
	private void synchronizeSecretKey() {
		iLog.d(TAG, "after udp broadcast ,to synchronize secret key");
		// The key is sent as the hex form of AES_KEY's bytes in the platform default charset.
		byte[] keyBytes = ControllApp.AES_KEY.getBytes();
		String payload = CommonUtil.bytesToHexString(keyBytes, keyBytes.length);
		iLog.d(TAG, "controll bean size:" + ControllApp.controllBeanMap.size());
		Iterator<Map.Entry<String, ControllBean>> iter = ControllApp.controllBeanMap
				.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, ControllBean> entry = iter.next();
			String key = entry.getKey();
			ControllBean val = entry.getValue();
			iLog.d(TAG, "val.ip:" + val.getIp());
			// Only gateways marked as found on the LAN receive the key, with trans id "00"; the
			// command type follows the same prefix rules as the refresh in startTCPRegister.
			if (val.isWifiDirect()) {
				val.setTransId("00");
				if (key.startsWith("ff")) { // IGEUS
					TcpManager.getInstance(mContext).sendToServer("01", "0200",
							"00", "0000000000000000", payload, val);
				} else if (key.startsWith("fe")) {// TCP
					TcpManager.getInstance(mContext).sendToServer("03", "0200",
							"00", "0000000000000000", payload, val);
				} else if (key.startsWith("C") || key.startsWith("U")) {
					if (key.toCharArray()[4] == 'W') {
						iLog.d(TAG, "synchronize key to :4004");
						TcpManager.getInstance(mContext).sendToServer("03",
								"0200", "00", "0000000000000000", payload, val);
					} else if (key.toCharArray()[4] == 'G') {
						iLog.d(TAG, "synchronize key to:5350");
						TcpManager.getInstance(mContext).sendToServer("01",
								"0200", "00", "0000000000000000", payload, val);
					}
				}

			}
			// Every entry, sent to or not, leaves here marked not direct and with its trans id
			// cleared.
			val.setWifiDirect(false);
			val.setTransIdFalse();

		}

	}

	/**
	 * get phone screen's width and height
	 */
	public void getPhoneSceeenDetail() {
		// Only logs the screen size and density; nothing is returned or stored.
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);

		int width = metric.widthPixels; // 屏幕宽度（像素）
		int height = metric.heightPixels; // 屏幕高度（像素）
		float density = metric.density; // 屏幕密度（0.75 / 1.0 / 1.5）
		int dnesityDpi = metric.densityDpi; // 屏幕密度DPI（120 / 160 / 240）
		iLog.d(TAG, "screen width:" + width + ",height:" + height + ",density:"
				+ density + ",dnesityDpi:" + dnesityDpi);

	}

}
