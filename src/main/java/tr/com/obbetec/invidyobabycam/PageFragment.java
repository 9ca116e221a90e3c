/*
 * Supplies one page of a swipeable sequence, choosing its layout from the page index passed
 * through newInstance and from whether the hosting activity is exactly HelpActivity. Under
 * HelpActivity, pages 0 to 3 get help1 to help4 with matching text and a faded image; under any
 * other host, pages 0 to 2 get intro2 to intro4 and page 3 gets no view. The last intro page wires
 * a continue button that may save a skip-intro preference and then either starts login on a
 * background thread or returns from help.
 */
package tr.com.obbetec.invidyobabycam;

import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

public class PageFragment extends Fragment {

    /**
     * Zero-based page index read from the arguments in onCreate; it alone, together with the host
     * class, selects the layout in onCreateView.
     */
    private int page;

    /**
     * Stores the page in the argument bundle, so the index survives the system recreating the
     * fragment; onCreate reads it back under the same "page" key.
     */
    public static PageFragment newInstance(int page) {
        PageFragment fragment = new PageFragment();
        Bundle args = new Bundle();
        args.putInt("page", page);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assumes the fragment came from newInstance; without an arguments bundle getArguments()
        // returns null and this line throws.
        page = getArguments().getInt("page");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ViewGroup rootView = null;

        // Example: page 2 under StartAppActivity inflates intro4 and binds the continue button,
        // while page 2 under HelpActivity inflates help3 and sets the help3 text.
        switch (page) {
            case 0:
                // we are in help activity
                if (getActivity().getClass().equals(HelpActivity.class)) {

                    // Every help page fades its info image to 0.2 alpha after setting the page
                    // text.
                    rootView = (ViewGroup) inflater.inflate(R.layout.help1, container, false);
                    ((TextView) rootView.findViewById(R.id.mTextInfo)).setText(R.string.help1);
                    ((ImageView) rootView.findViewById(R.id.infoHelpImage)).setAlpha(0.2f);

                } else {
                    rootView = (ViewGroup) inflater.inflate(R.layout.intro2, container, false);
                }
                break;
            case 1:
                // we are in help activity
                if (getActivity().getClass().equals(HelpActivity.class)) {
                    rootView = (ViewGroup) inflater.inflate(R.layout.help2, container, false);
                    ((TextView) rootView.findViewById(R.id.mTextInfo)).setText(R.string.help2);
                    ((ImageView) rootView.findViewById(R.id.infoHelpImage)).setAlpha(0.2f);
                } else {
                    rootView = (ViewGroup) inflater.inflate(R.layout.intro3, container, false);
                }
                break;
            case 2:
                // we are in help activity
                if (getActivity().getClass().equals(HelpActivity.class)) {
                    rootView = (ViewGroup) inflater.inflate(R.layout.help3, container, false);
                    ((TextView) rootView.findViewById(R.id.mTextInfo)).setText(R.string.help3);
                    ((ImageView) rootView.findViewById(R.id.infoHelpImage)).setAlpha(0.2f);
                } else {
                    rootView = (ViewGroup) inflater.inflate(R.layout.intro4, container, false);
                    bindContinueButton(rootView);
                }
                break;
            case 3:
                // we are in help activity
                if (getActivity().getClass().equals(HelpActivity.class)) {
                    rootView = (ViewGroup) inflater.inflate(R.layout.help4, container, false);
                    ((TextView) rootView.findViewById(R.id.mTextInfo)).setText(R.string.help4);
                    ((ImageView) rootView.findViewById(R.id.infoHelpImage)).setAlpha(0.2f);
                }
                // Outside help, page 3 leaves rootView null, so the fragment shows no view; any
                // index above 3 does the same through the default branch.
                break;
            default:
                break;
        }


        return rootView;
    }

    /**
     * Called only for the intro4 layout, which has to contain checkBox1 and buttonContinue, or the
     * lookups return null and the listener setup throws.
     */
    private void bindContinueButton(ViewGroup rootView){
        final CheckBox skipIntroCheckBox = (CheckBox)rootView.findViewById(R.id.checkBox1);
        final ImageButton continueBtn = (ImageButton)rootView.findViewById(R.id.buttonContinue);

        // if we are in help
        if(getActivity() instanceof HelpActivity)
            skipIntroCheckBox.setVisibility(View.GONE);

        // The host check uses instanceof, which also matches subclasses, unlike the exact class
        // comparison in onCreateView.
        continueBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The skip flag is written only when the box is ticked; an unticked box leaves any
                // earlier stored value in place.
                if(skipIntroCheckBox.isChecked()) {
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
                    // Stored as the string "true" rather than a boolean, so readers have to
                    // compare strings; commit() writes synchronously on the UI thread.
                    preferences.edit().putString("invidyoSkipIntro", "true").commit();
                }

                // if we are in start of app
                if(getActivity() instanceof StartAppActivity) {
                    // performLogin runs on a new plain thread rather than the UI thread, and the
                    // activity is looked up again when that thread runs.
                    new Thread() {
                        @Override
                        public void run() {
                            ((StartAppActivity)getActivity()).performLogin(false);
                        }
                    }.start();
                }

                else if(getActivity() instanceof HelpActivity)
                    ((HelpActivity)getActivity()).goBack();

            }
        });
    }

}
