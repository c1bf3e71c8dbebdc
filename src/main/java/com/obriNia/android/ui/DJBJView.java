/*
 * Builds a black, vertically stacked quote panel whose top part is a two-page ViewPager. The first
 * page has five rows of paired sell and buy price and volume cells. The second page has eight
 * labelled value cells plus a separate m_cje line. Below the pager sit a refresh button and the
 * m_info text line. init creates every value TextView once and passes them to getbsView and
 * getxxView, which place them beside fixed labels and fill them with the placeholder "--".
 * setPrice and setInfo later overwrite those same fields, and clicks go to the one OnListener
 * given to setListener.
 */
package com.obriNia.android.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obriNia.android.system.SystemHUB;

import java.util.ArrayList;
import java.util.List;

/**
 * 五档买卖      显示控件。
 */
public class DJBJView extends LinearLayout
{
    /** 事件侦听器的    接口。*/
    public interface OnListener
    {
        /** 按钮按下请求。@param event   事件内容。*/
        void onHandler( String event );
    }

    private TextView          m_info;   // 提示控件。
    private TextView          m_s1,    m_s2,    m_s3,    m_s4,    m_s5;    // 卖价
    private TextView          m_s1l,   m_s2l,   m_s3l,   m_s4l,   m_s5l;   // 卖量
    private TextView          m_b1,    m_b2,    m_b3,    m_b4,    m_b5;    // 买价
    private TextView          m_b1l,   m_b2l,   m_b3l,   m_b4l,   m_b5l;   // 买量
    /**
     * Value cells of the second pager page; getxxView pairs them in rows as m_cj with m_zs, m_zd
     * with m_jk, m_zdf with m_zgj, and m_zl with m_zdj.
     */
    private TextView          m_cj,   m_zs,   m_zd,   m_jk;
    private TextView          m_zdf,  m_zgj,  m_zl,   m_zdj;
    private TextView          m_cje;  // 成交额

    /**
     * Stays null until setListener is called; every click handler checks it first, so clicks made
     * before then do nothing.
     */
    private OnListener        m_listener;   // 事件侦听器。

    /** 构造函数。@param context    父窗口。*/
    public DJBJView( Context context )
    {
        super( context );
        init( context );
    }

    /** 构造函数。@param context    父窗口 。@param attrs      布局信息 */
    public DJBJView( Context context, AttributeSet attrs )
    {
        super( context, attrs );
        // Both constructors end in init, so a view inflated from XML and one built in code get the
        // same children; attrs is only handed to the superclass.
        init( context );
    }

