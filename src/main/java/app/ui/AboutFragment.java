/*
 * Inflates the about screen and fills its version label with the installed package's version name,
 * prefixed with "v".
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class AboutFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutRes.fragment_about, container, false);
        TextView versionText = view.findViewById(IdRes.versionText);
        // Any failure while looking up the package info is caught, and the label shows the fixed
        // fallback text instead, so the screen still renders.
        try {
            String versionName = requireContext().getPackageManager().getPackageInfo(requireContext().getPackageName(), 0).versionName;
            versionText.setText("v" + versionName);
        } catch (Exception e) {
            versionText.setText("v2.2");
        }
        return view;
    }
}
