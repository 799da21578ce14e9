/*
 * Shows plug devices as an expandable list, where each group bean is a device type and its
 * children come from getPlugList(), and each row has an on/off switch. Pressing a group switch
 * sets the group and all of its children to the new state and sends one command. Pressing a child
 * switch in useageType 0 sends a command and shows a waiting dialog. It also records which child
 * and group were pressed, so a later call to refreshDeviceStatus can apply the reply and recompute
 * the group's state. In any other usage type, a child press changes the beans locally and sends
 * nothing. Taps on a child's name or get-in view go to the registered OnClickListener.
 */
package com.telmemex.isuper.quickcontrol.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.telmemex.isuper.quickcontrol.ControllApp;
import com.telmemex.isuper.quickcontrol.R;
import com.telmemex.isuper.quickcontrol.bean.ControllBean;
import com.telmemex.isuper.quickcontrol.bean.PlugBean;
import com.telmemex.isuper.quickcontrol.util.CommonUtil;
import com.telmemex.isuper.quickcontrol.util.Constants;
import com.telmemex.isuper.quickcontrol.util.TcpManager;
import com.telmemex.isuper.quickcontrol.util.iLog;
import com.telmemex.isuper.quickcontrol.view.WaittingDialog;

import java.util.List;

public class DeviceListAdapter extends BaseExpandableListAdapter {

	private static final String TAG = "DeviceListAdapter";
	private OnClickListener onClickListener;
	/**
	 * When true, sendONOFFMsg only logs, so switch presses change the beans without sending any
	 * command.
	 */
	private boolean isChildConfirm = false;
	/**
	 * devicePosition, deviceGroupPostion, deviceGroupStatus and device_list are captured when a child
	 * switch is pressed in useageType 0, so refreshDeviceStatus knows which bean the reply belongs to.
	 */
	private int devicePosition = 0;
	private int deviceGroupPostion = 0;
	/**
	 * Group status read at the moment of the press; refreshDeviceStatus compares the recomputed
	 * group status with it and redraws a second time only when they differ.
	 */
	private int deviceGroupStatus = 0;
	/**
	 * 0 means child presses go to the device and wait for a reply with the get-in view shown; any
	 * other value toggles the bean locally and hides the get-in view.
	 */
	private int useageType = 0;
	/**
	 * The pressed child's group list, which refreshDeviceStatus indexes with devicePosition; null
	 * after a group switch, whose reply changes no single child.
	 */
	private List<PlugBean> device_list;
	/**
	 * Created with no looper argument, so it posts to the thread that built the adapter; it runs
	 * the 10-second dialog timeouts.
	 */
	Handler mHandler = new Handler();
	/**
	 * Reset to false on each child press and set to true when refreshDeviceStatus closes a waiting
	 * dialog.
	 */
	private boolean isReturned = false;
	/**
	 * Dialog of the pending press, or null; the reply or the timeout, whichever comes first,
	 * dismisses and nulls it, so the later one skips the dismiss.
	 */
	private WaittingDialog waittingDialog;

	/**
	 * Views of one group row, stored in the row's tag so a recycled row skips the findViewById
	 * lookups.
	 */
	class GroupHolder {
		public TextView name;
		public ImageView img;
		public TextView count;
		public ImageView indicator;
		public CheckBox status;
		public View clickView;
	}

	class ItemHolder {
		public TextView name;
		public CheckBox status;
		public CheckBox confirm;
		public ImageView img;
		public View getIn;
	}

	/**
	 * The caller's list itself, not a copy; statuses and names are changed in place on these
	 * beans.
	 */
	private List<PlugBean> group_list;

	private LayoutInflater layoutInflater;

	private Context context;
	/**
	 * Must be set before a group row's click view is tapped, since that handler expands and
	 * collapses groups through it.
	 */
	private ExpandableListView expandableListView;

	public DeviceListAdapter(Context context, List<PlugBean> all_list, boolean isChildConfirm, int useageType) {
		this.context = context;
		this.group_list = all_list;
		this.isChildConfirm = isChildConfirm;
		this.useageType = useageType;
		layoutInflater = LayoutInflater.from(context);
	}

	public ExpandableListView getExpandableListView() {
		return expandableListView;
	}

	public void setExpandableListView(ExpandableListView expandableListView) {
		this.expandableListView = expandableListView;
	}

