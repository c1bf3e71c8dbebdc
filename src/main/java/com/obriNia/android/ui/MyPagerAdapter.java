/*
 * Serves a list of ready-made views to a ViewPager. instantiateItem attaches the view at that
 * position and returns the view itself as the page key, so isViewFromObject compares by identity.
 * destroyItem detaches the view again. The list is held by reference, so after changing it the
 * pager needs notifyDataSetChanged.
 */
package com.obriNia.android.ui;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * ViewPager的页面适配器，每页为列表中的一个视图
 */
public class MyPagerAdapter extends PagerAdapter
{
    private List< View > m_views;

    public MyPagerAdapter( List< View > views )
    {
        m_views = views;
    }

    @Override
    public int getCount()
    {
        return m_views.size();
    }

    @Override
    public boolean isViewFromObject( View view, Object object )
    {
        return view == object;
    }

    @Override
    public Object instantiateItem( ViewGroup container, int position )
    {
        View page = m_views.get( position );
        container.addView( page );
        return page;
    }

    @Override
    public void destroyItem( ViewGroup container, int position, Object object )
    {
        // Detaching is required, because a view still attached to a parent cannot be added again
        // when its page returns.
        container.removeView( ( View ) object );
    }
}
