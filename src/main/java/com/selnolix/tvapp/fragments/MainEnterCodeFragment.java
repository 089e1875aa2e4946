/*
 * Builds the code-entry screen: each onCreateView inflates a fresh layout and hands it, with the
 * host activity, to a new MainEnterCodeController, whose init runs before the view is returned.
 */
package com.selnolix.tvapp.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selnolix.tvapp.R;
import com.selnolix.tvapp.controllers.MainEnterCodeController;

public class MainEnterCodeFragment extends Fragment {
    private View rootView;
    private MainEnterCodeController mainEnterCodeController;
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflating with a null root means the layout root gets no layout params generated from
        // the container.
        rootView = inflater.inflate(R.layout.fragment_main_enterjoincode,null);
        mainEnterCodeController = new MainEnterCodeController(getActivity(),rootView);
        mainEnterCodeController.init();
        return rootView;
    }
}
