// Test app: a direct subclass of each fragment base, and one subclass of the app's own fragment.
package com.example.app.fragments;

class AppFragment extends android.app.Fragment {
    @Override
    public void onResume() {
        super.onResume();
    }
}

class AppListFragment extends android.app.ListFragment {
}

class AppDialogFragment extends android.app.DialogFragment {
}

class SupportFragment extends android.support.v4.app.Fragment {
}

class SupportListFragment extends android.support.v4.app.ListFragment {
}

class SupportDialogFragment extends android.support.v4.app.DialogFragment {
}

class XFragment extends androidx.fragment.app.Fragment {
}

class XListFragment extends androidx.fragment.app.ListFragment {
}

class XDialogFragment extends androidx.fragment.app.DialogFragment {
}

class ChildFragment extends AppFragment {
    @Override
    public void onPause() {
        super.onPause();
    }
}
