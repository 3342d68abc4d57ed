/*
 * Shows a games menu with a back-button toolbar and two images. Tapping either image logs an
 * analytics event and starts GamesWebViewActivity with an integer "game" extra: 1 for the space
 * crash image and 2 for the space jump image.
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
import lk.dialog.ewallet.activities.GamesWebViewActivity;

/**
 * The fragment itself is the click listener for both images, and onClick tells them apart by view
 * identity.
 */
public class GamesFragment extends Fragment implements View.OnClickListener
{

    private ImageView spaceCrashView;
    private ImageView spaceJumpView;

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

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        View rootView = inflater.inflate(R.layout.fragment_fun_games, container, false);

        RelativeLayout toolbar = (RelativeLayout) rootView.findViewById(R.id.toolbar);
        setupToolbar(toolbar, getString(R.string.fun_and_games), R.drawable.ic_games);

        spaceCrashView = (ImageView) rootView.findViewById(R.id.imageViewSpaceCrash);
        spaceCrashView.setOnClickListener(this);

        spaceJumpView = (ImageView) rootView.findViewById(R.id.imageViewSpaceJump);
        spaceJumpView.setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onClick(View v)
    {

        // Compares references with the stored views. A given view matches at most one of the two
        // checks, so each tap starts one activity.
        if (v == spaceCrashView)
        {
            MainApplication.getInstance().trackEvent("Fun & Games", "Playing space crash");
            Intent intent = new Intent(getActivity(), GamesWebViewActivity.class);
            // GamesWebViewActivity receives the chosen game as this integer extra.
            intent.putExtra("game", 1);
            startActivity(intent);
        }
        if (v == spaceJumpView)
        {
            MainApplication.getInstance().trackEvent("Fun & Games", "Playing space jump");
            Intent intent = new Intent(getActivity(), GamesWebViewActivity.class);
            // Same launch path as the other image, differing only in the event label and the
            // extra's value 2.
            intent.putExtra("game", 2);
            startActivity(intent);
        }
    }
}
