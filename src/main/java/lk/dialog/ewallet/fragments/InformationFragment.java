/*
 * Shows an information menu whose three rows each log an analytics event and open their own
 * web-view activity. The toolbar's back button pops this screen. Screen tracking runs from
 * onResume, and setUserVisibleHint calls onResume again when the fragment becomes visible while
 * already resumed. Together these record a screen view whenever the fragment is both resumed and
 * visible to the user.
 */
package lk.dialog.ewallet.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import lk.dialog.ewallet.MainApplication;
import lk.dialog.ewallet.R;
import lk.dialog.ewallet.activities.CustomerChargesWebViewActivity;
import lk.dialog.ewallet.activities.GeneralProductInfoWebViewActivity;
import lk.dialog.ewallet.activities.InstructionWebViewActivity;

public class InformationFragment extends Fragment
{

    /**
     * Bound in onCreateView and used only there to attach click listeners.
     */
    private RelativeLayout instructionLayout, productInfoLayout, chargesLayout;

    /**
     * Sets the toolbar's title and icon and makes its back button pop this screen off the back
     * stack.
     */
    private void setupToolbar(RelativeLayout view, String titleText, int iconResource)
    {
        ((TextView) view.findViewById(R.id.tvTitle)).setText(titleText);
        ((ImageView) view.findViewById(R.id.ivImage)).setBackgroundResource(iconResource);
        ((RelativeLayout) view.findViewById(R.id.back)).setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                getFragmentManager().popBackStack();
            }
        });
    }

    /**
     * Runs both from the lifecycle and from setUserVisibleHint, so its tracking can fire more than
     * once per lifecycle resume.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        // Screen tracking is skipped when getUserVisibleHint() is false. Only the call to
        // super.onResume() happens then.
        if (!getUserVisibleHint())
        {
            return;
        }

        // fb tracker
        com.facebook.appevents.AppEventsLogger.newLogger(getActivity()).logEvent(InformationFragment.class.getSimpleName());
        MainApplication.getInstance().trackScreen(InformationFragment.class.getSimpleName());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        View rootView = inflater.inflate(R.layout.fragment_information, container, false);

        instructionLayout =
                (RelativeLayout) rootView.findViewById(R.id.instructionRelativeLayout);
        productInfoLayout =
                (RelativeLayout) rootView
                        .findViewById(R.id.generalProductInfoRelativeLayout);
        chargesLayout =
                (RelativeLayout) rootView.findViewById(R.id.customerChargersRelativeLayout);

        // Each row's listener logs under the "Information" category with its own label before
        // starting its activity.
        instructionLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                MainApplication.getInstance().trackEvent("Information", "Instructions");
                Intent intent = new Intent(getActivity(), InstructionWebViewActivity.class);
                // Started through the host activity with an intent that carries no extras.
                getActivity().startActivity(intent);
            }
        });

        productInfoLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                MainApplication.getInstance().trackEvent("Information", "General Product Information");
                Intent intent = new Intent(getActivity(), GeneralProductInfoWebViewActivity.class);
                getActivity().startActivity(intent);
            }
        });

        chargesLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                MainApplication.getInstance().trackEvent("Information",
                        "Customer Chargers and Transaction Limits");
                // Opens the charges and limits page in its own web-view activity.
                Intent intent =
                        new Intent(getActivity(), CustomerChargesWebViewActivity.class);
                getActivity().startActivity(intent);
            }
        });

        RelativeLayout toolbar = (RelativeLayout) rootView.findViewById(R.id.toolbar);
        // Set after the row listeners; the two steps do not depend on each other.
        setupToolbar(toolbar, getString(R.string.information), R.drawable.ic_information);

        return rootView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        // The superclass call comes first, so that getUserVisibleHint() inside onResume() already
        // returns the new value.
        super.setUserVisibleHint(isVisibleToUser);
        // onResume() runs again each time the fragment becomes visible to the user while it is
        // resumed. Its own getUserVisibleHint() check then decides whether the screen is tracked.
        if (isVisibleToUser && isResumed())
        {
            onResume();
        }
    }
}