	@Override
	public int getGroupCount() {
		return this.group_list.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return this.group_list.get(groupPosition).getPlugList().size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return this.group_list.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return this.group_list.get(groupPosition).getPlugList().get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids are positions, so child ids repeat across groups: child 0 of every group has id 0.
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getGroupView(final int groupPosition, final boolean isExpanded,
	                         View convertView, ViewGroup parent) {
		final GroupHolder groupHolder;
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.devicelist_group, null);
			groupHolder = new GroupHolder();
			groupHolder.name = (TextView) convertView.findViewById(R.id.name);
			groupHolder.img = (ImageView) convertView.findViewById(R.id.img);
			groupHolder.count = (TextView) convertView.findViewById(R.id.count);
			groupHolder.indicator = (ImageView) convertView.findViewById(R.id.indicator);
			groupHolder.status = (CheckBox) convertView.findViewById(R.id.status);
			groupHolder.clickView = convertView.findViewById(R.id.clickView);
			convertView.setTag(groupHolder);
		} else {
			groupHolder = (GroupHolder) convertView.getTag();
		}

		final PlugBean groupPlugBean = group_list.get(groupPosition);
		// The group name is rebuilt from the device type on every bind, so any other name stored
		// on a group bean is overwritten here.
		groupPlugBean.setName(CommonUtil.getNodeNameByNodeType(groupPlugBean.getDeviceType()));
		groupHolder.name.setText(groupPlugBean.getName());
		groupHolder.img.setBackgroundResource(CommonUtil.getDeviceResourceByType(groupPlugBean.getDeviceType()));
		if (isExpanded) {
			groupHolder.indicator.setBackgroundResource(R.drawable.down);
		} else {
			groupHolder.indicator.setBackgroundResource(R.drawable.up);
		}

		// Shows how many children the group holds.
		groupHolder.count.setText(String.valueOf(groupPlugBean.getPlugList().size()));
		// device type 7 has no on/off switch
		if (groupPlugBean.getDeviceType() == Constants.DEVICE_TYPE_REMOTE) {
			groupHolder.status.setVisibility(View.GONE);
		} else {
			groupHolder.status.setVisibility(View.VISIBLE);
		}

		if (groupPlugBean.getStatus() == 1) {
			groupHolder.status.setChecked(true);
		} else {
			groupHolder.status.setChecked(false);

		}

