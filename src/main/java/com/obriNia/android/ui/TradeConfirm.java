/*
 * Confirms an order passed in from StockTrading and places it in two server round trips. status
 * starts at 0, so the first request asks for the fees on the order. A fees reply with rows adds
 * them to the summary text, shows it and moves status to 1. After that, btn0OnClick sends the
 * order itself. Its reply sets RESULT_OK and shows an alert, and closing the alert finishes this
 * screen, which makes StockTrading finish too.
 */
package com.obriNia.android.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.talvirex.utils.TCRS;
import com.obriNia.android.R;
import com.obriNia.android.system.SystemHUB;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 交易确认部分：用于用户在回执信息中针对回执信息进行确认
 */
public class TradeConfirm extends BasicActivity {

    protected String stkCode, stkName, tradeNum, tradePrice, currency, date,
            market;
    protected String quoteMethod, quoteMethodVal;
    protected String tradeDesc;
    protected TextView view;
    protected ScrollView sView;
    protected int tradeDirection = StockTrading.BUY; // 0-买入;1-卖出
    /**
     * 0 means the fee request is next and 1 means the order request is next. It moves forward only
     * when a fee reply has rows and never moves back.
     */
    protected int status = 0; // 由于是请求两个命令，根据status来判别是请求哪一个命令
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
    	/* 设置嵌入View */
    	view = new TextView(this);
    	sView = new ScrollView(this);
    	sView.setBackgroundResource(R.drawable.listmenubackground);
    	view.setTextSize(20);
		view.setTextColor(getResources().getColor(R.color.solid_darkbule4));
    	sView.setPadding(20, 20, 0, 0);
    	sView.addView(view);
    	
        super.onCreate(savedInstanceState, sView, null);
        
        /* 隐藏第二个按钮 */
        btn1.setVisibility(View.GONE);
        
        // 数据需要加密
        isEncryptData = true;

        Bundle extras = this.getIntent().getExtras();
        // A missing direction gives -1, which makes buildRequestData return null instead of a
        // request string.
        tradeDirection = extras.getInt(StockTrading.TRADE_DIRECTION, -1);
        
        stkCode = extras.getString("stock_code");
		stkName = extras.getString("stock_name");
		tradeNum = extras.getString("trade_num");
		tradePrice = extras.getString("trade_price");
		currency = extras.getString("currency"); // 币种
		quoteMethodVal = extras.getString("quote_method_val");
		quoteMethod = extras.getString("quote_method");
		market = extras.getString("market"); // 市场

		// Taken from the device clock when the screen is created, formatted like 20240131, and
		// sent only with the fee request.
		Date today= new Date();
		SimpleDateFormat df= new SimpleDateFormat("yyyyMMdd");
		date = df.format(today);

        String oper = tradeDirection == StockTrading.BUY ? "买入" : "卖出";
        // The summary is built here but only shown after the fee reply appends the costs, so the
        // screen stays blank until then.
        tradeDesc = "请确认您的操作：\n\n交易类型：" + oper + "\n证券代码："
                + stkCode + "\n证券名称：" + stkName + "\n报价方式：" + quoteMethod 
                + "\n" + oper + "价格：" + tradePrice + "元\n" + oper + "数量："
                + tradeNum + "股";
    }

    @Override
    public Object buildRequestData() {
        // 买卖方向
        String buySell = null;
        if (tradeDirection == StockTrading.BUY) {
            buySell = "Buy";
        } else if (tradeDirection == StockTrading.SELL) {
            buySell = "Sell";
        } else
            return null;

        // Each branch assigns reqURL from scratch. Any status other than 0 or 1 returns whatever
        // reqURL already holds.
        if (status == 0) {
            // 向服务器请求该证券的相关费
            reqURL = "tc_mfuncno=3505&tc_sfuncno=4" + "&ClntCode="
                    + SystemHUB.curAccount.ClientCode + "&BuySell=" + buySell
                    + "&Instrument=" + stkCode + "&Market=" + market + "&Qty=" + tradeNum
                    + "&Price=" + tradePrice + "&CCY=" + currency
                    + "&OrderInstruction=" + quoteMethodVal + "&Date=" + date + "&Session="
                    + SystemHUB.curAccount.Session + "&Source="
                    + SystemHUB.curAccount.Source + "&AcctType="
                    + SystemHUB.curAccount.AccountType;
        } else if (status == 1) {
            // 根据用户的确认返回服务器进行下单
            reqURL = "tc_mfuncno=3505&tc_sfuncno=14"
                    + "&ClntCode=" + SystemHUB.curAccount.ClientCode
                    + "&BuySell=" + buySell + "&Instrument=" + stkCode
                    + "&Qty=" + tradeNum + "&Price=" + tradePrice
                    + "&AcctType=" + SystemHUB.curAccount.AccountType
                    + "&OrderInstruction=" + quoteMethodVal
                    + "&Session=" + SystemHUB.curAccount.Session
                    + "&Source=" + SystemHUB.curAccount.Source
                    + "&AcctType=" + SystemHUB.curAccount.AccountType;
        }

        return reqURL;
    }

    @Override
    protected void unpackDataToUI(TCRS rs, boolean errorFlag) {
        if (status == 0) {
            // An empty fee reply leaves status at 0 and the text unshown, so the next button press
            // asks for the fees again instead of placing the order.
            if (!rs.IsEof()) {
                String tradeFee = rs.getString("Fee1");
                String stampTax = rs.getString("Fee2");
                String collection = rs.getString("Fee3");
                String otherExpenses = rs.getString("OtherFees");
                String totalCost = rs.getString("TotalFee");

                tradeDesc += "\n　　佣金：" + tradeFee + "元" + "\n　印花税：" + stampTax
                        + "元" + "\n　　征费：" + collection + "元" + "\n其他费用："
                        + otherExpenses + "元" + "\n费用共计：" + totalCost + "元";
                status = 1;

                view.setText(tradeDesc);
            }
        } else if (status == 1) {
            // Both outcomes set RESULT_OK and only the alert text differs, so the trade screen
            // closes after any order reply.
            if (!rs.IsEof()) {
                alertMsg = "委托已提交,请务必在当日委托中查询确认";
            } else {
                alertMsg = "请务必在当日委托中查询确认";
            }
            setResult(RESULT_OK);
            showDialog(SHOW_ALERT_MESSAGE);
        }
    }

    @Override
    protected void btn0OnClick() {
        // The same button first fetches the fees (status 0) and, after they are shown, places the
        // order (status 1).
        sendRequest();
    }

    @Override
    protected void actionOnAlertDialogClick() {
        // Dismissing any alert closes this screen, and StockTrading also closes if RESULT_OK was
        // set first.
        this.finish();
    }
}
