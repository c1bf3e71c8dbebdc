/*
 * Base screen for the feature screens. onCreate builds the shared frame: a custom title with a
 * progress bar, a content slot for the subclass view, a four-button toolbar and a scrolling notice
 * bar. It also reads the request URL, title and uid from the intent. sendRequest disables btn0,
 * shows progress, and passes this activity to SystemHUB.buildConnection as request builder,
 * response parser and notifier. parseRequestData stores the result and posts UPDATE_UI to
 * mainHandler. The handler then runs updateUI, parserData and the subclass's unpackDataToUI.
 * Errors go through one alert dialog that shows alertMsg. An optional Timer repeats the request.
 */
package com.obriNia.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talvirex.kjava.net.NetNotifier;
import com.talvirex.protocol.ENOBodyBuilder;
import com.talvirex.protocol.ENOBodyParser;
import com.talvirex.utils.TCRS;
import com.obriNia.android.R;
import com.obriNia.android.component.AutoScrollTextView;
import com.obriNia.android.system.SysParameter;
import com.obriNia.android.system.SystemHUB;
import com.obriNia.android.utils.Constants;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 所有功能窗口基类。该类的子类罗列如下：
 * {@link AccountLogin}
 * @see Activity
 * @see ENOBodyBuilder
 * @see ENOBodyParser
 * @see NetNotifier
 */
