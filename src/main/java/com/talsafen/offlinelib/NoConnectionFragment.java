package com.talsafen.offlinelib;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/**
 * Page shown in place of the translator when there is no network connection.
 */
public class NoConnectionFragment extends Fragment {

	public NoConnectionFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.no_connection, container, false);
	}
}
