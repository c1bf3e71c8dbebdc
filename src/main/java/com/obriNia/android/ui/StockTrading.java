/*
 * Shows a buy or sell order form for one stock and hands the checked order to a confirmation
 * screen. The direction comes from the starting intent and sets the field labels and which fields
 * are visible. When the code field loses focus, a details request fills in the name, price,
 * currency, lot size and limits. Tapping the quote button or the m_djbj panel instead asks for a
 * five-level bid/ask quote, and the isClickPrice flag picks between these two requests.
 * btn0OnClick checks the input, packs it into extras and starts the confirm screen for a result.
 * This screen finishes once that screen returns RESULT_OK.
 */
package com.obriNia.android.ui;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.talvirex.utils.TCRS;
import com.obriNia.android.R;
import com.obriNia.android.system.SystemHUB;
import com.obriNia.android.utils.Utils;

/**
 * 股票买卖界面，根据买卖方向显示相应字段
 */
public class StockTrading extends BasicActivity {

    protected EditText stkCodeEditTxt, stkNameEditTxt, tradeNumEditTxt,
            tradePriceEditTxt, maxTradeNumEditTxt, availableCapitalEditTxt,
            shareNumPerUnitEditTxt;
    protected Spinner quoteMethodSpinner;
    /**
     * currency and market are only filled from a details reply, then passed on to the confirm
     * screen; market is also sent with every quote request.
     */
    protected String currency, market;
    protected TextView currencyTxt, tradePriceTxt, tradeNumTxt, maxTradeNumTxt, availableCapitalTxt;
    protected TextView tradePriceUnitTxt, tradeNumUnitTxt,
            availableCapitalUnitTxt; // 金额的单位
    /**
     * Stays "0" until a details reply arrives, then holds whatever Utils.NumInterval returns for
     * the latest price, shown in the price unit label.
     */
    protected String minChangeUnit = "0"; // 最小变动单位
    protected int tradeDirection = BUY; // 买卖方向(具体含义参考static常量)
    protected String lotSize; // 每手股数
    /**
     * Parallel to quoteMethodName and to the spinner's adapter, both read from resources in
     * onCreate. The spinner position indexes both arrays, so the two resource arrays must keep the
     * same length and order.
     */
    protected String[] quoteMethodVal;
    protected String[] quoteMethodName;
    
    private DJBJView m_djbj;
    /**
     * Set just before each sendRequest: true for a quote request, false for a details request.
     * buildRequestData and unpackDataToUI both branch on it, so the request and the reply reading
     * must see the same value.
     */
    private boolean isClickPrice = false;