public abstract class BasicActivity extends Activity implements 
		ENOBodyBuilder, ENOBodyParser, NetNotifier {
	/**
	 * These are the four toolbar buttons. btn2 is hidden in onCreate, and btn0 is disabled while a
	 * request is pending.
	 */
	protected Button btn0;
	protected Button btn1;
	protected Button btn2;
	protected Button btn3;

	protected FrameLayout mainContentView;

	protected TextView titleText;
	protected LinearLayout btnBar;

	/**
	 * The alert dialog shows this text each time it opens.
	 */
	protected String alertMsg;
	protected String reqURL;
	/**
	 * parseRequestData writes these two fields, and updateUI reads them once mainHandler runs.
	 */
	protected byte[] responseData;
	protected boolean errorFlag;
	protected int nUID;

	/**
	 * Subclasses set these flags in their onCreate, after the base onCreate returns.
	 * isSendReqAtFirstShow is read in onStart, and the other two are read in startRequest.
	 */
	protected boolean isEncryptData;
	protected boolean isResend = true;
	protected boolean isSendReqAtFirstShow = true;
	protected boolean isNeedRefresh = false;

	public static final int RESULT = 0;
	public static final String UID = "uid";
	public static final String WIN_TITLE = "wintitle";
	public static final String REQ_URL = "requrl";
	public static final String ALIAS = "alias";
	public static final String NO_NEED_LOGIN = "0";
	public static final String NEED_LOGIN = "l";
	public static final String LOGOUT = "-1";

	protected static final int UPDATE_UI = 0;
	protected static final int SHOW_PROGRESSBAR = 1;
	/**
	 * This is the only dialog id that onCreateDialog and onPrepareDialog handle.
	 */
	protected final int SHOW_ALERT_MESSAGE = -99;

	private ProgressBar progressBar;

	public LinearLayout rollerFrame;
	protected FrameLayout rollerView;
	protected ImageButton hideRollerBtn;

	/**
	 * Null means no refresh schedule is running.
	 */
	private Timer refreshTimer = null;

	/**
	 * Built on the UI thread, so handleMessage runs there.
	 */
	protected Handler mainHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPDATE_UI:
				// btn0 is re-enabled before parsing, so it becomes usable again even if parsing
				// fails.
				btn0.setEnabled(true);
				updateUI();
				break;

			case SHOW_PROGRESSBAR:
				showProgressBar();
				break;

			default:
				break;
			}

		}
	};

	/**
	 * 
	 * 更新UI界面
	 */
	protected void updateUI() {
		hideProgressBar();

		// When responseData is null, only the progress bar is hidden; no parse runs and no dialog
		// appears.
		if (responseData != null) {
			try {
				parserData(responseData, errorFlag);
			} catch (Exception e) {
				alertMsg = e.toString();
				showDialog(SHOW_ALERT_MESSAGE);
			}
		}

	}

	/**
	 * 解析tcrs包的数据，默认一个包只有一对MRS-TCRS
	 * 
	 * @param responseData
	 *            这个包的数据
	 * @param errorFlag
	 *            这个包是否错误包
	 */
	protected void parserData(byte[] responseData, boolean errorFlag) {

		// The text to show is already in alertMsg, stored by parseRequestData from errMsg.
		if (errorFlag) {
			setResult(RESULT);
			showDialog(SHOW_ALERT_MESSAGE);
			return;
		}

		// Only the first TCRS of the response is used.
		TCRS[] rs = TCRS.buildMRS(responseData, 0);

		if (rs[0].IsError() || rs[0].IsEof()) {

			// An empty result shows the no_record text. Otherwise the server's error message is
			// shown.
			if (rs[0].getRecords() == 0) {
				alertMsg = getResources().getString(R.string.no_record);
			} else {
				alertMsg = rs[0].getErrMsg();
			}

			setResult(RESULT);
			showDialog(SHOW_ALERT_MESSAGE);

		} else {
			unpackDataToUI(rs[0], errorFlag);
		}

	}

	/**
	 * 将服务端返回的数据进行解析
	 * 
	 * @param rs
	 *            数据
	 * @param errorFlag
	 *            错误标识
	 */
	protected abstract void unpackDataToUI(TCRS rs, boolean errorFlag);

	protected void onCreate(Bundle savedInstanceState, int viewId,
			FrameLayout.LayoutParams params) {
		View view = LayoutInflater.from(this).inflate(viewId, null);
		onCreate(savedInstanceState, view, params);

	}

	protected void onCreate(Bundle savedInstanceState, View view,
			FrameLayout.LayoutParams params) {
		// requestWindowFeature has to come before setContentView, because Android rejects the call
		// once content has been set.
		super.onCreate(savedInstanceState);

		SystemHUB.isPopView = "0";

		// 防止系统回收重建该页面 判断当前配置是否为空
		// 当系统被回收 配置会丢失 所以需要重新加载下系统配置
		if (SystemHUB.getParameter() == null) {
			SystemHUB.initialize(getApplicationContext());
		}

		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		setContentView(R.layout.maincell);

		// 获取FrameLayout对象，此处就是要显示内容的地方
		mainContentView = (FrameLayout) findViewById(R.id.MainContentView);

		// 未指定视图布局参数
		if (params == null) {
			// When params is null, the view keeps the default parameters of the FrameLayout it is
			// added to.
			mainContentView.addView(view);
		} else {
			mainContentView.addView(view, params);
		}

		// 设置标题为自定义布局
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.custom_title_1);
		titleText = (TextView) findViewById(R.id.titleText);

		// 进度条
		progressBar = (ProgressBar) findViewById(R.id.titleProgress);

		// 屏蔽弹出框按钮
		rollerFrame = (LinearLayout) findViewById(R.id.RollerLine);

		// 存放弹出框的FrameView
		rollerView = (FrameLayout) findViewById(R.id.RollerView);

		// 隐藏弹出框
		hideRollerBtn = (ImageButton) findViewById(R.id.imageButton1);

		// 隐藏弹出框监听事件处理
		hideRollerBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SystemHUB.isPopView = "0";
				rollerFrame.setVisibility(View.GONE);
			}

		});

		// 实例化自动滚动控件
		AutoScrollTextView autostView = new AutoScrollTextView(this);
		DisplayMetrics metrics = new DisplayMetrics();

		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// 设置这个控件的参数，这里表示控件宽度填充满屏幕，高度为30dp
		autostView.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT, (int) (30 * metrics.density)));

		// 设置字体大小
		autostView.setTextSize(22);

		// 添加滚动控件到FrameView
		rollerView.addView(autostView);

		// Missing extras leave reqURL and the title null, and nUID at 0.
		Intent intent = getIntent();

		// 获取请求URL
		reqURL = intent.getStringExtra(REQ_URL);

		// 获取当前页面标题
		String title = intent.getStringExtra(WIN_TITLE);

		// 获取UID
		nUID = intent.getIntExtra(UID, 0);

		if (title != null)
			titleText.setText(title);

		// 工具栏的4个按钮
		btnBar = (LinearLayout) findViewById(R.id.BtnBar);
		btn0 = (Button) findViewById(R.id.Btn0);
		btn1 = (Button) findViewById(R.id.Btn1);
		btn2 = (Button) findViewById(R.id.Btn2);
		btn3 = (Button) findViewById(R.id.Btn3);

		btn0.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				btn0OnClick();
			}

		});

		btn1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				btn1OnClick();
			}

		});

		btn2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				btn2OnClick();
			}

		});

		btn3.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				btn3OnClick();
			}

		});
		btn2.setVisibility(View.GONE);

		// This runs before the subclass's own onCreate code, so subclasses can still relabel the
		// buttons afterwards.
		setBtnsText();

		if ("1".equals(SystemHUB.isPopView)) {
			rollerFrame.setVisibility(View.VISIBLE);

			// 设置滚动内容到控件
			autostView.setText(Constants.ROLLINGCONTENT);

			// 设置滚动次数
			autostView.setRepeatTimes(SystemHUB.repeatTimes);

			// 初始化游标
			autostView.init(getWindowManager());

			// 开始滚动效果
			autostView.startScroll();

		} else {
			rollerFrame.setVisibility(View.GONE);
		}

	}

	@Override
	protected void onStart() {
		super.onStart();

		// onStart runs each time the screen becomes visible again, so with the flag set, a request
		// is sent on every return as well as on first show.
		if (isSendReqAtFirstShow) {
			sendRequest();
		}

	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	protected void onPause() {
		super.onPause();

	}

	public void sendRequest() {
		// btn0 stays disabled until mainHandler handles UPDATE_UI.
		btn0.setEnabled(false);
		showProgressBar();
		startRequest();
	}

	protected void startRequest() {
		byte encodeFlag = Constants.NORMALCODE;

		if (isEncryptData) {
			encodeFlag = Constants.ENCRYPTCODE;
		}
		try {
			// The same object serves as builder, parser and notifier. buildRequestData supplies
			// the payload, and parseRequestData receives the result.
			SystemHUB.buildConnection(this, this, this, encodeFlag, isResend);
		} catch (Exception e) {
			e.printStackTrace();
			// Handed on as a failed request, so btn0 and the progress bar are released.
			parseRequestData(null, true, e.toString());
		}
	}

	@Override
	public void parseRequestData(byte[] data, boolean bError, String errMsg) {
		// The result is only stored and posted here; all view work waits for mainHandler.
		responseData = data;
		errorFlag = bError;
		alertMsg = errMsg;
		mainHandler.sendEmptyMessage(UPDATE_UI);

	}

	/**
	 * 获取报价信息的启动定时
	 */
	public void beginRefreshSchedule() {
		// 获取是否为自动刷新页面
		String isAutoRefreshMenu = SystemHUB.getParameter().getRecord(SysParameter.AUTO_REFRESH);

		// Both switches must be "1" to start the timer; otherwise a single request is sent.
		// REFRESH_WAIT is in seconds. For example, "5" gives a first run after 1 s and then one
		// every 5000 ms. A non-numeric value makes parseInt throw.
		if ("1".equals(SystemHUB.isAutoRefresh)
				&& "1".equals(isAutoRefreshMenu)) {
			// 获得系统配置刷新时间
			int period = Integer.parseInt(SystemHUB.getParameter().getRecord(SysParameter.REFRESH_WAIT));

			// The null check stops a repeated call from starting a second timer.
			if (refreshTimer == null) {
				refreshTimer = new Timer();
				refreshTimer.scheduleAtFixedRate(new refreshTask(), 1000,
						period * 1000);
			}
		}
		else
		{
			sendRequest();
		}
	}

	/**
	 * 获取实时报价的定时任务
	 * 
	 */
	class refreshTask extends TimerTask {

		@Override
		public void run() {
			// This runs on the Timer's thread, so the progress bar is shown through the handler.
			// startRequest is called instead of sendRequest, which touches views directly.
			mainHandler.sendEmptyMessage(SHOW_PROGRESSBAR);
			startRequest();
		}
	}

	/**
	 * 结束定时
	 */
	public void endRefreshSchedule() {
		if (refreshTimer != null) {
			// Clearing the field lets beginRefreshSchedule start a new timer later.
			refreshTimer.cancel();
			refreshTimer = null;
		}
	}

	@Override
	public void onNotify(String info) {

	}

	protected void showMessage(int resourceID) {
		showMessage(getResources().getString(resourceID));
	}

	protected void showMessage(String msg) {
		// Messages under 15 characters use the short toast. For example, a 10-character message is
		// short and a 15-character one is long.
		int showTime = msg.length() < 15 ? Toast.LENGTH_SHORT
				: Toast.LENGTH_LONG;
		Toast.makeText(this, msg, showTime).show();
	}

	/**
	 * 切换股票代码的页面执行此方法
	 * 
	 * @param stkCode
	 *            股票代码
	 */
	public void setStkCode(String stkCode) {

	}

	protected void setBtnsText() {
		btn0.setText(R.string.btn_0);
		btn1.setText(R.string.btn_1);
		btn2.setText(R.string.btn_account);// 进交易页面
		btn3.setText(R.string.btn_3);
	}

	protected void redirectAfterTradeLogin() {
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		// 当系统被回收时，存放登陆标记
		savedInstanceState.putString("session", SystemHUB.curAccount.Session);
		super.onSaveInstanceState(savedInstanceState);
	}

	/**
	 * 清除内容区域的边距
	 */
	protected void resetContentViewMargin() {
		// The cast requires mainContentView's parent in maincell to be a RelativeLayout.
		RelativeLayout.LayoutParams para = (RelativeLayout.LayoutParams) mainContentView
				.getLayoutParams();

		para.setMargins(0, 0, 0, 0);
		mainContentView.setLayoutParams(para);

	}

	protected void showProgressBar() {
		progressBar.setVisibility(View.VISIBLE);
	}

	protected void hideProgressBar() {
		progressBar.setVisibility(View.INVISIBLE);
	}

	@Override
	public Object buildRequestData() {
		// By default the payload is the intent's request URL, unchanged.
		return reqURL;
	}

	protected void btn0OnClick() {
	}

	protected void btn1OnClick() {
		sendRequest();
	}

	protected void btn2OnClick() {
	}

	protected void btn3OnClick() {
		this.finish();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Android creates the dialog once per id and then reuses it. That is why onPrepareDialog
		// updates the message before each show.
		Dialog dialog = null;

		switch (id) {

		case SHOW_ALERT_MESSAGE:
			dialog = (new AlertDialog.Builder(BasicActivity.this))
					.setTitle(R.string.error)
					.setMessage(alertMsg)
					.setPositiveButton(R.string.btn_Confirm,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.dismiss();
									// Subclasses react through this hook once the alert has been
									// dismissed.
									actionOnAlertDialogClick();

								}
							}).create();
			break;

		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {

		switch (id) {
		case SHOW_ALERT_MESSAGE:
			((AlertDialog) dialog).setMessage(alertMsg);
			break;

		}
	}

	protected void actionOnAlertDialogClick() {
	}

	/**
	 * 关闭系统输入法
	 * 
	 * @param view
	 */
	protected void hideInputMethod(View view) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		if (imm != null) {
			// 第二个参数 输入法非强制弹出时才隐藏
			imm.hideSoftInputFromWindow(view.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);

		}
	}

	/**
	 * 强制弹出输入法
	 * 
	 * @param view
	 */
	protected void showInputMethodForQuery(View view) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			// SHOW_FORCED keeps the keyboard open until it is hidden explicitly, unlike the
			// HIDE_NOT_ALWAYS hide above.
			imm.showSoftInput(view, InputMethodManager.SHOW_FORCED);

		}
	}

}
