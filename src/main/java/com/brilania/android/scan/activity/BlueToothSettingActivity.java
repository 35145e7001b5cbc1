/*
 * Lists bonded and newly discovered Bluetooth devices and lets the user pick one as the default,
 * saving its name and address in the ScanClientProperties preferences. onCreate registers the
 * searchDevices receiver, then either runs doSearch or asks the system to turn Bluetooth on. The
 * receiver starts the search when the adapter comes on and adds each unbonded device it hears
 * about. Each list row is a string of status, name and address joined by "|", and ItemClickEvent
 * splits it back apart to get the address. Tapping an unbonded device starts pairing; the
 * bond-complete broadcast, or a tap on a bonded device, opens the default-device dialog.
 */
package com.brilania.android.scan.activity;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brilania.android.framework.ListenerAdapter;
import com.brilania.android.framework.Page;
import com.brilania.android.framework.ViewItem;
import com.brilania.android.scan.view.BlueToothAdapter;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

@Page(layoutId = R.layout.bluetoothsetting)
public class BlueToothSettingActivity extends CustomActivity {
	/**
	 * Built on lstDevices itself, so every change to that list must be followed by
	 * notifyDataSetChanged.
	 */
	BlueToothAdapter adtDevices;
	@ViewItem(itemId = R.id.lvDevices)
	protected ListView lvBTDevices;
	@ViewItem(itemId = R.id.loading_ll)
	protected View loading_ll	;
	@ViewItem(itemId = R.id.textSwitch)
	protected TextView textSwitch;
	@ListenerAdapter(useDefault = true)
	@ViewItem(itemId = R.id.scan_cancle_button)
	protected View btnExit;
	@ListenerAdapter(useDefault = true)
	@ViewItem(itemId = R.id.btnSearch)
	protected TextView btnSearch;
	
