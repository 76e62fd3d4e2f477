/*
 * A full-screen, two-page tips dialog for Wi-Fi. The first page's button moves the pager to the
 * second page. The second page's button runs the listener given to setOnStartButtonClickListener.
 * That listener is read when the second page is built, so it should be set before the dialog
 * starts.
 */
package com.zenvetia.viatalkbt.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.zenvetia.viatalkbt.R;
import com.zenvetia.viatalkbt.main.MainActivity;

import java.util.ArrayList;

public class WifiTipsDlg extends Dialog
{
    public final static String TAG = "WifiTipsDlg_josh";
    private View.OnClickListener mOnStartButtonClickListener;
    private ArrayList<View> mTipViewIndicatorList;
    private MainActivity mMainActivity;
    private ViewPager mTipsViewPager;

    public WifiTipsDlg(MainActivity mainActivity) 
    {
        super(mainActivity, android.R.style.Theme_Holo_Light_NoActionBar_Fullscreen);
        mMainActivity = mainActivity;
    }

    public void setOnStartButtonClickListener(View.OnClickListener listener) 
    {
        mOnStartButtonClickListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        // The pager is only looked up here; onStart attaches the adapter.
        setContentView(R.layout.dialog_wifi_tips);

        mTipsViewPager = (ViewPager)findViewById(R.id.tip_wifi_main_frame);
    }

    @Override
    public void onStart() 
    {
        // A new adapter is attached on every start and the pager returns to page 0. The pages are
        // rebuilt, so they pick up the listener set at that time.
        mTipsViewPager.setAdapter(new WifiTipPageAdapter());
        mTipsViewPager.setCurrentItem(0);
    }

    private class WifiTipPageAdapter extends PagerAdapter 
    {
        @Override
        public int getCount() 
        {
            // There are exactly two pages, so instantiateItem is only asked for positions 0 and 1.
            return 2;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) 
        {
            // The object is the page view returned by instantiateItem, so removing it takes the
            // page out of the pager.
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {   
            // Both pages inflate the same layout and differ only in their text, image and button
            // action. Each page is added to the container before it is returned.
            View tipPageView = getLayoutInflater().inflate(R.layout.tip_wifi_page, null);
            ImageView pageContentImageView = (ImageView)tipPageView.findViewById(R.id.imageView_wifi_page_image);
            TextView stepContentTextView = (TextView)tipPageView.findViewById(R.id.textView_step_content);
            Button startUsingButton = (Button)tipPageView.findViewById(R.id.button_start_using);

            if (position == 0)
            {
                stepContentTextView.setText(R.string.str_wifi_tip_1);
                pageContentImageView.setImageResource(R.drawable.wifi_tips1);

                startUsingButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v) 
                    {
                        mTipsViewPager.setCurrentItem(1);
                    }
                });
            }
            else if (position == 1)
            {
                stepContentTextView.setText(R.string.str_wifi_tip_2);
                pageContentImageView.setImageResource(R.drawable.wifi_tips2);

                // A null listener leaves the start button with no click action.
                startUsingButton.setOnClickListener(mOnStartButtonClickListener);
                startUsingButton.setText(R.string.str_start_using);
            }

            container.addView(tipPageView);

            return tipPageView;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) 
        {
            // The page view itself serves as the key object that instantiateItem returns.
            return view == object;
        }
    }
}
