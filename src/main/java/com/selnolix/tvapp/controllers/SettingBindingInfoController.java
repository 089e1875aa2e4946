/*
 * Shows the owner account from the shared DeviceInfoConstants data and this device's MAC address
 * in two text views. init() fills them once, and the other two callbacks do nothing.
 */
package com.selnolix.tvapp.controllers;

import android.content.Context;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.view.View;
import android.widget.TextView;

import com.selnolix.tvapp.R;
import com.selnolix.tvapp.constans.DeviceInfoConstants;
import com.selnolix.utils.MacUtils;

public class SettingBindingInfoController implements ISettingContorller{
    private Context context;
    private View view;
    private TextView bindingAccount;
    private TextView macAddress;

    public SettingBindingInfoController(Context context,View view){
        this.context = context;
        this.view = view;
    }

    /**
     * Annotated for Lollipop and later, so lint flags callers on older API levels; both texts are
     * read once and not refreshed later.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void init() {
        initView();

        bindingAccount.setText(DeviceInfoConstants.get().deviceInfo.ownerAccount);
        macAddress.setText(MacUtils.getMacAddress(context));
    }

    private void initView(){
        bindingAccount = (TextView) view.findViewById(R.id.tv_account_num);
        macAddress = (TextView) view.findViewById(R.id.mac_address);
    }

    @Override
    public void onExternalDevisAction() {

    }

    @Override
    public void release() {

    }
}
