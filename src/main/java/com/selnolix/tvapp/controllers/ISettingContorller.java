/*
 * Contract of three void, no-argument methods for implementers to supply.
 */
package com.selnolix.tvapp.controllers;

public interface ISettingContorller {
    void init();

    void onExternalDevisAction();

    void release();

}
