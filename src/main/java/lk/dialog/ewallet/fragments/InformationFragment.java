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

/**
 * Three entries, each opening its own web view activity after logging an "Information" event.
 */
public class InformationFragment extends Fragment
{

    private RelativeLayout instructionLayout, productInfoLayout, chargesLayout;

    private void setupToolbar(RelativeLayout view, String titleText, int iconResource)
    {
        ((TextView) view.findViewById(R.id.tvTitle)).setText(titleText);
        ((ImageView) view.findViewById(R.id.ivImage)).setBackgroundResource(iconResource);
        ((RelativeLayout) view.findViewById(R.id.back)).setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                r().e();
            }
        });
    }

    @Override
    public void T()
    {
        super.T();
        // Screen tracking is skipped when C() is false. Only the call to super.T() happens then.
        if (!C())
        {
            return;
        }

        // fb tracker
        com.facebook.c0.g.b(f()).a(InformationFragment.class.getSimpleName());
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

        // Every tile logs its event before starting the activity, so the event is recorded even if
        // the start fails.
        instructionLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                MainApplication.getInstance().trackEvent("Information", "Instructions");
                Intent intent = new Intent(f(), InstructionWebViewActivity.class);
                f().startActivity(intent);
            }
        });

        productInfoLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                MainApplication.getInstance().trackEvent("Information", "General Product Information");
                Intent intent = new Intent(f(), GeneralProductInfoWebViewActivity.class);
                f().startActivity(intent);
            }
        });

        chargesLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                MainApplication.getInstance().trackEvent("Information",
                        "Customer Chargers and Transaction Limits");
                Intent intent =
                        new Intent(f(), CustomerChargesWebViewActivity.class);
                f().startActivity(intent);
            }
        });

        RelativeLayout toolbar = (RelativeLayout) rootView.findViewById(R.id.toolbar);
        setupToolbar(toolbar, d(R.string.information), R.drawable.ic_information);

        return rootView;
    }

    @Override
    public void i(boolean isVisibleToUser)
    {
        super.i(isVisibleToUser);
        // T() runs again each time the fragment becomes visible to the user while L() is true. Its
        // own C() check then decides whether the screen is tracked.
        if (isVisibleToUser && L())
        {
            T();
        }
    }
}
