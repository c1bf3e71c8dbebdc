/*
 * Collects a start and an end date as yyyyMMdd text, prefilled with one month ago and today, and
 * forwards them to HistoryQuery. Each calendar button records in fillContentId which field it
 * fills, then opens dialog 0. onPrepareDialog seeds the DatePickerDialog from that field's text,
 * and mDateSetListener writes the chosen date back into the same field through updateDisplay. The
 * confirm handler checks both texts with Utils.checkDate and checks their order before starting
 * HistoryQuery with the dates as extras.
 */
package com.obriNia.android.ui;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.obriNia.android.R;
import com.obriNia.android.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 选择历史数据查询的起始、结束时间。
 */
public class DateRangePicker extends Activity
{
    /**
     * Extra keys under which the two date strings are put on the forwarded intent.
     */
    protected static final String STARTDATE = "s";
    protected static final String ENDDATE = "e";
    protected static final int FILL_START_DATE = 0;
    protected static final int FILL_END_DATE = 1;
    /**
     * Chooses which edit box the next dialog reads from and writes to; it must be set before
     * showDialog runs.
     */
    private int fillContentId = FILL_START_DATE;

    /**
     * Last date picked, or today when nothing has been picked yet; the month is zero-based, as
     * Calendar and DatePickerDialog use it.
     */
    private int mYear;
    private int mMonth;
    private int mDay;

    private Animation shake;

    private EditText startDate;
    private EditText endDate;

    private ImageButton startDatePicker;
    private ImageButton endDatePicker;

    private Button confirm;
    private Button cancel;

    private Intent intent;
    private String startDateStr;
    private String endDateStr;

    /**
     * 初始化日期选择器界面。
     */
    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        // Kept so that the confirm handler can reuse the incoming intent, with its extras, as the
        // one it sends on.
        intent = getIntent();
        super.onCreate( savedInstanceState );
        setContentView( R.layout.datepicker );

        shake = AnimationUtils.loadAnimation( this, R.anim.shake );
        startDate = ( EditText )findViewById( R.id.StartDate );
        endDate = ( EditText )findViewById( R.id.EndDate );

        Date date = new Date();
        SimpleDateFormat formater = new SimpleDateFormat();
        formater.applyPattern( "yyyyMMdd" );

        String curDate = formater.format( date );
        endDate.setText( curDate );
        // Date is lenient, so a January date rolls back to December of the year before, and a day
        // missing from the previous month spills forward into the next one.
        date.setMonth( date.getMonth() - 1 );
        String lastMonthDate = formater.format( date );
        startDate.setText( lastMonthDate );

        confirm = ( Button )findViewById( R.id.ConfirmBtn );
        cancel = ( Button )findViewById( R.id.CancelBtn );
        startDatePicker = ( ImageButton )findViewById( R.id.StartDateBtn );
        endDatePicker = ( ImageButton )findViewById( R.id.EndDateBtn );

        startDatePicker.setOnClickListener( new View.OnClickListener()
        {
            public void onClick( View view )
            {
                fillContentId = FILL_START_DATE;
                // The single dialog with id 0 serves both fields; onPrepareDialog re-seeds it on
                // every showing, using fillContentId.
                showDialog( 0 );
                startDate.requestFocus();
            }
        } );

        endDatePicker.setOnClickListener( new View.OnClickListener()
        {
            public void onClick( View view )
            {
                fillContentId = FILL_END_DATE;
                showDialog( 0 );
                endDate.requestFocus();
            }
        } );

        confirm.setOnClickListener( mOnClickListener );
        cancel.setOnClickListener( new View.OnClickListener()
        {
            public void onClick( View v )
            {
                finish();
            }
        } );

