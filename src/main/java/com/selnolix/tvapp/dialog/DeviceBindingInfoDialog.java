/*
 * Shows the bound owner account from DeviceInfoConstants and the device MAC address from MacUtils.
 * Both values are read in onCreate, so they reflect the state when the dialog was created, and
 * later changes do not update an already created dialog.
 */
package com.selnolix.tvapp.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.widget.TextView;

import com.selnolix.tvapp.R;
import com.selnolix.tvapp.constans.DeviceInfoConstants;
import com.selnolix.utils.MacUtils;

public class DeviceBindingInfoDialog extends Dialog {
    private TextView mac_address;

    private TextView devicebindfing_number_info;

    public DeviceBindingInfoDialog(@NonNull Context context) {
        super(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_device_binding_info);
        devicebindfing_number_info = (TextView) this.findViewById(R.id.device_binding_number_info);
        devicebindfing_number_info.setText(DeviceInfoConstants.get().deviceInfo.ownerAccount);
        mac_address = (TextView) this.findViewById(R.id.mac_address);
        mac_address.setText(MacUtils.getMacAddress(getContext()));

    }
}