    // 创建界面控件。
    private void init( Context context )
    {
        m_listener = null;
        // Base padding unit, truncated to int; shifting it left by 1 doubles it for margins and by
        // 3 multiplies it by eight for the row height below, so with SCALEDDENSITY 1.5 it is 3,
        // giving 6 and 24.
        int tempPad = ( int )( 2 * SystemHUB.SCALEDDENSITY );

        this.setOrientation( LinearLayout.VERTICAL );
        this.setBackgroundColor( Color.BLACK );
        this.setPadding( tempPad << 1, tempPad << 1, tempPad << 1, tempPad << 1 );

        // One params object is shared by every row and both pages: full width, height wrapped to
        // content.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams( LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT );
        LinearLayout layout1 = new LinearLayout( context );
        layout1.setOrientation( LinearLayout.VERTICAL );

        // The value views are created here and stored in fields before the rows are built, so that
        // setPrice can reach them later.
        m_s1 = new TextView( context );    m_s1l = new TextView( context );
        m_s2 = new TextView( context );    m_s2l = new TextView( context );
        m_s3 = new TextView( context );    m_s3l = new TextView( context );
        m_s4 = new TextView( context );    m_s4l = new TextView( context );
        m_s5 = new TextView( context );    m_s5l = new TextView( context );

        m_b1 = new TextView( context );    m_b1l = new TextView( context );
        m_b2 = new TextView( context );    m_b2l = new TextView( context );
        m_b3 = new TextView( context );    m_b3l = new TextView( context );
        m_b4 = new TextView( context );    m_b4l = new TextView( context );
        m_b5 = new TextView( context );    m_b5l = new TextView( context );

        // Each row holds, left to right, a sell label, sell price, sell volume, buy label, buy
        // price and buy volume, so row k pairs the sell and buy cells of level k.
        layout1.addView( getbsView( context, "卖一", m_s1, m_s1l, "买一", m_b1, m_b1l ), params );
        layout1.addView( getbsView( context, "卖二", m_s2, m_s2l, "买二", m_b2, m_b2l ), params );
        layout1.addView( getbsView( context, "卖三", m_s3, m_s3l, "买三", m_b3, m_b3l ), params );
        layout1.addView( getbsView( context, "卖四", m_s4, m_s4l, "买四", m_b4, m_b4l ), params );
        layout1.addView( getbsView( context, "卖五", m_s5, m_s5l, "买五", m_b5, m_b5l ), params );
        layout1.setLayoutParams( params );

        LinearLayout layout2 = new LinearLayout( context );
        layout2.setOrientation( LinearLayout.VERTICAL );

        m_cj = new TextView( context );
        m_zs = new TextView( context );
        m_zd = new TextView( context );
        m_jk = new TextView( context );
        m_zdf = new TextView( context );
        m_zgj = new TextView( context );
        m_zl = new TextView( context );
        m_zdj = new TextView( context );
        m_cje  = new TextView( context );

        // m_cje is not passed to getxxView; it gets its own row below, with its label and no
        // weights.
        layout2.addView( getxxView( context, "成交", m_cj, "昨收", m_zs ), params );
        layout2.addView( getxxView( context, "涨跌", m_zd, "今开", m_jk ), params );
        layout2.addView( getxxView( context, "涨跌幅", m_zdf, "最高", m_zgj ), params );
        layout2.addView( getxxView( context, "总手", m_zl, "最低", m_zdj ), params );

        LinearLayout layoutp = new LinearLayout( context );
        layoutp.setOrientation( LinearLayout.HORIZONTAL );
        // The turnover row is horizontal with default params, so the label and m_cje only take the
        // width of their text.
        TextView ts = new TextView( context );  ts.setText( "成交额（万）    " );  ts.setTextSize( 16.0F );
        ts.setTextColor( Color.WHITE );  layoutp.addView( ts );

        m_cje.setText( "--" );       m_cje.setTextSize( 16.0F );
        m_cje.setTextColor( Color.WHITE );  layoutp.addView( m_cje );

        layout2.addView( layoutp, params );
        layout2.setLayoutParams( params );

        // List order is page order: the order-book page comes first and the info page second.
        List< View > viewPagerList = new ArrayList< View >();
        viewPagerList.add( layout1 );
        viewPagerList.add( layout2 );

        MyPagerAdapter pagerAdapter = new MyPagerAdapter( viewPagerList );
        ViewPager viewPager = new ViewPager( context );
        viewPager.setAdapter( pagerAdapter );

        // This must run after getbsView, which has already set m_s1 to 15sp, so the measured line
        // height matches the row text.
        Paint.FontMetrics fm = m_s1.getPaint().getFontMetrics();
        // The pager height is fixed: one text line (ceil of descent minus ascent) plus eight pad
        // units, times five for the five order rows. A 40 px line with a pad of 3 gives (40 + 24)
        // × 5 = 320 px.
        int height = (int) ( Math.ceil( fm.descent - fm.ascent ) ) + ( tempPad << 3 );
        addView( viewPager, new LinearLayout.LayoutParams( LayoutParams.FILL_PARENT, height * 5 ) );

        LinearLayout.LayoutParams paramsB = new LinearLayout.LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT );
        paramsB.gravity = Gravity.CENTER_HORIZONTAL;

        Button btn = new Button( context );
        btn.setText( "刷新" );
        btn.setTextSize( 16.0F );
        btn.setTextColor( Color.BLACK );
        // A refresh press reaches the listener as the fixed event string "click", which a price
        // cell can't produce while it shows a price.
        btn.setOnClickListener( new View.OnClickListener()
        {
            public void onClick( View v )
            {
                if( m_listener != null )
                {
                    m_listener.onHandler( "click" );
                }
            }
        } );
        
        addView( btn, paramsB );
        
