/*
 * Supplies the two pages of a ViewPager from fragment instances created once in the constructor.
 * getItem returns those same instances for positions 0 and 1, and getCount keeps the pager within
 * that range. instantiateItem and destroyItem only delegate to FragmentPagerAdapter, which calls
 * getItem only when no fragment for that position is already held by the FragmentManager.
 */
package com.caldalor.zbj.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.Log;
import android.view.ViewGroup;

import com.caldalor.zbj.fragment.RoomManageFragment1;
import com.caldalor.zbj.fragment.SetManageFragment3;

	/**
     * ViewPager的adapter
     */
    public class HomeFragmentPagerAdapter extends FragmentPagerAdapter {

        /**
         * Must match the cases in getItem, or the pager would receive null pages.
         */
        private final int PAGER_COUNT = 2;
    	private RoomManageFragment1 roomManageFragment1 = null;//首页
        private SetManageFragment3 setManageFragment3 = null;

        public HomeFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
            // Created eagerly, so getItem hands back the same objects each time it is called.
            roomManageFragment1 = new RoomManageFragment1();
            setManageFragment3 = new SetManageFragment3();
        }


        @Override  
        public Object instantiateItem(ViewGroup container, int position) {
            return super.instantiateItem(container, position);
        }
        @Override 
        public void destroyItem(ViewGroup container, int position, Object object) {
            // FragmentPagerAdapter detaches rather than removes the fragment here, so it can be
            // reattached without another getItem call.
            Log.i("MyFragmentPagerAdapter", "position Destory" + position);
            super.destroyItem(container, position, object);
        }
       

        @Override
        public Fragment getItem(int position) {
        	Fragment fragment = null;
            // Positions outside 0 and 1 return null; getCount keeps the pager from asking for
            // them.
            switch (position) {
			case 0:
				fragment = roomManageFragment1;
				Log.i("MyFragmentPagerAdapter", "fragment，myFragment1");
				break;
			case 1:
				fragment = setManageFragment3;
				Log.i("MyFragmentPagerAdapter", "fragment，myFragment3");
				break;
			}
			return fragment;
        }

        @Override
        public int getCount() {
           return PAGER_COUNT;
        }
    
    }