        // 获取当前的年、月、日。
        final Calendar c = Calendar.getInstance();
        // These seed onCreateDialog the first time the dialog is built.
        mYear = c.get( Calendar.YEAR );
        mMonth = c.get( Calendar.MONTH );
        mDay = c.get( Calendar.DAY_OF_MONTH );
    }

    /**
     * 日期选择对话框的响应函数。
     */
    private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener()
    {
        public void onDateSet( DatePicker view, int year, int monthOfYear, int dayOfMonth )
        {
            mYear = year;
            mMonth = monthOfYear;
            mDay = dayOfMonth;
            updateDisplay();
        }
    };

    @Override
    protected Dialog onCreateDialog( int id )
    {
        // The id is ignored, because only dialog 0 is ever requested.
        return new DatePickerDialog( this, mDateSetListener, mYear, mMonth, mDay );
    }

    /**
     * 开启日期选择对话框时对其初始化，优先使用编辑框中的日期。
     */
    @Override
    protected void onPrepareDialog( int id, Dialog dialog )
    {
        // Falls back to the last picked date, or today, when the field text can't be parsed.
        int tempYear = mYear;
        int tempMonth = mMonth;
        int tempDay = mDay;
        String dateStr = null;

        switch( fillContentId )
        {
            case FILL_START_DATE:
                dateStr = startDate.getText().toString();
                break;

            case FILL_END_DATE:
                dateStr = endDate.getText().toString();
                break;
        }

        // Any 8-digit text is split as year (0 to 4), month (4 to 6) and day (6 to 8); other text
        // leaves the picker on today.
        if( dateStr != null && dateStr.matches( "[0-9]{8}" ) )
        {
            tempYear = Integer.valueOf( dateStr.substring( 0, 4 ) );
            // Subtracting 1 turns the text's 1-based month into the zero-based month the dialog
            // expects; "12340506" gives year 1234, month 4, day 6.
            tempMonth = Integer.valueOf( dateStr.substring( 4, 6 ) ) - 1;
            tempDay = Integer.valueOf( dateStr.substring( 6, 8 ) );
        }

        ( ( DatePickerDialog )dialog ).updateDate( tempYear, tempMonth, tempDay );
    }

    /**
     * 为日期编辑框显示日期提供的函数。
     */
    protected void updateDisplay()
    {
        switch( fillContentId )
        {
            case FILL_START_DATE:
                // Adding 1 turns the month back to 1-based, and pad forces two digits, so year
                // 1234, month 4, day 6 becomes "12340506".
                startDate.setText( new StringBuilder().append( mYear ).append( pad( mMonth + 1 ) ).append( pad( mDay ) ) );
                break;

            case FILL_END_DATE:
                endDate.setText( new StringBuilder().append( mYear ).append( pad( mMonth + 1 ) ).append( pad( mDay ) ) );
                break;
        }
    }

    /**
     * 自动补零。
     */
    private static String pad( int c )
    {
        // Adds a leading zero to values below 10, so 7 becomes "07" and 12 stays "12".
        return c >= 10 ? String.valueOf( c ) : "0" + String.valueOf( c );
    }

    /**
     * 选择确定按钮的响应函数。
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener()
    {
        public void onClick( View v )
        {
            startDateStr = startDate.getText().toString();
            endDateStr = endDate.getText().toString();

            // The start date is checked first, so only one message shows, and the field that
            // failed gets focus and the shake animation.
            if( startDateStr != null && Utils.checkDate( startDateStr ) )
            {
                if( endDateStr != null && Utils.checkDate( endDateStr ) )
                {
                    // For eight-digit yyyyMMdd text, numeric order matches date order, so 12340506
                    // is less than 12340601 and an equal pair is accepted.
                    if( Integer.valueOf( startDateStr ).intValue() > Integer.valueOf( endDateStr ).intValue() )
                    {
                        Toast.makeText( DateRangePicker.this, "结束日期早于开始日期！", Toast.LENGTH_SHORT ).show();
                        endDate.requestFocus();
                        endDate.startAnimation( shake );
                    }
                    else
                    {
                        // finish is not called, so this activity stays below HistoryQuery.
                        intent.setClass( DateRangePicker.this, HistoryQuery.class );
                        intent.putExtra( STARTDATE, startDateStr );
                        intent.putExtra( ENDDATE, endDateStr );
                        startActivity( intent );
                    }
                }
                else
                {
                    Toast.makeText( DateRangePicker.this, "结束日期不正确！", Toast.LENGTH_SHORT ).show();
                    endDate.requestFocus();
                    endDate.startAnimation( shake );
                }
            }
            else
            {
                Toast.makeText( DateRangePicker.this, "开始日期不正确！", Toast.LENGTH_SHORT ).show();
                startDate.requestFocus();
                startDate.startAnimation( shake );
            }
        }
    };
}