        // The info line is added last, under the button, and stays empty until setInfo is called.
        m_info = new TextView( context );
        m_info.setTextSize( 15.0F );
        m_info.setTextColor( 0xFF6C96CB );
        addView( m_info, params );
    }
    
    // 五档买卖.
    private LinearLayout getbsView( Context context, String sStr, TextView s, TextView sl, String bStr, TextView b, TextView bl )
    {
        // The same three weights repeat for the sell half and the buy half: label 1.05, price 0.9,
        // volume 1.01, for a total of 5.92 across the row.
        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams( LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT );
        params1.weight = 1.05F;
        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams( LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT );
        params2.weight = 0.9F;
        LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams( LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT );
        params3.weight = 1.01F;

        LinearLayout layout = new LinearLayout( context );
        layout.setOrientation( LinearLayout.HORIZONTAL );

        TextView ts = new TextView( context );  ts.setText( sStr );  ts.setTextSize( 16.0F );
        ts.setTextColor( Color.WHITE );  ts.setSingleLine();  layout.addView( ts, params1 );

        s.setText( "--" );  s.setTextSize( 15.0F );  s.setTextColor( Color.WHITE );
        // Only the price cells are clickable; a click passes the cell's current text as the event.
        s.setSingleLine();  s.setOnClickListener( new View.OnClickListener()
        {
            public void onClick( View v )
            {
                if( m_listener != null )
                {
                    String str = s.getText().toString();

                    // A cell still showing the placeholder sends nothing, so a price cell only
                    // reports after setPrice has put other text in it; setting "--" again turns
                    // its clicks off.
                    if( !( str.equals( "--" ) ) )
                    {
                        m_listener.onHandler( str );
                    }
                }
            }
        } );

        layout.addView( s, params2 );

        sl.setText( "--" );  sl.setTextSize( 15.0F );
        // Volume cells get a fixed colour here that setPrice never changes; only the price cells
        // take per-call colours.
        sl.setTextColor( 0xFFDDDD00 );  sl.setSingleLine();  layout.addView( sl, params3 );

        TextView tb = new TextView( context );  tb.setText( bStr );  tb.setTextSize( 16.0F );
        tb.setTextColor( Color.WHITE );  tb.setSingleLine();  layout.addView( tb, params1 );

        b.setText( "--" );  b.setTextSize( 15.0F );  b.setTextColor( Color.WHITE );
        b.setSingleLine();
        // Same rule as the sell cell: forward the buy price text unless it is the placeholder.
        b.setOnClickListener( new View.OnClickListener()
        {
            public void onClick( View v )
            {
                if( m_listener != null )
                {
                    String str = b.getText().toString();
                    
                    if( !( str.equals( "--" ) ) )
                    {
                        m_listener.onHandler( str );
                    }
                }
            }
        } );
        
        layout.addView( b, params2 );

        bl.setText( "--" );  bl.setTextSize( 15.0F ); 
        bl.setTextColor( 0xFFDDDD00 );  bl.setSingleLine(); layout.addView( bl, params3 );
        // Recomputes the same pad unit as init, so each row gets the same inner padding as the
        // whole view.
        int tempPad = ( int )( 2 * SystemHUB.SCALEDDENSITY );
        layout.setPadding( tempPad << 1, tempPad << 1, tempPad << 1, tempPad << 1 );

        return layout;
    }

    private LinearLayout getxxView( Context context, String leftLabel, TextView leftValue, String rightLabel, TextView rightValue )
    {
        // Labels get weight 1.1 and values 1.0; unlike the order-book rows, none of these value
        // cells takes clicks.
        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams( LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT );
        params1.weight = 1.1F;
        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams( LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT );
        params2.weight = 1.0F;
        LinearLayout layout = new LinearLayout( context );
        layout.setOrientation( LinearLayout.HORIZONTAL );
        TextView t1 = new TextView( context );
        t1.setText( leftLabel );
        t1.setTextSize( 16.0F );
        t1.setTextColor( Color.WHITE );
        t1.setSingleLine();
        layout.addView( t1, params1 );
        // Values start as "--" at 16sp, one size larger than the order-book cells.
        leftValue.setText( "--" );
        leftValue.setTextSize( 16.0F );
        leftValue.setTextColor( Color.WHITE );
        leftValue.setSingleLine();
        layout.addView( leftValue, params2 );
        TextView t2 = new TextView( context );
        t2.setText( rightLabel );
        t2.setTextSize( 16.0F );
        t2.setTextColor( Color.WHITE );
        t2.setSingleLine();
        layout.addView( t2, params1 );
        rightValue.setText( "--" );
        rightValue.setTextSize( 16.0F );
        rightValue.setTextColor( Color.WHITE );
        rightValue.setSingleLine();
        layout.addView( rightValue, params2 );
        int tempPad = ( int )( 2 * SystemHUB.SCALEDDENSITY );
        layout.setPadding( tempPad << 1, tempPad << 1, tempPad << 1, tempPad << 1 );
        return layout;
    }

    /**
     * 显示市场信息。
     * @param info  市场信息。
     */
    public void setInfo( String info )
    {
        m_info.setText( info );
    }

    /**
     * 显示价格信息。
     * @param b1  买价1
     * @param b1c 买价1颜色
     * @param b1l 买量1 
     * @param b2  买价2
     * @param b2c 买价2颜色
     * @param b2l 买量2 
     * @param b3  买价3
     * @param b3c 买价3颜色
     * @param b3l 买量3 
     * @param b4  买价4
     * @param b4c 买价4颜色
     * @param b4l 买量4 
     * @param b5  买价5
     * @param b5c 买价5颜色
     * @param b5l 买量5 
     * @param s1  卖价1
     * @param s1c 卖价1颜色
     * @param s1l 卖量1 
     * @param s2  卖价2
     * @param s2c 卖价2颜色
     * @param s2l 卖量2 
     * @param s3  卖价3
     * @param s3c 卖价3颜色
     * @param s3l 卖量3 
     * @param s4  卖价4
     * @param s4c 卖价4颜色
     * @param s4l 卖量4 
     * @param s5  卖价5
     * @param s5c 卖价5颜色
     * @param s5l 卖量5 
     * @param cj  成交价
     * @param cjc 成交价颜色
     * @param zs  昨收
     * @param zsc 昨收颜色
     * @param zd  涨跌
     * @param zdc 涨跌颜色
     * @param jk  今开
     * @param jkc 今开颜色
     * @param zdf 涨跌幅
     * @param zdfc涨跌幅颜色
     * @param zgj 最高
     * @param zgjc最高颜色
     * @param zl  总手
     * @param zlc 总手颜色
     * @param zdj 最低
     * @param zdjc最低颜色
     * @param cje 成交额
     * @param cjec成交额颜色
     */
    public void setPrice( String b1, int b1c, String b1l,
            String b2, int b2c, String b2l,
            String b3, int b3c, String b3l,
            String b4, int b4c, String b4l,
            String b5, int b5c, String b5l,
            String s1, int s1c, String s1l,
            String s2, int s2c, String s2l,
            String s3, int s3c, String s3l,
            String s4, int s4c, String s4l,
            String s5, int s5c, String s5l,
            String cj, int cjc, String zs, int zsc, String zd, int zdc, String jk, int jkc,
            String zdf, int zdfc, String zgj, int zgjc, String zl, int zlc, String zdj, int zdjc,
            String cje, int cjec )
    {
        // Arguments come buy side first, then sell side, then the info fields; each price cell
        // takes its own colour while the volume cells keep their fixed colour. Every value is
        // written exactly as passed.
        m_b1.setText( b1 );  m_b1.setTextColor( b1c );  m_b1l.setText( b1l );
        m_b2.setText( b2 );  m_b2.setTextColor( b2c );  m_b2l.setText( b2l );
        m_b3.setText( b3 );  m_b3.setTextColor( b3c );  m_b3l.setText( b3l );
        m_b4.setText( b4 );  m_b4.setTextColor( b4c );  m_b4l.setText( b4l );
        m_b5.setText( b5 );  m_b5.setTextColor( b5c );  m_b5l.setText( b5l );

        m_s1.setText( s1 );  m_s1.setTextColor( s1c );  m_s1l.setText( s1l );
        m_s2.setText( s2 );  m_s2.setTextColor( s2c );  m_s2l.setText( s2l );
        m_s3.setText( s3 );  m_s3.setTextColor( s3c );  m_s3l.setText( s3l );
        m_s4.setText( s4 );  m_s4.setTextColor( s4c );  m_s4l.setText( s4l );
        m_s5.setText( s5 );  m_s5.setTextColor( s5c );  m_s5l.setText( s5l );

        m_cj .setText( cj );  m_cj.setTextColor( cjc );
        m_zs .setText( zs );  m_zs.setTextColor( zsc );
        m_zd .setText( zd );  m_zd.setTextColor( zdc );
        m_jk .setText( jk );  m_jk.setTextColor( jkc );
        m_zdf.setText( zdf );  m_zdf.setTextColor( zdfc );
        m_zgj.setText( zgj );  m_zgj.setTextColor( zgjc );
        m_zl .setText( zl );  m_zl.setTextColor( zlc );
        m_zdj.setText( zdj );  m_zdj.setTextColor( zdjc );
        // m_cje has both its text and its colour replaced, unlike its label, which stays white.
        m_cje.setText( cje );  m_cje.setTextColor( cjec );
    }

    /**
     * 设置事件监听器。
     * @param listener  监听器。
     */
    public void setListener( OnListener listener )
    {
        // Replaces any earlier listener; passing null makes every click handler skip its call.
        m_listener = listener;
    }
}