		// The listener is replaced on every bind, so on a recycled row it acts on the bean bound
		// now, not the one bound before.
		groupHolder.status.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				List<PlugBean> child_list = groupPlugBean.getPlugList();
				int nowStatus = 0;
				if (groupPlugBean.getStatus() == 1) {
					groupPlugBean.setStatus(0);
					nowStatus = 0;
				} else {
					groupPlugBean.setStatus(1);
					nowStatus = 1;
				}
				// Children take the group's new state right away, without waiting for a reply, so
				// the whole group reads as all on or all off.
				if (child_list != null && child_list.size() > 0) {
					for (int i = 0; i < child_list.size(); i++) {
						PlugBean childPlugBean = child_list.get(i);
						childPlugBean.setStatus(nowStatus);
					}
				}
				// Clearing device_list makes a later refreshDeviceStatus do nothing, because a
				// group reply belongs to no single child.
				device_list = null;
				// The group command carries this fixed address string in place of a child's
				// address.
				sendONOFFMsg(groupPlugBean, "0000000000000000", nowStatus);
				notifyDataSetChanged();
			}

		});

		groupHolder.clickView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Expanding one group collapses every other, so after this tap at most one group
				// is open.
				if (isExpanded) {
					expandableListView.collapseGroup(groupPosition);
				} else {

					expandableListView.expandGroup(groupPosition);
					for (int i = 0; i < group_list.size(); i++) {
						if (i != groupPosition) {
							expandableListView.collapseGroup(i);
						}
					}
				}
			}

		});

		return convertView;
	}

	@Override
	public View getChildView(final int groupPosition, final int childPosition,
	                         boolean isLastChild, View convertView, ViewGroup parent) {
		ItemHolder itemHolder;

		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.devicelist_child, null);
			itemHolder = new ItemHolder();
			itemHolder.name = (TextView) convertView.findViewById(R.id.name);
			itemHolder.status = (CheckBox) convertView.findViewById(R.id.status);
			itemHolder.confirm = (CheckBox) convertView.findViewById(R.id.confirm);
			itemHolder.img = (ImageView) convertView.findViewById(R.id.img);
			itemHolder.getIn = convertView.findViewById(R.id.device_get_in);
			convertView.setTag(itemHolder);
		} else {
			itemHolder = (ItemHolder) convertView.getTag();
		}


		// Made visible again first because a recycled row may have hidden it for a remote device.
		itemHolder.status.setVisibility(View.VISIBLE);
		if (useageType == 0) {
			itemHolder.getIn.setVisibility(View.VISIBLE);
		} else {
			itemHolder.getIn.setVisibility(View.INVISIBLE);
		}
		final List<PlugBean> child_list = group_list.get(groupPosition).getPlugList();
		final int groupStatus = group_list.get(groupPosition).getStatus();
		// When the list has shrunk below the requested position, null is returned instead of a
		// row.
		if (childPosition >= child_list.size()) {
			convertView = null;
		} else {
			if (isChildConfirm) {
				itemHolder.confirm.setVisibility(View.VISIBLE);
			} else {
				itemHolder.confirm.setVisibility(View.INVISIBLE);
			}

			final PlugBean childPlugBean = child_list.get(childPosition);

			itemHolder.img.setBackgroundResource(CommonUtil.getDeviceResourceByType(childPlugBean.getDeviceType()));

			String name = childPlugBean.getName();
			if (TextUtils.isEmpty(name)) {
				// An unnamed child gets the type's default name plus its 1-based position, so the
				// third child shows that name followed by 3.
				name = context.getString(CommonUtil.getDeviceNameByType(childPlugBean.getDeviceType())) + (childPosition + 1);
			}
			itemHolder.name.setText(name);
			if (childPlugBean.getStatus() == 1) {
				itemHolder.status.setChecked(true);
			} else {
				itemHolder.status.setChecked(false);
			}

			if (childPlugBean.getDeviceType() == Constants.DEVICE_TYPE_REMOTE) {
				itemHolder.status.setVisibility(View.INVISIBLE);
			}

			itemHolder.status.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					isReturned = false;
					if (useageType != 0) {

						if (childPlugBean.getStatus() == 1) {
							childPlugBean.setStatus(0);
						} else {
							childPlugBean.setStatus(1);
						}
						// All on sets the group to 1, all off sets it to 0, and a mix leaves the
						// group as it was. Rows are redrawn only when this changes the group from
						// groupStatus, the value read at bind time. For example, with three
						// children and two on, turning the third on gives onCount 3, so a group
						// that was 0 becomes 1 and the rows redraw.
						int onCount = 0;
						int offCount = 0;
						for (int i = 0; i < child_list.size(); i++) {
							if (child_list.get(i).getStatus() == 1) {
								onCount++;
							} else {
								offCount++;
							}
						}


						if (onCount == child_list.size()) {
							group_list.get(groupPosition).setStatus(1);
							if (groupStatus == 0) {
								iLog.d("notifyDataSetChanged DEVICE_ON");
								notifyDataSetChanged();
							}
						} else if (offCount == child_list.size()) {
							group_list.get(groupPosition).setStatus(0);
							if (groupStatus == 1) {
								iLog.d("notifyDataSetChanged DEVICE_FF");
								notifyDataSetChanged();
							}

						}
					} else {
						// Recorded so refreshDeviceStatus can find this child, its group and the
						// group's prior status when the reply arrives.
						devicePosition = childPosition;
						deviceGroupPostion = groupPosition;
						device_list = child_list;
						deviceGroupStatus = group_list.get(deviceGroupPostion).getStatus();
						// A timeout left from an earlier press would close this press's dialog early.
						mHandler.removeCallbacksAndMessages(null);
						// The command asks for the opposite of the bean's current state; the bean
						// itself is changed only when refreshDeviceStatus receives the reply.
						if (childPlugBean.getStatus() == 1) {
							sendONOFFMsg(childPlugBean, childPlugBean.getAddress(), 0);
							waittingDialog = new WaittingDialog(context, R.style.loading_dialog);
							waittingDialog.show();
							// If no reply arrives, the waiting dialog closes itself after 10000 ms
							// (10 s) and the rows are redrawn, so the switch shows the bean's state
							// again.
							mHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									if (waittingDialog != null) {
										waittingDialog.dismiss();
										waittingDialog = null;
										notifyDataSetChanged();
									}
								}
							}, 10000);
						} else {
							// Same as the branch above, asking for on instead of off.
							sendONOFFMsg(childPlugBean, childPlugBean.getAddress(), 1);
							waittingDialog = new WaittingDialog(context, R.style.loading_dialog);
							waittingDialog.show();
							mHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									if (waittingDialog != null) {
										waittingDialog.dismiss();
										waittingDialog = null;
										notifyDataSetChanged();
									}
								}
							}, 10000);
						}
					}
				}

			});

			itemHolder.name.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (onClickListener != null) {
						onClickListener.onClicked(childPlugBean);
					}
				}

			});

			itemHolder.getIn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (onClickListener != null) {
						onClickListener.onClicked(childPlugBean);
					}
				}

			});


			// Renaming changes the bean in place and then saves ControllApp.plugBeanMap; an empty
			// entry leaves the old name.
			itemHolder.name.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					final EditText nameInput = new EditText(context);
					//名称最长10个字符
					nameInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setTitle("修改名称").setIcon(
							android.R.drawable.ic_dialog_info).setView(
							nameInput).setNegativeButton(
							R.string.cancelButton, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
								                    int which) {
								}
							});
					builder.setPositiveButton(R.string.okButton, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
						                    int which) {
							String newName = nameInput.getText().toString();
							if (!TextUtils.isEmpty(newName)) {
								childPlugBean.setName(newName);
								CommonUtil.savePlugBeanMap(ControllApp.plugBeanMap);
								notifyDataSetChanged();
							}
						}
					});
					builder.show();
					// Returning true consumes the long press, so no ordinary click on the name
					// follows it.
					return true;
				}

			});

			itemHolder.confirm.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
				}

			});

			itemHolder.confirm.setVisibility(View.INVISIBLE);
		}

		return convertView;
	}


	/**
	 * Sends a switch command through TcpManager with the ControllBean found under the plug's id,
	 * the bean's device type name and the given address. Each id-prefix branch picks command type
	 * "02" and command "0006".
	 */
	private void sendONOFFMsg(PlugBean plugBean, String address, int status) {
		if (isChildConfirm) {
			iLog.d("isChildConfirm not to send msg:" + isChildConfirm);
		} else {
			ControllBean controlBean = ControllApp.controllBeanMap.get(plugBean.getId());
			String cmdType = "02";
			String cmd = "0006";
			if (plugBean.getId().startsWith("ff")) {
				cmdType = "02";
				cmd = "0006";
			} else if (plugBean.getId().startsWith("fe")) {
				cmdType = "02";
				cmd = "0006";
			} else if (plugBean.getId().startsWith("U") || plugBean.getId().startsWith("C")) {
				cmdType = "02";
				cmd = "0006";
			}
			// Payload "01" for status 1 and "00" for any other value.
			if (status == 1) {
				TcpManager.getInstance(context).sendToServer(cmdType, cmd, plugBean.getDeviceTypeName(),
						address, "01", controlBean);
			} else {
				TcpManager.getInstance(context).sendToServer(cmdType, cmd, plugBean.getDeviceTypeName(),
						address, "00", controlBean);
			}
		}
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}


	/**
	 * Applies a device reply to the child recorded by the last useageType-0 press; it does nothing
	 * before any such press or after a group press. Only the first two characters of status count,
	 * so status needs at least two characters or substring throws. For example, "0100" sets the
	 * bean on, and "0000" or any other prefix sets it off. An open waiting dialog is closed so its
	 * timeout does nothing to it.
	 */
	public void refreshDeviceStatus(String status) {
		if (device_list != null) {
			final PlugBean tempBean = device_list.get(devicePosition);
			iLog.d(TAG, "status:" + status + " getAddress:" + tempBean.getAddress());
			if (status.substring(0, 2).equals("01")) {
				tempBean.setStatus(1);
				if (waittingDialog != null) {
					waittingDialog.dismiss();
					waittingDialog = null;
					isReturned = true;
				}
				notifyDataSetChanged();

			} else {
				tempBean.setStatus(0);

				if (waittingDialog != null) {
					waittingDialog.dismiss();
					waittingDialog = null;
					isReturned = true;
				}
				notifyDataSetChanged();

			}

			// The group state is recomputed from all of its children, as in the local path of a
			// child press.
			int onCount = 0;
			int offCount = 0;
			for (int i = 0; i < device_list.size(); i++) {
				if (device_list.get(i).getStatus() == 1) {
					onCount++;
				} else {
					offCount++;
				}
			}

			// The rows are redrawn a second time only when the group state differs from
			// deviceGroupStatus, read at press time.
			if (onCount == device_list.size()) {
				group_list.get(deviceGroupPostion).setStatus(1);
				if (deviceGroupStatus == 0) {
					iLog.d("notifyDataSetChanged DEVICE_ON");
					notifyDataSetChanged();
				}
			} else if (offCount == device_list.size()) {
				group_list.get(deviceGroupPostion).setStatus(0);
				if (deviceGroupStatus == 1) {
					iLog.d("notifyDataSetChanged DEVICE_FF");
					notifyDataSetChanged();
				}
			}

		}
	}


	/**
	 * Callback for taps on a child's name or get-in view, given that child's bean.
	 */
	public interface OnClickListener {
		void onClicked(PlugBean childPlugBean);
	}

	public OnClickListener getOnClickListener() {
		return onClickListener;
	}

	/**
	 * With no listener set, taps on a name or get-in view do nothing.
	 */
	public void setOnClickListener(OnClickListener onClickListener) {
		this.onClickListener = onClickListener;
	}
}