	BluetoothAdapter btAdapt;
	/**
	 * Entries look like "label|name|address"; ItemClickEvent relies on the address being the third
	 * part.
	 */
	List<String> lstDevices = new ArrayList<String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// BroadcastReceiver监听搜索到的新设备和完成搜索的action
		initFilter();
		// 取得本地蓝牙设备，即手机自带的蓝牙设备
		btAdapt = BluetoothAdapter.getDefaultAdapter();
		// A null adapter means the device has no Bluetooth; finish and return keep the rest of the
		// setup from touching btAdapt.
		if (btAdapt == null) {
			Toast.makeText(this, "本机没有蓝牙设备", Toast.LENGTH_SHORT).show();
			finish();
			return;
		} else {
			adtDevices = new BlueToothAdapter(this, lstDevices);
			lvBTDevices.setAdapter(adtDevices);
			lvBTDevices.setOnItemClickListener(new ItemClickEvent());
			// 判断蓝牙是否打开，如果没有打开，则打开蓝牙
			if (btAdapt.isEnabled()) {
				textSwitch.setText("开启");
				// 搜索蓝牙设备
				doSearch();
			} else {
				textSwitch.setText("关闭");
				Intent enableBtIntent = new Intent(
						BluetoothAdapter.ACTION_REQUEST_ENABLE);
				// Once the user turns Bluetooth on, the ACTION_STATE_CHANGED branch of
				// searchDevices starts the search.
				startActivityForResult(enableBtIntent, 1);
			}
		}

	}

	private void initFilter() {
		IntentFilter intent = new IntentFilter();
		intent.addAction(BluetoothDevice.ACTION_FOUND); // 用BroadcastReceiver来取得搜索结果
		intent.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		intent.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
		intent.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		intent.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
		intent.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		registerReceiver(searchDevices, intent);
	}

	private BroadcastReceiver searchDevices = new BroadcastReceiver() {

		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				BluetoothDevice device = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Only unbonded devices are added here because doSearch has already listed the
				// bonded ones; the exact-string check stops the same device from being listed
				// twice during a scan.
				if (device.getBondState() == BluetoothDevice.BOND_NONE) {
					String str = "未配对|" + device.getName() + "|"
							+ device.getAddress();
					if (lstDevices.indexOf(str) == -1)// 防止重复添加
						lstDevices.add(str);
					adtDevices.notifyDataSetChanged();
				}
			} else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
				BluetoothDevice device = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				switch (device.getBondState()) {
				case BluetoothDevice.BOND_BONDING:
					Log.d("BlueToothTestActivity", "正在配对......");
					break;
				case BluetoothDevice.BOND_BONDED:
					Log.d("BlueToothTestActivity", "完成配对");
					// Pairing started from ItemClickEvent ends here and leads straight to the
					// default-device dialog.
					setDefaultDevice(device);
					break;
				case BluetoothDevice.BOND_NONE:
					// Falls through to default with no further action.
					Log.d("BlueToothTestActivity", "取消配对");
				default:
					break;
				}
			} else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED
					.equals(action)) {
				loading_ll.setVisibility(View.VISIBLE);
				btnSearch.setVisibility(View.GONE);
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				// The count includes bonded devices, so the message appears only when nothing at
				// all is listed.
				if (lstDevices.size() == 0) {
					Toast.makeText(BlueToothSettingActivity.this, "未搜索到蓝牙设备，请重试", Toast.LENGTH_SHORT).show();
				}
				loading_ll.setVisibility(View.GONE);
				btnSearch.setVisibility(View.VISIBLE);
						}
			// This is a separate if rather than an else-if, but it can only match an action the
			// branches above did not. The state is read from btAdapt, not from the intent extras.
			if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
				if (btAdapt.getState() == BluetoothAdapter.STATE_ON) {
					doSearch();
					textSwitch.setText("开启");
				} else if (btAdapt.getState() == BluetoothAdapter.STATE_OFF) {
					textSwitch.setText("关闭");
				}
			}
		}

	};

	@Override
	protected void onDestroy() {
		// btAdapt stays null when onCreate finished early, hence the check.
		if (btAdapt != null)
			btAdapt.cancelDiscovery();

		if (searchDevices != null)
			unregisterReceiver(searchDevices);
		super.onDestroy();
	}

	/**
	 * Discovery is cancelled before the dialog shows. Confirming saves the choice with a
	 * synchronous commit and closes the screen; cancelling runs doSearch, which rebuilds the list
	 * from scratch.
	 */
	private void setDefaultDevice(final BluetoothDevice btDev) {
		// 停止搜索
		if (btAdapt.isDiscovering())
			btAdapt.cancelDiscovery();
		new AlertDialog.Builder(this)
				.setTitle("提示")
				.setMessage("是否把" + btDev.getName() + "设成默认设备")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						String name = btDev.getName();
						String address = btDev.getAddress();
						SharedPreferences shared = getSharedPreferences("ScanClientProperties", MODE_PRIVATE);
						SharedPreferences.Editor editor = shared.edit();
						editor.putString("bluename", name);
						editor.putString("blueaddress", address);
						editor.commit();
						dialog.dismiss();

						BlueToothSettingActivity.this.finish();
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						doSearch();
					}
				}).create().show();
	}

	/**
	 * Clears the list, adds every bonded device as an "已配对" row, then starts discovery, whose
	 * results arrive through searchDevices. A running scan is cancelled first so the list and the
	 * scan restart together.
	 */
	private void doSearch() {
		// 停止搜索
		if (btAdapt.isDiscovering())
			btAdapt.cancelDiscovery();
		// 清空列表
		lstDevices.clear();
		adtDevices.notifyDataSetChanged();
		// 取得曾经配对的设备列表
		Object[] lstDevice = btAdapt.getBondedDevices().toArray();
		for (int i = 0; i < lstDevice.length; i++) {
			BluetoothDevice device = (BluetoothDevice) lstDevice[i];
			String str = "已配对|" + device.getName() + "|" + device.getAddress();
			lstDevices.add(str);
			adtDevices.notifyDataSetChanged();
		}
		btAdapt.startDiscovery();
	}

	class ItemClickEvent implements AdapterView.OnItemClickListener {

		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Discovery is stopped before pairing with or choosing a device.
			if (btAdapt.isDiscovering())
				btAdapt.cancelDiscovery();

			String str = lstDevices.get(position);
			// The pipe is escaped because split takes a regular expression, where a bare | would
			// match the empty string everywhere.
			String[] values = str.split("\\|");
			String address = values[2];
			Log.e("address", values[2]);
			BluetoothDevice btDev = btAdapt.getRemoteDevice(address);
			try {
				// createBond is looked up and called through reflection. Its outcome arrives later
				// as ACTION_BOND_STATE_CHANGED, and any reflection error is only printed.
				if (btDev.getBondState() == BluetoothDevice.BOND_NONE) {
					Method createBondMethod = BluetoothDevice.class
							.getMethod("createBond");
					Log.d("BlueToothTestActivity", "开始配对");
					createBondMethod.invoke(btDev);
				} else if (btDev.getBondState() == BluetoothDevice.BOND_BONDED) {
					setDefaultDevice(btDev);
				}

			} catch (Exception e1) {
				e1.printStackTrace();
			}

		}

	}


	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.scan_cancle_button:
			onBackPressed();
			break;
		case R.id.btnSearch:
			// When Bluetooth is off the user is asked to enable it, and the search then starts
			// from the receiver's state-change branch; otherwise searching starts at once.
			if (btAdapt.getState() == BluetoothAdapter.STATE_OFF) {
				Intent enableBtIntent = new Intent(
						BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableBtIntent, 1);
			} else
				doSearch();
			break;
		default:
			break;
		}
	}

}