    // 买卖方向
    public static final int BUY = 0;
    public static final int SELL = 1;
    public static final String TRADE_DIRECTION = "trade_direction";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.stocktrading,
				new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
						FrameLayout.LayoutParams.WRAP_CONTENT));
		// 默认延后请求
		isSendReqAtFirstShow = false;
		// 数据需要加密
		isEncryptData = true;
        
		// 将第一个button隐藏
		btn1.setVisibility(View.GONE);
		
		// 获得买卖方向
		try {
		    // With no extras at all, getExtras() returns null and the exception falls back to BUY.
		    // With extras but no key, getInt returns 0, which is also BUY.
		    tradeDirection = getIntent().getExtras().getInt(TRADE_DIRECTION);
		} catch (Exception e) {
		    // 从为定义出入参数,说明是买入
		    tradeDirection = BUY;
		}
		
        /* 找到各个控件 */
		tradePriceTxt = (TextView) findViewById(R.id.textView4);
		tradeNumTxt = (TextView) findViewById(R.id.textView6);
		maxTradeNumTxt = (TextView) findViewById(R.id.textView8);
		availableCapitalTxt = (TextView) findViewById(R.id.textView10);
		currencyTxt = (TextView) findViewById(R.id.textView12);

		availableCapitalUnitTxt = (TextView) findViewById(R.id.textView9);
		tradePriceUnitTxt = (TextView) findViewById(R.id.textView14);
		tradeNumUnitTxt = (TextView) findViewById(R.id.textView15);

		stkCodeEditTxt = (EditText) findViewById(R.id.editText1);
		stkNameEditTxt = (EditText) findViewById(R.id.editText2);
		tradePriceEditTxt = (EditText) findViewById(R.id.editText4);
		tradeNumEditTxt = (EditText) findViewById(R.id.editText5);
		maxTradeNumEditTxt = (EditText) findViewById(R.id.editText3);
		availableCapitalEditTxt = (EditText) findViewById(R.id.editText6);
		shareNumPerUnitEditTxt = (EditText) findViewById(R.id.editText7);
		quoteMethodSpinner = (Spinner) findViewById(R.id.spinner1);
		
		Button setAllBtn = (Button) findViewById(R.id.button1);
		TextView priceTipsTextView = (TextView) findViewById(R.id.textView16);
		
		m_djbj = (DJBJView) findViewById(R.id.DJBJ);		
		m_djbj.setInfo(SystemHUB.clickTips);
		
		m_djbj.setListener(new DJBJView.OnListener() {
			@Override
			public void onHandler(String price) {
				// The panel reports either the literal "click", which asks for a fresh quote when
				// a code has been typed, or a price string, which is copied into the price field
				// as is.
				if (price.equals("click")) {
					/* 获取单价 */
					String code = stkCodeEditTxt.getText().toString();
					if (code.length() > 0) {
						isClickPrice = true;
						sendRequest();
					}		
				} else {
					tradePriceEditTxt.setText(price);
				}
			}
		});
		
		Button clickBtn = (Button) findViewById(R.id.buttonClick);
		clickBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Acts as a toggle. Hiding the panel sends nothing; showing it sends a quote
				// request only if a code is present, but shows the panel either way.
				if (m_djbj.getVisibility() == View.VISIBLE) {
					m_djbj.setVisibility(View.GONE);
				} else {
					/* 获取单价 */
					String code = stkCodeEditTxt.getText().toString();
					if (code.length() > 0) {
						isClickPrice = true;
						sendRequest();
					}					
					m_djbj.setVisibility(View.VISIBLE);
				}
			}
		});
		priceTipsTextView.setText(SystemHUB.priceTips);
		    
		    // 根据买卖方向设置相关字段的文字
		    setFieldsText();       

    	// 报价方式的列表信息
		ArrayAdapter<CharSequence> adapter=ArrayAdapter.createFromResource(this,
				R.array.quote_method,
				android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		// 初始化报价方式列表信息
		quoteMethodVal = getResources().getStringArray(R.array.quote_method_val);
		quoteMethodName = getResources().getStringArray(R.array.quote_method);
		quoteMethodSpinner.setAdapter(adapter);
		
        /* 加入FocusChangeListener方法 */
        // 证券代码输入框失去焦点时检查输入并请求数据
        stkCodeEditTxt.requestFocus();
        stkCodeEditTxt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                String text = ((EditText) v).getText().toString();
                // Runs on both gaining and losing focus, but each branch acts only on losing
                // focus. An empty code passes the first test only if Utils.isAlphabeticOrNumberic
                // accepts "", and the length check then skips the request.
                if (!hasFocus
                        && !Utils.isAlphabeticOrNumberic(text)) {
                    // 如果输入的代码中字母或者数字都不包含，则提示输入错误
                    showInputWarning();
                } else if (!hasFocus && text.length() > 0) {
                    // 证券代码输入框失去焦点时，根据字符长度自动补齐为5位
                    if (Utils.isNumeric(text) && text.length() < 5) {
                    	((EditText) v).setText(Utils.autoFill(text));
                    }

                    // A changed code needs fresh instrument details rather than a quote, so the
                    // flag is cleared. The panel is hidden because its prices belong to the old
                    // code.
                    isClickPrice = false;
                    sendRequest();
                    m_djbj.setVisibility(View.GONE);
                    hideInputMethod(v);
                }
            }
        });
        
        // 按回车键时提交
        tradeNumEditTxt.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only ACTION_UP is handled, so one Enter press submits once even though it
                // delivers both a down and an up event. Returning false lets the field still
                // handle the key itself.
                if (event.getAction() == KeyEvent.ACTION_UP
                        && keyCode == KeyEvent.KEYCODE_ENTER)
                	btn0OnClick();
                return false;
            }
        });
        
        setAllBtn.setOnClickListener(new View.OnClickListener(){
        	@Override
        	public void onClick(View v) {
    			// Copies the maximum field text exactly as shown, so the quantity becomes empty if
    			// no details reply has arrived yet.
    			tradeNumEditTxt.setText(maxTradeNumEditTxt.getText());
        	}
        });
    }
    
    /* onStart先于onResume执行，在这里填充传入的证券代码 */
    @Override
    protected void onStart() {
        super.onStart();
        Intent intent = this.getIntent();
        String stkCode = intent.getStringExtra("stk_code");
        // onStart runs every time the screen comes back into view, so a code passed in the intent
        // is written back over the field each time, for example after returning from the confirm
        // screen without RESULT_OK.
        if (stkCode != null && !"".equals(stkCode)) {
            stkCodeEditTxt.setText(stkCode);
            tradeNumEditTxt.requestFocus();
        }
    }
    
    protected void showInputWarning() {
        alertMsg = "请输入数字或字母";
        showDialog(SHOW_ALERT_MESSAGE);
    }

    /**
     * 根据买卖方向设置相关字段的文字
     */
    private void setFieldsText() {
        // Any direction other than BUY is laid out as a sell, and available capital is shown only
        // for buys.
        if (tradeDirection == BUY) {
            tradePriceTxt.setText(R.string.buy_price);
            tradeNumTxt.setText(R.string.buy_number);
            maxTradeNumTxt.setText(R.string.max_buy_number);

            availableCapitalEditTxt.setVisibility(View.VISIBLE);
            availableCapitalTxt.setVisibility(View.VISIBLE);
            availableCapitalUnitTxt.setVisibility(View.VISIBLE);
        } else {
            tradePriceTxt.setText(R.string.sell_price);
            tradeNumTxt.setText(R.string.sell_number);
            maxTradeNumTxt.setText(R.string.max_sell_number);

            availableCapitalEditTxt.setVisibility(View.GONE);
            availableCapitalTxt.setVisibility(View.GONE);
            availableCapitalUnitTxt.setVisibility(View.GONE);
        }
    }

    @Override
    public Object buildRequestData() {
        // A quote request is built only when the flag is set and a code is present; otherwise
        // control falls through to the details request. The market value is the one stored from
        // the last details reply.
        if (isClickPrice) {
			String code = stkCodeEditTxt.getText().toString();
			if (code.length() > 0) {
				return "tc_mfuncno=3506&tc_sfuncno=1" 
						+ "&instrument=" + code 
						+ "&tradeAcct=" + SystemHUB.curAccount.ClientCode
						+ "&market=" + market;
			}
        }
    	
        // The details request adds the instrument and account fields to reqURL, which is not
        // assigned in this class.
        return reqURL + "&Instrument="
                + stkCodeEditTxt.getText()
                + "&ClntCode=" + SystemHUB.curAccount.ClientCode
                + "&AcctType=" + SystemHUB.curAccount.AccountType
                + "&Session=" + SystemHUB.curAccount.Session;
    }

    @Override
    protected void unpackDataToUI(TCRS rs, boolean errorFlag) {
        // Quote branch: each price is coloured by comparing it with the previous close (Close).
        if (isClickPrice) {
        	String zs = rs.toString("Close");
        	
        	String b1 = rs.toString("BidPrice1");
        	int b1c = Color.WHITE;
        	try {
				// Example: with Close 10.00, a BidPrice1 of 10.05 gives tmp = 0.05 and RED, 9.98
				// gives GREEN, and 10.00 stays WHITE. An empty or non-numeric value makes
				// parseFloat throw, so the colour also stays WHITE.
				float tmp = Float.parseFloat(b1)- Float.parseFloat(zs);
				if(tmp>0){
					b1c = Color.RED;
				}else if(tmp<0){
					b1c = Color.GREEN;
				}
			} catch (Exception e) {
			}
        	String b1l = rs.toString("BidVolume1");
        	
        	String b2 = rs.toString("BidPrice2");
        	int b2c = Color.WHITE; 
        	try {
				float tmp = Float.parseFloat(b2)- Float.parseFloat(zs);
				if(tmp>0){
					b2c = Color.RED;
				}else if(tmp<0){
					b2c = Color.GREEN;
				}
			} catch (Exception e) {
			}
        	String b2l = rs.toString("BidVolume2");
        	
        	String b3 = rs.toString("BidPrice3");
        	int b3c = Color.WHITE; 
        	try {
				float tmp = Float.parseFloat(b3)- Float.parseFloat(zs);
				if(tmp>0){
					b3c = Color.RED;
				}else if(tmp<0){
					b3c = Color.GREEN;
				}
			} catch (Exception e) {
			}
        	String b3l = rs.toString("BidVolume3");
        	
        	String b4 = rs.toString("BidPrice4");
        	int b4c = Color.WHITE; 
        	try {
				float tmp = Float.parseFloat(b4)- Float.parseFloat(zs);
				if(tmp>0){
					b4c = Color.RED;
				}else if(tmp<0){
					b4c = Color.GREEN;
				}
			} catch (Exception e) {
			}
        	String b4l = rs.toString("BidVolume4");
        	
        	String b5 = rs.toString("BidPrice5");
        	int b5c = Color.WHITE; 
        	try {
				float tmp = Float.parseFloat(b5)- Float.parseFloat(zs);
				if(tmp>0){
					b5c = Color.RED;
				}else if(tmp<0){
					b5c = Color.GREEN;
				}
			} catch (Exception e) {
			}
        	String b5l = rs.toString("BidVolume5");
        	
        	String s1 = rs.toString("AskPrice1");
        	int s1c = Color.WHITE; 
        	try {
				float tmp = Float.parseFloat(s1)- Float.parseFloat(zs);
				if(tmp>0){
					s1c = Color.RED;
				}else if(tmp<0){
					s1c = Color.GREEN;
				}
			} catch (Exception e) {
			}
        	String s1l = rs.toString("AskVolume1");
        	
        	String s2 = rs.toString("AskPrice2");
        	int s2c = Color.WHITE; 
        	try {
				float tmp = Float.parseFloat(s2)- Float.parseFloat(zs);
				if(tmp>0){
					s2c = Color.RED;
				}else if(tmp<0){
					s2c = Color.GREEN;
				}
			} catch (Exception e) {
			}
        	String s2l = rs.toString("AskVolume2");
        	
        	String s3 = rs.toString("AskPrice3");
        	int s3c = Color.WHITE; 
        	try {
				float tmp = Float.parseFloat(s3)- Float.parseFloat(zs);
				if(tmp>0){
					s3c = Color.RED;
				}else if(tmp<0){
					s3c = Color.GREEN;
				}
			} catch (Exception e) {
			}
        	String s3l = rs.toString("AskVolume3");
        	
        	String s4 = rs.toString("AskPrice4");
        	int s4c = Color.WHITE; 
        	try {
				float tmp = Float.parseFloat(s4)- Float.parseFloat(zs);
				if(tmp>0){
					s4c = Color.RED;
				}else if(tmp<0){
					s4c = Color.GREEN;
				}
			} catch (Exception e) {
			}
        	String s4l = rs.toString("AskVolume4");
        	
        	String s5 = rs.toString("AskPrice5");
        	int s5c = Color.WHITE; 
        	try {
				float tmp = Float.parseFloat(s5)- Float.parseFloat(zs);
				if(tmp>0){
					s5c = Color.RED;
				}else if(tmp<0){
					s5c = Color.GREEN;
				}
			} catch (Exception e) {
			}
        	String s5l = rs.toString("AskVolume5");
        	
        	String cj = rs.toString("NowPrice");
        	int cjc = Color.WHITE; 
        	try {
				float tmp = Float.parseFloat(cj)- Float.parseFloat(zs);
				if(tmp>0){
					cjc = Color.RED;
				}else if(tmp<0){
					cjc = Color.GREEN;
				}
			} catch (Exception e) {
			}
        	
        	String zd = rs.toString("RiseFallPrice");
        	// Change amount and change rate take the last price's colour, because a rise or fall
        	// in the last price has the same sign as the change.
        	int zdc = cjc;
        	
        	String jk = rs.toString("Open");
        	int jkc = Color.WHITE; 
        	try {
				float tmp = Float.parseFloat(jk)- Float.parseFloat(zs);
				if(tmp>0){
					jkc = Color.RED;
				}else if(tmp<0){
					jkc = Color.GREEN;
				}
			} catch (Exception e) {
			}
			
        	String zdf = rs.toString("RiseFallRate");
        	int zdfc = cjc;
        	
        	String zgj = rs.toString("HighPrice");
        	int zgjc = Color.WHITE; 
        	try {
				float tmp = Float.parseFloat(zgj)- Float.parseFloat(zs);
				if(tmp>0){
					zgjc = Color.RED;
				}else if(tmp<0){
					zgjc = Color.GREEN;
				}
			} catch (Exception e) {
			}
        	
        	String zdj = rs.toString("LowPrice");
        	int zdjc = Color.WHITE; 
        	try {
				float tmp = Float.parseFloat(zdj)- Float.parseFloat(zs);
				if(tmp>0){
					zdjc = Color.RED;
				}else if(tmp<0){
					zdjc = Color.GREEN;
				}
			} catch (Exception e) {
			}
        	
        	String zl = rs.toString("VolumeInHand");
        	// Volume and amount are not prices, so they get a fixed colour that does not depend on
        	// the close.
        	int zlc = 0xFFDDDD00; 
        	String cje = rs.toString("Amount");
        	int cjec = 0xFFDDDD00; 
            // Arguments go as price, colour, volume for bids 1 to 5 and then asks 1 to 5. After
            // those come value and colour pairs: last price, close, change, open, change rate,
            // high, volume, low, amount. Reordering them would put values in the wrong cells.
            m_djbj.setPrice(b1,b1c,b1l,
            		b2,b2c,b2l,
            		b3,b3c,b3l,
            		b4,b4c,b4l,
            		b5,b5c,b5l,
            		s1,s1c,s1l,
            		s2,s2c,s2l,
            		s3,s3c,s3l,
            		s4,s4c,s4l,
            		s5,s5c,s5l,
            		cj,cjc,zs,Color.WHITE,
            		zd,zdc,jk,jkc,
            		zdf,zdfc,zgj,zgjc,
            		zl,zlc,zdj,zdjc,
            		cje,cjec);
        }
		else {
			// Details branch: the code field is overwritten with the instrument the server
			// returned, so a code expanded by Utils.autoFill shows in its final form.
			stkCodeEditTxt.setText(rs.getString("Instrument"));
			stkNameEditTxt.setText(rs.getUniString("InstrName"));
			market = rs.getString("Market");
			tradePriceEditTxt.setText(rs.getString("Price"));// 最新价
			currency = rs.getString("TradingCCY");// 币种
			currencyTxt.setText(rs.getUniString("CCYDesc"));// 币种

			shareNumPerUnitEditTxt.setText(rs.getString("LotSize")); // 每手股数
			availableCapitalEditTxt.setText(rs.getString("Position")); // 可用股

			// Both directions use one maximum field, filled from a different reply column per
			// direction.
			if (tradeDirection == BUY) {
				maxTradeNumEditTxt.setText(rs.getString("MaxBuyAmount")); // 最大买入
			} else {
				maxTradeNumEditTxt.setText(rs.getString("MaxSell")); // 最大卖出
			}

			tradePriceEditTxt.requestFocus();

			// 计算价格最小变动单位并记录每手股数
			minChangeUnit = Utils.NumInterval(rs.getString("Price"));
			lotSize = rs.getString("LotSize");

			tradePriceUnitTxt.setText("(价格最小变动单位为："
					+ minChangeUnit + "元)");
			tradeNumUnitTxt.setText("(数量最小变动单位为："
					+ lotSize + "股)");
		}
    }

    /**
     * 校验输入后跳转到交易确认界面
     */
    @Override
    protected void btn0OnClick() {
        // Only the code and quantity are required to be non-empty; the quantity's value is not
        // checked here.
        if (stkCodeEditTxt.getText().length() == 0
                || tradeNumEditTxt.getText().length() == 0) {
            alertMsg = getResources().getString(R.string.illegal_data);
            showDialog(SHOW_ALERT_MESSAGE);
            return;
        }

        // A price check applies only when the selected quote method value is "LL". Other methods
        // pass any price text, including an empty one.
        if ("LL".equals(quoteMethodVal[quoteMethodSpinner.getSelectedItemPosition()])) {
	    	String price = tradePriceEditTxt.getText().toString();
	    	float priceVal;
	    	try {
	    		// Example: "abc" fails to parse and becomes 0, "-1" parses as -1.0, and both are
	    		// rejected with the wrong-price alert.
	    		priceVal = Float.valueOf(price);
	    	} catch (NumberFormatException e) {
	    		priceVal = 0;
	    	}
	    	
	    	if (price.length() == 0 || priceVal <= 0) {
	            alertMsg = getResources().getString(R.string.wrong_price);
	            showDialog(SHOW_ALERT_MESSAGE);
	            return;
	        }
        }

        // The extra keys below must match the keys TradeConfirm reads in its onCreate.
        Intent intent = SystemHUB.genIntent(
        		SystemHUB.TRADE_CONFIRM, 0, "交易确认", "", this);
        intent.putExtra(TRADE_DIRECTION, tradeDirection);
        intent.putExtra("stock_code", stkCodeEditTxt.getText()
                .toString());
        intent.putExtra("stock_name", stkNameEditTxt.getText()
                .toString());
        intent.putExtra("trade_num", tradeNumEditTxt.getText()
                .toString());
        intent.putExtra("trade_price", tradePriceEditTxt.getText()
                .toString());
        intent.putExtra("currency", currency); // 币种
        intent.putExtra("market", market); // 市场
        intent.putExtra("quote_method_val", quoteMethodVal[quoteMethodSpinner.getSelectedItemPosition()]); // 报价方式
        intent.putExtra("quote_method", quoteMethodName[quoteMethodSpinner.getSelectedItemPosition()]); // 报价方式
        // Request code 0 is not checked in onActivityResult; only the result code decides whether
        // this screen also closes.
        startActivityForResult(intent, 0);
    }
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The confirm screen sets RESULT_OK once the order reply arrives, and this
		// screen then closes as well.
		if (resultCode == RESULT_OK) finish();
	}
}
