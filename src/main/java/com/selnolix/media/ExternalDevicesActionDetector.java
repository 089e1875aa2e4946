/*
 * Turns USB attach, detach and USB state broadcasts into callbacks on the added EDAListener
 * objects. regist keeps the Activity and registers the inner receiver on it. unRegist unregisters
 * through that same stored Activity, so it must follow regist. The receiver does nothing while no
 * listener has been added. Otherwise it maps each recognized action to onEDIn with a type code, or
 * to onEDOut, and calls every listener in the order added.
 */
package com.selnolix.media;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.selnolix.utils.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * 检测耳机、键盘等外部输入设备插入情况
 * 
 */
public class ExternalDevicesActionDetector {
	private Activity context;
	
	private List<EDAListener> edaListeners = new ArrayList<>();

	/**
	 * One receiver instance per detector, so unRegist passes the exact object that regist
	 * registered.
	 */
	private ExternalDevicesReceiver externalDevicesReceiver = new ExternalDevicesReceiver();

	public void regist(Activity context) {
		this.context = context;
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.hardware.usb.action.USB_DEVICE_ATTACHED");
		filter.addAction("android.hardware.usb.action.USB_DEVICE_DETACHED");
		//USB 状态广播
		filter.addAction("android.hardware.usb.action.USB_STATE");
		context.registerReceiver(externalDevicesReceiver, filter);
	}

	public void unRegist() {
		context.unregisterReceiver(externalDevicesReceiver);
		context = null;
	}

	/**
	 * TYPE_NO_SURE is sent for USB events, while TYPE_NO_MIC and TYPE_HAS_MIC come from the
	 * headset branch.
	 */
	public interface EDAListener {
		int TYPE_NO_MIC = 1;//没有麦克风
		int TYPE_HAS_MIC = 0; //有耳机或者麦克风
		int TYPE_NO_SURE = 2; // 不确定是否有麦克风
		void onEDIn(int type);//外部设备插入

		void onEDOut();//外部设备移除
	}

	private static final String TAGLISTEN = "android.intent.action.HEADSET_PLUG";
	private static final String TAGUSB = "android.hardware.usb.action.USB_STATE";

	public void addEdaListener(EDAListener listener){
		edaListeners.add(listener);
	}

	public class ExternalDevicesReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if(edaListeners.size()==0) {
				return;
			}
			String action = intent.getAction();
			if (action.equals("android.hardware.usb.action.USB_DEVICE_ATTACHED")) {
				Log.d("外设已经连接");
				for (EDAListener listener : edaListeners) {
					listener.onEDIn(EDAListener.TYPE_NO_SURE);
				}
			} else if (action.equals("android.hardware.usb.action.USB_DEVICE_DETACHED")) {
				Log.d("外设已经移除");
				for (EDAListener listener : edaListeners) {
					listener.onEDOut();
				}
			} else if (action.equals(TAGUSB)) {
				// A true connected extra is handled like an attach, and false like a detach.
				boolean connected = intent.getExtras().getBoolean("connected");
				if (connected) {
					Log.d("USB 已经连接");
					for (EDAListener listener : edaListeners) {
						listener.onEDIn(EDAListener.TYPE_NO_SURE );
					}
				} else {
					Log.d("USB 断开");
					for (EDAListener listener : edaListeners) {
						listener.onEDOut();
					}
				}
			} else if (action.equals(TAGLISTEN)) {
				// A missing state extra reads as 0 and counts as unplugged; values other than 0
				// and 1 fire no callback.
				int state = intent.getIntExtra("state", 0);
				if (state == 0) {
					Log.d("拔出耳机");
					for (EDAListener listener : edaListeners) {
						listener.onEDOut();
					}
				} else if (state == 1) {
					Log.d("耳机插入");
					//麦克风： 1 表示有  0 表示没有
					int microphone = intent.getIntExtra("microphone", 0);
				 // Mapping: 1 gives TYPE_HAS_MIC, while 0, a missing extra or any other value
				 // gives TYPE_NO_MIC.
				 if (microphone == 0) {
						Log.d("没有麦克风");
						for (EDAListener listener : edaListeners) {
							listener.onEDIn( EDAListener.TYPE_NO_MIC);
						}
					} else if (microphone == 1) {
						Log.d("有话筒");
						for (EDAListener listener : edaListeners) {
							listener.onEDIn(EDAListener.TYPE_HAS_MIC );
						}
					}else{
						for (EDAListener listener : edaListeners) {
							listener.onEDIn(EDAListener.TYPE_NO_MIC );
						}
					}
				}
			}
		}
	}
}
